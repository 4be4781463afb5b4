/*
 * Holds one POS record's amounts (subtotal, VAT, discounts, grand total, service charge), its
 * table, employee, account and receipt times, and flags for printed, closed, deleted and synced.
 * Gson fills or writes it through the short keys, and Sugar ORM stores the scalar fields as one
 * row, while the two @Ignore arrays travel only in JSON. Setters write a field only when the new
 * value differs, and most string setters skip null so the field keeps what it had; setPaymentCode
 * and setUniqueId do not skip null. The long constructor fills only part of the fields, and the
 * rest keep their defaults.
 */
package com.beltetor.liverest.database.model.entities;

import com.orm.dsl.Ignore;

import androidx.annotation.Keep;

import com.orm.SugarRecord;

import com.google.gson.annotations.SerializedName;

@Keep()
public class Erp_Pos extends SugarRecord {
    @Ignore()
    @SerializedName("ir")
    public Erp_InventoryReceipt[] InventoryReceipt = new Erp_InventoryReceipt[0];
    /**
     * Like InventoryReceipt, this is JSON-only under "ptd", and its empty-array default lets code
     * loop over it without a null check when the key is absent.
     */
    @Ignore()
    @SerializedName("ptd")
    public Erp_PosTransferDetail[] PosTransferDetail = new Erp_PosTransferDetail[0];

    @SerializedName("ct")
    private int ComplimentaryType;
    @SerializedName("caid")
    private long CurrentAccountId;
    @SerializedName("did")
    private long DepartmentId;
    @SerializedName("dtg")
    private double DiscountsTotalGross;
    @SerializedName("eid")
    private long EmployeeId;
    @SerializedName("foaid")
    private long FOAccountId;
    @SerializedName("fobiid")
    private long FOBookingItemId;
    @SerializedName("gt")
    private double GrandTotal;
    @SerializedName("isc")
    private boolean IsClosed;
    @SerializedName("isd")
    private boolean IsDeleted;
    @SerializedName("isp")
    private boolean IsPrinted;
    @SerializedName("iss")
    private boolean IsSync;
    /**
     * LoyalityCardCode, PaymentCode, TableFollowCardCode and UniqueId have no initializer, so
     * unlike the other strings they start as null and their getters can return null.
     */
    @SerializedName("lcco")
    private String LoyalityCardCode;
    @SerializedName("lcid")
    private long LoyalityCardId;
    @SerializedName("p")
    private int Pax;
    @SerializedName("pc")
    private String PaymentCode;
    /**
     * RecId is the id carried in JSON as "r", kept apart from the local row id that SugarRecord
     * assigns.
     */
    @SerializedName("r")
    private long RecId;
    @SerializedName("st")
    private int SalesType;
    @SerializedName("sa")
    private double ServiceAmount;
    @SerializedName("sct")
    private int ServiceCalcType;
    @SerializedName("sr")
    private double ServiceRate;
    @SerializedName("sbt")
    private double SubTotal;
    @SerializedName("tfcc")
    private String TableFollowCardCode;
    @SerializedName("tf")
    private long TableFollowCardId;
    @SerializedName("tid")
    private long TableId;
    @SerializedName("uid")
    private String UniqueId;
    @SerializedName("va")
    private double VatAmount;
    @SerializedName("et")
    private String EmployeeTitle = "";
    @SerializedName("ex")
    private String Explanation = "";
    @SerializedName("rex")
    private String ReceiveExplanation = "";
    @SerializedName("rd")
    private String ReceiptDate = "";
    @SerializedName("rt")
    private String ReceiptTime = "";
    @SerializedName("rdt")
    private String ReceiptDateTime = "";
    @SerializedName("clt")
    private String ClosingTime = "";
    @SerializedName("ua")
    private String UpdatedAt = "";

    /**
     * Sets 21 fields through their setters, so a null string argument leaves that field at "".
     * ClosingTime, ReceiveExplanation, the loyalty, payment, table-follow-card code and unique-id
     * fields, the service and FO fields, IsClosed, IsDeleted and both arrays are not touched and
     * keep their defaults.
     */
    public Erp_Pos(
            long recId,
            int salesType,
            int complimentaryType,
            long employeeId,
            String employeeTitle,
            long currentAccountId,
            String explanation,
            int pax,
            String receiptDate,
            String receiptTime,
            String receiptDateTime,
            long tableId,
            long departmentId,
            double subTotal,
            double vatAmount,
            double grandTotal,
            double discountsTotalGross,
            boolean isPrinted,
            String updatedAt,
            boolean isSync,
            long tableFollowCardId
    ) {
        // Each setter touches only its own field, so the order of these calls does not change the
        // result.
        setRecId(recId);
        setSalesType(salesType);
        setComplimentaryType(complimentaryType);
        setEmployeeId(employeeId);
        setEmployeeTitle(employeeTitle);
        setCurrentAccountId(currentAccountId);
        setExplanation(explanation);
        setPax(pax);
        setReceiptDate(receiptDate);
        setReceiptTime(receiptTime);
        setReceiptDateTime(receiptDateTime);
        setTableId(tableId);
        setDepartmentId(departmentId);
        setSubTotal(subTotal);
        setVatAmount(vatAmount);
        setGrandTotal(grandTotal);
        setDiscountsTotalGross(discountsTotalGross);
        setIsPrinted(isPrinted);
        setUpdatedAt(updatedAt);
        setIsSync(isSync);
        setTableFollowCardId(tableFollowCardId);
    }

