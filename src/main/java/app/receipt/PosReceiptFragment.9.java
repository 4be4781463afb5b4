package app.receipt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.m_2;

import app.ui.NameListFragment;
import app.common.AppState;
import app.common.DiscountType;
import app.common.ReceiptOperation;
import app.common.ResultListener;
import app.query.ColumnCondition;
import app.query.QueryBuilder;
import app.receipt.model.ChargeInfo;
import app.receipt.model.OrderItem;
import app.receipt.model.PosItemAdapter;
import com.beltetor.liverest.R;
import com.beltetor.liverest.Api.Model.LoyalityCardModel;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_Parameter;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint("ValidFragment")
public class PosReceiptFragment extends NameListFragment {
    private static Object lock = new Object();

    TabHost tabHost;

    List<Erp_InventoryReceiptItem> receiptItems;
    Erp_InventoryReceipt receipt;
    Erp_Pos pos;

    m_2 fragmentManager3;

    List<OrderItem> lines;

    PosItemAdapter adapter;

    boolean hasTableFollow=false;

    LoyalityCardModel loyaltyCard=null;

    List<OrderItem> selectedLines=new ArrayList<>();

    long lastSyncTime;
    boolean isComplimentaryMode, hasPendingChange;

    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dateFormat;

    private PopupMenu actionMenu;

    private String title;

