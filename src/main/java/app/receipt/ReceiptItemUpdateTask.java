/*
 * Replaces every sub item of one receipt line with the items a lookup returned. onStart sets the
 * caller's shared done flag. For a non-empty result, onResult deletes each stored sub item record
 * and takes its price out of the parent's unit price. It then creates a record and an OrderItem
 * for each returned item with a positive quantity and adds its price back in. Set menu sub items
 * become type 12 and counted by unit price, while the rest become type 13 and counted by whole
 * total. The work ends by resyncing the order line, refreshing the adapter, clearing item flags
 * and updating totals.
 */
package app.receipt;

import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;

import app.common.AppState;
import app.common.ResultListener;
import app.receipt.model.OrderItem;
import app.receipt.model.PosItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class ReceiptItemUpdateTask implements ResultListener {
    final PosReceiptFragment fragment;
    final OrderItem orderLine;
    /**
     * One-element array shared with the creator, so the flag set in onStart is visible outside
     * this object.
     */
    final boolean[] done;

    ReceiptItemUpdateTask(PosReceiptFragment fragment, OrderItem orderItem, boolean[] done) {
        this.fragment = fragment;
        this.orderLine = orderItem;
        this.done = done;
    }

    private void notifyAdapter() {
        fragment.adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        done[0] = true;
    }

    @Override
    public void onResult(Object result) {
        PosItem[] items = (PosItem[]) result;
        // A null or empty result changes nothing, so the old sub items stay in place.
        if (items != null && items.length > 0) {
            Erp_InventoryReceiptItem receiptItem = fragment.findReceiptItem(orderLine.getServerId());
            // Unlike the rebuild task, this removes every sub item that has a stored record,
            // whatever its type.
            if (orderLine != null && orderLine.subItems.size() > 0) {
                for (OrderItem subItem : orderLine.subItems) {
                    Erp_InventoryReceiptItem subReceiptItem = fragment.findReceiptItem(subItem.getServerId());
                    if (subReceiptItem != null) {
                        // Priced sub items were added into the parent unit price, so their price
                        // comes out again before deletion; add-ons (type 13) went in with their
                        // quantity, as the attribute picker and ReceiptItemRebuildTask add them.
                        // Example: parent 10.0, sub 2.5, quantity 2 gives unit 7.5 and total 15.0.
                        if (subReceiptItem.getUnitPrice() > 0.0d) {
                            receiptItem.setUnitPrice(receiptItem.getUnitPrice() - (subReceiptItem.getItemType() == 13 ? subReceiptItem.getItemTotal() : subReceiptItem.getUnitPrice()));
                            receiptItem.setItemTotal(receiptItem.getUnitPrice() * receiptItem.getQuantity());
                        }
                        subReceiptItem.delete();
                        fragment.receiptItems.remove(subReceiptItem);
                    }
                }
                // Emptied now and filled only from newItems at the end, so no old record remains
                // in the array.
                receiptItem.ReceiptItems = new Erp_InventoryReceiptItem[0];
            }

            if (orderLine.subItems != null) {
                // Cleared in place, so the same list receives the new entries below.
                orderLine.subItems.clear();
            }

            List<Erp_InventoryReceiptItem> newItems = new ArrayList<>();
            for (PosItem item : items) {
                if (item.getQuantity() > 0.0d) {
                    // Called before the constructor reads fragment.lastRecId for the new record.
                    fragment.reserveTempId();
                    // Sub items of a set menu get type 12, all others type 13
                    int itemType = receiptItem.getIsSetMenu() ? 12 : 13;
                    // Unlike the rebuild path, the unit id, one quantity argument and the checked
                    // flag are taken from the parent record.
                    Erp_InventoryReceiptItem newReceiptItem = new Erp_InventoryReceiptItem(fragment.lastRecId, fragment.receipt.getRecId(), itemType, fragment.pos.getComplimentaryType(), receiptItem.getRecId(), 0L, fragment.receiptItems.size() + 1, fragment.entryCount, item.getInventoryId(), receiptItem.getUnitId(), AppState.getInstance().getSession().EmployeeId, item.getQuantity(), receiptItem.getQuantity(), 0.0d, 0.0d, (short) 0, item.getAmount(), item.getAmount(), 0.0d, 0L, true, item.getVatRate(), 0.0d, 0.0d, 0.0d, item.getQuantity() * item.getAmount(), item.getNote(), 0L, false, false, false, false, Calendar.getInstance().getTime(), AppState.getInstance().formatNow("yyyy-MM-dd'T'HH:mm:ss"), false, false, false, false, false, receiptItem.getIsChecked());
                    newReceiptItem.setPosMenuItemRecId(item.getPosition());
                    newReceiptItem.setPosMenuItemParentItemId(item.getSequence());
                    fragment.receiptItems.add(newReceiptItem);
                    newItems.add(newReceiptItem);
                    // Example: parent 7.5, new item 3.0, quantity 2 gives unit 10.5 and total
                    // 21.0. An add-on (type 13) counts with its own quantity, as
                    // ReceiptItemRebuildTask takes it off again.
                    if (newReceiptItem.getUnitPrice() > 0.0d) {
                        receiptItem.setUnitPrice(receiptItem.getUnitPrice() + (itemType == 13 ? newReceiptItem.getItemTotal() : newReceiptItem.getUnitPrice()));
                        receiptItem.setItemTotal(receiptItem.getQuantity() * receiptItem.getUnitPrice());
                        orderLine.setUnitPrice(receiptItem.getUnitPrice());
                        orderLine.setTotal(receiptItem.getItemTotal());
                    }

                    // The id falls back to 0 while getId() is null, and the name comes from the
                    // PosItem.
                    OrderItem resultItem = new OrderItem(newReceiptItem.getId() != null ? newReceiptItem.getId() : 0L, newReceiptItem.getRecId(), newReceiptItem.getItemType(), newReceiptItem.getInventoryReceiptId(), newReceiptItem.getParentItemId(), 0L, newReceiptItem.getInventoryId(), newReceiptItem.getIsComplimentary(), newReceiptItem.getIsFree(), newReceiptItem.getIsReturned(), newReceiptItem.getIsDestruction(), newReceiptItem.getComplimentaryType(), item.getName(), newReceiptItem.getExplanation(), 0L, newReceiptItem.getExplanation(), newReceiptItem.getQuantity(), newReceiptItem.getOpeningQuantity(), newReceiptItem.getQuantity(), newReceiptItem.getLotQuantity(), 0.0d, true, item.getVatRate(), newReceiptItem.getUnitPrice(), newReceiptItem.getPreviousCostPrice(), newReceiptItem.getItemTotal(), newReceiptItem.getIsTrasnfered(), newReceiptItem.getIsMerged(), false, newReceiptItem.getIsChecked(), newReceiptItem.getPreparedType());
                    orderLine.subItems.add(resultItem);
                }
            }

            receiptItem.ReceiptItems = newItems.toArray(new Erp_InventoryReceiptItem[newItems.size()]);
            // Also when only zero-priced items came back, the line follows the removals above.
            orderLine.setUnitPrice(receiptItem.getUnitPrice());
            orderLine.setTotal(receiptItem.getItemTotal());
            fragment.adapter.items = fragment.lines;
            fragment.getActivity().runOnUiThread(this::notifyAdapter);
            // Item flags are cleared and totals recomputed only on this non-empty path.
            fragment.clearItemFlags();
            fragment.updateTotals();
        }
    }
}
