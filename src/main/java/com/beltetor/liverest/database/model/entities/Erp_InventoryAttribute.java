/*
 * Holds one inventory attribute record. It has the same item fields and JSON keys as
 * Erp_Inventory, without quantity, plus an attribute item code and name, an attribute-set item id
 * and an inventory id. Gson maps the short keys and Sugar ORM stores one column per field. The
 * full constructor routes values through the setters, so null strings are skipped, and it leaves
 * the attribute item code and name at "".
 */
package com.beltetor.liverest.database.model.entities;

import androidx.annotation.Keep;

import com.orm.SugarRecord;

import com.google.gson.annotations.SerializedName;

@Keep
public class Erp_InventoryAttribute extends SugarRecord {
    @SerializedName("r")
    private long RecId;
    /**
     * AttributeItemCode and AttributeItemName get values only from their setters, from Gson or
     * from a loaded row, since the full constructor takes no arguments for them.
     */
    @SerializedName("aic")
    private String AttributeItemCode = "";
    @SerializedName("ain")
    private String AttributeItemName = "";
    @SerializedName("aid")
    private long AttributeSetItemId;
    /**
     * InventoryId under "i" is stored apart from RecId under "r" and from SugarRecord's own id.
     * This class does not look up or check the item it names.
     */
    @SerializedName("i")
    private long InventoryId;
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
    @SerializedName("vr")
    private double VatRate;
    @SerializedName("ua")
    private String UpdatedAt = "";

    /**
     * The two ids come right after recId, so the parameter order matches neither the field order
     * nor Erp_Inventory's constructor, and code that builds both kinds must place the arguments
     * for each separately. For example, new Erp_InventoryAttribute(1, 7, 9, ...) gives
     * AttributeSetItemId 7 and InventoryId 9.
     */
    public Erp_InventoryAttribute(long recId, long attributeSetItemId, long inventoryId, String inventoryCode, String inventoryName, String explanation, String specialCode, String campaignGroup, long groupId, long unitId, double vatRate, String updatedAt) {
        super();
        setRecId(recId);
        setAttributeSetItemId(attributeSetItemId);
        setInventoryId(inventoryId);
        setInventoryCode(inventoryCode);
        setInventoryName(inventoryName);
        setExplanation(explanation);
        setSpecialCode(specialCode);
        setCampaignGroup(campaignGroup);
        setGroupId(groupId);
        setUnitId(unitId);
        setVatRate(vatRate);
        setUpdatedAt(updatedAt);
    }

    public String getAttributeItemCode() {
        return AttributeItemCode;
    }

    public String getAttributeItemName() {
        return AttributeItemName;
    }

    public long getAttributeSetItemId() {
        return AttributeSetItemId;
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

    public long getInventoryId() {
        return InventoryId;
    }

    public String getInventoryName() {
        return InventoryName;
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

    public void setAttributeItemCode(String attributeItemCode) {
        // A null code is skipped, so once set this field can only be replaced by another non-null
        // string.
        if (attributeItemCode != null && !attributeItemCode.equals(this.AttributeItemCode)) {
            this.AttributeItemCode = attributeItemCode;
        }
    }

    public void setAttributeItemName(String attributeItemName) {
        if (attributeItemName != null && !attributeItemName.equals(this.AttributeItemName)) {
            this.AttributeItemName = attributeItemName;
        }
    }

    public void setAttributeSetItemId(long attributeSetItemId) {
        if (attributeSetItemId != this.AttributeSetItemId) {
            this.AttributeSetItemId = attributeSetItemId;
        }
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

    public void setInventoryId(long inventoryId) {
        // Any long is stored, 0 included, and nothing checks that it matches an existing
        // Erp_Inventory row.
        if (this.InventoryId != inventoryId) {
            this.InventoryId = inventoryId;
        }
    }

    public void setInventoryName(String inventoryName) {
        if (inventoryName != null && !inventoryName.equals(this.InventoryName)) {
            this.InventoryName = inventoryName;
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
     * Sugar ORM uses this constructor for loaded rows, and the fields stay 0 and "" until values
     * are applied.
     */
    public Erp_InventoryAttribute() {
        super();
    }
}
