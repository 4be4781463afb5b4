/*
 * Carries the display state of one table, which TableListAdapter and TablePlanAdapter read to
 * choose colours, icons, visibility and texts. The boolean flags start false, so a new instance
 * counts as occupied, unsynced, unprinted and unselected until they are set. Both adapters draw an
 * occupied, unsynced table with their unsynced styling. The receipt id list drives the receipt
 * count that is shown and whether it is shown at all.
 */
package app.receipt.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one table for the list and plan adapters. Fields are independent: setting empty does
 * not clear guests, receipt ids, title or total.
 */
public class TableInfo {
    private boolean synced;
    /**
     * The plan adapter hides the explanation while this is 0, which is the default.
     */
    private long customerId;
    /**
     * A single receipt id kept apart from receiptIds. Setting one does not change the other, and
     * neither adapter here reads this field.
     */
    private long receiptId;
    private long tableId;
    private String tableNo;
    private double total;
    private String loyaltyCode;
    private boolean empty;
    private String followCardCode;
    /**
     * Starts empty and is never null. getReceiptIds returns this same list, so changes made through
     * it change the counts shown.
     */
    private List<Long> receiptIds = new ArrayList<>();
    private String title;
    private boolean printed;
    private boolean selected;
    private String employeeName;
    private String date;
    private String time;
    private String lastTimeText;
    /**
     * May stay null only while customerId is 0. With any other customerId, the plan adapter calls
     * isEmpty on it.
     */
    private  String explanation;
    private int guestCount;
    private long employeeId;

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public void setGuestCount(int guestCount) {
        this.guestCount = guestCount;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public void setPrinted(boolean printed) {
        this.printed = printed;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public void setLastTimeText(String lastTimeText) {
        this.lastTimeText = lastTimeText;
    }

    public void setLoyaltyCode(String loyaltyCode) {
        this.loyaltyCode = loyaltyCode;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public void setReceiptId(long receiptId) {
        this.receiptId = receiptId;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setFollowCardCode(String followCardCode) {
        this.followCardCode = followCardCode;
    }

    public void setTableId(long tableId) {
        this.tableId = tableId;
    }

    public void setTableNo(String tableNo) {
        this.tableNo = tableNo;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    /**
     * Duplicates are kept, so adding the same id twice counts as two receipts, both in the count
     * shown and in the visibility rule.
     */
    public void addReceiptId(long receiptId){
        receiptIds.add(receiptId);
    }
    /**
     * Clears only the list. receiptId, title and total keep their values.
     */
    public void clearReceiptIds(){
        receiptIds.clear();
    }
    public String getTitle() {
        return title;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public long getEmployeeId() {
        return employeeId;
    }

    public String getExplanation() {
        return explanation;
    }

    /**
     * Returns the count as text so the adapters can pass it straight to setText. The default of 0
     * gives "0".
     */
    public String getGuestCount(){
        return String.valueOf(guestCount);
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * 0 or 1 receipt ids give GONE and 2 or more give VISIBLE.
     */
    public int getSecondaryVisibility(){
        return getReceiptIds().size() > 1 ? View.VISIBLE : View.GONE;
    }

    public boolean isPrinted() {
        return printed;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isSynced() {
        return synced;
    }

    public String getLastTimeText() {
        return lastTimeText;
    }

    public String getLoyaltyCode() {
        return loyaltyCode;
    }

    public String getDate() {
        return date;
    }

    public long getCustomerId() {
        return customerId;
    }

    public List<Long> getReceiptIds() {
        return receiptIds;
    }

    public long getReceiptId() {
        return receiptId;
    }

    public String getTime() {
        return time;
    }

    public String getFollowCardCode() {
        return followCardCode;
    }

    public long getTableId() {
        return tableId;
    }

    public String getTableNo() {
        return tableNo;
    }

    public double getTotal() {
        return total;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public void setEmployeeId(long employeeId) {
        this.employeeId = employeeId;
    }
}
