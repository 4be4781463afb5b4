/*
 * Holds one price list record: a price, discount and VAT setting for an inventory id, along with
 * group, special and campaign code fields, a current account, customer, department and company,
 * and start and end date and time strings. Gson reads and writes it under short keys and Sugar ORM
 * stores one column per field. Every setter skips a value equal to the stored one, and the string
 * setters also skip null, so the full constructor leaves "" wherever a null is passed.
 */
package com.beltetor.liverest.database.model.entities;

import androidx.annotation.Keep;

import com.orm.SugarRecord;

import com.google.gson.annotations.SerializedName;

@Keep
public class Erp_InventoryPriceList extends SugarRecord {
    @SerializedName("r")
    private long RecId;
    /**
     * InventoryId is a plain long with no link to an Erp_Inventory object, so any value, 0
     * included, is stored.
     */
    @SerializedName("iid")
    private long InventoryId;
    @SerializedName("p")
    private double Price;
    @SerializedName("d")
    private double Discount;
    /**
     * VatIncluded is the only boolean field. Its setter compares with != and, like the numeric
     * setters, has no null case.
     */
    @SerializedName("vi")
    private boolean VatIncluded;
    @SerializedName("vr")
    private double VatRate;
    @SerializedName("fid")
    private long ForexId;
    @SerializedName("is")
    private String InventorySpecial = "";
    @SerializedName("icc")
    private String InventoryCampaignCode = "";
    @SerializedName("igid")
    private long InventoryGroupId;
    /**
     * PriceType, IsPriceDiscount and ItemType are ints that this class neither limits nor
     * interprets, so any int, negative included, is stored and returned unchanged.
     */
    @SerializedName("pt")
    private int PriceType;
    @SerializedName("ipd")
    private int IsPriceDiscount;
    @SerializedName("usiid")
    private long UnitSetItemId;
    @SerializedName("caid")
    private long CurrAccId;
    @SerializedName("cagid")
    private long CurrAccGroupId;
    @SerializedName("cas")
    private String CurrAccSpecial = "";
    @SerializedName("pc")
    private String PriceCode = "";
    @SerializedName("cid")
    private long CustomerId;
    /**
     * DepartmentId is a long here, unlike Erp_Group's int DepartmentId, while CompanyId under "c"
     * stays an int as in Erp_Group.
     */
    @SerializedName("did")
    private long DepartmentId;
    /**
     * The four date and time fields are plain strings with no parsing or format check. An unset
     * one stays "", and a null passed to its setter is skipped, so the setters never leave them
     * null.
     */
    @SerializedName("sd")
    private String StartDate = "";
    @SerializedName("ed")
    private String EndDate = "";
    @SerializedName("st")
    private String StartTime = "";
    @SerializedName("et")
    private String EndTime = "";
    @SerializedName("it")
    private int ItemType;
    @SerializedName("ua")
    private String UpdatedAt = "";
    @SerializedName("c")
    private int CompanyId;

    /**
     * This no-argument constructor comes first here but serves the same purpose as in the other
     * entities: Sugar ORM uses it for loaded rows.
     */
    public Erp_InventoryPriceList() {
        super();
    }

    public int getCompanyId() {
        return CompanyId;
    }

    public long getCurrAccGroupId() {
        return CurrAccGroupId;
    }

    public long getCurrAccId() {
        return CurrAccId;
    }

    public String getCurrAccSpecial() {
        return CurrAccSpecial;
    }

    public long getCustomerId() {
        return CustomerId;
    }

    public long getDepartmentId() {
        return DepartmentId;
    }

    public double getDiscount() {
        return Discount;
    }

    public String getEndDate() {
        return EndDate;
    }

    public String getEndTime() {
        return EndTime;
    }

    public long getForexId() {
        return ForexId;
    }

    public String getInventoryCampaignCode() {
        return InventoryCampaignCode;
    }

    public long getInventoryGroupId() {
        return InventoryGroupId;
    }

    public long getInventoryId() {
        return InventoryId;
    }

    public String getInventorySpecial() {
        return InventorySpecial;
    }

    public int getIsPriceDiscount() {
        return IsPriceDiscount;
    }

    public int getItemType() {
        return ItemType;
    }

    public double getPrice() {
        return Price;
    }

    public String getPriceCode() {
        return PriceCode;
    }

    public int getPriceType() {
        return PriceType;
    }

    public long getRecId() {
        return RecId;
    }

    public String getStartDate() {
        return StartDate;
    }

    public String getStartTime() {
        return StartTime;
    }

    public long getUnitSetItemId() {
        return UnitSetItemId;
    }

    public String getUpdatedAt() {
        return UpdatedAt;
    }

    public boolean getVatIncluded() {
        return VatIncluded;
    }

    public double getVatRate() {
        return VatRate;
    }

    public void setCompanyId(int companyId) {
        if (companyId != this.CompanyId) {
            this.CompanyId = companyId;
        }
    }

    public void setCurrAccGroupId(long currAccGroupId) {
        if (currAccGroupId != this.CurrAccGroupId) {
            this.CurrAccGroupId = currAccGroupId;
        }
    }

    public void setCurrAccId(long currAccId) {
        if (currAccId != this.CurrAccId) {
            this.CurrAccId = currAccId;
        }
    }

    public void setCurrAccSpecial(String currAccSpecial) {
        if (currAccSpecial != null && !currAccSpecial.equals(this.CurrAccSpecial)) {
            this.CurrAccSpecial = currAccSpecial;
        }
    }

    public void setCustomerId(long customerId) {
        if (customerId != this.CustomerId) {
            this.CustomerId = customerId;
        }
    }

