/*
 * Holds one receipt item as a Sugar ORM record that Gson can also read and write, with each field
 * tied to a short JSON key by @SerializedName. Objects come from one of two constructors. The
 * no-argument one is used when rows are loaded or JSON is parsed. The long one passes every
 * argument through its setter. Each setter writes only when the new value differs, and the String
 * and Date setters also drop null so their defaults stay. Gson fills fields by reflection, not
 * through the setters, so those checks apply only to code that calls the setters.
 */
package com.beltetor.liverest.database.model.entities;

import com.orm.dsl.Ignore;

import androidx.annotation.Keep;

import com.orm.SugarRecord;

import java.util.Date;

import com.google.gson.annotations.SerializedName;

@Keep
public class Erp_InventoryReceiptItem extends SugarRecord {
    /**
     * RecId is a field of its own, separate from the id that SugarRecord keeps for the row;
     * nothing in this class links the two.
     */
    @SerializedName("r")
    private long RecId;
    @SerializedName("irid")
    private long InventoryReceiptId;

    @SerializedName("it")
    private int ItemType;
    @SerializedName("ion")
    private int ItemOrderNo;
    @SerializedName("ec")
    private int EntryCount;
    @SerializedName("iid")
    private long InventoryId;
    /**
     * UniqueId is not a constructor parameter, so it stays null until setUniqueId is called or
     * Gson fills it.
     */
    @SerializedName("uid")
    private String UniqueId;
    @SerializedName("unid")
    private long UnitId;
    @SerializedName("eid")
    private long EmployeeId;
    @SerializedName("qt")
    private double Quantity;
    @SerializedName("oqt")
    private double OpeningQuantity;
    @SerializedName("lqt")
    private double LotQuantity;
    @SerializedName("rqt")
    private double ReturnedQuantity;
    @SerializedName("clt")
    private short CalcType;
    @SerializedName("up")
    private double UnitPrice;
    @SerializedName("pcp")
    private double PreviousCostPrice;
    @SerializedName("fup")
    private double ForexUnitPrice;
    @SerializedName("fid")
    private long ForexId;
    @SerializedName("vi")
    private boolean VatIncluded;
    @SerializedName("vr")
    private double VatRate;
    @SerializedName("va")
    private double VatAmount;
    @SerializedName("vba")
    private double VatBaseAmount;
    @SerializedName("dt")
    private double DiscountsTotal;
    /**
     * ItemTotal, like VatAmount, VatBaseAmount and DiscountsTotal, is stored as given. Nothing in
     * this class derives it from Quantity, UnitPrice or VatRate, so callers must keep these values
     * consistent themselves.
     */
    @SerializedName("ito")
    private double ItemTotal;
    @SerializedName("pt")
    private int PreparedType;
    @SerializedName("ct")
    private int ComplimentaryType;
    /**
     * Starts as "" and setExplanation drops null, so this class's own code never makes it null.
     */
    @SerializedName("ex")
    private String Explanation = "";
    @SerializedName("exc")
    private long ExplanationCode;
    @SerializedName("isc")
    private boolean IsComplimentary;
    @SerializedName("isf")
    private boolean IsFree;
    @SerializedName("isr")
    private boolean IsReturned;
    @SerializedName("ism")
    private boolean IsMerged;
    @SerializedName("isd")
    private boolean IsDestruction;
    /**
     * It has no default, so it stays null until setInsertedAt (or the full constructor) gets a
     * non-null date.
     */
    @SerializedName("ia")
    private Date InsertedAt;
    /**
     * Unlike InsertedAt, UpdatedAt is a String that defaults to "". setUpdatedAt accepts any
     * non-null text without checking its form.
     */
    @SerializedName("ua")
    private String UpdatedAt = "";
    @SerializedName("iss")
    private boolean IsSync;
    @SerializedName("isdl")
    private boolean IsDelete;
    /**
     * IsDeleted is a separate flag from IsDelete. The full constructor sets only IsDelete, so
     * IsDeleted changes only through setIsDeleted or Gson.
     */
    @SerializedName("isdlt")
    private boolean IsDeleted;
    @SerializedName("isch")
    private boolean IsChecked;

