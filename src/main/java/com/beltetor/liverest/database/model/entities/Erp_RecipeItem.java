/*
 * Holds one recipe line that ties an inventory item (id, code, name) to an OwnerInventoryId, with
 * quantity, unit, VAT rate, unit price, order number and group and campaign codes. Gson maps it
 * from short JSON keys, and Sugar ORM stores it as a row. The full constructor sets every field
 * except UnitPrice. String setters skip null and every setter writes only on a change, so fields
 * never become null through them.
 */
package com.beltetor.liverest.database.model.entities;

import androidx.annotation.Keep;

import com.orm.SugarRecord;

import com.google.gson.annotations.SerializedName;

@Keep
public class Erp_RecipeItem extends SugarRecord {

    @SerializedName("c")
    private String CampaignGroup = "";
    @SerializedName("ex")
    private String Explanation = "";
    @SerializedName("g")
    private long GroupId;
    @SerializedName("gn")
    private int GroupNo;
    @SerializedName("ic")
    private String InventoryCode = "";
    @SerializedName("i")
    private long InventoryId;
    @SerializedName("in")
    private String InventoryName = "";
    /**
     * ItemOrderNo is only stored; nothing here sorts items by it or keeps it unique among lines
     * with the same owner.
     */
    @SerializedName("io")
    private long ItemOrderNo;
    /**
     * OwnerInventoryId is a plain long; nothing here limits how many lines share one owner or
     * stops a line from naming its own InventoryId as owner.
     */
    @SerializedName("oi")
    private long OwnerInventoryId;
    @SerializedName("q")
    private double Quantity;
    /**
     * RecId is the JSON "r" id, separate from the local row id SugarRecord assigns.
     */
    @SerializedName("r")
    private long RecId;
    @SerializedName("s")
    private String SpecialCode = "";
    @SerializedName("u")
    private long UnitId;
    /**
     * UnitPrice has no constructor parameter, so it stays 0.0 unless setUnitPrice or the JSON key
     * "up" sets it.
     */
    @SerializedName("up")
    private double UnitPrice;
    @SerializedName("ua")
    private String UpdatedAt = "";
    /**
     * VatRate is stored as given; nothing here applies it to UnitPrice or Quantity.
     */
    @SerializedName("vr")
    private double VatRate;




    /**
     * Null string arguments leave InventoryCode, InventoryName, Explanation, SpecialCode,
     * CampaignGroup and UpdatedAt at "", because their setters skip null.
     */
    public Erp_RecipeItem(
            long recId,
            long inventoryId,
            long ownerInventoryId,
            String inventoryCode,
            String inventoryName,
            int groupNo,
            String explanation,
            String specialCode,
            String campaignGroup,
            long groupId,
            long unitId,
            double vatRate,
            long itemOrderNo,
            double quantity,
            String updatedAt
    ) {
        setRecId(recId);
        setInventoryId(inventoryId);
        setOwnerInventoryId(ownerInventoryId);
        setInventoryCode(inventoryCode);
        setInventoryName(inventoryName);
        setGroupNo(groupNo);
        setExplanation(explanation);
        setSpecialCode(specialCode);
        setCampaignGroup(campaignGroup);
        setGroupId(groupId);
        setUnitId(unitId);
        setVatRate(vatRate);
        setItemOrderNo(itemOrderNo);
        setQuantity(quantity);
        setUpdatedAt(updatedAt);
    }

    /**
     * Gson and Sugar ORM use this constructor; numbers start at 0 and strings at "".
     */
    public Erp_RecipeItem() {}

    public String getCampaignGroup() {
        return CampaignGroup;
    }

    public String getExplanation() {
        return Explanation;
    }

    public long getGroupId() {
        return GroupId;
    }

    public int getGroupNo() {
        return GroupNo;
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

    public long getItemOrderNo() {
        return ItemOrderNo;
    }

    public long getOwnerInventoryId() {
        return OwnerInventoryId;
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

    public double getUnitPrice() {
        return UnitPrice;
    }

    public String getUpdatedAt() {
        return UpdatedAt;
    }

    public double getVatRate() {
        return VatRate;
    }



    public void setCampaignGroup(String campaignGroup) {
        if (campaignGroup != null) {
            if (!campaignGroup.equals(CampaignGroup)) {
                CampaignGroup = campaignGroup;
            }
        }
    }

    public void setExplanation(String explanation) {
        if (explanation != null) {
            if (!explanation.equals(Explanation)) {
                Explanation = explanation;
            }
        }
    }

    public void setGroupId(long groupId) {
        if (groupId != GroupId) {
            GroupId = groupId;
        }
    }

    public void setGroupNo(int groupNo) {
        if (GroupNo != groupNo) {
            GroupNo = groupNo;
        }
    }

    public void setInventoryCode(String inventoryCode) {
        if (inventoryCode != null) {
            if (!inventoryCode.equals(InventoryCode)) {
                InventoryCode = inventoryCode;
            }
        }
    }

    public void setInventoryId(long inventoryId) {
        if (InventoryId != inventoryId) {
            InventoryId = inventoryId;
        }
    }

    public void setInventoryName(String inventoryName) {
        if (inventoryName != null) {
            if (!inventoryName.equals(InventoryName)) {
                InventoryName = inventoryName;
            }
        }
    }

    public void setItemOrderNo(long itemOrderNo) {
        if (ItemOrderNo != itemOrderNo) {
            ItemOrderNo = itemOrderNo;
        }
    }

    public void setOwnerInventoryId(long ownerInventoryId) {
        if (OwnerInventoryId != ownerInventoryId) {
            OwnerInventoryId = ownerInventoryId;
        }
    }

    /**
     * The double comparison treats 0.0 and -0.0 as equal and always writes NaN; zero or negative
     * quantities are accepted without a check.
     */
    public void setQuantity(double quantity) {
        if (Quantity != quantity) {
            Quantity = quantity;
        }
    }

    public void setRecId(long recId) {
        if (recId != RecId) {
            RecId = recId;
        }
    }

    public void setSpecialCode(String specialCode) {
        if (specialCode != null) {
            if (!specialCode.equals(SpecialCode)) {
                SpecialCode = specialCode;
            }
        }
    }

    public void setUnitId(long unitId) {
        if (UnitId != unitId) {
            UnitId = unitId;
        }
    }

    /**
     * Any price, including 0 or a negative value, is stored; the comparison only skips an equal
     * write.
     */
    public void setUnitPrice(double unitPrice) {
        if (UnitPrice != unitPrice) {
            UnitPrice = unitPrice;
        }
    }

    /**
     * UpdatedAt is compared as text only; an older timestamp string still replaces a newer one,
     * and null leaves it unchanged.
     */
    public void setUpdatedAt(String updatedAt) {
        if (updatedAt != null) {
            if (!updatedAt.equals(UpdatedAt)) {
                UpdatedAt = updatedAt;
            }
        }
    }

    public void setVatRate(double vatRate) {
        if (VatRate != vatRate) {
            VatRate = vatRate;
        }
    }
}
