package app.receipt.model;

import androidx.databinding.BaseObservable;

import app.common.DiscountType;

import java.util.ArrayList;
import java.util.List;

/**
 * Order line model. No setter calls notifyPropertyChanged, so data-binding observers are not told
 * when a field changes.
 */
public class OrderItem extends BaseObservable {

    private long itemId;
    /**
     * PosItemAdapter treats a negative server id as a new line and gives it its own background.
     */
    private long serverId;
    private int rank;
    private long parentId;
    private long sequence;
    private long modifiedAt;
    private long menuItemId;
    private boolean selected;
    private boolean inStock;
    private boolean cancelled;
    private boolean discounted;
    /**
     * Compared against DiscountType codes; Free, Complimentary, Return and Destroy change how the
     * line is drawn.
     */
    private int type;
    private String inventoryName;
    private String note;
    private long createdAt;
    private String explanation;
    private double quantity;
    private double cost;
    private double discount;
    private double serviceCharge;
    private double taxRate;
    private boolean enabled;
    private double discountRate;
    private double unitPrice;
    private double paidAmount;
    private double total;
    private boolean transfered;
    private boolean marged;
    private boolean ready;
    private boolean mars;
    private boolean printed;
    /**
     * A status of 2 shows the ready icon in PosItemAdapter. This is independent of the ready
     * field.
     */
    private int status;
    /**
     * Selects the alternate color scheme in PosItemAdapter. It is never a constructor argument.
     */
    private boolean dark;
    /**
     * Child lines drawn under this one. Both constructors make it non-null and empty, and
     * PosItemAdapter sorts it in place by rank.
     */
    public List<OrderItem> subItems;

    /**
     * Leaves all strings null. PosItemAdapter calls equals on the explanation and the note, so set
     * both before the item is shown.
     */
    public OrderItem() {
        subItems = new ArrayList<>();
    }

    /**
     * Several neighbouring arguments share a type (longs, booleans, doubles), so swapped values
     * still compile. Mars and dark are not parameters and start false.
     */
    public OrderItem(long itemId, long serverId, int rank, long parentId, long sequence, long modifiedAt, long menuItemId, boolean selected, boolean inStock, boolean cancelled, boolean discounted, int type, String inventoryName, String note, long createdAt, String explanation, double quantity, double cost, double discount, double serviceCharge, double taxRate, boolean enabled, double discountRate, double unitPrice, double paidAmount, double total, boolean transfered, boolean marged, boolean ready, boolean printed, int status) {

        subItems = new ArrayList<>();
        this.itemId = itemId;
        this.serverId = serverId;
        this.rank = rank;
        this.parentId = parentId;
        this.sequence = sequence;
        this.modifiedAt = modifiedAt;
        this.menuItemId = menuItemId;
        this.selected = selected;
        this.inStock = inStock;
        this.cancelled = cancelled;
        this.discounted = discounted;
        this.type = type;
        this.inventoryName = inventoryName;
        this.note = note;
        this.createdAt = createdAt;
        this.explanation = explanation;
        this.quantity = quantity;
        this.cost = cost;
        this.discount = discount;
        this.serviceCharge = serviceCharge;
        this.taxRate = taxRate;
        this.enabled = enabled;
        this.discountRate = discountRate;
        this.unitPrice = unitPrice;
        this.paidAmount = paidAmount;
        this.total = total;
        this.dark = false;
        this.transfered = transfered;
        this.marged = marged;
        this.ready = ready;
        this.printed = printed;
        this.status = status;


    }

    public boolean isDark() {
        return dark;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setMenuItemId(long menuItemId) {
        this.menuItemId = menuItemId;
    }

    public void setInventoryName(String inventoryName) {
        this.inventoryName = inventoryName;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setPrinted(boolean printed) {
        this.printed = printed;
    }

    public void setMars(boolean mars) {
        this.mars = mars;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setDiscounted(boolean discounted) {
        this.discounted = discounted;
    }

    public void setInStock(boolean inStock) {
        this.inStock = inStock;
    }

    public void setMarged(boolean marged) {
        this.marged = marged;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setTransfered(boolean transfered) {
        this.transfered = transfered;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setServiceCharge(double serviceCharge) {
        this.serviceCharge = serviceCharge;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setPaidAmount(double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public String getNote() {
        return note;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public long getItemId() {
        return itemId;
    }

    public void setDark(boolean dark) {
        this.dark = dark;
    }

    public long getMenuItemId() {
        return menuItemId;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getInventoryName() {
        return inventoryName;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getParentId() {
        return parentId;
    }

    public void setDiscountRate(double discountRate) {
        this.discountRate = discountRate;
    }

    public boolean isMars() {
        return mars;
    }

    /**
     * True only for the Free and Complimentary codes. Return and Destroy are not included, though
     * PosItemAdapter strikes them through too.
     */
    public boolean isFreeOrComplimentary() {
        return getType() == DiscountType.Free.getCode() || getType() == DiscountType.Complimentary.getCode();
    }

    public boolean isInStock() {
        return inStock;
    }

    public boolean isMarged() {
        return marged;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isTransfered() {
        return transfered;
    }

    public double getTotal() {
        return total;
    }

    public int getRank() {
        return rank;
    }

    public double getServiceCharge() {
        return serviceCharge;
    }

    public double getDiscount() {
        return discount;
    }

    public int getStatus() {
        return status;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    public double getCost() {
        return cost;
    }

    public long getServerId() {
        return serverId;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    public double getTaxRate() {
        return taxRate;
    }
}