    @SerializedName("ist")
    private boolean IsTrasnfered;
    @SerializedName("pmiid")
    private long PosMenuItemRecId;
    @SerializedName("pid")
    private long ParentItemId;

    /**
     * The full constructor always passes false here, so IsMarched becomes true only through
     * setIsMarched or Gson.
     */
    @SerializedName("ismr")
    private boolean IsMarched;
    @SerializedName("rriidp")
    private long ReturnReceiptItemIdP;
    @SerializedName("pmipid")
    private long PosMenuItemParentItemId;
    @SerializedName("issm")
    private boolean IsSetMenu;

    @Ignore
    @SerializedName("ri")
    public Erp_InventoryReceiptItem[] ReceiptItems = new Erp_InventoryReceiptItem[0];

    /**
     * Sugar ORM needs this empty constructor to create objects when loading rows, and Gson uses it
     * when present. Because of that the field initialisers run: Explanation and UpdatedAt start as
     * "" and ReceiptItems as an empty array.
     */
    public Erp_InventoryReceiptItem() {}

    /**
     * Every argument goes through its setter, so a null Explanation or UpdatedAt keeps "".
     * UniqueId, PreparedType, PosMenuItemRecId, PosMenuItemParentItemId and IsDeleted are not
     * parameters and keep their defaults (null, 0 or false).
     */
    public Erp_InventoryReceiptItem(long RecId,
                                    long InventoryReceiptId,
                                    int ItemType,
                                    int ComplimentaryType,
                                    long ParentItemId,
                                    long ReturnReceiptItemIdP,
                                    int ItemOrderNo,
                                    int EntryCount,
                                    long InventoryId,
                                    long UnitId,
                                    long EmployeeId,
                                    double Quantity,
                                    double OpeningQuantity,
                                    double LotQuantity,
                                    double ReturnedQuantity,
                                    short CalcType,
                                    double UnitPrice,
                                    double PreviousCostPrice,
                                    double ForexUnitPrice,
                                    long ForexId,
                                    boolean VatIncluded,
                                    double VatRate,
                                    double VatAmount,
                                    double VatBaseAmount,
                                    double DiscountsTotal,
                                    double ItemTotal,
                                    String Explanation,
                                    long ExplanationCode,
                                    boolean IsComplimentary,
                                    boolean IsFree,
                                    boolean IsReturned,
                                    boolean IsDestruction,
                                    Date InsertedAt,
                                    String UpdatedAt,
                                    boolean IsSync,
                                    boolean IsDelete,
                                    boolean IsTrasnfered,
                                    boolean IsMerged,
                                    boolean IsSetMenu,
                                    boolean IsChecked) {
        // Parameter order differs from field order: ComplimentaryType, ParentItemId and
        // ReturnReceiptItemIdP follow right after ItemType. Positional calls must therefore follow
        // the signature, not the field list.
        setRecId(RecId);
        setInventoryReceiptId(InventoryReceiptId);
        setItemType(ItemType);
        setComplimentaryType(ComplimentaryType);
        setParentItemId(ParentItemId);
        setReturnReceiptItemIdP(ReturnReceiptItemIdP);
        setItemOrderNo(ItemOrderNo);
        setEntryCount(EntryCount);
        setInventoryId(InventoryId);
        setUnitId(UnitId);
        setEmployeeId(EmployeeId);
        setQuantity(Quantity);
        setOpeningQuantity(OpeningQuantity);
        setLotQuantity(LotQuantity);
        setReturnedQuantity(ReturnedQuantity);
        setCalcType(CalcType);
        setUnitPrice(UnitPrice);
        setPreviousCostPrice(PreviousCostPrice);
        setForexUnitPrice(ForexUnitPrice);
        setForexId(ForexId);
        setVatIncluded(VatIncluded);
        setVatRate(VatRate);
        setVatAmount(VatAmount);
        setVatBaseAmount(VatBaseAmount);
        setDiscountsTotal(DiscountsTotal);
        setItemTotal(ItemTotal);
        setExplanation(Explanation);
        setExplanationCode(ExplanationCode);
        setIsComplimentary(IsComplimentary);
        setIsFree(IsFree);
        setIsReturned(IsReturned);
        setIsDestruction(IsDestruction);
        setInsertedAt(InsertedAt);
        setUpdatedAt(UpdatedAt);
        setIsSync(IsSync);
        setIsDelete(IsDelete);
        setIsTrasnfered(IsTrasnfered);
        setIsMerged(IsMerged);
        // There is no IsMarched parameter. On a fresh object false already matches the field
        // default, so the setter's check skips the write and nothing changes.
        setIsMarched(false);
        setIsSetMenu(IsSetMenu);
        setIsChecked(IsChecked);
    }

