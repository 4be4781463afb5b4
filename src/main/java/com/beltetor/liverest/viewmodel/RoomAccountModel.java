/*
 * Gson-mapped record for one room account: the room, its guest and agency, the booking and folio
 * ids, and the guest count. Being Serializable, an instance can be passed in a Bundle. @Keep stops
 * code shrinking from renaming the fields Gson reads.
 */
package com.beltetor.liverest.viewmodel;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Keep
public class RoomAccountModel implements Serializable {
    @SerializedName("r")
    public long RecId;

    @SerializedName("rn")
    public String RoomNumber;

    @SerializedName("h")
    public String Hostel;

    @SerializedName("ac")
    public String AgencyCode;

    @SerializedName("gn")
    public String FolioGuestName;

    /**
     * The id fields and TotalGuest are primitives, so a key missing from the JSON leaves 0 rather
     * than null.
     */
    @SerializedName("bid")
    public long BookingId;

    @SerializedName("biid")
    public long BookingItemId;

    @SerializedName("fid")
    public long FolioId;

    @SerializedName("efid")
    public long ExtraFolioId;

    @SerializedName("an")
    public String AgencyName;

    @SerializedName("tg")
    public int TotalGuest;

    public RoomAccountModel()
    {

    }
}
