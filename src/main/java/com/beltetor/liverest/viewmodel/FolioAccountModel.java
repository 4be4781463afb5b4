/*
 * Gson-mapped record for one folio account, with public fields bound to short JSON keys. Being
 * Serializable, an instance can be placed in a Bundle or Intent extra. @Keep stops code shrinking
 * from renaming the fields Gson reads.
 */
package com.beltetor.liverest.viewmodel;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Keep
public class FolioAccountModel implements Serializable {
    @SerializedName("r")
    public long RecId;

    @SerializedName("fc")
    public String FolioCode;

    @SerializedName("ac")
    public String AgencyCode;

    @SerializedName("gn")
    public String FolioGuestName;

    @SerializedName("an")
    public String AgencyName;

    @SerializedName("ft")
    public String FolioType;

    public FolioAccountModel(){}
}
