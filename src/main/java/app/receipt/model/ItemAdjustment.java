/*
 * Mutable holder for a receipt line's record id, name, held quantity and chosen amount; the
 * constructor copies its arguments without any range check.
 */
package app.receipt.model;

/**
 * One receipt line offered for a move: the line's record id, its name, the quantity it holds and
 * the amount chosen to move. TransferReceiptItemFragment lets the amount go from 0 up to quantity
 * and edits these objects in place.
 */
public class ItemAdjustment {
    public long recId;
    public String name;
    public double quantity;
    public double amount;

    public ItemAdjustment(long recId, String name, double quantity, double amount) {
        this.recId = recId;
        this.name = name;
        this.quantity = quantity;
        this.amount = amount;
    }
}
