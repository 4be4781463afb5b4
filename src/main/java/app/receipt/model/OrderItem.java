/*
 * Holds one order line: its identifiers, quantities, prices and status flags, plus a list of
 * nested sub-lines in subItems. It extends BaseObservable for data binding. None of its setters
 * call notifyChange or notifyPropertyChanged, so bound views only pick up new values when they are
 * rebound. The long constructor fills every field except mars and dark. It sets dark to false
 * explicitly and leaves mars at Java's default false, so mars can only become true through
 * setMars. isFreeOrComplimentary judges by the type code alone, apart from the separate free flag.
 */
package app.receipt.model;

import androidx.databinding.BaseObservable;

import app.common.DiscountType;

import java.util.ArrayList;
import java.util.List;

public class OrderItem extends BaseObservable {

    private long itemId;
    private long serverId;
    private int rank;
    private long parentId;
    private long sequence;
    private long sourceItemId;
    private long menuItemId;
    private boolean selected;
    private boolean free;
    private boolean returned;
    private boolean destroyed;
    /**
     * Holds a DiscountType code. isFreeOrComplimentary compares it here, and PosItemAdapter
     * compares it to choose strikeout, red text and the type icon.
     */
    private int type;
    private String inventoryName;
    private String note;
    /**
     * Stored and returned exactly as given; nothing in this class reads individual bits.
     */
    private long explanationBits;
    private String explanation;
    private double quantity;
    private double cost;
    private double openingQuantity;
    private double portion;
    private double returnQuantity;
    private boolean vatIncluded;
    private double vatRate;
    private double unitPrice;
    private double previousPrice;
    /**
     * Kept as set and never recomputed. Changing quantity or unitPrice leaves total unchanged
     * until setTotal is called.
     */
    private double total;
    private boolean transfered;
    private boolean marged;
    private boolean ready;
    private boolean mars;
    private boolean printed;
    /**
     * PosItemAdapter shows the ready icon when status equals 2. It does not consult the ready flag
     * for that.
     */
    private int status;
    /**
     * Selects the dark color and icon set in PosItemAdapter when true. Both constructors start it
     * false.
     */
    private boolean dark;
    /**
     * Public and mutable. PosItemAdapter sorts this list in place by descending rank each time the
     * parent row is drawn, so its order changes as a side effect of display.
     */
    public List<OrderItem> subItems;

    /**
     * Only subItems is initialised here. Strings start null and numbers start at zero, so callers
     * must set explanation and note before PosItemAdapter calls equals on them.
     */
    public OrderItem() {
        subItems = new ArrayList<>();
    }

    /**
     * Arguments are taken purely by position, and quantity through returnQuantity are five
     * consecutive doubles, so swapping two of them still compiles. Neither mars nor dark has a
     * parameter.
     */
    public OrderItem(long itemId, long serverId, int rank, long parentId, long sequence, long sourceItemId, long menuItemId, boolean selected, boolean free, boolean returned, boolean destroyed, int type, String inventoryName, String note, long explanationBits, String explanation, double quantity, double cost, double openingQuantity, double portion, double returnQuantity, boolean vatIncluded, double vatRate, double unitPrice, double previousPrice, double total, boolean transfered, boolean marged, boolean ready, boolean printed, int status) {

        // Created before the field assignments so the list exists even for lines that never get
        // sub-items.
        subItems = new ArrayList<>();
        this.itemId = itemId;
        this.serverId = serverId;
        this.rank = rank;
        this.parentId = parentId;
        this.sequence = sequence;
        this.sourceItemId = sourceItemId;
        this.menuItemId = menuItemId;
        this.selected = selected;
        this.free = free;
        this.returned = returned;
        this.destroyed = destroyed;
        this.type = type;
        this.inventoryName = inventoryName;
        this.note = note;
        this.explanationBits = explanationBits;
        this.explanation = explanation;
        this.quantity = quantity;
        this.cost = cost;
        this.openingQuantity = openingQuantity;
        this.portion = portion;
        this.returnQuantity = returnQuantity;
        this.vatIncluded = vatIncluded;
        this.vatRate = vatRate;
        this.unitPrice = unitPrice;
        this.previousPrice = previousPrice;
        this.total = total;
        // With no parameter for dark, every line built here starts light until setDark is called.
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

    public boolean isVatIncluded() {
        return vatIncluded;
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

    public void setExplanationBits(long explanationBits) {
        this.explanationBits = explanationBits;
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

    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public void setMarged(boolean marged) {
        this.marged = marged;
    }

    public void setReturned(boolean returned) {
        this.returned = returned;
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

    public void setPortion(double portion) {
        this.portion = portion;
    }

    public void setOpeningQuantity(double openingQuantity) {
        this.openingQuantity = openingQuantity;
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

    public void setPreviousPrice(double previousPrice) {
        this.previousPrice = previousPrice;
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

    public long getExplanationBits() {
        return explanationBits;
    }

    public void setSourceItemId(long sourceItemId) {
        this.sourceItemId = sourceItemId;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setReturnQuantity(double returnQuantity) {
        this.returnQuantity = returnQuantity;
    }

    public long getItemId() {
        return itemId;
    }

    /**
     * The only way to switch a line to the dark row style in PosItemAdapter.
     */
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

    public void setVatIncluded(boolean vatIncluded) {
        this.vatIncluded = vatIncluded;
    }

    public long getParentId() {
        return parentId;
    }

    public void setVatRate(double vatRate) {
        this.vatRate = vatRate;
    }

    public boolean isMars() {
        return mars;
    }

    /**
     * Reads type only, never the free flag. An item with free true but another type returns false,
     * and an item typed Complimentary returns true even when free is false.
     */
    public boolean isFreeOrComplimentary() {
        return getType() == DiscountType.Free.getCode() || getType() == DiscountType.Complimentary.getCode();
    }

    public boolean isFree() {
        return free;
    }

    public boolean isMarged() {
        return marged;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Drives the transfered icon's visibility in PosItemAdapter.
     */
    public boolean isTransfered() {
        return transfered;
    }

    public double getTotal() {
        return total;
    }

    public int getRank() {
        return rank;
    }

    public double getPortion() {
        return portion;
    }

    public double getOpeningQuantity() {
        return openingQuantity;
    }

    public int getStatus() {
        return status;
    }

    public double getPreviousPrice() {
        return previousPrice;
    }

    public double getCost() {
        return cost;
    }

    public long getServerId() {
        return serverId;
    }

    public long getSourceItemId() {
        return sourceItemId;
    }

    public double getReturnQuantity() {
        return returnQuantity;
    }
}
