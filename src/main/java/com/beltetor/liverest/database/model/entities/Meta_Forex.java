/*
 * Sugar ORM entity for one forex record, filled by Gson from compact JSON keys and storable
 * through SugarRecord. @Keep stops code shrinking from removing or renaming the class or its
 * fields. Fields are private and reached through matching getters and setters.
 */
package com.beltetor.liverest.database.model.entities;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

@Keep
public class Meta_Forex extends SugarRecord{
    /**
     * Gson matches the JSON key "r", not the field name, so renaming the field does not change the
     * wire format. Changing the key string does.
     */
    @SerializedName("r")
    private long RecId;

    @SerializedName("fc")
    private String ForexCode;

    @SerializedName("fsc")
    private String ForexSubCode;

    @SerializedName("fn")
    private String ForexName;

    /**
     * The update time is kept as a raw string; no date parsing happens here.
     */
    @SerializedName("ua")
    private String UpdatedAt;

    public String getForexCode() {
        return this.ForexCode;
    }

    public String getForexName() {
        return this.ForexName;
    }

    public String getForexSubCode() {
        return this.ForexSubCode;
    }

    public long getRecId() {
        return this.RecId;
    }

    public String getUpdatedAt() {
        return this.UpdatedAt;
    }

    public void setForexCode(String forexCode) {
        this.ForexCode = forexCode;
    }

    public void setForexName(String forexName) {
        this.ForexName = forexName;
    }

    public void setForexSubCode(String forexSubCode) {
        this.ForexSubCode = forexSubCode;
    }

    public void setRecId(long recId) {
        this.RecId = recId;
    }

    public void setUpdatedAt(String updatedAt) {
        this.UpdatedAt = updatedAt;
    }

    /**
     * Sugar ORM builds entity objects through this no-argument constructor when it reads rows.
     * Gson also uses it, so every field starts as null or 0.
     */
    public Meta_Forex(){

    }

    /**
     * Fills the fields through the setters in parameter order; any argument, null included, is
     * stored as given.
     */
    public Meta_Forex(long recId, String forexCode, String forexSubCode, String forexName, String updatedAt){
        setRecId(recId);
        setForexCode(forexCode);
        setForexSubCode(forexSubCode);
        setForexName(forexName);
        setUpdatedAt(updatedAt);
    }
}
