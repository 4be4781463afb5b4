/*
 * Bundles everything that describes one receipt transfer: the transfer type, the point of sale
 * entity, the receipt header, its item entities, a list of ItemAdjustment entries and a locked
 * flag. All fields are set once in the constructor and are only read afterwards, and the lists are
 * the same references the caller passed.
 */
package app.receipt.model;

import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_Pos;

import java.util.List;

public class PosReceiptData {
    private int transferType;
    private Erp_InventoryReceipt receipt;
    private Erp_Pos pos;
    private List<Erp_InventoryReceiptItem> items;
    private List<ItemAdjustment> entries;
    private boolean locked;

    /**
     * Arguments are stored as given. There are no null checks, and nothing checks that the items
     * belong to the receipt.
     */
    public PosReceiptData(int transferType, Erp_Pos pos, Erp_InventoryReceipt receipt, List<Erp_InventoryReceiptItem> items, List<ItemAdjustment> entries, boolean locked){
        this.transferType = transferType;
        this.pos = pos;
        this.receipt = receipt;
        this.items = items;
        this.entries = entries;
        this.locked = locked;
    }

    public Erp_InventoryReceipt getReceipt(){
        return this.receipt;
    }
    public List<Erp_InventoryReceiptItem> getItems(){
        return this.items;
    }
    public List<ItemAdjustment> getEntries(){
        return this.entries;
    }
    public Erp_Pos getPos(){
        return this.pos;
    }
    public boolean isLocked(){
        return this.locked;
    }
    public int getTransferType(){
        return this.transferType;
    }
}
