/*
 * Holds one group record with the same two mappings as the other entities here: short JSON keys
 * for Gson and one Sugar ORM column per field. The full constructor applies each argument through
 * its setter, so null strings leave "" in place and the two int ids are stored as given.
 */
package com.beltetor.liverest.database.model.entities;

import androidx.annotation.Keep;

import com.orm.SugarRecord;

import com.google.gson.annotations.SerializedName;

@Keep
public class Erp_Group extends SugarRecord {
    @SerializedName("r")
    private long RecId;
    @SerializedName("gc")
    private String GroupCode = "";
    @SerializedName("gn")
    private String GroupName = "";
    /**
     * DepartmentId is an int here but a long in Erp_InventoryPriceList, so copying a value from
     * there into this field needs a narrowing cast.
     */
    @SerializedName("d")
    private int DepartmentId;
    @SerializedName("c")
    private int CompanyId;
    @SerializedName("ua")
    private String UpdatedAt = "";

    public Erp_Group(long recId, String groupCode, String groupName, int departmentId, int companyId, String updatedAt) {
        super();
        setRecId(recId);
        setGroupCode(groupCode);
        setGroupName(groupName);
        setDepartmentId(departmentId);
        setCompanyId(companyId);
        setUpdatedAt(updatedAt);
    }

    public int getCompanyId() {
        return CompanyId;
    }

    public int getDepartmentId() {
        return DepartmentId;
    }

    public String getGroupCode() {
        return GroupCode;
    }

    public String getGroupName() {
        return GroupName;
    }

    public long getRecId() {
        return RecId;
    }

    public String getUpdatedAt() {
        return UpdatedAt;
    }

    public void setCompanyId(int companyId) {
        if (companyId != this.CompanyId) {
            this.CompanyId = companyId;
        }
    }

    public void setDepartmentId(int departmentId) {
        if (departmentId != this.DepartmentId) {
            this.DepartmentId = departmentId;
        }
    }

    public void setGroupCode(String groupCode) {
        // A null code or name is skipped, so these fields can be replaced by another string, even
        // "", but the setters never set them to null.
        if (groupCode != null && !groupCode.equals(this.GroupCode)) {
            this.GroupCode = groupCode;
        }
    }

    public void setGroupName(String groupName) {
        if (groupName != null && !groupName.equals(this.GroupName)) {
            this.GroupName = groupName;
        }
    }

    public void setRecId(long recId) {
        if (recId != this.RecId) {
            this.RecId = recId;
        }
    }

    public void setUpdatedAt(String updatedAt) {
        if (updatedAt != null && !updatedAt.equals(this.UpdatedAt)) {
            this.UpdatedAt = updatedAt;
        }
    }

    public Erp_Group() {
        super();
    }
}
