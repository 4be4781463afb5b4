/*
 * Replaces the type 13 add-ons under one receipt line with the items a lookup returned. It keeps
 * the stored receipt records, the parent's price and the displayed order line in step. onResult
 * first deletes the old add-on records and subtracts their totals from the parent's unit price. It
 * then creates one record per returned item with a positive quantity, adds its total back into the
 * parent's unit price and mirrors it as an OrderItem. Sub items of other types stay in the
 * parent's ReceiptItems array, and the work ends by refreshing the fragment's adapter and receipt
 * totals.
 */
package app.receipt;

import com.orm.SugarRecord;
import com.beltetor.liverest.database.model.entities.Erp_InventoryAttribute;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;

import app.common.AppState;
import app.common.ResultListener;
import app.receipt.model.ChargeInfo;
import app.receipt.model.OrderItem;
import app.receipt.model.PosItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * onStart does nothing; all work runs when onResult receives the PosItem array.
 */
class ReceiptItemRebuildTask implements ResultListener {
    final PosReceiptFragment fragment;
    final OrderItem orderLine;
    /**
     * Raw list whose elements are cast to Erp_InventoryAttribute while the new items are built.
     */
    final List attributes;

    ReceiptItemRebuildTask(PosReceiptFragment fragment, OrderItem orderItem, List attributes) {
        this.fragment = fragment;
        this.orderLine = orderItem;
        this.attributes = attributes;
    }

    private void notifyAdapter() {
        fragment.adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
    }

