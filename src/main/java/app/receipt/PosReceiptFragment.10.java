package app.receipt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import androidx.fragment.app.m_2;

import com.orm.SugarRecord;
import com.beltetor.liverest.Api.Model.LoyalityCardModel;
import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_InventoryAttribute;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_MenuItem;
import com.beltetor.liverest.database.model.entities.Erp_Parameter;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.database.model.entities.Erp_RecipeItem;

import app.ui.NameListFragment;

import app.common.DiscountType;
import app.common.ResultListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.receipt.model.ChargeInfo;
import app.receipt.model.OrderItem;
import app.receipt.model.PosItem;
import app.receipt.model.PosItemAdapter;
import query.ColumnCondition;
import query.QueryBuilder;

@SuppressLint("ValidFragment")
public class PosReceiptFragment extends NameListFragment {

    private static Object lock = new Object();
    TabHost tabHost;
    private TextView titleView;
    private Button acceptButton;
    private int actionCode;
    private String title;
    List<OrderItem> lines;
    LoyalityCardModel loyaltyCard = null;
    /**
     * Holds the receipt's grand total as updateTotals computes it, not a rate: priced line totals
     * minus gross discounts plus service amount.
     */
    double discountRate = 0;
    /**
     * Total quantity of the counted lines. Destroyed and returned lines are left out unless they
     * are free, complimentary or in stock.
     */
    int pendingCount = 0;
    Erp_Pos pos;
    Erp_InventoryReceipt receipt;
    List<Erp_InventoryReceiptItem> receiptItems;
    PosItemAdapter adapter;
    long lastSyncTime;
boolean isComplimentaryMode;
    boolean isSecondaryMode;
    m_2 fragmentManager3;
    @SuppressLint("SimpleDateFormat")
SimpleDateFormat dateFormat;
    boolean isBusy;
    private void showTableReader(int flag) {
        final TableCardFragment tableReaderFragment = new TableCardFragment();
        tableReaderFragment.T1(fragmentManager3, "tableReaderFragment");
        tableReaderFragment.R1(false);
        tableReaderFragment.callback = new ResultListener() {
            @Override
            public void onStart() {
                // Starting the card reader triggers the host activity's back handling.
                j().onBackPressed();
            }

            @Override
            public void onResult(Object obj) {
                // The result may be null. In that case the complimentary branch is skipped, and a
                // receipt previously set to Free is reverted below.
                loyaltyCard = (LoyalityCardModel)obj;

                // A complimentary card makes the whole receipt Free. Lines with no type become
                // Complimentary, and lines already typed Destroy or Return keep their type but
                // lose their flags.
                if(loyaltyCard!=null && loyaltyCard.IsComplimentary)
                {
                    pos.setComplimentaryType(DiscountType.Free.getCode());
                    pos.setIsSync(false);
                    receipt.setIsSync(false);
                    for(Erp_InventoryReceiptItem ii : receiptItems)
                    {
                        if(ii.getComplimentaryType()==DiscountType.None.getCode())
                            ii.setComplimentaryType(DiscountType.Complimentary.getCode());

                        ii.setIsFree(true);
                        ii.setIsComplimentary(false);
                        ii.setIsDestruction(false);
                        ii.setIsReturned(false);
                        ii.setIsSync(false);

                    }

                    for(OrderItem oi : lines)
                    {
                        if(oi.getType()==DiscountType.None.getCode())
                            oi.setType(DiscountType.Complimentary.getCode());

                        oi.setInStock(true);
                        oi.setSelected(false);
                        oi.setDiscounted(false);
                        oi.setCancelled(false);
                        oi.updateState();
                    }

                    adapter.items = lines;
                    j().runOnUiThread(() -> notifyAdapterComplimentary());
                    updateTotals();

                }
                else
                if(pos.getComplimentaryType()==DiscountType.Free.getCode())
                {
                    pos.setComplimentaryType(DiscountType.None.getCode());
                    pos.setIsSync(false);
                    receipt.setIsSync(false);
                    for(Erp_InventoryReceiptItem ii : receiptItems)
                    {
                        if(ii.getComplimentaryType()==DiscountType.Complimentary.getCode())
                            ii.setComplimentaryType(DiscountType.None.getCode());

                        ii.setIsFree(false);
                        ii.setIsComplimentary(ii.getComplimentaryType()==DiscountType.Complimentary.getCode());
                        ii.setIsDestruction(ii.getComplimentaryType()==DiscountType.Destroy.getCode());
                        ii.setIsReturned(ii.getComplimentaryType()==DiscountType.Return.getCode());
                        ii.setItemTotal(ii.getQuantity()*ii.getUnitPrice());
                        ii.setIsSync(false);

                    }

                    for(OrderItem oi : lines)
                    {
                        if(oi.getType()==DiscountType.Complimentary.getCode())
                            oi.setType(DiscountType.None.getCode());

                        oi.setInStock(false);
                        oi.setSelected(oi.getType()==DiscountType.Complimentary.getCode());
                        oi.setDiscounted(oi.getType()==DiscountType.Destroy.getCode());
                        oi.setCancelled(oi.getType()==DiscountType.Return.getCode());
                        // Cost is multiplied here as the line quantity. onDestructionConfirmed
                        // sets cost from the receipt item's quantity.
                        oi.setTotal(oi.getCost()*oi.getUnitPrice());
                        oi.updateState();
                    }

                    adapter.items = lines;
                    j().runOnUiThread(() -> notifyAdapterFree());
                    updateTotals();

                }

                // The customer name is appended to the title only when the card has a non-empty
                // name.
                if(loyaltyCard != null && loyaltyCard.CustomerName != null && !loyaltyCard.CustomerName.isEmpty()) {
                    l1().setTitle(title + " (" + loyaltyCard.CustomerName + ")");
                }
                if(pos!=null)
                {
                    pos.setTableFollowCardId(loyaltyCard.RecId);
                    pos.setCurrentAccountId(loyaltyCard.CurrentAccountId);
                    pos.setTableFollowCardCode(loyaltyCard.LoyalityCardCode);

                    int updateCode = 0;

                    if (receiptItems.size() > 0) {
                        Erp_Parameter updateInventoryPriceWhenChangeCustomer = (Erp_Parameter) QueryBuilder.from(Erp_Parameter.class).where(ColumnCondition.column("PARAMETER_NAME").equalTo("UpdateInventoryPriceWhenChangeCustomer")).first();
                        if(updateInventoryPriceWhenChangeCustomer!=null) {
                            // Only the exact values "1" (ask first) and "2" (reprice without
                            // asking) are acted on. Any other value leaves updateCode at 0, so
                            // nothing is repriced and loadLoyaltyCard2 is not called even when
                            // flag is 1.
                            if (updateInventoryPriceWhenChangeCustomer.getParameterValue().equals("1"))  updateCode = 1;
                            else if (updateInventoryPriceWhenChangeCustomer.getParameterValue().equals("2"))  updateCode = 2;
                        }
                        else {
                            // no parameter row: ask, handled by the default handler
                            updateCode = 3;
                        }
                        if(updateCode==1)
                        {
                            DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> applyPriceUpdate(flag,dialogInterface,i);
                            showConfirmDialog(R(R.string.warning), R(R.string.price_update_question), onClickListener);
                        }
                        else
                        if(updateCode==2)
                        {
                            for (Erp_InventoryReceiptItem receiptItem : receiptItems) {
                                // Only items with a positive calculated amount are repriced. The
                                // others keep their existing unit price and total.
                                ChargeInfo chargeInfo = calculatePrice(receiptItem.getInventoryId(), receiptItem.getLotQuantity(), receiptItem.getInsertedAt());
                                if (chargeInfo.amount > 0) {
                                    // A positive timestamp marks a foreign-currency price. The
                                    // amount is converted at the current rate. Example: amount 10
                                    // at rate 30 gives unit price 300, and with quantity 2 an item
                                    // total of 600. A rate of 0 or less sets the unit price to 0.
                                    if (chargeInfo.timestamp > 0) {
                                        double rate = getForexRate(Calendar.getInstance().getTime(), chargeInfo.timestamp);
                                        receiptItem.setUnitPrice(rate > 0 ? chargeInfo.amount * rate : 0);
                                        receiptItem.setForexUnitPrice(chargeInfo.amount);
                                        receiptItem.setForexId(chargeInfo.timestamp);
                                        receiptItem.setCalcType((short) 2);
                                        // The total is computed after the unit price is set,
                                        // because it reads the price back from the item.
                                        receiptItem.setItemTotal(receiptItem.getUnitPrice() * receiptItem.getQuantity());
                                    } else {
                                        receiptItem.setCalcType((short) 0);
                                        receiptItem.setUnitPrice(chargeInfo.amount);
                                        receiptItem.setItemTotal(receiptItem.getUnitPrice() * receiptItem.getQuantity());
                                    }

                                    receiptItem.setVatIncluded(chargeInfo.settled);

                                    // The on-screen line is matched by the receipt item's RecId.
                                    // The unit price and total are copied across so the list and
                                    // the stored item agree.
                                    OrderItem orderItem = findReceiptLine(receiptItem.getRecId());
                                    if(orderItem!=null)
                                    {
                                        orderItem.setUnitPrice(receiptItem.getUnitPrice());
                                        orderItem.setTotal(receiptItem.getItemTotal());
                                    }

                                    receiptItem.setIsSync(false);
                                }
                            }
                            updateTotals();

                            // With flag 1, loadLoyaltyCard2 follows the repricing. In the dialog
                            // paths it runs on either button.
                            if(flag==1) loadLoyaltyCard2();
                        }
                        else
                        if(updateCode==3)
                        {
                            DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> applyPriceUpdateDefault(flag,dialogInterface,i);
                            showConfirmDialog(R(R.string.warning), R(R.string.price_update_question), onClickListener);
                        }


                    } else {
                        if(flag==1) loadLoyaltyCard2();
                    }
                }
                // Hides the soft keyboard after every card result, whether or not a card was
                // returned.
                InputMethodManager inputMethodManager = (InputMethodManager) m1().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(n1().getWindowToken(), 0);
            }

            private void notifyAdapterComplimentary() {
                adapter.notifyDataSetChanged();
            }

            private void notifyAdapterFree() {
                adapter.notifyDataSetChanged();
            }

            // Reprices every item on the positive button. Both answers then continue with
            // loadLoyaltyCard2 when flag is 1.
            private void applyPriceUpdate(int flag, DialogInterface dialogInterface, int i) {
                if (i  == dialogInterface.BUTTON_POSITIVE){
                    for (Erp_InventoryReceiptItem receiptItem : receiptItems) {
                        ChargeInfo chargeInfo = calculatePrice(receiptItem.getInventoryId(), receiptItem.getLotQuantity(), receiptItem.getInsertedAt());
                        if (chargeInfo.amount > 0) {
                            if (chargeInfo.timestamp > 0) {
                                double rate = getForexRate(Calendar.getInstance().getTime(), chargeInfo.timestamp);
                                receiptItem.setUnitPrice(rate > 0 ? chargeInfo.amount * rate : 0);
                                receiptItem.setForexUnitPrice(chargeInfo.amount);
                                receiptItem.setForexId(chargeInfo.timestamp);
                                receiptItem.setCalcType((short) 2);
                                receiptItem.setItemTotal(receiptItem.getUnitPrice() * receiptItem.getQuantity());
                            } else {
                                receiptItem.setCalcType((short) 0);
                                receiptItem.setUnitPrice(chargeInfo.amount);
                                receiptItem.setItemTotal(receiptItem.getUnitPrice() * receiptItem.getQuantity());
                            }

                            receiptItem.setVatIncluded(chargeInfo.settled);

                            OrderItem orderItem = findReceiptLine(receiptItem.getRecId());
                            if(orderItem!=null)
                            {
                                orderItem.setUnitPrice(receiptItem.getUnitPrice());
                                orderItem.setTotal(receiptItem.getItemTotal());
                            }

                            receiptItem.setIsSync(false);
                        }
                    }

                    updateTotals();

                    if(flag==1) loadLoyaltyCard2();
                }
                else {
                    if(flag==1) loadLoyaltyCard2();
                }
            }

            // Handler used when no parameter row exists. It behaves the same way as
            // applyPriceUpdate.
            private void applyPriceUpdateDefault(int flag, DialogInterface dialogInterface, int i) {
                if (i  == dialogInterface.BUTTON_POSITIVE){
                    for (Erp_InventoryReceiptItem receiptItem : receiptItems) {
                        ChargeInfo chargeInfo = calculatePrice(receiptItem.getInventoryId(), receiptItem.getLotQuantity(), receiptItem.getInsertedAt());
                        if (chargeInfo.amount > 0) {
                            if (chargeInfo.timestamp > 0) {
                                double rate = getForexRate(Calendar.getInstance().getTime(), chargeInfo.timestamp);
                                receiptItem.setUnitPrice(rate > 0 ? chargeInfo.amount * rate : 0);
                                receiptItem.setForexUnitPrice(chargeInfo.amount);
                                receiptItem.setForexId(chargeInfo.timestamp);
                                receiptItem.setCalcType((short) 2);
                                receiptItem.setItemTotal(receiptItem.getUnitPrice() * receiptItem.getQuantity());
                            } else {
                                receiptItem.setCalcType((short) 0);
                                receiptItem.setUnitPrice(chargeInfo.amount);
                                receiptItem.setItemTotal(receiptItem.getUnitPrice() * receiptItem.getQuantity());
                            }

                            receiptItem.setVatIncluded(chargeInfo.settled);

                            OrderItem orderItem = findReceiptLine(receiptItem.getRecId());
                            if(orderItem!=null)
                            {
                                orderItem.setUnitPrice(receiptItem.getUnitPrice());
                                orderItem.setTotal(receiptItem.getItemTotal());
                            }

                            receiptItem.setIsSync(false);
                        }
                    }

                    updateTotals();

                    if(flag==1) loadLoyaltyCard2();
                }
                else {
                    if(flag==1) loadLoyaltyCard2();
                }
            }

        };
    }

