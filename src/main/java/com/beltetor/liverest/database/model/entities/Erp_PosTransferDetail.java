/*
 * Records one transfer between old and new values for a receipt id, table, inventory receipt item
 * and employee, with a type, date, explanation and sync flag. Gson maps it from short JSON keys
 * and Sugar ORM stores it as a row; Erp_Pos carries an array of these that Gson fills but Sugar
 * does not store with it. The full constructor sets all fourteen fields through the setters, so
 * null string arguments leave the "" defaults.
 */
package com.beltetor.liverest.database.model.entities;

import androidx.annotation.Keep;

import com.orm.SugarRecord;

import com.google.gson.annotations.SerializedName;

@Keep
public class Erp_PosTransferDetail extends SugarRecord {

    @SerializedName("ex")
    private String Explanation = "";
    @SerializedName("iss")
    private boolean IsSync;
    /**
     * Each New* field pairs with an Old* field below; nothing here requires them to differ or
     * checks that the ids exist.
     */
    @SerializedName("neid")
    private long NewEmployeeId;
    @SerializedName("niriid")
    private long NewInventoryReceiptItemId;
    @SerializedName("nprid")
    private long NewPosReceiptId;
    @SerializedName("ntid")
    private long NewTableId;
    @SerializedName("oeid")
    private long OldEmployeeId;
    @SerializedName("oiriid")
    private long OldInventoryReceiptItemId;
    @SerializedName("oprid")
    private long OldPosReceiptId;
    @SerializedName("otid")
    private long OldTableId;
    /**
     * RecId is the JSON "r" id, separate from the row id SugarRecord keeps.
     */
    @SerializedName("r")
    private long RecId;
    @SerializedName("td")
    private String TransferDate = "";
    /**
     * TransferType is a plain int with no range or allowed set enforced here.
     */
    @SerializedName("tt")
    private int TransferType;
    @SerializedName("ua")
    private String UpdatedAt = "";


    /**
     * A zero id is stored like any other value; nothing here treats 0 as "no previous table" or
     * "no new receipt".
     */
    public Erp_PosTransferDetail(
            long recId,
            int transferType,
            String transferDate,
            long oldPosReceiptId,
            long oldTableId,
            long oldInventoryReceiptItemId,
            long oldEmployeeId,
            long newPosReceiptId,
            long newTableId,
            long newInventoryReceiptItemId,
            long newEmployeeId,
            String explanation,
            String updatedAt,
            boolean isSync
    ) {
        setRecId(recId);
        setTransferType(transferType);
        setTransferDate(transferDate);
        setOldPosReceiptId(oldPosReceiptId);
        setOldTableId(oldTableId);
        setOldInventoryReceiptItemId(oldInventoryReceiptItemId);
        setOldEmployeeId(oldEmployeeId);
        setNewPosReceiptId(newPosReceiptId);
        setNewTableId(newTableId);
        setNewInventoryReceiptItemId(newInventoryReceiptItemId);
        setNewEmployeeId(newEmployeeId);
        setExplanation(explanation);
        setUpdatedAt(updatedAt);
        setIsSync(isSync);
    }

    /**
     * Used by Gson and Sugar ORM to build instances reflectively; ids start at 0, IsSync at false
     * and the strings at "".
     */
    public Erp_PosTransferDetail() {
    }

    public String getExplanation() {
        return Explanation;
    }

    public boolean getIsSync() {
        return IsSync;
    }

    public long getNewEmployeeId() {
        return NewEmployeeId;
    }

    public long getNewInventoryReceiptItemId() {
        return NewInventoryReceiptItemId;
    }

    public long getNewPosReceiptId() {
        return NewPosReceiptId;
    }

    public long getNewTableId() {
        return NewTableId;
    }

    public long getOldEmployeeId() {
        return OldEmployeeId;
    }

    public long getOldInventoryReceiptItemId() {
        return OldInventoryReceiptItemId;
    }

    public long getOldPosReceiptId() {
        return OldPosReceiptId;
    }

    public long getOldTableId() {
        return OldTableId;
    }

    public long getRecId() {
        return RecId;
    }

    public String getTransferDate() {
        return TransferDate;
    }

    public int getTransferType() {
        return TransferType;
    }

    public String getUpdatedAt() {
        return UpdatedAt;
    }


    /**
     * Null is skipped, so Explanation keeps its previous value; otherwise the text replaces it
     * when equals shows a difference.
     */
    public void setExplanation(String explanation) {
        if (explanation != null) {
            if (!explanation.equals(Explanation)) {
                Explanation = explanation;
            }
        }
    }

    /**
     * Only the flag changes; the row is updated only when the caller saves the record through
     * SugarRecord.
     */
    public void setIsSync(boolean isSync) {
        if (IsSync != isSync) {
            IsSync = isSync;
        }
    }

    public void setNewEmployeeId(long newEmployeeId) {
        if (newEmployeeId != NewEmployeeId) {
            NewEmployeeId = newEmployeeId;
        }
    }

    public void setNewInventoryReceiptItemId(long newInventoryReceiptItemId) {
        if (newInventoryReceiptItemId != NewInventoryReceiptItemId) {
            NewInventoryReceiptItemId = newInventoryReceiptItemId;
        }
    }

    public void setNewPosReceiptId(long newPosReceiptId) {
        if (newPosReceiptId != NewPosReceiptId) {
            NewPosReceiptId = newPosReceiptId;
        }
    }

    public void setNewTableId(long newTableId) {
        if (newTableId != NewTableId) {
            NewTableId = newTableId;
        }
    }

    public void setOldEmployeeId(long oldEmployeeId) {
        if (oldEmployeeId != OldEmployeeId) {
            OldEmployeeId = oldEmployeeId;
        }
    }

    public void setOldInventoryReceiptItemId(long oldInventoryReceiptItemId) {
        if (oldInventoryReceiptItemId != OldInventoryReceiptItemId) {
            OldInventoryReceiptItemId = oldInventoryReceiptItemId;
        }
    }

    public void setOldPosReceiptId(long oldPosReceiptId) {
        if (oldPosReceiptId != OldPosReceiptId) {
            OldPosReceiptId = oldPosReceiptId;
        }
    }

    public void setOldTableId(long oldTableId) {
        if (oldTableId != OldTableId) {
            OldTableId = oldTableId;
        }
    }

    /**
     * The comparison only avoids writing an equal id; the stored value ends up the same as with a
     * direct assignment.
     */
    public void setRecId(long recId) {
        if (recId != RecId) {
            RecId = recId;
        }
    }

    /**
     * TransferDate is kept as text: it is neither parsed nor validated, and null leaves the
     * previous value.
     */
    public void setTransferDate(String transferDate) {
        if (transferDate != null) {
            if (!transferDate.equals(TransferDate)) {
                TransferDate = transferDate;
            }
        }
    }

    /**
     * Any int is accepted as TransferType; the comparison only skips an equal write.
     */
    public void setTransferType(int transferType) {
        if (transferType != TransferType) {
            TransferType = transferType;
        }
    }

    public void setUpdatedAt(String updatedAt) {
        if (updatedAt != null) {
            if (!updatedAt.equals(UpdatedAt)) {
                UpdatedAt = updatedAt;
            }
        }
    }

}
