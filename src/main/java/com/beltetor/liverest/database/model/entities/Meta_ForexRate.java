/*
 * Sugar ORM entity for one forex rate: a price tied to a forex id and a rate date. Gson fills it
 * from short JSON keys, and SugarRecord persists it. @Keep stops code shrinking from removing or
 * renaming the class or its fields.
 */
package com.beltetor.liverest.database.model.entities;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import java.util.Date;

@Keep
public class Meta_ForexRate extends SugarRecord{
     @SerializedName("r")
    private long RecId;

    /**
     * Unlike UpdatedAt, this is a java.util.Date, so the JSON value must be in a form the
     * converting Gson instance can parse.
     */
    @SerializedName("rd")
    private Date RateDate;

    @SerializedName("fid")
    private long ForexId;

    @SerializedName("p")
    private double Price;

    /**
     * Gson runs the no-argument constructor first, so this stays "" when the JSON omits "ua". An
     * explicit JSON null still sets it to null. Meta_Forex has no such default and leaves null.
     */
    @SerializedName("ua")
    private String UpdatedAt = "";

    public long getForexId() {
        return this.ForexId;
    }

    public double getPrice() {
        return this.Price;
    }

    public Date getRateDate() {
        return this.RateDate;
    }

    public long getRecId() {
        return this.RecId;
    }

    public String getUpdatedAt() {
        return this.UpdatedAt;
    }

    public void setForexId(long forexId) {
        this.ForexId = forexId;
    }

    public void setPrice(double price) {
        this.Price = price;
    }

    public void setRateDate(Date date) {
        this.RateDate = date;
    }

    public void setRecId(long recId) {
        this.RecId = recId;
    }

    public void setUpdatedAt(String updatedAt) {
        this.UpdatedAt = updatedAt;
    }

    public Meta_ForexRate(){
        
    }

    /**
     * Fills the fields through the setters. A null updatedAt replaces the "" default.
     */
    public Meta_ForexRate(long recId, Date rateDate, long forexId, double price, String updatedAt){
        setRecId(recId);
        setRateDate(rateDate);
        setForexId(forexId);
        setPrice(price);
        setUpdatedAt(updatedAt);
    }
}