    /**
     * Printing is allowed only once pos has been synchronized. Otherwise a warning is shown and
     * nothing is printed.
     */
    private void confirmSync(DialogInterface dialogInterface,int select)  {
        if (select  == dialogInterface.BUTTON_POSITIVE){
            if (pos.getIsSync()){
                printReceipt();
            }else{
                showMessageDialog(r().getString(R.string.warning), r().getString(R.string.NotSynchronizedException));
            }
        }
    }
    private void refreshAfterReturn() {
        adapter.notifyDataSetChanged();
    }
    @SuppressLint("SetTextI18n")
    final void updateTotals() {
        pendingCount = 0;
        discountRate = 0;
        if (pos == null) return;
        double ed = pos.getDiscountsTotalGross();
        double sc = pos.getServiceAmount();
        for (OrderItem oi : lines) {

            if ((oi.isFreeOrComplimentary()) || oi.isInStock()) {
                pendingCount += oi.getQuantity();
            }
            else
            {
                if(oi.getType()!=DiscountType.Destroy.getCode() && oi.getType()!=DiscountType.Return.getCode()) {
                    pendingCount += oi.getQuantity();
                    discountRate += oi.getTotal();
                }
                oi.setDark(false);
            }
        }

        // Discounts and service are applied once per receipt, after the line loop. When every line
        // is in stock, as in free mode, the total is just service minus discounts.
        discountRate -= ed;
        discountRate += sc;

        titleView.setText(String.valueOf(pendingCount));

        if(pos!=null) pos.setGrandTotal(discountRate);
        if(receipt!=null) receipt.setGrandTotal(discountRate);

        clearItemFlags();

        if (actionCode == 101) {
            // %.2f uses the default locale, so the decimal separator follows the device settings.
            acceptButton.setText(R(R.string.key_limited_usage)+" ("+String.format("%.2f", discountRate)+")");
        } else {
            acceptButton.setText(R(R.string.approve)+" ("+String.format("%.2f", discountRate)+")");
        }
    }
    /**
     * The return line is marked deleted rather than removed from storage, so the flag has to reach
     * sync. The parent is found by this line's getModifiedAt value.
     */
    private void onReturnConfirmed(final OrderItem orderItem, Erp_InventoryReceiptItem receiptItem, DialogInterface dialogInterface, int select) {
        Erp_InventoryReceiptItem parentReceiptItem;
        if (select  == dialogInterface.BUTTON_POSITIVE){
            parentReceiptItem = findReceiptItem(orderItem.getModifiedAt());
            receiptItem.setIsDelete(true);
            receiptItem.setIsSync(false);
            lines.remove(orderItem);
            if(parentReceiptItem!=null)
            {
                parentReceiptItem.setIsReturned(false);
                // Takes the undone quantity off the parent's returned quantity. Example: returned
                // 3, undo 2, leaves 1. With cost 5 and price 10, the parent total becomes (5 - 1)
                // * 10 = 40.
                parentReceiptItem.setReturnedQuantity(parentReceiptItem.getReturnedQuantity() - orderItem.getCost());
                parentReceiptItem.setIsSync(false);
                OrderItem pitem = findReceiptLine(parentReceiptItem.getRecId());
                if(pitem!=null)
                {
                    pitem.setCancelled(false);
                    // The parent line's tax rate field carries its returned quantity here.
                    pitem.setTaxRate(parentReceiptItem.getReturnedQuantity());
                    pitem.setTotal((pitem.getCost()-parentReceiptItem.getReturnedQuantity())*pitem.getUnitPrice());
                }
            }
            pos.setIsSync(false);
            receipt.setIsSync(false);
            adapter.items = lines;
            j().runOnUiThread(() -> refreshAfterReturn());
            updateTotals();
        }
    }
    private void refreshAfterDestruction() {
        adapter.notifyDataSetChanged();
    }
    /**
     * With a parent line, the destruction line is deleted and its quantity is given back to the
     * parent. Without one, the destruction was recorded on the line itself, so that line is reset
     * to its full quantity instead.
     */
    private void onDestructionConfirmed(final OrderItem orderItem, Erp_InventoryReceiptItem receiptItem, DialogInterface dialogInterface, int select) {
        Erp_InventoryReceiptItem lineToDelete;
        if (select  == dialogInterface.BUTTON_POSITIVE){

            lineToDelete = findReceiptItem(orderItem.getModifiedAt());

            if(lineToDelete!=null)
            {
                receiptItem.setIsDelete(true);
                receiptItem.setIsSync(false);
                lines.remove(orderItem);

                lineToDelete.setIsDestruction(false);
                lineToDelete.setReturnedQuantity(lineToDelete.getReturnedQuantity() - orderItem.getCost());
                lineToDelete.setIsSync(false);
                OrderItem pitem = findReceiptLine(lineToDelete.getRecId());
                if(pitem!=null)
                {
                    pitem.setDiscounted(false);
                    pitem.setTaxRate(lineToDelete.getReturnedQuantity());
                }

            }
            else
            {
                receiptItem.setIsDestruction(false);
                receiptItem.setComplimentaryType(DiscountType.None.getCode());
                receiptItem.setReturnedQuantity(0);
                receiptItem.setIsSync(false);

                orderItem.setDiscounted(false);
                orderItem.setType(DiscountType.None.getCode());
                orderItem.setTaxRate(0);
                // Cost and quantity are both restored from the stored item's quantity.
                orderItem.setCost(receiptItem.getQuantity());
                orderItem.setQuantity(receiptItem.getQuantity());
            }

            pos.setIsSync(false);
            receipt.setIsSync(false);
            adapter.items = lines;
            j().runOnUiThread(() -> refreshAfterDestruction());
            updateTotals();
        }
    }
    private void refreshItemList2() {
        adapter.notifyDataSetChanged();
    }
    /**
     * Ready lines open the set-menu picker first. When that callback does not set result[0], the
     * attribute and additional-item picker follows.
     */
    private void showItemOptions(final OrderItem orderItem) {
        // A one-element array so the callback object can write a value that this method reads.
        final boolean[] result = {false};

        if (orderItem.isReady()) {
            long menuId = orderItem.getMenuItemId();
            // Recipe rows are ordered by group, then item order, to match the picker layout.
            List<Erp_RecipeItem> recipes = SugarRecord.find(Erp_RecipeItem.class, "OWNER_INVENTORY_ID=" + menuId, null, null, "GROUP_NO ASC, ITEM_ORDER_NO ASC", null);

            List<PosItem> items = new ArrayList<>();
            double q;
            for(Erp_RecipeItem recipe : recipes) {
                q = 0;
                // Preselects the quantity from the first sub-item with the same inventory id, or 0
                // when there is none.
                for(OrderItem oo : orderItem.subItems) {
                    if(oo.getMenuItemId()==recipe.getInventoryId()) {
                        q = oo.getCost();
                        break;
                    }
                }
                PosItem at = new PosItem(recipe.getRecId(),
                        recipe.getInventoryId(),
                        recipe.getUnitId(),
                        recipe.getVatRate(),
                        recipe.getGroupNo(),
                        "",
                        recipe.getInventoryName(),
                        recipe.getQuantity(),
                        q,
                        "",
                        0,
                        "",
                        recipe.getUnitPrice(),
                        0,0);
                items.add(at);
            }

                if (items.size() > 0) {
                    prepareLooper();

                    SetMenuFragment setMenuFragment = new SetMenuFragment(items);
                    setMenuFragment.callback = new ReceiptItemUpdateTask(this,orderItem,result);
                    setMenuFragment.showAndLoop(fragmentManager3, "setMenuFragment");

                }
        }

            // Read after showAndLoop returns, so the set-menu callback has to set it by then for
            // this step to be skipped.
            if (!result[0]) {
                // Uses the newest menu row for this inventory, highest REC_ID first.
                List<Erp_MenuItem> items = SugarRecord.find(Erp_MenuItem.class, "INVENTORY_ID=?", new String[]{Long.toString(orderItem.getMenuItemId())}, null, "REC_ID Desc", null);

                if (items != null && items.size() > 0) {
                    prepareLooper();
                    Erp_MenuItem item = items.get(0);

                    List<Erp_MenuItem> menuItems1 = SugarRecord.find(Erp_MenuItem.class, "REC_ID=?", new String[]{item.getParentItemId() + ""});
                    // Looks for MENU_TYPE 4 rows under the item, its parent or its grandparent.
                    // When the parent row is missing, 0 stands in for the grandparent.
                    String filter = "ifnull(MENU_TYPE,0)=4 and (PARENT_ITEM_ID="
                            + item.getRecId() + " or PARENT_ITEM_ID="
                            + item.getParentItemId() + " or PARENT_ITEM_ID="
                            + ((menuItems1 != null && menuItems1.size() > 0) ? menuItems1.get(0).getParentItemId() : 0L)
                            + ")";
                    List<Erp_MenuItem> menuItems = SugarRecord.find(Erp_MenuItem.class, filter);

                    if (menuItems.size() == 0)
                        menuItems = SugarRecord.find(Erp_MenuItem.class, "ifnull(MENU_TYPE,0)=4 and (SET_MENU_OR_ADDITIONAL_INVENTORY_ID=" + item.getInventoryId() + " or INVENTORY_GROUP_ID=" + (item.getGroupId() == 0 ? -1 : item.getGroupId()) + ")");

                    if (menuItems.size() > 0) {
                        long attributeSetId = item.getAdditionalAttrSetItemId();
                        List<Erp_InventoryAttribute> attributeSetItems = SugarRecord.find(Erp_InventoryAttribute.class, "ATTRIBUTE_SET_ITEM_ID=" + attributeSetId, null, null, "REC_ID ASC", null);

                        List<PosItem> items2 = new ArrayList<>();
                        PosItem at;
                        // Attribute entries are listed first with a price of 0, followed by the
                        // menu entries with their own prices and ids.
                        for (Erp_InventoryAttribute att : attributeSetItems) {
                            at = new PosItem(att.getRecId(),
                                    att.getInventoryId(),
                                    att.getUnitId(),
                                    att.getVatRate(),
                                    0,
                                    "",
                                    att.getInventoryName(),
                                    0,
                                    0,
                                    "",
                                    0,
                                    "",
                                    0,
                                    0,0);

                            items2.add(at);
                        }

                        for (Erp_MenuItem mi : menuItems) {
                            at = new PosItem(mi.getRecId(),
                                    mi.getInventoryId(),
                                    mi.getUnitId(),
                                    mi.getVatRate(),
                                    0,
                                    "",
                                    mi.getInventoryName(),
                                    0,
                                    0,
                                    "",
                                    0,
                                    "",
                                    mi.getUnitPrice(),
                                    mi.getRecId(),
                                    mi.getParentItemId());

                            items2.add(at);
                        }

                        if (items2.size() > 0) {
                            AttributeFragment inventoryFragment = new AttributeFragment(items2);
                            // Receives the attribute rows so the callback can tell them apart from
                            // the menu entries.
                            inventoryFragment.callback = new ReceiptItemRebuildTask(this, orderItem,attributeSetItems);
                            inventoryFragment.showAndLoop(fragmentManager3, "attributeFragment");
                        }


                    }
                }

            }

    }
    private void refreshItemView() {
        adapter.notifyDataSetChanged();
    }
    private void refreshAfterComplimentary() {
        adapter.notifyDataSetChanged();
    }
    /**
     * Same Free-mode switch as a complimentary card, applied after the user confirms.
     */
    private void onComplimentaryConfirmed2(DialogInterface dialogInterface, int select) {
        if (select  == dialogInterface.BUTTON_POSITIVE ) {

            pos.setComplimentaryType(DiscountType.Free.getCode());
            pos.setIsSync(false);
            receipt.setIsSync(false);
            for(Erp_InventoryReceiptItem ii : receiptItems)
            {
                if(ii.getComplimentaryType()==DiscountType.None.getCode())
                    ii.setComplimentaryType(DiscountType.Complimentary.getCode());

                ii.setIsFree(true);
                ii.setIsComplimentary(false);
                ii.setIsDestruction(false);
                ii.setIsReturned(false);
                ii.setIsSync(false);

            }

            for(OrderItem oi : lines)
            {
                if(oi.getType()==DiscountType.None.getCode())
                    oi.setType(DiscountType.Complimentary.getCode());

                oi.setInStock(true);
                oi.setSelected(false);
                oi.setDiscounted(false);
                oi.setCancelled(false);
                oi.updateState();
            }

            adapter.items = lines;
            j().runOnUiThread(() -> refreshAfterComplimentary());
            updateTotals();

        }
    }
    private void refreshAfterFree() {
        adapter.notifyDataSetChanged();
    }
}