    public void setDepartmentId(long departmentId) {
        if (this.DepartmentId != departmentId) {
            this.DepartmentId = departmentId;
        }
    }

    public void setDiscount(double discount) {
        // The Price and Discount setters compare doubles with !=, so a -0.0 over a stored 0.0 is
        // not written and NaN is always written. Neither value is checked for sign or range.
        if (discount != this.Discount) {
            this.Discount = discount;
        }
    }

    public void setEndDate(String endDate) {
        if (endDate != null && !endDate.equals(this.EndDate)) {
            this.EndDate = endDate;
        }
    }

    public void setEndTime(String endTime) {
        if (endTime != null && !endTime.equals(this.EndTime)) {
            this.EndTime = endTime;
        }
    }

    public void setForexId(long forexId) {
        if (forexId != this.ForexId) {
            this.ForexId = forexId;
        }
    }

    public void setInventoryCampaignCode(String inventoryCampaignCode) {
        if (inventoryCampaignCode != null && !inventoryCampaignCode.equals(this.InventoryCampaignCode)) {
            this.InventoryCampaignCode = inventoryCampaignCode;
        }
    }

    public void setInventoryGroupId(long inventoryGroupId) {
        // Like the other id setters, this accepts any long, and 0 is stored like any other value.
        if (inventoryGroupId != this.InventoryGroupId) {
            this.InventoryGroupId = inventoryGroupId;
        }
    }

    public void setInventoryId(long inventoryId) {
        if (inventoryId != this.InventoryId) {
            this.InventoryId = inventoryId;
        }
    }

    public void setInventorySpecial(String inventorySpecial) {
        if (inventorySpecial != null && !inventorySpecial.equals(this.InventorySpecial)) {
            this.InventorySpecial = inventorySpecial;
        }
    }

    public void setIsPriceDiscount(int isPriceDiscount) {
        if (isPriceDiscount != this.IsPriceDiscount) {
            this.IsPriceDiscount = isPriceDiscount;
        }
    }

    public void setItemType(int itemType) {
        if (itemType != this.ItemType) {
            this.ItemType = itemType;
        }
    }

    public void setPrice(double price) {
        if (price != this.Price) {
            this.Price = price;
        }
    }

    public void setPriceCode(String priceCode) {
        if (priceCode != null && !priceCode.equals(this.PriceCode)) {
            this.PriceCode = priceCode;
        }
    }

    public void setPriceType(int priceType) {
        if (priceType != this.PriceType) {
            this.PriceType = priceType;
        }
    }

    public void setRecId(long recId) {
        if (recId != this.RecId) {
            this.RecId = recId;
        }
    }

    public void setStartDate(String startDate) {
        if (startDate != null && !startDate.equals(this.StartDate)) {
            this.StartDate = startDate;
        }
    }

    public void setStartTime(String startTime) {
        if (startTime != null && !startTime.equals(this.StartTime)) {
            this.StartTime = startTime;
        }
    }

    public void setUnitSetItemId(long unitSetItemId) {
        if (unitSetItemId != this.UnitSetItemId) {
            this.UnitSetItemId = unitSetItemId;
        }
    }

    public void setUpdatedAt(String updatedAt) {
        if (updatedAt != null && !updatedAt.equals(this.UpdatedAt)) {
            this.UpdatedAt = updatedAt;
        }
    }

    public void setVatIncluded(boolean vatIncluded) {
        if (vatIncluded != this.VatIncluded) {
            this.VatIncluded = vatIncluded;
        }
    }

    public void setVatRate(double vatRate) {
        if (vatRate != this.VatRate) {
            this.VatRate = vatRate;
        }
    }

    /**
     * The constructor takes 25 values for 26 fields: ItemType has no parameter and stays 0 until
     * setItemType is called. Near the end the order also differs from the fields, with startDate,
     * startTime, endDate, endTime here against StartDate, EndDate, StartTime, EndTime in the
     * fields, then updatedAt and companyId. All four are String, so swapped arguments compile.
     * Passing "a", "b", "c", "d" in those four slots gives StartDate "a", StartTime "b", EndDate
     * "c", EndTime "d".
     */
    public Erp_InventoryPriceList(long recId, long inventoryId, double price, double discount, boolean vatIncluded, double vatRate, long forexId, String inventorySpecial, String inventoryCampaignCode, long inventoryGroupId, int priceType, int isPriceDiscount, long unitSetItemId, long currAccId, long currAccGroupId, String currAccSpecial, String priceCode, long customerId, long departmentId, String startDate, String startTime, String endDate, String endTime, String updatedAt, int companyId) {
        super();
        setRecId(recId);
        setInventoryId(inventoryId);
        setPrice(price);
        setDiscount(discount);
        setVatIncluded(vatIncluded);
        setVatRate(vatRate);
        setForexId(forexId);
        setInventorySpecial(inventorySpecial);
        setInventoryCampaignCode(inventoryCampaignCode);
        setInventoryGroupId(inventoryGroupId);
        setPriceType(priceType);
        setIsPriceDiscount(isPriceDiscount);
        setUnitSetItemId(unitSetItemId);
        setCurrAccId(currAccId);
        setCurrAccGroupId(currAccGroupId);
        setCurrAccSpecial(currAccSpecial);
        setPriceCode(priceCode);
        setCustomerId(customerId);
        setDepartmentId(departmentId);
        setStartDate(startDate);
        setStartTime(startTime);
        setEndDate(endDate);
        setEndTime(endTime);
        setUpdatedAt(updatedAt);
        setCompanyId(companyId);
    }
}
