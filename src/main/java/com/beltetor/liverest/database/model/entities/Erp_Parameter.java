/*
 * Keeps one named setting as a text pair plus a RecId, stored by Sugar ORM and mapped by Gson to
 * the keys "r", "pn" and "pv". Both String setters drop null and skip equal values.
 */
package com.beltetor.liverest.database.model.entities;

import androidx.annotation.Keep;

import com.orm.SugarRecord;

import com.google.gson.annotations.SerializedName;

@Keep
public class Erp_Parameter extends SugarRecord {
    @SerializedName("r")
    private long RecId;
    @SerializedName("pn")
    private String ParameterName = "";
    @SerializedName("pv")
    private String ParameterValue = "";

    /**
     * Arguments go through the setters, so new Erp_Parameter(1, null, null) leaves both name and
     * value as "".
     */
    public Erp_Parameter(long RecId, String ParameterName, String ParamValue) {
        setRecId(RecId);
        setParameterName(ParameterName);
        setParameterValue(ParamValue);
    }

    public Erp_Parameter() {}

    public long getRecId() {
        return RecId;
    }

    public String getParameterName() {
        return ParameterName;
    }

    public String getParameterValue() {
        return ParameterValue;
    }

    public void setRecId(long RecId) {
        if (RecId != this.RecId) {
            this.RecId = RecId;
        }
    }

    public void setParameterName(String ParameterName) {
        if (ParameterName != null && !ParameterName.equals(this.ParameterName)) {
            this.ParameterName = ParameterName;
        }
    }

    public void setParameterValue(String ParameterValue) {
        if (ParameterValue != null && !ParameterValue.equals(this.ParameterValue)) {
            this.ParameterValue = ParameterValue;
        }
    }
}
