/*
 * Request body that names one record by id and table, with a flag that chooses delete. It is built
 * through the constructor and read or changed through getters and setters.
 */
package com.beltetor.liverest.Api.Model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Fields are private but still mapped through their SerializedName keys, so renaming them leaves the
 * JSON unchanged.
 */
@Keep
public class RemoveModel {

    @SerializedName("r")
    private long RecId;

    @SerializedName("t")
    private String TableName;

    @SerializedName("d")
    private boolean IsDelete;

    /**
     * Fills all three fields through the setters; there is no no-argument constructor, so callers
     * must always supply id, table and flag.
     */
    public RemoveModel(long recId, String tableName, boolean isDelete) {
        this.setRecId(recId);
        this.setTableName(tableName);
        this.setIsDelete(isDelete);
    }

    public boolean getIsDelete() {
        return IsDelete;
    }

    public long getRecId() {
        return RecId;
    }

    public String getTableName() {
        return TableName;
    }

    public void setIsDelete(boolean isDelete) {
        IsDelete = isDelete;
    }

    public void setRecId(long recId) {
        RecId = recId;
    }

    public void setTableName(String tableName) {
        TableName = tableName;
    }

}
