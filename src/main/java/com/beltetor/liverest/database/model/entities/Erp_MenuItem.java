/*
 * Describes one menu entry as a Sugar ORM record with short Gson keys, holding ids, captions,
 * codes, price, VAT, quantity, printer names, an image string and date and time window strings as
 * plain values. The twenty-argument constructor routes its arguments through setters, and the
 * no-argument one serves loading and parsing. Setters write only on change, and every String
 * setter drops null, so String fields keep their "" defaults through this class's code. Nothing
 * here computes or validates values.
 */
package com.beltetor.liverest.database.model.entities;

import androidx.annotation.Keep;

import com.orm.SugarRecord;

import com.google.gson.annotations.SerializedName;

@Keep
public class Erp_MenuItem extends SugarRecord {
    @SerializedName("r")
    private long RecId;
    @SerializedName("m")
    private String MenuCaption = "";
    /**
     * GroupId and InventoryGroupId are separate fields; the twenty-argument constructor sets only
     * GroupId.
     */
    @SerializedName("g")
    private long GroupId;
    @SerializedName("i")
    private long InventoryId;
    @SerializedName("ic")
    private String InventoryCode = "";
    @SerializedName("in")
    private String InventoryName = "";
    @SerializedName("invg")
    private long InventoryGroupId;
    @SerializedName("ex")
    private String Explanation = "";
    /**
     * ItemOrderNo is a long here. Copying it into an int field, such as the receipt item's
     * ItemOrderNo, needs a narrowing cast.
     */
    @SerializedName("io")
    private long ItemOrderNo;
    @SerializedName("p")
    private long ParentItemId;
    @SerializedName("s")
    private String SpecialCode = "";
    @SerializedName("c")
    private  String CampaignGroup = "";
    @SerializedName("d")
    private int DepartmentId;
    @SerializedName("co")
    private int CompanyId;
    @SerializedName("u")
    private long UnitId;
    @SerializedName("up")
    private double UnitPrice;
    @SerializedName("v")
    private double VatRate;
    @SerializedName("mq")
    private double MenuQuantity;
    /**
     * The date and time window is kept as four separate Strings. Their setters only drop null and
     * never parse the text, so any value, including "", is accepted.
     */
    @SerializedName("sd")
    private String StartDate = "";
    @SerializedName("ed")
    private String EndDate = "";
    @SerializedName("st")
    private String StartTime = "";
    @SerializedName("et")
    private String EndTime = "";
    /**
     * PrinterNames is a single String; this class never splits or checks it, so its layout is up
     * to the code that writes and reads it.
     */
    @SerializedName("pn")
    private String PrinterNames = "";
    @SerializedName("img")
    private String ItemImage = "";

    @SerializedName("mh")
    private boolean IsMenuHeader;
    @SerializedName("mt")
    private short MenuType;
    @SerializedName("smoai")
    private long SetMenuOrAdditionalInventoryId;
    @SerializedName("sm")
    private boolean IsSetMenu;
    @SerializedName("adm")
    private boolean IsAddMenu;
    @SerializedName("asid")
    private long AdditionalAttrSetItemId;
    @SerializedName("isme")
    private boolean IsMustExplanation;

    @SerializedName("iswp")
    private boolean IsWeightedProduct;
    @SerializedName("iswu")
    private boolean IsWeightedUnit;
    @SerializedName("ua")
    private String UpdatedAt = "";
    /**
     * RecipeItem has no initialiser and no constructor sets it. It stays null until Gson fills it
     * from "ri", so check it for null before looping.
     */
    @SerializedName("ri")
    public Erp_RecipeItem[] RecipeItem;

    /**
     * Fields outside the parameters keep their defaults. InventoryGroupId, UnitId, UnitPrice,
     * MenuType, SetMenuOrAdditionalInventoryId and AdditionalAttrSetItemId stay 0. The four date
     * and time Strings stay "". IsMenuHeader, IsAddMenu and both IsWeighted flags stay false, and
     * RecipeItem stays null. A null String argument also leaves "" in place.
     */
    public Erp_MenuItem(long RecId,
                        String MenuCaption,
                        long ParentItemId,
                        long InventoryId,
                        String InventoryCode,
                        String InventoryName,
                        String Explanation,
                        String SpecialCode,
                        String CampaignGroup,
                        long GroupId,
                        long ItemOrderNo,
                        double VatRate,
                        String PrinterNames,
                        boolean IsSetMenu,
                        String ItemImage,
                        double MenuQuantity,
                        int DepartmentId,
                        int CompanyId,
                        boolean IsMustExplanation,
                        String UpdatedAt) {
        setRecId(RecId);
        setMenuCaption(MenuCaption);
        setParentItemId(ParentItemId);
        setInventoryId(InventoryId);
        setInventoryCode(InventoryCode);
        setInventoryName(InventoryName);
        setExplanation(Explanation);
        setSpecialCode(SpecialCode);
        setCampaignGroup(CampaignGroup);
        setGroupId(GroupId);
        setItemOrderNo(ItemOrderNo);
        setVatRate(VatRate);
        setPrinterNames(PrinterNames);
        setIsSetMenu(IsSetMenu);
        setItemImage(ItemImage);
        setMenuQuantity(MenuQuantity);
        setDepartmentId(DepartmentId);
        setCompanyId(CompanyId);
        setIsMustExplanation(IsMustExplanation);
        setUpdatedAt(UpdatedAt);
    }

