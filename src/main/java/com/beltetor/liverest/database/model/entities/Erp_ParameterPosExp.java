/*
 * Holds one record of code and explanation lists with a mandatory flag, read from and written to
 * JSON through Gson's short keys and stored as a Sugar ORM row. Both constructors leave the three
 * strings non-null, and the string setters ignore null, so each field keeps its last non-null
 * value.
 */
package com.beltetor.liverest.database.model.entities;

import androidx.annotation.Keep;

import com.orm.SugarRecord;

import com.google.gson.annotations.SerializedName;

@Keep
public class Erp_ParameterPosExp extends SugarRecord {

    @SerializedName("cl")
    private String CodeList = "";
    @SerializedName("el")
    private String ExplanationList = "";
    @SerializedName("im")
    private boolean IsMandatory;
    /**
     * RecId is the record id carried in JSON as "r", separate from the row id that SugarRecord
     * manages itself.
     */
    @SerializedName("r")
    private long RecId;
    @SerializedName("ua")
    private String UpdatedAt = "";

    public Erp_ParameterPosExp(
            long recId,
            String codeList,
            String explanationList,
            boolean isMandatory,
            String updatedAt
    ) {
        setRecId(recId);
        setCodeList(codeList);
        setExplanationList(explanationList);
        setIsMandatory(isMandatory);
        setUpdatedAt(updatedAt);
    }

    public Erp_ParameterPosExp() {
    }

    public String getCodeList() {
        return CodeList;
    }

    public String getExplanationList() {
        return ExplanationList;
    }

    public boolean getIsMandatory() {
        return IsMandatory;
    }

    public long getRecId() {
        return RecId;
    }

    public String getUpdatedAt() {
        return UpdatedAt;
    }


    public void setCodeList(String codeList) {
        if (codeList != null) {
            // equals is called on the stored CodeList here, so it relies on that field being
            // non-null; the "" initializer and the null guard above keep it so for objects built
            // by either constructor.
            if (!CodeList.equals(codeList)) {
                CodeList = codeList;
            }
        }
    }

    public void setExplanationList(String explanationList) {
        if (explanationList != null) {
            if (!explanationList.equals(ExplanationList)) {
                ExplanationList = explanationList;
            }
        }
    }

    public void setIsMandatory(boolean isMandatory) {
        if (isMandatory != IsMandatory) {
            IsMandatory = isMandatory;
        }
    }

    public void setRecId(long recId) {
        RecId = recId;
    }

    public void setUpdatedAt(String updatedAt) {
        if (updatedAt != null) {
            if (!updatedAt.equals(UpdatedAt)) {
                UpdatedAt = updatedAt;
            }
        }
    }
}