    /**
     * Builds the long-press action menu. With no line selected it offers receipt-level actions;
     * otherwise it offers line actions filtered by the states of the selected lines.
     */
    private void showItemMenu(View view) {
        vibrateFor(100);

        ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), R.style.popup);
        actionMenu = new PopupMenu(wrapper, view);

        // Replaced on every opening, so it holds only the lines highlighted when this menu was
        // built.
        selectedLines=new ArrayList<>();

        // Each flag records whether any selected line has that state. Once set, it is never
        // cleared within the loop.
        boolean isComplimentary = false,
                isDestroy = false,
                isReturn = false,
                hasMultipleDifferentQuantity = false,
                isTransferrableMenuForMars = false,
                isNewMenu = false,
                isExistingMenu = false,
                hasDetailMenu = false,
                isReady = false;

        int itemCount = 0;

        int style;

        // Collect the selected lines and the states that decide which actions are offered
        for(OrderItem line:lines){
            if(line.isDark()) {

                ++itemCount;

                selectedLines.add(line);

                // This becomes true as soon as a second line is selected, whatever the quantities.
                // So Price, Complimentary, Return, Destroy and SetMenuDetail are offered for a
                // single selected line only.
                if(itemCount > 1 && !hasMultipleDifferentQuantity)
                    hasMultipleDifferentQuantity=true;

                // Free and Complimentary lines count the same for filtering.
                if(!isComplimentary && (line.getType()== DiscountType.Complimentary.getCode() || line.getType() == DiscountType.Free.getCode()))
                    isComplimentary=true;

                if(!isReturn && (line.getType()== DiscountType.Return.getCode()))
                    isReturn=true;

                if(!isDestroy && (line.getType()== DiscountType.Destroy.getCode()))
                    isDestroy=true;

                // A line with item id 0 sets isNewMenu and a positive id sets isExistingMenu. A
                // mixed selection sets both, and a negative id sets neither.
                if(!isNewMenu && line.getItemId() == 0)
                    isNewMenu=true;

                if (!isTransferrableMenuForMars && line.getItemId() == 0 && line.isTransfered()) {
                    isTransferrableMenuForMars = true;
                 }

                // isNewMenu and the transfer check read the item id before this refresh, while
                // isExistingMenu, isReady and the sub item check read the line after it. Moving
                // this call changes which state each flag sees.
                line.refresh();

                if(!isExistingMenu && line.getItemId()>0){
                    isExistingMenu=true;
                }

                if (line.isReady())
                    isReady = true;

                if (line.subItems.size()>0)
                    hasDetailMenu = true;

             }
        }

        // No highlighted line, so only receipt-level actions are offered.
        if(selectedLines.size() == 0){
            actionMenu.getMenu().add(0, ReceiptOperation.ReceiptNote.getCode(), ReceiptOperation.ReceiptNote.getType(),
                getContext().getString(R.string.note));

            actionMenu.getMenu().add(0, ReceiptOperation.ReceiptName.getCode(), ReceiptOperation.ReceiptName.getType(),
                getContext().getString(R.string.nameTitle));

            actionMenu.getMenu().add(0, ReceiptOperation.ReceiptMove.getCode(), ReceiptOperation.ReceiptMove.getType(),
                    getContext().getString(R.string.move));

            actionMenu.getMenu().add(0, ReceiptOperation.ReceiptGuest.getCode(), ReceiptOperation.ReceiptGuest.getType(),
                    getContext().getString(R.string.person));

            // The label switches to the cancel text when the pos already carries this
            // complimentary type.
            actionMenu.getMenu().add(0, ReceiptOperation.ReceiptFree.getCode(), ReceiptOperation.ReceiptFree.getType(),
                    pos.getComplimentaryType() == DiscountType.Free.getCode() ?
                            getContext().getString(R.string.freeCancel) :
                            getContext().getString(R.string.free));

            actionMenu.getMenu().add(0, ReceiptOperation.ReceiptComplimentary.getCode(), ReceiptOperation.ReceiptComplimentary.getType(),
                    pos.getComplimentaryType() == DiscountType.Complimentary.getCode() ?
                            getContext().getString(R.string.complimentaryCancel) :
                            getContext().getString(R.string.complimentary));

            actionMenu.getMenu().add(0, ReceiptOperation.GroupMars.getCode(), ReceiptOperation.GroupMars.getType(),
                    getContext().getString(R.string.groupMarsTitle));

            actionMenu.getMenu().add(0, ReceiptOperation.ServiceRate.getCode(), ReceiptOperation.ServiceRate.getType(),
                    getContext().getString(R.string.service));

            actionMenu.getMenu().add(0, ReceiptOperation.ReceiptBankStatement.getCode(), ReceiptOperation.ReceiptBankStatement.getType(),
                    getContext().getString(R.string.bankstatement));

            actionMenu.getMenu().add(0, ReceiptOperation.CurrentAccount.getCode(), ReceiptOperation.CurrentAccount.getType(),
                    getContext().getString(R.string.currentaccount));


            // The same flag gates showLoyaltyCardReader.
            if(hasTableFollow) {
                actionMenu.getMenu().add(0, ReceiptOperation.LoyalityCard.getCode(), ReceiptOperation.LoyalityCard.getType(),
                        getContext().getString(R.string.loyalitycard));
                actionMenu.getMenu().add(0, ReceiptOperation.LoyalityCardDetail.getCode(), ReceiptOperation.LoyalityCardDetail.getType(),
                        getContext().getString(R.string.loyalitycarddetail));
            }
            if(AppState.getInstance().getSession().HasAgile){
                actionMenu.getMenu().add(0, ReceiptOperation.RoomAccount.getCode(), ReceiptOperation.RoomAccount.getType(),
                        getContext().getString(R.string.roomAccount));

                actionMenu.getMenu().add(0, ReceiptOperation.FolioAccount.getCode(), ReceiptOperation.FolioAccount.getType(),
                        getContext().getString(R.string.folioAccount));
            }
        }else {
            if(!isComplimentary && !isDestroy && !isReturn && !hasMultipleDifferentQuantity){
                style = R.string.priceTitle;
                actionMenu.getMenu().add(0, ReceiptOperation.Price.getCode(), ReceiptOperation.Price.getType(), getString(style));
            }

            // Offered only when no selected line has a positive id, at least one has id 0, none is
            // a transferred id-0 line and none is discounted, returned or destroyed. Several lines
            // may be selected.
            if(isNewMenu && !isTransferrableMenuForMars && !isExistingMenu && !isComplimentary && !isDestroy && !isReturn){
                style = R.string.quantity;
                actionMenu.getMenu().add(0, ReceiptOperation.Quantity.getCode(), ReceiptOperation.Quantity.getType(), getString(style));
            }

            style = R.string.explanation;
            actionMenu.getMenu().add(0, ReceiptOperation.Explanation.getCode(), ReceiptOperation.Explanation.getType(),
                    getString(style));

            if(!isReturn && !isDestroy && !hasMultipleDifferentQuantity && !isTransferrableMenuForMars){
                // get(0) is valid because this branch needs at least one selected line, and
                // hasMultipleDifferentQuantity false means exactly one. The label offers cancel if
                // that line is already free or complimentary.
                style = selectedLines.get(0).isFreeOrComplimentary() ? R.string.complimentaryCancel : R.string.complimentary;
                actionMenu.getMenu().add(0, ReceiptOperation.Complimentary.getCode(), ReceiptOperation.Complimentary.getType(), getString(style));
            }

            // Return and Destroy exclude each other: each is hidden when a selected line has the
            // other type. Each offers its cancel text when the line already has its own type.
            if(!isDestroy && !isTransferrableMenuForMars && !isNewMenu && !isComplimentary && !hasMultipleDifferentQuantity){
                style = selectedLines.get(0).getType() == DiscountType.Return.getCode() ? R.string.returnCancelTitle : R.string.returnTitle;
                actionMenu.getMenu().add(0, ReceiptOperation.Return.getCode(), ReceiptOperation.Return.getType(), getString(style));
            }

            if(!isReturn && !isTransferrableMenuForMars && !isNewMenu && !isComplimentary && !hasMultipleDifferentQuantity){
                style = selectedLines.get(0).getType() == DiscountType.Destroy.getCode() ? R.string.destructionCancel : R.string.destruction;
                actionMenu.getMenu().add(0, ReceiptOperation.Destroy.getCode(), ReceiptOperation.Destroy.getType(), getString(style));
            }

            // Cancel may cover several lines, as long as none has a positive id or is a
            // transferred id-0 line.
            if(isNewMenu && !isExistingMenu && !isTransferrableMenuForMars){
                style = R.string.cancelTitle;
                actionMenu.getMenu().add(0, ReceiptOperation.Cancel.getCode(), ReceiptOperation.Cancel.getType(), getString(style));
            }

            if(!isComplimentary && !isDestroy && !isReturn && !isNewMenu && !isTransferrableMenuForMars){
                style = R.string.move;
                actionMenu.getMenu().add(0, ReceiptOperation.Move.getCode(), ReceiptOperation.Move.getType(), getString(style));
            }

            // A set menu detail needs one line with id 0 that is ready or already has sub items.
            if(isNewMenu && !isExistingMenu && (isReady || hasDetailMenu) && !hasMultipleDifferentQuantity
                    && !isComplimentary && !isDestroy && !isReturn){
                style = R.string.setMenuDetail;
                actionMenu.getMenu().add(0, ReceiptOperation.SetMenuDetail.getCode(), ReceiptOperation.SetMenuDetail.getType(), getString(style));
            }

            if(!isComplimentary && !isDestroy && !isReturn && !isTransferrableMenuForMars){
                style = R.string.marsTitle;
                actionMenu.getMenu().add(0, ReceiptOperation.Mars.getCode(), ReceiptOperation.Mars.getType(), getString(style));
            }
        }

        actionMenu.setOnMenuItemClickListener(this::onReceiptMenuItemSelected);
        actionMenu.show();
    }

    /**
     * Dialog callback that removes the receipt-level complimentary state. Only the positive button
     * acts; any other button leaves everything unchanged.
     */
    private void onClearComplimentaryConfirmed(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            pos.setComplimentaryType(DiscountType.None.getCode());
            pos.setIsSync(false);
            receipt.setIsSync(false);
            for (Erp_InventoryReceiptItem receiptItem : receiptItems) {
                if (receiptItem.getComplimentaryType() == DiscountType.Complimentary.getCode())
                    receiptItem.setComplimentaryType(DiscountType.None.getCode());
                receiptItem.setIsFree(false);
                // The flags are rederived after the reset. A formerly complimentary item ends with
                // isComplimentary false, while Destroy and Return items keep their flags.
                receiptItem.setIsComplimentary(receiptItem.getComplimentaryType() == DiscountType.Complimentary.getCode());
                receiptItem.setIsDestruction(receiptItem.getComplimentaryType() == DiscountType.Destroy.getCode());
                receiptItem.setIsReturned(receiptItem.getComplimentaryType() == DiscountType.Return.getCode());
                // The full price is restored from quantity times unit price, e.g. 3 x 12.5 = 37.5.
                // Every item is marked unsynced, changed or not.
                receiptItem.setItemTotal(receiptItem.getQuantity() * receiptItem.getUnitPrice());
                receiptItem.setIsSync(false);
            }
            for (OrderItem line : lines) {
                if (line.getType() == DiscountType.Complimentary.getCode())
                    line.setType(DiscountType.None.getCode());
                line.setInStock(false);
                // These use the same type tests as the receipt item flags above: inStock with
                // free, selected with complimentary, discounted with destroy, cancelled with
                // return.
                line.setSelected(line.getType() == DiscountType.Complimentary.getCode());
                line.setDiscounted(line.getType() == DiscountType.Destroy.getCode());
                line.setCancelled(line.getType() == DiscountType.Return.getCode());

                // The line total is the cost times the unit price, not the receipt item's quantity
                // times unit price.
                line.setTotal(line.getCost() * line.getUnitPrice());
                line.update();
            }

            adapter.items = lines;

            // runOnUiThread runs at once on the UI thread and is queued otherwise. So updateTotals
            // can run before the list is redrawn.
            PosReceiptFragment.this.getActivity().runOnUiThread(() -> PosReceiptFragment.this.refreshItemList());
            updateTotals();
        }
    }

    /**
     * Opens the loyalty card reader when table follow is on and does nothing otherwise. Type 1
     * continues to loadLoyaltyCard2 after the price step.
     */
    private void showLoyaltyCardReader(int type) {
         if (hasTableFollow) {
             Erp_Parameter loyaltyCardFirstRead = QueryBuilder.select(Erp_Parameter.class)
                    .where(ColumnCondition.column("PARAMETER_NAME").equalTo("CompulsoryReadLoyalityCard")).first();

             LoyaltyCardFragment2 loyaltyCardFragment2 = new LoyaltyCardFragment2();
             // The compulsory-read parameter must equal "True" exactly. Then auto read is turned
             // off and the listener's onStart leaves the screen; a missing parameter counts as not
             // compulsory.
             if (loyaltyCardFirstRead != null && loyaltyCardFirstRead.getParameterValue().equals("True"))
                 loyaltyCardFragment2.setAutoRead(false);

            loyaltyCardFragment2.show(fragmentManager3, "readLoyalityCardFragment");
            loyaltyCardFragment2.callback = new ResultListener() {
                @Override
                public void onResult(Object data) {
                    // The reader may return null; the complimentary check below handles that case.
                    loyaltyCard = ((LoyalityCardModel) data);

                    // The pos becomes Free, but items with no discount type get the Complimentary
                    // type. Destroy and Return items keep their type, yet all four flags are
                    // overwritten, so only isFree stays true. Item totals are not recomputed here.
                    if (loyaltyCard != null && loyaltyCard.IsComplimentary) {
                        pos.setComplimentaryType(DiscountType.Free.getCode());
                        pos.setIsSync(false);
                        receipt.setIsSync(false);

                        for (Erp_InventoryReceiptItem receiptItem : receiptItems) {
                            if (receiptItem.getComplimentaryType() == DiscountType.None.getCode())
                                receiptItem.setComplimentaryType(DiscountType.Complimentary.getCode());
                            receiptItem.setIsFree(true);
                            receiptItem.setIsComplimentary(false);
                            receiptItem.setIsDestruction(false);
                            receiptItem.setIsReturned(false);
                            receiptItem.setIsSync(false);
                        }

                        for (OrderItem line : lines) {
                            if (line.getType() == DiscountType.None.getCode())
                                line.setType(DiscountType.Complimentary.getCode());
                            line.setInStock(true);
                            line.setSelected(false);
                            line.setDiscounted(false);
                            line.setCancelled(false);

                            line.update();
                        }

                        adapter.items = lines;

                        PosReceiptFragment.this.getActivity().runOnUiThread(() -> adapter.notifyDataSetChanged());
                        updateTotals();
                    }else if (pos.getComplimentaryType() == DiscountType.Free.getCode()) {
                        pos.setComplimentaryType(DiscountType.None.getCode());
                        pos.setIsSync(false);
                        receipt.setIsSync(false);

                        for (Erp_InventoryReceiptItem receiptItem : receiptItems) {
                            if (receiptItem.getComplimentaryType() == DiscountType.Complimentary.getCode())
                                receiptItem.setComplimentaryType(DiscountType.None.getCode());
                            receiptItem.setIsFree(false);
                            receiptItem.setIsComplimentary(receiptItem.getComplimentaryType() == DiscountType.Complimentary.getCode());
                            receiptItem.setIsDestruction(receiptItem.getComplimentaryType() == DiscountType.Destroy.getCode());
                            receiptItem.setIsReturned(receiptItem.getComplimentaryType() == DiscountType.Return.getCode());
                            receiptItem.setItemTotal(receiptItem.getQuantity() * receiptItem.getUnitPrice());
                            receiptItem.setIsSync(false);
                        }
                        for (OrderItem line : lines) {
                            if (line.getType() == DiscountType.Complimentary.getCode())
                                line.setType(DiscountType.None.getCode());
                            line.setInStock(false);
                            line.setSelected(line.getType() == DiscountType.Complimentary.getCode());
                            line.setDiscounted(line.getType() == DiscountType.Destroy.getCode());
                            line.setCancelled(line.getType() == DiscountType.Return.getCode());

                            line.setTotal(line.getCost() * line.getUnitPrice());
                            line.update();
                        }

                        adapter.items = lines;

                        PosReceiptFragment.this.getActivity().runOnUiThread(() -> adapter.notifyDataSetChanged());
                        updateTotals();
                    }

                    // The customer name is appended to the title only when it is non-empty.
                    if (loyaltyCard != null && loyaltyCard.CustomerName != null && !loyaltyCard.CustomerName.isEmpty()) {
                        getTitleBar().setTitle(title + " (" + loyaltyCard.CustomerName + ")");
                    }

                    // The card id, current account and card code are copied onto the pos before
                    // any repricing, so new prices are calculated with them in place.
                    if (pos != null) {
                        pos.setLoyalityCardId(loyaltyCard.RecId);
                        pos.setCurrentAccountId(loyaltyCard.CurrentAccountId);
                        pos.setLoyalityCardCode(loyaltyCard.LoyalityCardCode);

                        // With no receipt items there is nothing to reprice, and type 1 goes
                        // straight to loadLoyaltyCard2.
                        if (receiptItems.size() > 0) {
                            // The UpdateInventoryPriceWhenChangeCustomer parameter picks the
                            // repricing mode. "1" asks first, "2" reprices without asking, and a
                            // missing parameter also asks. Any other value reprices nothing and
                            // never reaches loadLoyaltyCard2, even for type 1.
                            Erp_Parameter updatePriceWhenChangeCustomerParameter =
                                    QueryBuilder.select(Erp_Parameter.class)
                                            .where(ColumnCondition.column("PARAMETER_NAME").
                                                    equalTo("UpdateInventoryPriceWhenChangeCustomer")).first();

                            if (updatePriceWhenChangeCustomerParameter != null) {
                                if (updatePriceWhenChangeCustomerParameter.getParameterValue().equals("1")) {
                                    showConfirmDialog(getString(R.string.warning),
                                            getString(R.string.price_update_question),
                                            (dialog, which) -> {
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    for (Erp_InventoryReceiptItem receiptItem : receiptItems) {
                                                        ChargeInfo priceInfo = calculatePrice(receiptItem.getInventoryId(), receiptItem.getLotQuantity(), receiptItem.getInsertedAt());

                                                        // An item whose calculated amount is zero or less
                                                        // keeps its old price, flags and sync state.
                                                        if (priceInfo.amount > 0.0) {
                                                            // A positive timestamp means a forex price. The unit
                                                            // price is the forex amount times the current rate,
                                                            // e.g. 10 at rate 30 gives 300, and with quantity 2
                                                            // the total is 600. A rate of zero or less sets both
                                                            // to 0, while the forex amount is still stored.
                                                            if (priceInfo.timestamp > 0) {
                                                                double rate = getForexRate(Calendar.getInstance().getTime(),
                                                                        priceInfo.timestamp);
                                                                double amount = rate > 0.0 ? priceInfo.amount * rate : 0.0;
                                                                receiptItem.setUnitPrice(amount);
                                                                receiptItem.setForexUnitPrice(priceInfo.amount);
                                                                receiptItem.setForexId(priceInfo.timestamp);
                                                                receiptItem.setCalcType((short) 2);
                                                                receiptItem.setItemTotal(amount * receiptItem.getQuantity());
                                                            } else {
                                                                // Without a timestamp the amount is used directly as
                                                                // the unit price with calc type 0, e.g. 15 x 4 = 60.
                                                                receiptItem.setCalcType((short) 0);
                                                                receiptItem.setUnitPrice(priceInfo.amount);
                                                                receiptItem.setItemTotal(priceInfo.amount * receiptItem.getQuantity());
                                                            }

                                                            // The VAT-included flag follows the calculated
                                                            // price, even when only the unit price changed.
                                                            receiptItem.setVatIncluded(priceInfo.settled);

                                                            // The matching display line is updated so the list
                                                            // shows the new price; items without a matching line
                                                            // are repriced on the receipt only.
                                                            OrderItem line = findReceiptLine(receiptItem.getRecId());

                                                            if (line != null) {
                                                                line.setUnitPrice(receiptItem.getUnitPrice());
                                                                line.setTotal(receiptItem.getItemTotal());
                                                            }

                                                            receiptItem.setIsSync(false);
                                                        }
                                                    }
                                                    updateTotals();

                                                    // Type 1 continues to loadLoyaltyCard2 whether the
                                                    // user accepts the repricing or declines it.
                                                    if (type == 1)
                                                        loadLoyaltyCard2();
                                                }else {
                                                    if (type == 1)
                                                        loadLoyaltyCard2();
                                                }
                                            });
                                }else if (updatePriceWhenChangeCustomerParameter.getParameterValue().equals("2")) {
                                    for (Erp_InventoryReceiptItem receiptItem : receiptItems) {
                                        ChargeInfo priceInfo = calculatePrice(receiptItem.getInventoryId(), receiptItem.getLotQuantity(), receiptItem.getInsertedAt());

                                        if (priceInfo.amount > 0.0) {
                                            if (priceInfo.timestamp > 0) {
                                                double rate = getForexRate(Calendar.getInstance().getTime(),
                                                        priceInfo.timestamp);
                                                double amount = rate > 0.0 ? priceInfo.amount * rate : 0.0;
                                                receiptItem.setUnitPrice(amount);
                                                receiptItem.setForexUnitPrice(priceInfo.amount);
                                                receiptItem.setForexId(priceInfo.timestamp);
                                                receiptItem.setCalcType((short) 2);
                                                receiptItem.setItemTotal(amount * receiptItem.getQuantity());
                                            } else {
                                                receiptItem.setCalcType((short) 0);
                                                receiptItem.setUnitPrice(priceInfo.amount);
                                                receiptItem.setItemTotal(priceInfo.amount * receiptItem.getQuantity());
                                            }

                                            receiptItem.setVatIncluded(priceInfo.settled);

                                            OrderItem line = findReceiptLine(receiptItem.getRecId());

                                            if (line != null) {
                                                line.setUnitPrice(receiptItem.getUnitPrice());
                                                line.setTotal(receiptItem.getItemTotal());
                                            }

                                            receiptItem.setIsSync(false);
                                        }
                                    }
                                    updateTotals();

                                    if (type == 1)
                                        loadLoyaltyCard2();
                                }
                            }else {
                                showConfirmDialog(getString(R.string.warning),
                                        getString(R.string.price_update_question),
                                        (dialog, which) -> {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                for (Erp_InventoryReceiptItem receiptItem : receiptItems) {
                                                    ChargeInfo priceInfo = calculatePrice(receiptItem.getInventoryId(), receiptItem.getLotQuantity(), receiptItem.getInsertedAt());

                                                    if (priceInfo.amount > 0.0) {
                                                        if (priceInfo.timestamp > 0) {
                                                            double rate = getForexRate(Calendar.getInstance().getTime(),
                                                                    priceInfo.timestamp);
                                                            double amount = rate > 0.0 ? priceInfo.amount * rate : 0.0;
                                                            receiptItem.setUnitPrice(amount);
                                                            receiptItem.setForexUnitPrice(priceInfo.amount);
                                                            receiptItem.setForexId(priceInfo.timestamp);
                                                            receiptItem.setCalcType((short) 2);
                                                            receiptItem.setItemTotal(amount * receiptItem.getQuantity());
                                                        } else {
                                                            receiptItem.setCalcType((short) 0);
                                                            receiptItem.setUnitPrice(priceInfo.amount);
                                                            receiptItem.setItemTotal(priceInfo.amount * receiptItem.getQuantity());
                                                        }

                                                        receiptItem.setVatIncluded(priceInfo.settled);

                                                        OrderItem line = findReceiptLine(receiptItem.getRecId());

                                                        if (line != null) {
                                                            line.setUnitPrice(receiptItem.getUnitPrice());
                                                            line.setTotal(receiptItem.getItemTotal());
                                                        }

                                                        receiptItem.setIsSync(false);
                                                    }
                                                }

                                                updateTotals();

                                                if (type == 1)
                                                    loadLoyaltyCard2();
                                            }else {
                                                if (type == 1)
                                                    loadLoyaltyCard2();
                                            }
                                        });
                            }
                        }else {
                            if (type == 1)
                                loadLoyaltyCard2();
                        }
                    }

                    // The keyboard is hidden after every result, including a null card.
                    InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }

                @Override
                public void onStart() {
                        // Reading a card is compulsory: leave the screen without one
                        if (loyaltyCardFirstRead != null && loyaltyCardFirstRead.getParameterValue().equals("True"))
                            getActivity().onBackPressed();
                }
            };
        }
    }
}