    public long getRecId() {
        return RecId;
    }

    public long getInventoryReceiptId() {
        return InventoryReceiptId;
    }

    public int getItemType() {
        return ItemType;
    }

    public int getItemOrderNo() {
        return ItemOrderNo;
    }

    public int getEntryCount() {
        return EntryCount;
    }

    public long getInventoryId() {
        return InventoryId;
    }

    /**
     * May return null; see setUniqueId and the constructor, which never sets it.
     */
    public String getUniqueId() {
        return UniqueId;
    }

    public long getUnitId() {
        return UnitId;
    }

    public long getEmployeeId() {
        return EmployeeId;
    }

    public double getQuantity() {
        return Quantity;
    }

    public double getOpeningQuantity() {
        return OpeningQuantity;
    }

    public double getLotQuantity() {
        return LotQuantity;
    }

    public double getReturnedQuantity() {
        return ReturnedQuantity;
    }

    public short getCalcType() {
        return CalcType;
    }

    public double getUnitPrice() {
        return UnitPrice;
    }

    public double getPreviousCostPrice() {
        return PreviousCostPrice;
    }

    public double getForexUnitPrice() {
        return ForexUnitPrice;
    }

    public long getForexId() {
        return ForexId;
    }

    public boolean getVatIncluded() {
        return VatIncluded;
    }

    public double getVatRate() {
        return VatRate;
    }

    public double getVatAmount() {
        return VatAmount;
    }

    public double getVatBaseAmount() {
        return VatBaseAmount;
    }

    public double getDiscountsTotal() {
        return DiscountsTotal;
    }

    public double getItemTotal() {
        return ItemTotal;
    }

    public String getExplanation() {
        return Explanation;
    }

    public long getExplanationCode() {
        return ExplanationCode;
    }

    public boolean getIsComplimentary() {
        return IsComplimentary;
    }

    public boolean getIsFree() {
        return IsFree;
    }

    public boolean getIsReturned() {
        return IsReturned;
    }

    public boolean getIsMerged() {
        return IsMerged;
    }

    public boolean getIsDestruction() {
        return IsDestruction;
    }

    public Date getInsertedAt() {
        return InsertedAt;
    }

    public String getUpdatedAt() {
        return UpdatedAt;
    }

    public boolean getIsSync() {
        return IsSync;
    }

    public boolean getIsDelete() {
        return IsDelete;
    }

    public boolean getIsDeleted() {
        return IsDeleted;
    }

    public boolean getIsTrasnfered() {
        return IsTrasnfered;
    }

    public int getPreparedType() {
        return PreparedType;
    }

    public int getComplimentaryType() {
        return ComplimentaryType;
    }

    public long getPosMenuItemRecId() {
        return PosMenuItemRecId;
    }

    public long getParentItemId() {
        return ParentItemId;
    }

    public boolean getIsChecked() {
        return IsChecked;
    }

    public boolean getIsMarched() {
        return IsMarched;
    }

    public long getReturnReceiptItemIdP() {
        return ReturnReceiptItemIdP;
    }

    public long getPosMenuItemParentItemId() {
        return PosMenuItemParentItemId;
    }

    public boolean getIsSetMenu() {
        return IsSetMenu;
    }

    /**
     * Every setter in this class follows this shape: compare first, then write only on a
     * difference. For long, int, short and boolean fields the end state is the same as a plain
     * assignment; the String, Date and double setters below differ in the ways noted on them.
     */
    public void setRecId(long recId) {
        if (recId != RecId) {
            this.RecId = recId;
        }
    }

    public void setInventoryReceiptId(long inventoryReceiptId) {
        if (InventoryReceiptId != inventoryReceiptId) {
            this.InventoryReceiptId = inventoryReceiptId;
        }
    }

