package com.beltetor.liverest.Api.Model;

import androidx.annotation.Keep;

import serialization.JsonField;

/**
 * Keep stops shrinking from removing or renaming fields filled by reflection.
 */
@Keep
public class LoyalityCardModel {

    /**
     * JSON uses the short keys; renaming a Java field is safe, but changing a key breaks the wire
     * format.
     */
    @JsonField("r")
    public long RecId;

    @JsonField("caid")
    public long CurrentAccountId;

    @JsonField("cn")
    public String CustomerName;

    @JsonField("pn")
    public String ProxyNo;

    @JsonField("rn")
    public String RoomNo;

    @JsonField("lcc")
    public String LoyalityCardCode;

    @JsonField("pgc")
    public String PriceGroupCode;

    @JsonField("isc")
    public boolean IsComplimentary;

    @JsonField("tsv")
    public double TotalSpendingValue;

    @JsonField("lcv")
    public double LoadingCreditValue;

    @JsonField("pcv")
    public double PaybackCreditValue;

    @JsonField("lv")
    public double LimitValue;

}