    /**
     * Gson and Sugar ORM use this no-argument constructor to build instances by reflection; every
     * field keeps its initializer or default value (0, false, "" or null).
     */
    public Erp_Pos(){}

    public String getClosingTime() {
        return ClosingTime;
    }

    public int getComplimentaryType() {
        return ComplimentaryType;
    }

    public long getCurrentAccountId() {
        return CurrentAccountId;
    }

    public long getDepartmentId() {
        return DepartmentId;
    }

    public double getDiscountsTotalGross() {
        return DiscountsTotalGross;
    }

    public long getEmployeeId() {
        return EmployeeId;
    }

    public String getEmployeeTitle() {
        return EmployeeTitle;
    }

    public String getExplanation() {
        return Explanation;
    }

    public long getFOAccountId() {
        return FOAccountId;
    }

    public long getFOBookingItemId() {
        return FOBookingItemId;
    }

    public double getGrandTotal() {
        return GrandTotal;
    }

    public boolean getIsClosed() {
        return IsClosed;
    }

    public boolean getIsDeleted() {
        return IsDeleted;
    }

    public boolean getIsPrinted() {
        return IsPrinted;
    }

    public boolean getIsSync() {
        return IsSync;
    }

    /**
     * Returns null until setLoyalityCardCode or deserialization supplies a value, because the
     * field has no initializer.
     */
    public String getLoyalityCardCode() {
        return LoyalityCardCode;
    }

    public long getLoyalityCardId() {
        return LoyalityCardId;
    }

    public int getPax() {
        return Pax;
    }

    public String getPaymentCode() {
        return PaymentCode;
    }

    public long getRecId() {
        return RecId;
    }

    public String getReceiptDate() {
        return ReceiptDate;
    }

    public String getReceiptDateTime() {
        return ReceiptDateTime;
    }

    public String getReceiptTime() {
        return ReceiptTime;
    }

    public String getReceiveExplanation() {
        return ReceiveExplanation;
    }

    public int getSalesType() {
        return SalesType;
    }

    public double getServiceAmount() {
        return ServiceAmount;
    }

    public int getServiceCalcType() {
        return ServiceCalcType;
    }

    public double getServiceRate() {
        return ServiceRate;
    }

    public double getSubTotal() {
        return SubTotal;
    }

    public String getTableFollowCardCode() {
        return TableFollowCardCode;
    }

    public long getTableFollowCardId() {
        return TableFollowCardId;
    }

    public long getTableId() {
        return TableId;
    }

    public String getUniqueId() {
        return UniqueId;
    }

    public String getUpdatedAt() {
        return UpdatedAt;
    }

    public double getVatAmount() {
        return VatAmount;
    }

    /**
     * A null argument is ignored, so ClosingTime keeps its previous value. A non-null value is
     * stored once equals shows it differs, which leaves the same result as a direct assignment.
     */
    public void setClosingTime(String closingTime) {
        if (closingTime != null) {
            if (!closingTime.equals(ClosingTime)) {
                ClosingTime = closingTime;
            }
        }
    }

    /**
     * The int comparison only skips writing an equal value; any int, including 0 or a negative, is
     * accepted without a range check.
     */
    public void setComplimentaryType(int complimentaryType) {
        if (ComplimentaryType != complimentaryType) {
            ComplimentaryType = complimentaryType;
        }
    }

    public void setCurrentAccountId(long currentAccountId) {
        if (currentAccountId != CurrentAccountId) {
            CurrentAccountId = currentAccountId;
        }
    }

    public void setDepartmentId(long departmentId) {
        if (DepartmentId != departmentId) {
            DepartmentId = departmentId;
        }
    }

    /**
     * The != test on doubles treats 0.0 and -0.0 as equal, so passing -0.0 over a stored 0.0 keeps
     * 0.0. NaN never equals itself, so it is always written.
     */
    public void setDiscountsTotalGross(double discountsTotalGross) {
        if (DiscountsTotalGross != discountsTotalGross) {
            DiscountsTotalGross = discountsTotalGross;
        }
    }

    public void setEmployeeId(long employeeId) {
        if (employeeId != EmployeeId) {
            EmployeeId = employeeId;
        }
    }

