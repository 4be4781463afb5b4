/*
 * Holds one inventory receipt record with its totals, a sync flag and an array of receipt items.
 * Gson maps every field, the item array included, to short JSON keys. Sugar ORM stores the other
 * fields as columns and leaves the array out. The full constructor routes values through the
 * setters, so null strings are skipped, and it sets neither UniqueId nor the item array.
 */
package com.beltetor.liverest.database.model.entities;

import com.orm.dsl.Ignore;

import androidx.annotation.Keep;

import com.orm.SugarRecord;

import com.google.gson.annotations.SerializedName;

@Keep
public class Erp_InventoryReceipt extends SugarRecord {
    @SerializedName("r")
    private long RecId;
    /**
     * UniqueId has no initializer, so it starts as null, unlike the other strings here, which
     * start as "".
     */
    @SerializedName("uid")
    private String UniqueId;
    @SerializedName("rt")
    private int ReceiptType;
    @SerializedName("rn")
    private String ReceiptNo = "";
    @SerializedName("rd")
    private String ReceiptDate = "";
    @SerializedName("rti")
    private String ReceiptTime = "";
    @SerializedName("prid")
    private long PosReceiptId;
    @SerializedName("st")
    private double SubTotal;
    @SerializedName("va")
    private double VatAmount;
    @SerializedName("gt")
    private double GrandTotal;
    /**
     * The key "is" here means IsSync, while Erp_InventoryPriceList uses "is" for another field.
     * Keys need to differ only within one class.
     */
    @SerializedName("is")
    private boolean IsSync;

    /**
     * This is a public array that starts empty rather than null. It is marked Ignore and
     * carried under the key "iri".
     */
    @Ignore
    @SerializedName("iri")
    public Erp_InventoryReceiptItem[] InventoryReceiptItem = new Erp_InventoryReceiptItem[]{};

    @SerializedName("ua")
    private String UpdatedAt = "";

    /**
     * Totals are stored as passed, and nothing here checks that GrandTotal equals SubTotal plus
     * VatAmount. For example, 100, 18 and 118 are kept exactly, and so would 100, 18 and 0 be.
     */
    public Erp_InventoryReceipt(long recId, long posReceiptId, String receiptNo, int receiptType, String receiptDate, String receiptTime, double subTotal, double vatAmount, double grandTotal, String updatedAt, boolean isSync) {
        super();
        setRecId(recId);
        setPosReceiptId(posReceiptId);
        setReceiptNo(receiptNo);
        setReceiptType(receiptType);
        setReceiptDate(receiptDate);
        setReceiptTime(receiptTime);
        setSubTotal(subTotal);
        setVatAmount(vatAmount);
        setGrandTotal(grandTotal);
        setUpdatedAt(updatedAt);
        setIsSync(isSync);
    }

    public double getGrandTotal() {
        return GrandTotal;
    }

    public boolean getIsSync() {
        return IsSync;
    }

    public long getPosReceiptId() {
        return PosReceiptId;
    }

    public long getRecId() {
        return RecId;
    }

    public String getReceiptDate() {
        return ReceiptDate;
    }

    public String getReceiptNo() {
        return ReceiptNo;
    }

    public String getReceiptTime() {
        return ReceiptTime;
    }

    public int getReceiptType() {
        return ReceiptType;
    }

    public double getSubTotal() {
        return SubTotal;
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

    public void setGrandTotal(double grandTotal) {
        if (this.GrandTotal != grandTotal) {
            this.GrandTotal = grandTotal;
        }
    }

    public void setIsSync(boolean isSync) {
        if (this.IsSync != isSync) {
            this.IsSync = isSync;
        }
    }

    public void setPosReceiptId(long posReceiptId) {
        if (this.PosReceiptId != posReceiptId) {
            this.PosReceiptId = posReceiptId;
        }
    }

    public void setRecId(long recId) {
        if (recId != this.RecId) {
            this.RecId = recId;
        }
    }

    public void setReceiptDate(String receiptDate) {
        if (receiptDate != null && !receiptDate.equals(this.ReceiptDate)) {
            this.ReceiptDate = receiptDate;
        }
    }

    public void setReceiptNo(String receiptNo) {
        if (receiptNo != null && !receiptNo.equals(this.ReceiptNo)) {
            this.ReceiptNo = receiptNo;
        }
    }

    public void setReceiptTime(String receiptTime) {
        if (receiptTime != null && !receiptTime.equals(this.ReceiptTime)) {
            this.ReceiptTime = receiptTime;
        }
    }

    public void setReceiptType(int receiptType) {
        if (this.ReceiptType != receiptType) {
            this.ReceiptType = receiptType;
        }
    }

    public void setSubTotal(double subTotal) {
        if (this.SubTotal != subTotal) {
            this.SubTotal = subTotal;
        }
    }

    public void setUniqueId(String uniqueId) {
        // Unlike the other string setters, this one compares references with != and accepts null.
        // Passing null clears the id, and an equal but separate String object is still assigned.
        // Either way the stored value ends up equal to the argument.
        if (this.UniqueId != uniqueId) {
            this.UniqueId = uniqueId;
        }
    }

    public void setUpdatedAt(String updatedAt) {
        if (updatedAt != null && !updatedAt.equals(this.UpdatedAt)) {
            this.UpdatedAt = updatedAt;
        }
    }

    public void setVatAmount(double vatAmount) {
        if (this.VatAmount != vatAmount) {
            this.VatAmount = vatAmount;
        }
    }

    /**
     * Sugar ORM builds loaded rows through this constructor. Since the item array is not a column,
     * it stays the empty array after a load.
     */
    public Erp_InventoryReceipt() {
        super();
    }
}
