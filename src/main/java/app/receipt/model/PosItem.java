/*
 * Holds one point-of-sale item line as plain mutable fields, with a getter and a setter for each
 * field and no checks or derived values. The all-arguments constructor passes every value through
 * its setter, so the object is fully filled once it is built. PosItemAdapter2 reads only the
 * quantity, name and description to draw a row.
 */
package app.receipt.model;

public class PosItem {

    private long itemId;
    private long inventoryId;
    private long unitId;
    private double vatRate;
    private long categoryId;
    private String barcode;
    private String name;
    private double price;
    /**
     * Stored as a double, but PosItemAdapter2 casts it to int for display, so 2.5 shows as 2 and
     * 0.9 shows as 0.
     */
    private double quantity;
    private String note;
    private long groupId;
    private String description;
    /**
     * Kept exactly as given. Nothing here computes it from price and quantity, so a caller that
     * changes either of those must also set amount if amount should follow them.
     */
    private double amount;
    private long position;
    private long sequence;

    /**
     * The setter calls run in a different order from the parameter list (groupId is set before
     * note), but each argument goes to its own setter, so the order has no effect. Strings may be
     * null, and no value is checked.
     */
    public PosItem(long itemId, long inventoryId, long unitId, double vatRate, long categoryId, String barcode, String name, double price, double quantity, String note, long groupId, String description, double amount, long position, long sequence ) {
        setItemId(itemId);
        setInventoryId(inventoryId);
        setUnitId(unitId);
        setVatRate(vatRate);
        setCategoryId(categoryId);
        setBarcode(barcode);
        setName(name);
        setPrice(price);
        setQuantity(quantity);
        setGroupId(groupId);
        setNote(note);
        setDescription(description);
        setAmount(amount);
        setPosition(position);
        setSequence(sequence);
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setVatRate(double vatRate) {
        this.vatRate = vatRate;
    }

    public String getNote() {
        return note;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getDescription() {
        return description;
    }

    public String getBarcode() {
        return barcode;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public long getInventoryId() {
        return inventoryId;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public long getSequence() {
        return sequence;
    }

    public long getPosition() {
        return position;
    }

    public double getQuantity() {
        return quantity;
    }

    public long getItemId() {
        return itemId;
    }

    public long getUnitId() {
        return unitId;
    }

    public double getAmount() {
        return amount;
    }

    public double getVatRate() {
        return vatRate;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public void setInventoryId(long inventoryId) {
        this.inventoryId = inventoryId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }
}