    public void setItemType(int itemType) {
        if (ItemType != itemType) {
            this.ItemType = itemType;
        }
    }

    public void setItemOrderNo(int itemOrderNo) {
        if (ItemOrderNo != itemOrderNo) {
            ItemOrderNo = itemOrderNo;
        }
    }

    public void setEntryCount(int entryCount) {
        if (EntryCount != entryCount) {
            this.EntryCount = entryCount;
        }
    }

    public void setInventoryId(long inventoryId) {
        if (InventoryId != inventoryId) {
            this.InventoryId = inventoryId;
        }
    }

    public void setUniqueId(String uniqueId) {
        // Here != compares references, not text, so an equal string held in a different object is
        // still stored. Unlike setExplanation, this setter accepts null, and passing null clears
        // UniqueId.
        if (UniqueId != uniqueId) {
            this.UniqueId = uniqueId;
        }
    }

    public void setUnitId(long unitId) {
        if (UnitId != unitId) {
            this.UnitId = unitId;
        }
    }

    public void setEmployeeId(long employeeId) {
        if (EmployeeId != employeeId) {
            this.EmployeeId = employeeId;
        }
    }

    /**
     * Doubles compare with !=, which gives two edge cases. NaN never equals itself, so it is
     * always stored. -0.0 == 0.0 is true, so setQuantity(-0.0) while Quantity is 0.0 keeps 0.0.
     * The same holds for every double setter in this class.
     */
    public void setQuantity(double quantity) {
        if (Quantity != quantity) {
            this.Quantity = quantity;
        }
    }

    public void setOpeningQuantity(double openingQuantity) {
        if (OpeningQuantity != openingQuantity) {
            this.OpeningQuantity = openingQuantity;
        }
    }

    public void setLotQuantity(double lotQuantity) {
        if (LotQuantity != lotQuantity) {
            this.LotQuantity = lotQuantity;
        }
    }

    public void setReturnedQuantity(double returnedQuantity) {
        if (ReturnedQuantity != returnedQuantity) {
            this.ReturnedQuantity = returnedQuantity;
        }
    }

    public void setCalcType(short calcType) {
        if (CalcType != calcType) {
            this.CalcType = calcType;
        }
    }

    public void setUnitPrice(double unitPrice) {
        if (UnitPrice != unitPrice) {
            this.UnitPrice = unitPrice;
        }
    }

    public void setPreviousCostPrice(double previousCostPrice) {
        if (PreviousCostPrice != previousCostPrice) {
            PreviousCostPrice = previousCostPrice;
        }
    }

    public void setForexUnitPrice(double forexUnitPrice) {
        if (ForexUnitPrice != forexUnitPrice) {
            this.ForexUnitPrice = forexUnitPrice;
        }
    }

    public void setForexId(long forexId) {
        if (ForexId != forexId) {
            this.ForexId = forexId;
        }
    }

    public void setVatIncluded(boolean vatIncluded) {
        if (VatIncluded != vatIncluded) {
            this.VatIncluded = vatIncluded;
        }
    }

    public void setVatRate(double vatRate) {
        if (VatRate != vatRate) {
            this.VatRate = vatRate;
        }
    }

    public void setVatAmount(double vatAmount) {
        if (VatAmount != vatAmount) {
            this.VatAmount = vatAmount;
        }
    }

    public void setVatBaseAmount(double vatBaseAmount) {
        if (VatBaseAmount != vatBaseAmount) {
            this.VatBaseAmount = vatBaseAmount;
        }
    }

    public void setDiscountsTotal(double discountsTotal) {
        if (DiscountsTotal != discountsTotal) {
            this.DiscountsTotal = discountsTotal;
        }
    }

    public void setItemTotal(double itemTotal) {
        if (ItemTotal != itemTotal) {
            this.ItemTotal = itemTotal;
        }
    }

    /**
     * A null argument is dropped: with Explanation at "", setExplanation(null) leaves "". To clear
     * a stored text, pass "".
     */
    public void setExplanation(String explanation) {
        if (explanation != null && !explanation.equals(Explanation)) {
            this.Explanation = explanation;
        }
    }