    /**
     * A null result leaves the receipt untouched. The parent is the receipt record whose server id
     * matches the order line.
     */
    @Override
    public void onResult(Object result) {
        PosItem[] items = (PosItem[]) result;
        if (items != null) {
            Erp_InventoryReceiptItem receiptItem = fragment.findReceiptItem(orderLine.getServerId());
            // Keep every existing sub item except those of type 13, which are rebuilt below
            List<Erp_InventoryReceiptItem> newItems = new ArrayList<>();
            for (Erp_InventoryReceiptItem subItem : receiptItem.ReceiptItems) {
                if (subItem.getItemType() != 13) {
                    newItems.add(subItem);
                }
            }

            // The removal pass runs only when the order line already has sub items; otherwise the
            // parent's price is not reduced before the new add-ons are added.
            if (orderLine != null && orderLine.subItems.size() > 0) {
                double totalRemoved = 0.0d;
                for (OrderItem subItem : orderLine.subItems) {
                    SugarRecord subReceiptItem = fragment.findReceiptItem(subItem.getServerId());
                    // Only order sub items of rank 13 that have a stored record are removed.
                    // delete() drops the record from the database, and the fragment's list forgets
                    // it too. Example: two add-ons with totals 2.0 and 3.0 give totalRemoved 5.0.
                    if (subReceiptItem != null && subItem.getRank() == 13) {
                        totalRemoved += subItem.getTotal();
                        subReceiptItem.delete();
                        fragment.receiptItems.remove(subReceiptItem);
                    }
                }
                // The array is emptied here and rebuilt at the end from newItems, which already
                // holds the kept records of other types. Example: parent unit 12.0, quantity 2 and
                // 5.0 removed give unit 7.0 and total 14.0.
                receiptItem.ReceiptItems = new Erp_InventoryReceiptItem[0];
                receiptItem.setUnitPrice(receiptItem.getUnitPrice() - totalRemoved);
                receiptItem.setItemTotal(receiptItem.getUnitPrice() * receiptItem.getQuantity());
            }

            // The order line drops its rank 13 entries the same way, so the entries added below do
            // not sit next to stale copies. Its price then follows the reduced parent.
            if (orderLine.subItems != null) {
                List<OrderItem> orderSubItems = new ArrayList<>();
                for (OrderItem subItem : orderLine.subItems) {
                    if (subItem.getRank() != 13) {
                        orderSubItems.add(subItem);
                    }
                }
                orderLine.subItems = orderSubItems;
                orderLine.setUnitPrice(receiptItem.getUnitPrice());
                orderLine.setTotal(receiptItem.getItemTotal());
            }

            // Sums the item totals of the new add-ons. Each total goes into the parent's unit
            // price whole, not per unit.
            double totalAdded = 0.0d;
            for (PosItem item : items) {
                // Items with a zero or negative quantity create no record and no order entry.
                if (item.getQuantity() > 0.0d) {
                    fragment.reserveTempId();
                    // reserveTempId runs first so that lastRecId is fresh for this record. The
                    // record is given type 13, the value the filters above drop, so a later
                    // rebuild removes it again.
                    Erp_InventoryReceiptItem newReceiptItem = new Erp_InventoryReceiptItem(fragment.lastRecId, fragment.receipt.getRecId(), 13, fragment.pos.getComplimentaryType(), receiptItem.getRecId(), 0L, fragment.receiptItems.size() + 1, fragment.entryCount, item.getInventoryId(), item.getUnitId(), AppState.getInstance().getSession().EmployeeId, item.getQuantity(), item.getQuantity(), 0.0d, 0.0d, (short) 0, item.getAmount(), item.getAmount(), 0.0d, 0L, false, item.getVatRate(), 0.0d, 0.0d, 0.0d, item.getAmount() * item.getQuantity(), item.getNote(), 0L, false, false, false, false, Calendar.getInstance().getTime(), AppState.getInstance().formatNow("yyyy-MM-dd'T'HH:mm:ss"), false, false, false, false, false, false);
                    newReceiptItem.setPosMenuItemRecId(item.getPosition());
                    newReceiptItem.setPosMenuItemParentItemId(item.getSequence());
                    // Searches for the matching attribute; the match is not used further
                    for (Object attr : attributes) {
                        if (((Erp_InventoryAttribute) attr).getRecId() == item.getItemId()) {
                            break;
                        }
                    }
                    // When the item brought no unit price, the price for a quantity of 1 at the
                    // record's insert time is used. A non-positive amount leaves the price at 0.
                    if (newReceiptItem.getUnitPrice() == 0.0d) {
                        ChargeInfo chargeInfo = fragment.calculatePrice(newReceiptItem.getInventoryId(), 1.0d, newReceiptItem.getInsertedAt());
                        if (chargeInfo.amount > 0.0d) {
                            // A positive forex id means foreign currency pricing. Example: amount
                            // 5.0, rate 30.0 gives unit 150.0 and, for quantity 2, total 300.0. A
                            // rate of 0 or less gives unit 0.
                            if (chargeInfo.forexId > 0) {
                                double exchangeRate = fragment.getForexRate(Calendar.getInstance().getTime(), chargeInfo.forexId);
                                double unitPrice = exchangeRate > 0.0d ? chargeInfo.amount * exchangeRate : 0.0d;
                                newReceiptItem.setUnitPrice(unitPrice);
                                newReceiptItem.setForexUnitPrice(chargeInfo.amount);
                                newReceiptItem.setForexId(chargeInfo.forexId);
                                newReceiptItem.setCalcType((short) 2);
                                newReceiptItem.setItemTotal(unitPrice * newReceiptItem.getQuantity());
                            } else {
                                newReceiptItem.setCalcType((short) 0);
                                newReceiptItem.setUnitPrice(chargeInfo.amount);
                                newReceiptItem.setItemTotal(chargeInfo.amount * newReceiptItem.getQuantity());
                            }
                            newReceiptItem.setVatIncluded(chargeInfo.vatIncluded);
                        }
                    }
                    // Example: amount 1.5 and quantity 2 add an item total of 3.0 to totalAdded.
                    totalAdded += newReceiptItem.getItemTotal();
                    fragment.receiptItems.add(newReceiptItem);
                    newItems.add(newReceiptItem);

                    // Mirrors the new record as an order entry. The id falls back to 0 while
                    // getId() is null, and the name comes from the PosItem.
                    OrderItem resultItem = new OrderItem(newReceiptItem.getId() != null ? newReceiptItem.getId() : 0L, newReceiptItem.getRecId(), newReceiptItem.getItemType(), newReceiptItem.getInventoryReceiptId(), newReceiptItem.getParentItemId(), 0L, newReceiptItem.getInventoryId(), newReceiptItem.getIsComplimentary(), newReceiptItem.getIsFree(), newReceiptItem.getIsReturned(), newReceiptItem.getIsDestruction(), newReceiptItem.getComplimentaryType(), item.getName(), newReceiptItem.getExplanation(), 0L, newReceiptItem.getExplanation(), newReceiptItem.getQuantity(), newReceiptItem.getQuantity(), newReceiptItem.getOpeningQuantity(), newReceiptItem.getLotQuantity(), 0.0d, newReceiptItem.getVatIncluded(), item.getVatRate(), newReceiptItem.getUnitPrice(), newReceiptItem.getPreviousCostPrice(), newReceiptItem.getItemTotal(), newReceiptItem.getIsTrasnfered(), newReceiptItem.getIsMerged(), false, newReceiptItem.getIsChecked(), newReceiptItem.getPreparedType());
                    orderLine.subItems.add(resultItem);
                }
            }

            // Holds the kept records of other types first, followed by the new add-ons.
            receiptItem.ReceiptItems = newItems.toArray(new Erp_InventoryReceiptItem[newItems.size()]);
            // Example: unit 7.0 after removal plus totalAdded 3.0 gives 10.0, and with quantity 2
            // the total is 20.0.
            receiptItem.setUnitPrice(receiptItem.getUnitPrice() + totalAdded);
            receiptItem.setItemTotal(receiptItem.getUnitPrice() * receiptItem.getQuantity());
            orderLine.setUnitPrice(receiptItem.getUnitPrice());
            orderLine.setTotal(receiptItem.getItemTotal());
            // The adapter is pointed at the fragment's lines again. notifyDataSetChanged is posted
            // to the UI thread, because Android views may only be changed there.
            fragment.adapter.items = fragment.lines;
            fragment.getActivity().runOnUiThread(this::notifyAdapter);
            fragment.updateTotals();
        }
    }
}