    /**
     * Sugar ORM needs this empty constructor to build objects when loading rows. Field
     * initialisers still give every String field "" and leave RecipeItem null.
     */
    public Erp_MenuItem() {}

    public long getRecId() {
        return RecId;
    }

    public String getMenuCaption() {
        return MenuCaption;
    }

    public long getGroupId() {
        return GroupId;
    }

    public long getInventoryId() {
        return InventoryId;
    }

    public String getInventoryCode() {
        return InventoryCode;
    }

    public String getInventoryName() {
        return InventoryName;
    }

    public long getInventoryGroupId() {
        return InventoryGroupId;
    }

    public String getExplanation() {
        return Explanation;
    }

    public long getItemOrderNo() {
        return ItemOrderNo;
    }

    public long getParentItemId() {
        return ParentItemId;
    }

    public String getSpecialCode() {
        return SpecialCode;
    }

    public String getCampaignGroup() {
        return CampaignGroup;
    }

    public int getDepartmentId() {
        return DepartmentId;
    }

    public int getCompanyId() {
        return CompanyId;
    }

    public long getUnitId() {
        return UnitId;
    }

    public double getUnitPrice() {
        return UnitPrice;
    }

    public double getVatRate() {
        return VatRate;
    }

    public double getMenuQuantity() {
        return MenuQuantity;
    }

    public String getStartDate() {
        return StartDate;
    }

    public String getStartTime() {
        return StartTime;
    }

    public String getEndDate() {
        return EndDate;
    }

    public String getEndTime() {
        return EndTime;
    }

    public String getPrinterNames() {
        return PrinterNames;
    }

    public String getItemImage() {
        return ItemImage;
    }

    public boolean getIsMenuHeader() {
        return IsMenuHeader;
    }

    public long getSetMenuOrAdditionalInventoryId() {
        return SetMenuOrAdditionalInventoryId;
    }

    public boolean getIsSetMenu() {
        return IsSetMenu;
    }

    public boolean getIsAddMenu() {
        return IsAddMenu;
    }

    public long getAdditionalAttrSetItemId() {
        return AdditionalAttrSetItemId;
    }

    public boolean getIsMustExplanation() {
        return IsMustExplanation;
    }

    public boolean getIsWeightedProduct() {
        return IsWeightedProduct;
    }

    public boolean getIsWeightedUnit() {
        return IsWeightedUnit;
    }

    public String getUpdatedAt() {
        return UpdatedAt;
    }

    /**
     * Each setter writes only when the value differs. For this long field the end state is the
     * same as a plain assignment.
     */
    public void setRecId(long RecId) {
        if (RecId != this.RecId) {
            this.RecId = RecId;
        }
    }

    /**
     * Unlike the other String setters, equals runs on the stored field rather than the argument,
     * so this relies on MenuCaption never being null. The "" default and the null test keep it
     * that way through the setters.
     */
    public void setMenuCaption(String MenuCaption) {
        if (MenuCaption != null && !this.MenuCaption.equals(MenuCaption)) {
            this.MenuCaption = MenuCaption;
        }
    }

    public void setGroupId(long GroupId) {
        if (this.GroupId != GroupId) {
            this.GroupId = GroupId;
        }
    }

    public void setInventoryId(long InventoryId) {
        if (this.InventoryId != InventoryId) {
            this.InventoryId = InventoryId;
        }
    }

    public void setInventoryCode(String InventoryCode) {
        if (InventoryCode != null && !InventoryCode.equals(this.InventoryCode)) {
            this.InventoryCode = InventoryCode;
        }
    }

    public void setInventoryName(String InventoryName) {
        if (InventoryName != null && !InventoryName.equals(this.InventoryName)) {
            this.InventoryName = InventoryName;
        }
    }

    public void setInventoryGroupId(long InventoryGroupId) {
        if (InventoryGroupId != this.InventoryGroupId) {
            this.InventoryGroupId = InventoryGroupId;
        }
    }

    public void setExplanation(String Explanation) {
        if (Explanation != null && !Explanation.equals(this.Explanation)) {
            this.Explanation = Explanation;
        }
    }

    public void setItemOrderNo(long ItemOrderNo) {
        if (this.ItemOrderNo != ItemOrderNo) {
            this.ItemOrderNo = ItemOrderNo;
        }
    }

    public void setParentItemId(long ParentItemId) {
        if (ParentItemId != this.ParentItemId) {
            this.ParentItemId = ParentItemId;
        }
    }

