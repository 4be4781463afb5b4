/*
 * Gson data holder for one loyalty card record, binding short JSON keys to readable fields; @Keep
 * stops code shrinking from stripping or renaming what reflection-based Gson reads.
 */
package com.beltetor.liverest.Api.Model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class LoyalityCardModel {

    @SerializedName("r")
    public long RecId;

    @SerializedName("caid")
    public long CurrentAccountId;

    @SerializedName("cn")
    public String CustomerName;

    @SerializedName("pn")
    public String ProxyNo;

    @SerializedName("rn")
    public String RoomNo;

    @SerializedName("lcc")
    public String LoyalityCardCode;

    @SerializedName("pgc")
    public String PriceGroupCode;

    @SerializedName("isc")
    public boolean IsComplimentary;

    /**
     * The four money values are doubles, so sums and limits carry binary floating-point rounding.
     */
    @SerializedName("tsv")
    public double TotalSpendingValue;

    @SerializedName("lcv")
    public double LoadingCreditValue;

    @SerializedName("pcv")
    public double PaybackCreditValue;

    @SerializedName("lv")
    public double LimitValue;

}
