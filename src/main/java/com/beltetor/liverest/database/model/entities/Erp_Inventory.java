/*
 * Holds one inventory item record, which Gson maps to short JSON keys and Sugar ORM stores with
 * one column per field. For the fields it shares with Erp_InventoryAttribute it uses the same JSON
 * keys, and only the quantity under "q" belongs to this class alone. The full constructor routes
 * each argument through its setter, so null strings keep their "" default.
 */
package com.beltetor.liverest.database.model.entities;

import androidx.annotation.Keep;

import com.orm.SugarRecord;

import com.google.gson.annotations.SerializedName;

@Keep
public class Erp_Inventory extends SugarRecord {
    @SerializedName("r")
    private long RecId;
    @SerializedName("ic")
    private String InventoryCode = "";
    @SerializedName("in")
    private String InventoryName = "";
    @SerializedName("ex")
    private String Explanation = "";
    @SerializedName("s")
    private String SpecialCode = "";
    @SerializedName("c")
    private String CampaignGroup = "";
    @SerializedName("g")
    private long GroupId;
    @SerializedName("u")
    private long UnitId;
    @SerializedName("q")
    private double Quantity;
    /**
     * VatRate is a plain double with no range check, so whatever the caller passes, such as 18 or
     * 0.18, is stored unchanged.
     */
    @SerializedName("vr")
    private double VatRate;
    @SerializedName("ua")
    private String UpdatedAt = "";

    /**
     * vatRate comes before quantity in the parameters, the reverse of the field order, and both
     * are double, so swapped arguments still compile. For example, new Erp_Inventory(1, "A", "B",
     * "", "", "", 2, 3, 18, 5, "") gives VatRate 18 and Quantity 5.
     */
    public Erp_Inventory(long recId, String inventoryCode, String inventoryName, String explanation, String specialCode, String campaignGroup, long groupId, long unitId, double vatRate, double quantity, String updatedAt) {
        super();
        setRecId(recId);
        setInventoryCode(inventoryCode);
        setInventoryName(inventoryName);
        setExplanation(explanation);
        setSpecialCode(specialCode);
        setCampaignGroup(campaignGroup);
        setGroupId(groupId);
        setUnitId(unitId);
        setVatRate(vatRate);
        setQuantity(quantity);
        setUpdatedAt(updatedAt);
    }

    public String getCampaignGroup() {
        return CampaignGroup;
    }

    public String getExplanation() {
        return Explanation;
    }

    public long getGroupId() {
        return GroupId;
    }

    public String getInventoryCode() {
        return InventoryCode;
    }

    public String getInventoryName() {
        return InventoryName;
    }

    public double getQuantity() {
        return Quantity;
    }

    public long getRecId() {
        return RecId;
    }

    public String getSpecialCode() {
        return SpecialCode;
    }

    public long getUnitId() {
        return UnitId;
    }

    public String getUpdatedAt() {
        return UpdatedAt;
    }

    public double getVatRate() {
        return VatRate;
    }

    public void setCampaignGroup(String campaignGroup) {
        if (campaignGroup != null && !campaignGroup.equals(this.CampaignGroup)) {
            this.CampaignGroup = campaignGroup;
        }
    }

    public void setExplanation(String explanation) {
        if (explanation != null && !explanation.equals(this.Explanation)) {
            this.Explanation = explanation;
        }
    }

    public void setGroupId(long groupId) {
        if (groupId != this.GroupId) {
            this.GroupId = groupId;
        }
    }

    public void setInventoryCode(String inventoryCode) {
        if (inventoryCode != null && !inventoryCode.equals(this.InventoryCode)) {
            this.InventoryCode = inventoryCode;
        }
    }

    public void setInventoryName(String inventoryName) {
        if (inventoryName != null && !inventoryName.equals(this.InventoryName)) {
            this.InventoryName = inventoryName;
        }
    }

    public void setQuantity(double quantity) {
        // Doubles are compared with !=. So 0.0 and -0.0 count as equal, and a -0.0 passed over a
        // stored 0.0 leaves 0.0. NaN never equals itself, so it is always written.
        if (this.Quantity != quantity) {
            this.Quantity = quantity;
        }
    }

    public void setRecId(long recId) {
        if (recId != this.RecId) {
            this.RecId = recId;
        }
    }

    public void setSpecialCode(String specialCode) {
        if (specialCode != null && !specialCode.equals(this.SpecialCode)) {
            this.SpecialCode = specialCode;
        }
    }

    public void setUnitId(long unitId) {
        if (this.UnitId != unitId) {
            this.UnitId = unitId;
        }
    }

    public void setUpdatedAt(String updatedAt) {
        if (updatedAt != null && !updatedAt.equals(this.UpdatedAt)) {
            this.UpdatedAt = updatedAt;
        }
    }

    public void setVatRate(double vatRate) {
        if (this.VatRate != vatRate) {
            this.VatRate = vatRate;
        }
    }

    /**
     * Sugar ORM builds loaded rows through this constructor, and until their values are applied
     * every number is 0 and every string is "".
     */
    public Erp_Inventory() {
        super();
    }
}