    public void setEmployeeTitle(String employeeTitle) {
        if (employeeTitle != null) {
            if (!employeeTitle.equals(EmployeeTitle)) {
                EmployeeTitle = employeeTitle;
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

    public void setFOAccountId(long foAccountId) {
        if (foAccountId != FOAccountId) {
            FOAccountId = foAccountId;
        }
    }

    public void setFOBookingItemId(long foBookingItemId) {
        if (foBookingItemId != FOBookingItemId) {
            FOBookingItemId = foBookingItemId;
        }
    }

    /**
     * No total is derived here: GrandTotal, SubTotal, VatAmount and DiscountsTotalGross are each
     * stored as given, and nothing checks that they add up.
     */
    public void setGrandTotal(double grandTotal) {
        if (GrandTotal != grandTotal) {
            GrandTotal = grandTotal;
        }
    }

    public void setIsClosed(boolean isClosed) {
        if (IsClosed != isClosed) {
            IsClosed = isClosed;
        }
    }

    /**
     * Setting this only changes the flag in memory; the row is not removed from the Sugar table.
     */
    public void setIsDeleted(boolean isDeleted) {
        if (IsDeleted != isDeleted) {
            IsDeleted = isDeleted;
        }
    }

    public void setIsPrinted(boolean isPrinted) {
        if (IsPrinted != isPrinted) {
            IsPrinted = isPrinted;
        }
    }

    /**
     * Only the field changes; nothing here calls SugarRecord's save, so the new flag reaches the
     * table only when the caller saves the record.
     */
    public void setIsSync(boolean isSync) {
        if (IsSync != isSync) {
            IsSync = isSync;
        }
    }

    /**
     * While the field is still null, loyalityCardCode.equals(null) is false, so the first non-null
     * value is always stored; null arguments are skipped.
     */
    public void setLoyalityCardCode(String loyalityCardCode) {
        if (loyalityCardCode != null) {
            if (!loyalityCardCode.equals(LoyalityCardCode)) {
                LoyalityCardCode = loyalityCardCode;
            }
        }
    }

    public void setLoyalityCardId(long loyalityCardId) {
        if (loyalityCardId != LoyalityCardId) {
            LoyalityCardId = loyalityCardId;
        }
    }

    public void setPax(int pax) {
        if (Pax != pax) {
            Pax = pax;
        }
    }

    /**
     * This setter has no null check, so passing null clears the code. The != test compares
     * references, so a different String with the same text is still assigned, and the same text
     * ends up stored.
     */
    public void setPaymentCode(String paymentCode) {
        if (PaymentCode != paymentCode) {
            PaymentCode = paymentCode;
        }
    }

    public void setRecId(long recId) {
        if (recId != RecId) {
            RecId = recId;
        }
    }

    public void setReceiptDate(String receiptDate) {
        if (receiptDate != null) {
            if (!receiptDate.equals(ReceiptDate)) {
                ReceiptDate = receiptDate;
            }
        }
    }

    public void setReceiptDateTime(String receiptDateTime) {
        if (receiptDateTime != null) {
            if (!receiptDateTime.equals(ReceiptDateTime)) {
                ReceiptDateTime = receiptDateTime;
            }
        }
    }

    public void setReceiptTime(String receiptTime) {
        if (receiptTime != null) {
            if (!receiptTime.equals(ReceiptTime)) {
                ReceiptTime = receiptTime;
            }
        }
    }

    public void setReceiveExplanation(String receiveExplanation) {
        if (receiveExplanation != null) {
            if (!receiveExplanation.equals(ReceiveExplanation)) {
                ReceiveExplanation = receiveExplanation;
            }
        }
    }

    public void setSalesType(int salesType) {
        if (SalesType != salesType) {
            SalesType = salesType;
        }
    }

    /**
     * ServiceAmount is stored as given; it is not computed from ServiceRate or ServiceCalcType.
     */
    public void setServiceAmount(double serviceAmount) {
        if (ServiceAmount != serviceAmount) {
            ServiceAmount = serviceAmount;
        }
    }

    public void setServiceCalcType(int serviceCalcType) {
        if (ServiceCalcType != serviceCalcType) {
            ServiceCalcType = serviceCalcType;
        }
    }

    public void setServiceRate(double serviceRate) {
        if (ServiceRate != serviceRate) {
            ServiceRate = serviceRate;
        }
    }

    public void setSubTotal(double subTotal) {
        if (SubTotal != subTotal) {
            SubTotal = subTotal;
        }
    }

    public void setTableFollowCardCode(String tableFollowCardCode) {
        if (tableFollowCardCode != null) {
            if (!tableFollowCardCode.equals(TableFollowCardCode)) {
                TableFollowCardCode = tableFollowCardCode;
            }
        }
    }

    public void setTableFollowCardId(long tableFollowCardId) {
        if (tableFollowCardId != TableFollowCardId) {
            TableFollowCardId = tableFollowCardId;
        }
    }

    public void setTableId(long tableId) {
        if (TableId != tableId) {
            TableId = tableId;
        }
    }

    /**
     * As in setPaymentCode, null is stored, and the test compares references, not text.
     */
    public void setUniqueId(String uniqueId) {
        if (UniqueId != uniqueId) {
            UniqueId = uniqueId;
        }
    }

    /**
     * UpdatedAt is compared as text only to skip an equal write; it is not parsed or ordered, so
     * an older timestamp string replaces a newer one.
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
