/*
 * Holds one table's state: code, group, whether it is empty, guest count, elapsed minutes,
 * customer and employee titles and totals. Gson maps it from short JSON keys, and Sugar ORM stores
 * it as a row. The four-argument constructor marks a new table as empty, while the no-argument one
 * leaves IsEmpty false until a setter or JSON sets it.
 */
package com.beltetor.liverest.database.model.entities;

import androidx.annotation.Keep;

import com.orm.SugarRecord;

import com.google.gson.annotations.SerializedName;

@Keep
public class Erp_Table extends SugarRecord {

    @SerializedName("ct")
    private String CustomerTitle = "";
    @SerializedName("et")
    private String EmployeeTitle = "";
    @SerializedName("gt")
    private double GrandTotal;
    @SerializedName("gid")
    private long GroupId;
    @SerializedName("gc")
    private long GuestCount;
    @SerializedName("ise")
    private boolean IsEmpty;
    /**
     * PassedMinute is stored as given; it is not counted from a clock here.
     */
    @SerializedName("pm")
    private long PassedMinute;
    @SerializedName("r")
    private long RecId;
    @SerializedName("st")
    private double SubTotal;
    @SerializedName("tc")
    private String TableCode = "";
    @SerializedName("ua")
    private String UpdatedAt = "";
    @SerializedName("va")
    private double VatAmount;

    /**
     * Only RecId, GroupId, TableCode, UpdatedAt and IsEmpty are set; totals, GuestCount,
     * PassedMinute and the titles stay at 0 or "".
     */
    public Erp_Table(
            long recId,
            long groupId,
            String tableCode,
            String updatedAt
    ) {
        setRecId(recId);
        setGroupId(groupId);
        setTableCode(tableCode);
        setUpdatedAt(updatedAt);
        // IsEmpty starts false, so the setter's comparison passes and true is written; without
        // this line a new table would report itself occupied.
        setIsEmpty(true);
    }

    public Erp_Table() {}

    public String getCustomerTitle() {
        return CustomerTitle;
    }

    public String getEmployeeTitle() {
        return EmployeeTitle;
    }

    public double getGrandTotal() {
        return GrandTotal;
    }

    public long getGroupId() {
        return GroupId;
    }

    public long getGuestCount() {
        return GuestCount;
    }

    public boolean getIsEmpty() {
        return IsEmpty;
    }

    public long getPassedMinute() {
        return PassedMinute;
    }

    public long getRecId() {
        return RecId;
    }

    public double getSubTotal() {
        return SubTotal;
    }

    public String getTableCode() {
        return TableCode;
    }

    public String getUpdatedAt() {
        return UpdatedAt;
    }

    public double getVatAmount() {
        return VatAmount;
    }

    public void setCustomerTitle(String customerTitle) {
        if (customerTitle != null) {
            if (!customerTitle.equals(CustomerTitle)) {
                CustomerTitle = customerTitle;
            }
        }
    }

    public void setEmployeeTitle(String employeeTitle) {
        if (employeeTitle != null) {
            if (!employeeTitle.equals(EmployeeTitle)) {
                EmployeeTitle = employeeTitle;
            }
        }
    }

    /**
     * GrandTotal is stored as given; it is not derived from SubTotal and VatAmount.
     */
    public void setGrandTotal(double grandTotal) {
        if (GrandTotal != grandTotal) {
            GrandTotal = grandTotal;
        }
    }

    public void setGroupId(long groupId) {
        if (GroupId != groupId) {
            GroupId = groupId;
        }
    }

    public void setGuestCount(long guestCount) {
        if (GuestCount != guestCount) {
            GuestCount = guestCount;
        }
    }

    /**
     * Changing this flag does not reset GuestCount, PassedMinute, the totals or the titles; those
     * keep their values.
     */
    public void setIsEmpty(boolean isEmpty) {
        if (IsEmpty != isEmpty) {
            IsEmpty = isEmpty;
        }
    }

    public void setPassedMinute(long passedMinute) {
        if (PassedMinute != passedMinute) {
            PassedMinute = passedMinute;
        }
    }

    public void setRecId(long recId) {
        if (recId != RecId) {
            RecId = recId;
        }
    }

    public void setSubTotal(double subTotal) {
        if (SubTotal != subTotal) {
            SubTotal = subTotal;
        }
    }

    public void setTableCode(String tableCode) {
        if (tableCode != null) {
            if (!tableCode.equals(TableCode)) {
                TableCode = tableCode;
            }
        }
    }

    /**
     * Null is ignored, and a different string replaces the old one with no date parsing or
     * ordering.
     */
    public void setUpdatedAt(String updatedAt) {
        if (updatedAt != null) {
            if (!updatedAt.equals(UpdatedAt)) {
                UpdatedAt = updatedAt;
            }
        }
    }

    public void setVatAmount(double vatAmount) {
        if (VatAmount != vatAmount) {
            VatAmount = vatAmount;
        }
    }
}