    public void setSpecialCode(String SpecialCode) {
        if (SpecialCode != null && !SpecialCode.equals(this.SpecialCode)) {
            this.SpecialCode = SpecialCode;
        }
    }

    public void setCampaignGroup(String CampaignGroup) {
        if (CampaignGroup != null && !CampaignGroup.equals(this.CampaignGroup)) {
            this.CampaignGroup = CampaignGroup;
        }
    }

    public void setDepartmentId(int DepartmentId) {
        if (DepartmentId != this.DepartmentId) {
            this.DepartmentId = DepartmentId;
        }
    }

    public void setCompanyId(int CompanyId) {
        if (CompanyId != this.CompanyId) {
            this.CompanyId = CompanyId;
        }
    }

    public void setUnitId(long UnitId) {
        if (this.UnitId != UnitId) {
            this.UnitId = UnitId;
        }
    }

    public void setUnitPrice(double UnitPrice) {
        if (this.UnitPrice != UnitPrice) {
            this.UnitPrice = UnitPrice;
        }
    }

    public void setVatRate(double VatRate) {
        if (this.VatRate != VatRate) {
            this.VatRate = VatRate;
        }
    }

    /**
     * Compared with !=, so setMenuQuantity(-0.0) over 0.0 is skipped as equal, while NaN is always
     * stored because NaN != NaN.
     */
    public void setMenuQuantity(double MenuQuantity) {
        if (MenuQuantity != this.MenuQuantity) {
            this.MenuQuantity = MenuQuantity;
        }
    }

    public void setStartDate(String StartDate) {
        if (StartDate != null && !StartDate.equals(this.StartDate)) {
            this.StartDate = StartDate;
        }
    }

    public void setEndDate(String EndDate) {
        if (EndDate != null && !EndDate.equals(this.EndDate)) {
            this.EndDate = EndDate;
        }
    }

    public void setStartTime(String StartTime) {
        if (StartTime != null && !StartTime.equals(this.StartTime)) {
            this.StartTime = StartTime;
        }
    }

    public void setEndTime(String EndTime) {
        if (EndTime != null && !EndTime.equals(this.EndTime)) {
            this.EndTime = EndTime;
        }
    }

    public void setPrinterNames(String PrinterNames) {
        if (PrinterNames != null && !PrinterNames.equals(this.PrinterNames)) {
            this.PrinterNames = PrinterNames;
        }
    }

    public void setItemImage(String ItemImage) {
        if (ItemImage != null && !ItemImage.equals(this.ItemImage)) {
            this.ItemImage = ItemImage;
        }
    }

    public void setSetMenuOrAdditionalInventoryId(long SetMenuOrAdditionalInventoryId) {
        if (SetMenuOrAdditionalInventoryId != this.SetMenuOrAdditionalInventoryId) {
            this.SetMenuOrAdditionalInventoryId = SetMenuOrAdditionalInventoryId;
        }
    }

    public void setIsSetMenu(boolean IsSetMenu) {
        if (IsSetMenu != this.IsSetMenu) {
            this.IsSetMenu = IsSetMenu;
        }
    }

    /**
     * IsMenuHeader is not a constructor parameter; in this class it becomes true only through this
     * setter or Gson.
     */
    public void setIsMenuHeader(boolean IsMenuHeader) {
        if (this.IsMenuHeader != IsMenuHeader) {
            this.IsMenuHeader = IsMenuHeader;
        }
    }

    public void setIsAddMenu(boolean IsAddMenu) {
        if (IsAddMenu != this.IsAddMenu) {
            this.IsAddMenu = IsAddMenu;
        }
    }

    public void setAdditionalAttrSetItemId(long AdditionalAttrSetItemId) {
        if (this.AdditionalAttrSetItemId != AdditionalAttrSetItemId) {
            this.AdditionalAttrSetItemId = AdditionalAttrSetItemId;
        }
    }

    public void setIsMustExplanation(boolean IsMustExplanation) {
        if (this.IsMustExplanation != IsMustExplanation) {
            this.IsMustExplanation = IsMustExplanation;
        }
    }

    public void setIsWeightedProduct(boolean IsWeightedProduct) {
        if (this.IsWeightedProduct != IsWeightedProduct) {
            this.IsWeightedProduct = IsWeightedProduct;
        }
    }

    public void setIsWeightedUnit(boolean IsWeightedUnit) {
        if (this.IsWeightedUnit != IsWeightedUnit) {
            this.IsWeightedUnit = IsWeightedUnit;
        }
    }

    /**
     * A null argument is dropped: with UpdatedAt at "", setUpdatedAt(null) leaves "". To clear a
     * stored value, pass "".
     */
    public void setUpdatedAt(String UpdatedAt) {
        if (UpdatedAt != null && !UpdatedAt.equals(this.UpdatedAt)) {
            this.UpdatedAt = UpdatedAt;
        }
    }

}