    public void setExplanationCode(long explanationCode) {
        if (explanationCode != ExplanationCode) {
            ExplanationCode = explanationCode;
        }
    }

    public void setIsComplimentary(boolean isComplimentary) {
        if (IsComplimentary != isComplimentary) {
            IsComplimentary = isComplimentary;
        }
    }

    public void setIsFree(boolean isFree) {
        if (IsFree != isFree) {
            IsFree = isFree;
        }
    }

    public void setIsReturned(boolean isReturned) {
        if (IsReturned != isReturned) {
            IsReturned = isReturned;
        }
    }

    public void setIsMerged(boolean isMerged) {
        if (IsMerged != isMerged) {
            IsMerged = isMerged;
        }
    }

    public void setIsDestruction(boolean IsDestructed) {
        if (this.IsDestruction != IsDestructed) {
            this.IsDestruction = IsDestructed;
        }
    }

    /**
     * Date.equals compares millisecond values, so a different Date object with the same time keeps
     * the old instance. A new value is stored by reference, so if the caller later changes that
     * Date object, the change shows up here.
     */
    public void setInsertedAt(Date InsertedAt) {
        if (InsertedAt != null && !InsertedAt.equals(this.InsertedAt)) {
            this.InsertedAt = InsertedAt;
        }
    }

    /**
     * As with setInsertedAt, null is dropped and the current value, initially "", stays.
     */
    public void setUpdatedAt(String UpdatedAt) {
        if (UpdatedAt != null && !UpdatedAt.equals(this.UpdatedAt)) {
            this.UpdatedAt = UpdatedAt;
        }
    }

    /**
     * The parameter has the field's name, so this. is needed on the field side. Without it the
     * check would compare the parameter with itself and never write.
     */
    public void setIsSync(boolean IsSync) {
        if (this.IsSync != IsSync) {
            this.IsSync = IsSync;
        }
    }

    public void setIsDelete(boolean IsDelete) {
        if (this.IsDelete != IsDelete) {
            this.IsDelete = IsDelete;
        }
    }

    /**
     * This is the only writer of IsDeleted in this class; the full constructor never calls it.
     */
    public void setIsDeleted(boolean IsDeleted) {
        if (this.IsDeleted != IsDeleted) {
            this.IsDeleted = IsDeleted;
        }
    }

    public void setIsTrasnfered(boolean IsTrasnfered) {
        if (this.IsTrasnfered != IsTrasnfered) {
            this.IsTrasnfered = IsTrasnfered;
        }
    }

    public void setPreparedType(int preparedType) {
        if (PreparedType != preparedType) {
            PreparedType = preparedType;
        }
    }

    public void setComplimentaryType(int complimentaryType) {
        if (ComplimentaryType != complimentaryType) {
            ComplimentaryType = complimentaryType;
        }
    }

    public void setPosMenuItemRecId(long posMenuItemRecId) {
        if (PosMenuItemRecId != posMenuItemRecId) {
            PosMenuItemRecId = posMenuItemRecId;
        }
    }

    public void setParentItemId(long parentItemId) {
        if (ParentItemId != parentItemId) {
            ParentItemId = parentItemId;
        }
    }

    public void setIsChecked(boolean isChecked) {
        if (IsChecked != isChecked) {
            IsChecked = isChecked;
        }
    }

    /**
     * Apart from the constructor's fixed false, IsMarched changes only through this method or
     * Gson.
     */
    public void setIsMarched(boolean IsMarched) {
        if (this.IsMarched != IsMarched) {
            this.IsMarched = IsMarched;
        }
    }

    public void setReturnReceiptItemIdP(long returnReceiptItemIdP) {
        if (ReturnReceiptItemIdP != returnReceiptItemIdP) {
            ReturnReceiptItemIdP = returnReceiptItemIdP;
        }
    }

    public void setPosMenuItemParentItemId(long posMenuItemParentItemId) {
        if (PosMenuItemParentItemId != posMenuItemParentItemId) {
            PosMenuItemParentItemId = posMenuItemParentItemId;
        }
    }

    public void setIsSetMenu(boolean IsSetMenu) {
        if (this.IsSetMenu != IsSetMenu) {
            this.IsSetMenu = IsSetMenu;
        }
    }

}
