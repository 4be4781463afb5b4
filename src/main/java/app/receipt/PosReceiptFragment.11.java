package app.receipt;

import android.annotation.SuppressLint;
import android.view.MenuItem;
import android.widget.TabHost;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.common.AppState;
import app.common.DiscountType;
import app.common.ReceiptOperation;
import app.common.ResultListener;
import app.common.TableFilter;
import app.receipt.model.AttributeGroup;
import app.receipt.model.ItemAdjustment;
import app.receipt.model.OrderItem;
import app.receipt.model.PosItemAdapter;
import app.receipt.model.PosReceiptData;
import app.receipt.model.ServiceRateResult;
import app.ui.NameListFragment;
import com.orm.SugarRecord;
import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_InventoryAttribute;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_MenuItem;
import com.beltetor.liverest.database.model.entities.Erp_Parameter;
import com.beltetor.liverest.database.model.entities.Erp_Pos;

import query.ColumnCondition;
import query.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Receipt screen for one Erp_Pos record and its Erp_InventoryReceipt. Each display line in lines
 * is paired with a stored Erp_InventoryReceiptItem by server id. Every edit here updates both
 * sides and clears the isSync flags on the changed items, the pos and the receipt.
 */
@SuppressLint("ValidFragment")
public class PosReceiptFragment extends NameListFragment {
    Erp_Pos pos;
    Erp_InventoryReceipt receipt;
    /**
     * Stored counterparts of lines. Handlers look them up by a line's server id and skip the
     * stored update when none is found.
     */
    List<Erp_InventoryReceiptItem> receiptItems;
    Date currentDate;
    FragmentManager fragmentManager3;
    PosItemAdapter adapter;
    List<OrderItem> lines;
    TabHost tabHost;
    double discountRate = 0.0;
    /**
     * Lines picked in the list. Single-line actions use the first entry, and the Move action uses
     * all of them.
     */
    List<OrderItem> selectedLines = new ArrayList<>();
    long currentId;
    boolean isBusy;
    boolean isLoaded;
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dateFormat;
    boolean isOpened;

    // Handles the actions of the receipt menu; the first selected line is the target of line actions.
    public boolean onReceiptMenuItemSelected(MenuItem item) {
        vibrateFor(100);
        final OrderItem currentReceiptLine;
        // With nothing selected, a blank OrderItem stands in, so line actions need no null check;
        // this item is not part of lines.
        if (selectedLines.size() > 0)
            currentReceiptLine = selectedLines.get(0);
        else
            currentReceiptLine = new OrderItem();
        if (item.getItemId() == ReceiptOperation.ReceiptNote.getCode()) {
            NoteFragment fragment = new NoteFragment(this.pos.getReceiveExplanation());
            fragment.T1(fragmentManager3, "noteFragment");
            fragment.listener = new ResultListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(Object data) {
                    // Only a changed note marks the pos and receipt unsynced; an unchanged result
                    // leaves the flags alone.
                    if (!PosReceiptFragment.this.pos.getReceiveExplanation().equals(data)) {
                        PosReceiptFragment.this.pos.setReceiveExplanation((String) data);
                        PosReceiptFragment.this.pos.setIsSync(false);
                        receipt.setIsSync(false);
                    }
                }
            };
        } else if (item.getItemId() == ReceiptOperation.ReceiptName.getCode()) {
            NameFragment fragment = new NameFragment(this.pos.getExplanation(), this.pos.getSalesType() == 103);
            fragment.T1(fragmentManager3, "nameFragment");
            fragment.callback = new ResultListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(Object data) {
                    // As with the note, only a changed name clears the sync flags.
                    if (!PosReceiptFragment.this.pos.getExplanation().equals(data)) {
                        PosReceiptFragment.this.pos.setExplanation((String) data);
                        PosReceiptFragment.this.pos.setIsSync(false);
                        receipt.setIsSync(false);
                    }
                }
            };
        } else if (item.getItemId() == ReceiptOperation.ReceiptMove.getCode()) {
            if (!AppState.getInstance().hasRight("ChangeTable")) {
                showMessageDialog(R(R.string.warning), R(R.string.ChangeTableException));
                return false;
            }
            // The current-user slot carries the move request to the table screen. It is cleared
            // first, then filled with a PosReceiptData built with 1, the pos and the receipt, and
            // no item lists. The item Move action below builds it with 2 instead.
            AppState.getInstance().setCurrentUser(null);

            PosReceiptData userObj = new PosReceiptData(1, pos, receipt, null, null,false);


            AppState.getInstance().setCurrentUser(userObj);

            if (AppState.getInstance().getCurrentUser() != null) {
                FragmentTransaction transaction = fragmentManager3.l();
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                        R.anim.slide_out_right);
                // Put the table selection screen into the content frame
                if (AppState.getInstance().getPreferences().getBoolean("key_stableman", true)) {
                    String tableLand = AppState.getInstance().getPreferences().getString("key_tableland", "card");
                    if (tableLand.equals("list")) {
                        transaction.n(R.id.content_frame, new TableListFragment(TableFilter.AllTables));
                    } else {
                        transaction.n(R.id.content_frame, new TablePlanFragment(TableFilter.AllTables));
                    }
                } else {
                    transaction.n(R.id.content_frame, new TableMenuFragment());
                }
                transaction.g();
            }
        } else if (item.getItemId() == ReceiptOperation.ReceiptGuest.getCode()) {
            if (!AppState.getInstance().hasRight("ChangePersonCount")) {
                showMessageDialog(R(R.string.warning), R(R.string.ChangePersonCountException));
                return false;
            }
            PaxFragment fragment = new PaxFragment(this.pos.getPax());
            fragment.T1(fragmentManager3, "paxFragment");
            fragment.callback = new ResultListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(Object data) {
                    // Only a changed guest count clears the sync flags.
                    if (PosReceiptFragment.this.pos.getPax() != (int) data) {
                        PosReceiptFragment.this.pos.setPax((Integer) data);
                        PosReceiptFragment.this.pos.setIsSync(false);
                        receipt.setIsSync(false);
                    }
                }
            };
        } else if (item.getItemId() == ReceiptOperation.ReceiptFree.getCode()) {
            if (!AppState.getInstance().hasRight("Free")) {
                showMessageDialog(R(R.string.warning), R(R.string.FreeException));
                return false;
            }
            // Free works as a toggle. A receipt not yet of the Free type is offered the
            // conversion, and one already Free is offered a return to normal; Complimentary below
            // works the same way.
            if (this.pos.getComplimentaryType() != DiscountType.Free.getCode()) {
                showConfirmDialog(r().getString(R.string.warning),
                        r().getString(R.string.receiptFreeQuestion),
                        (dialogInterface, i) -> onComplimentaryConfirmed2(dialogInterface, i));
            } else {
                showConfirmDialog(r().getString(R.string.warning),
                        r().getString(R.string.receiptNormalQuestion) ,
                        (dialogInterface, i) -> onComplimentaryReset(dialogInterface, i));
            }
        } else if (item.getItemId() == ReceiptOperation.ReceiptComplimentary.getCode()) {
            if (!AppState.getInstance().hasRight("Complimentary")) {
                showMessageDialog(R(R.string.warning), R(R.string.ComplimentaryException));
                return false;
            }
            if (this.pos.getComplimentaryType() != DiscountType.Complimentary.getCode())
                showConfirmDialog(r().getString(R.string.warning), r().getString(R.string.receiptComplimentaryQuestion),
                        (dialogInterface, i) -> onComplimentaryConfirmed(dialogInterface, i));
            else {
                showConfirmDialog(r().getString(R.string.warning), r().getString(R.string.receiptNormalQuestion),
                        (dialogInterface, i) -> onClearComplimentaryConfirmed(dialogInterface, i));
            }
        } else if (item.getItemId() == ReceiptOperation.ReceiptBankStatement.getCode()) {
            if (!AppState.getInstance().hasRight("AccountSummary")) {
                showMessageDialog(R(R.string.warning), R(R.string.AccountSummaryException));
                return false;
            }

            showConfirmDialog(r().getString(R.string.warning), r().getString(R.string.bankstatementQuestion),
                    (dialogInterface, i) -> confirmSync(dialogInterface, i));
        } else if (item.getItemId() == ReceiptOperation.Quantity.getCode()) {
            List<OrderItem> selectedItems = new ArrayList<>();
            for (OrderItem line : lines) {
                // Only lines with isDark set, a positive cost and no free or complimentary state
                // can change quantity. Each is copied into a new OrderItem, so the dialog works on
                // copies and the live lines change only in the result callback; sub-items are not
                // copied.
                if (line.isDark() && line.getCost() > 0 && !line.isFreeOrComplimentary()) {
                    OrderItem item2 = new OrderItem();
                    item2.setServerId(line.getServerId());
                    item2.setRank(line.getRank());
                    item2.setCost(line.getCost());
                    item2.setServiceCharge(line.getServiceCharge());
                    item2.setQuantity(line.getQuantity());
                    item2.setUnitPrice(line.getUnitPrice());
                    item2.setTotal(line.getTotal());
                    item2.setMenuItemId(line.getMenuItemId());
                    item2.setInventoryName(line.getInventoryName());
                    selectedItems.add(item2);
                }
            }
            if (selectedItems.size() > 0) {
                QuantityFragment fragment = new QuantityFragment(selectedItems);
                fragment.T1(fragmentManager3, "setQuantityFragment");
                fragment.callback = new ResultListener() {
                    private void notifyAdapter() {
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResult(Object data) {
                        for (OrderItem item : (OrderItem[]) data) {
                            OrderItem line = PosReceiptFragment.this.findReceiptLine(item.getServerId());
                            Erp_InventoryReceiptItem receiptItem = PosReceiptFragment.this.findReceiptItem(item.getServerId());
                            if (line != null && receiptItem != null) {
                                // Lines whose quantity came back unchanged are skipped entirely,
                                // leaving their sync flags untouched.
                                if (item.getQuantity() != line.getQuantity()) {
                                    line.setCost(item.getCost());
                                    line.setQuantity(item.getQuantity());
                                    line.setTotal(item.getTotal());
                                    // The stored item's quantity takes the line's cost, not its
                                    // displayed quantity. Cost is the value compared with returned
                                    // quantities and used for totals throughout this method.
                                    receiptItem.setQuantity(line.getCost());
                                    receiptItem.setItemTotal(line.getTotal());
                                    receiptItem.setIsSync(false);
                                    if (line.subItems.size() > 0 && receiptItem.ReceiptItems != null) {
                                        for (OrderItem subitem : line.subItems) {
                                            // Sub-items scale with the parent cost. A sub-item
                                            // whose discount value is 2, under a parent cost of 3,
                                            // gets cost and quantity 6, and its total is 6 times
                                            // its unit price. A parent cost of zero sets them to
                                            // zero.
                                            subitem.setCost(line.getCost() > 0 ? (subitem.getDiscount() * line.getCost()) : 0);
                                            subitem.setQuantity(subitem.getCost());
                                            subitem.setTotal(subitem.getCost() * subitem.getUnitPrice());
                                        }
                                        for (Erp_InventoryReceiptItem subreceiptItem : receiptItem.ReceiptItems) {
                                            // Stored sub-items scale the same way from their
                                            // opening quantity; opening quantity 0.5 and parent
                                            // cost 4 give quantity 2.
                                            subreceiptItem.setQuantity((line.getCost() > 0 ? (subreceiptItem.getOpeningQuantity() * line.getCost()) : 0));
                                            subreceiptItem.setItemTotal((subreceiptItem.getQuantity() * subreceiptItem.getUnitPrice()));
                                            subreceiptItem.setIsSync(false);
                                        }
                                        // For lines with sub-items, the total returned by the
                                        // dialog is replaced by cost times unit price, and the
                                        // stored item total follows it.
                                        line.setTotal(line.getCost() * line.getUnitPrice());
                                        receiptItem.setItemTotal(line.getTotal());
                                    }
                                    PosReceiptFragment.this.pos.setIsSync(false);
                                    receipt.setIsSync(false);
                                }
                            }
                        }

                        PosReceiptFragment.this.j().runOnUiThread((this::notifyAdapter));
                        PosReceiptFragment.this.updateTotals();

                    }
                };
            }
        } else if (item.getItemId() == ReceiptOperation.Price.getCode()) {
            // A negative server id is checked against the BeforeOrderPriceUpdate right, and any
            // other against PriceUpdate. Both refusals show the same message.
            if (currentReceiptLine.getServerId() < 0) {
                if (!AppState.getInstance().hasRight("BeforeOrderPriceUpdate")) {
                    showMessageDialog(R(R.string.warning), R(R.string.PriceRightException));
                    return false;
                }
            } else if (!AppState.getInstance().hasRight("PriceUpdate")) {
                showMessageDialog(R(R.string.warning), R(R.string.PriceRightException));
                return false;
            }
            PriceDialog fragment = new PriceDialog(currentReceiptLine.getUnitPrice(), r());
            fragment.T1(fragmentManager3, "priceFragment");
            fragment.callback = new ResultListener() {
                private void notifyAdapter() {
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onResult(Object data) {
                    currentReceiptLine.setUnitPrice((Double) data);
                    // The total is cost times the new unit price, so cost 3 at 12.5 gives 37.5.
                    currentReceiptLine.setTotal(currentReceiptLine.getCost() * currentReceiptLine.getUnitPrice());
                    Erp_InventoryReceiptItem receiptItem = findReceiptItem(currentReceiptLine.getServerId());
                    if (receiptItem != null) {
                        receiptItem.setUnitPrice(currentReceiptLine.getUnitPrice());
                        receiptItem.setItemTotal(currentReceiptLine.getTotal());
                        if (receiptItem.getForexId() > 0) {
                            Calendar calendar = Calendar.getInstance();
                            double forexRate = getForexRate(calendar.getTime(), receiptItem.getForexId());
                            // The foreign-currency price uses the current rate for the item's
                            // currency, so unit price 30 at rate 1.5 gives 20. A rate of zero or
                            // below stores 0, so nothing is divided by zero.
                            receiptItem.setForexUnitPrice(forexRate > 0 ? receiptItem.getUnitPrice() / forexRate : 0);
                        }
                        receiptItem.setIsSync(false);
                    }
                    PosReceiptFragment.this.pos.setIsSync(false);
                    receipt.setIsSync(false);
                    PosReceiptFragment.this.j().runOnUiThread(this::notifyAdapter);
                    PosReceiptFragment.this.updateTotals();

                }
            };
        } else if (item.getItemId() == ReceiptOperation.Explanation.getCode()) {
            if (!AppState.getInstance().hasRight("LineExplanation")) {
                showMessageDialog(R(R.string.warning), R(R.string.ProcessRightException));
                return false;
            }
            // When no menu item matches, no dialog opens and the action ends without a message.
            final String inventoryId = Long.toString(currentReceiptLine.getMenuItemId());
            List<Erp_MenuItem> menuItems = SugarRecord.find(Erp_MenuItem.class, "INVENTORY_ID=" + inventoryId);
            if (menuItems != null && menuItems.size() > 0) {
                Erp_MenuItem menuItem = menuItems.get(0);
                final ArrayList<String> explanations = getExplanations(menuItem.getInventoryCode());

                // The line's created-at value holds the checked explanations as a bit set. It is
                // decoded here to one flag per explanation and written back with encodeBits in the
                // result. The stored item keeps the same value as its explanation code.
                boolean[] explanationChecks = decodeBits(currentReceiptLine.getCreatedAt(), explanations.size());
                final ExplanationFragment explanationFragment = new ExplanationFragment(explanations, explanationChecks, currentReceiptLine.getNote(), false);
                explanationFragment.T1(fragmentManager3, "explanationFragment");
                explanationFragment.listener = new ResultListener() {
                    private void notifyAdapter() {
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResult(Object data) {
                        ExplanationFragment.ExplanationResult result = (ExplanationFragment.ExplanationResult) data;
                        long currentExplanationBits = encodeBits(explanations, result.checked);
                        String explanationText = result.text;

                        currentReceiptLine.setCreatedAt(currentExplanationBits);
                        currentReceiptLine.setNote(result.text);
                        // The paid-amount field keeps the base unit price before explanation
                        // surcharges. The first time through it is set from the current price, and
                        // later edits restore it first so surcharges do not pile up. For example,
                        // base 10 with a checked "[2.5]" gives 12.5, and reopening starts again
                        // from 10.
                        if (currentReceiptLine.getPaidAmount() > 0) {
                            currentReceiptLine.setUnitPrice(currentReceiptLine.getPaidAmount());
                            currentReceiptLine.setTotal(currentReceiptLine.getCost() * currentReceiptLine.getUnitPrice());
                        } else {
                            currentReceiptLine.setPaidAmount(currentReceiptLine.getUnitPrice());
                        }

                        int index = 0;
                        double additionalAmount = 0;
                        for (String s : explanations) {
                            if (result.checked[index]) {
                                // A checked explanation may carry an extra price as "[amount]"
                                if (s.contains("[")) {
                                    // A checked entry such as "Extra sauce [2.5]" adds 2.5: the
                                    // text after the first "[" is cut at "]" and parsed. A
                                    // non-number, zero or negative amount adds nothing, and only
                                    // the first bracket in an entry counts.
                                    String[] splitPrice = s.split("\\[");
                                    double explanationPrice = 0;
                                    if (splitPrice.length > 1 && splitPrice[1].contains("]")) {
                                        String[] priceParts = splitPrice[1].split("]");
                                        if (priceParts.length > 0) {
                                            try {
                                                explanationPrice = Double.parseDouble(priceParts[0]);
                                            } catch (Exception ex) {
                                                // not a number, no extra price
                                            }

                                            if (explanationPrice > 0)
                                                additionalAmount += explanationPrice;
                                        }
                                    }
                                }
                                // The line explanation is the typed note followed by each checked
                                // entry, trimmed, one per line. With an empty note, the first
                                // entry starts the text.
                                if (explanationText.equals("")) {
                                    explanationText = s.trim();
                                } else {
                                    explanationText += "\n" + s.trim();
                                }
                            }
                            index++;
                        }
                        if (additionalAmount > 0) {
                            currentReceiptLine.setUnitPrice(currentReceiptLine.getUnitPrice() + additionalAmount);
                            currentReceiptLine.setTotal(currentReceiptLine.getCost() * currentReceiptLine.getUnitPrice());
                        }
                        currentReceiptLine.setExplanation(explanationText);
                        Erp_InventoryReceiptItem receiptItem = findReceiptItem(currentReceiptLine.getServerId());
                        if (receiptItem != null) {
                            receiptItem.setExplanationCode(currentExplanationBits);
                            // The stored item gets only the typed note, while the line shows the
                            // combined text built above.
                            receiptItem.setExplanation(result.text);
                            receiptItem.setUnitPrice(currentReceiptLine.getUnitPrice());
                            receiptItem.setItemTotal(currentReceiptLine.getTotal());
                            receiptItem.setIsSync(false);
                        }
                        PosReceiptFragment.this.pos.setIsSync(false);
                        receipt.setIsSync(false);
                        currentReceiptLine.refresh();
                        PosReceiptFragment.this.j().runOnUiThread(this::notifyAdapter);
                        PosReceiptFragment.this.updateTotals();
                        PosReceiptFragment.this.clearItemFlags();
                    }
                };
            }
        } else if (item.getItemId() == ReceiptOperation.Complimentary.getCode()) {
            if (!AppState.getInstance().hasRight("Entertain")) {
                showMessageDialog(R(R.string.warning), R(R.string.ProcessRightException));
                return false;
            }
            // A line's tax-rate field holds the quantity already returned or destroyed, as written
            // to setReturnedQuantity below. Once it reaches the cost, there is nothing left to act
            // on.
            if (currentReceiptLine.getTaxRate() >= currentReceiptLine.getCost()) {
                showMessageDialog(R(R.string.warning), R(R.string.insufficientQuantity));
                return true;
            }

            final long inventoryId = currentReceiptLine.getMenuItemId();
            List<Erp_MenuItem> menuItems = SugarRecord.find(Erp_MenuItem.class, "INVENTORY_ID=" + inventoryId);
            if (menuItems != null && menuItems.size() > 0) {
                final Erp_MenuItem menuItem = menuItems.get(0);
                final ArrayList<String> explanations = new ArrayList<>();
                boolean[] explanationChecks = new boolean[0];

                String[] whereCondition = new String[]{"ReturnDestroyAndEntertainExplanations"};
                // Reason choices come from the newest ReturnDestroyAndEntertainExplanations
                // parameter (highest REC_ID), one per line. Empty lines are skipped, but the flag
                // array keeps the raw line count, so trailing flags stay false. An entry equal to
                // the line's note starts checked.
                List<Erp_Parameter> parameters = SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME=?", whereCondition, null, "REC_ID Desc", "1");
                if (parameters != null && parameters.size() > 0 && !parameters.get(0).getParameterValue().isEmpty()) {
                    explanationChecks = new boolean[parameters.get(0).getParameterValue().split("\n").length];
                    int index = 0;
                    for (String explanation : parameters.get(0).getParameterValue().split("\n")) {
                        if (!explanation.isEmpty()) {
                            explanationChecks[index] = currentReceiptLine.getNote().equals(explanation);
                            explanations.add(explanation);
                            index++;
                        }
                    }
                }
                final ExplanationFragment explanationFragment = new ExplanationFragment(explanations, explanationChecks, currentReceiptLine.getNote(), true, currentReceiptLine);
                explanationFragment.T1(z(), "explanationFragment");
                explanationFragment.listener = new ResultListener() {
                    private void notifyAdapter() {
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResult(Object data) {
                        ExplanationFragment.ExplanationResult result = (ExplanationFragment.ExplanationResult) data;
                        String explanationText = result.text;

                        // The result text is extended with the menu item's own explanations that
                        // are checked in the line's bit set, not with anything ticked in this
                        // dialog. These locals shadow the lists built before the dialog opened.
                        final ArrayList<String> explanations = getExplanations(menuItem.getInventoryCode());
                        boolean[] explanationChecks = decodeBits(currentReceiptLine.getCreatedAt(), explanations.size());

                        int index = 0;
                        for (String explanation : explanations) {
                            if (explanationChecks[index]) {
                                if (explanationText.equals("")) {
                                    explanationText = explanation.trim();
                                } else {
                                    explanationText += "\n" + explanation.trim();
                                }
                            }
                            index++;
                        }


                        // Choosing the whole quantity toggles the line itself. A free or
                        // complimentary line goes back to normal with its total recomputed, and
                        // any other line becomes Complimentary with its total unchanged. A smaller
                        // quantity splits the line instead.
                        if (currentReceiptLine.getQuantity() == result.quantity) {
                            currentReceiptLine.setNote(result.text);
                            Erp_InventoryReceiptItem receiptItem = findReceiptItem(currentReceiptLine.getServerId());
                            currentReceiptLine.setExplanation(explanationText);
                            if (currentReceiptLine.isFreeOrComplimentary()) {
                                currentReceiptLine.setSelected(false);
                                currentReceiptLine.setType(DiscountType.None.getCode());
                                currentReceiptLine.setTotal(currentReceiptLine.getCost() * currentReceiptLine.getUnitPrice());
                            } else {
                                currentReceiptLine.setSelected(true);
                                currentReceiptLine.setType(DiscountType.Complimentary.getCode());
                            }

                            if (receiptItem != null) {
                                receiptItem.setExplanation(currentReceiptLine.getNote());
                                receiptItem.setIsComplimentary(currentReceiptLine.isFreeOrComplimentary());
                                receiptItem.setComplimentaryType(currentReceiptLine.getType());
                                receiptItem.setItemTotal(currentReceiptLine.getTotal());
                                receiptItem.setIsSync(false);
                                PosReceiptFragment.this.pos.setIsSync(false);
                                receipt.setIsSync(false);
                            }
                        } else {
                            // The dialog quantity is multiplied by the service-charge value when
                            // that value is positive, and the line's displayed quantity becomes
                            // cost divided by it. With a factor of 2, choosing 1 takes 2 off a
                            // cost of 6, leaving cost 4 and quantity 2.
                            double quantity = result.quantity;
                            if (currentReceiptLine.getServiceCharge() > 0)
                                quantity = result.quantity * currentReceiptLine.getServiceCharge();

                            currentReceiptLine.setCost(currentReceiptLine.getCost() - quantity);
                            if (currentReceiptLine.getServiceCharge() > 0)
                                currentReceiptLine.setQuantity(currentReceiptLine.getCost() / currentReceiptLine.getServiceCharge());
                            else
                                currentReceiptLine.setQuantity(currentReceiptLine.getCost());
                            currentReceiptLine.setTotal(currentReceiptLine.getUnitPrice() * currentReceiptLine.getCost());
                            Erp_InventoryReceiptItem receiptItem = findReceiptItem(currentReceiptLine.getServerId());

                            if (receiptItem != null) {
                                receiptItem.setQuantity(currentReceiptLine.getCost());
                                receiptItem.setItemTotal(currentReceiptLine.getTotal());
                                receiptItem.setIsSync(false);
                                PosReceiptFragment.this.pos.setIsSync(false);
                                receipt.setIsSync(false);
                            }
                            // The split-off quantity becomes a separate line of Complimentary
                            // type.
                            PosReceiptFragment.this.addSetMenuItems(receiptItem, result.text, 0L, explanationText, currentReceiptLine, DiscountType.Complimentary.getCode(), quantity);
                        }

                        PosReceiptFragment.this.j().runOnUiThread(this::notifyAdapter);
                        PosReceiptFragment.this.updateTotals();
                    }
                };
            }
        } else if (item.getItemId() == ReceiptOperation.Return.getCode()) {
            if (!AppState.getInstance().hasRight("OrderLineReturn")) {
                showMessageDialog(R(R.string.warning), R(R.string.ProcessRightException));
                return false;
            }

            final Erp_InventoryReceiptItem receiptItem = findReceiptItem(currentReceiptLine.getServerId());
            // On a line that is itself a Return, the action offers to cancel that return rather
            // than return more.
            if (currentReceiptLine.getType() == DiscountType.Return.getCode()) {
                showConfirmDialog(r().getString(R.string.warning),
                        r().getString(R.string.returnCancelExplanation),
                        (dialogInterface, i) -> onReturnConfirmed(currentReceiptLine, receiptItem, dialogInterface, i));
            } else {
                if (currentReceiptLine.getTaxRate() >= currentReceiptLine.getCost()) {
                    showMessageDialog(R(R.string.warning), R(R.string.insufficientQuantity));
                    return true;
                }

                final long inventoryId = currentReceiptLine.getMenuItemId();
                List<Erp_MenuItem> menuItems = SugarRecord.find(Erp_MenuItem.class, "INVENTORY_ID=" + inventoryId);
                if (menuItems != null && menuItems.size() > 0) {
                    final Erp_MenuItem menuItem = menuItems.get(0);
                    final ArrayList<String> explanations = new ArrayList<>();
                    boolean[] explanationChecks = new boolean[0];

                    String[] whereCondition = new String[]{"ReturnDestroyAndEntertainExplanations"};
                    List<Erp_Parameter> parameters = SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME=?", whereCondition, null, "REC_ID Desc", "1");
                    if (parameters != null && parameters.size() > 0 && !parameters.get(0).getParameterValue().isEmpty()) {
                        explanationChecks = new boolean[parameters.get(0).getParameterValue().split("\n").length];
                        int index = 0;
                        for (String explanation : parameters.get(0).getParameterValue().split("\n")) {
                            if (!explanation.isEmpty()) {
                                explanationChecks[index] = currentReceiptLine.getNote().equals(explanation);
                                explanations.add(explanation);
                                index++;
                            }
                        }
                    }
                    final ExplanationFragment explanationFragment = new ExplanationFragment(explanations, explanationChecks, currentReceiptLine.getNote(), true, currentReceiptLine);
                    explanationFragment.T1(z(), "explanationFragment");
                    explanationFragment.listener = new ResultListener() {
                        private void notifyAdapter() {
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onResult(Object data) {
                            ExplanationFragment.ExplanationResult result = (ExplanationFragment.ExplanationResult) data;
                            double quantity = result.quantity;
                            if (currentReceiptLine.getServiceCharge() > 0)
                                quantity = result.quantity * currentReceiptLine.getServiceCharge();


                            // The request may not exceed what is left: cost 5 with 2 already
                            // returned allows at most 3.
                            if (quantity > currentReceiptLine.getCost() - currentReceiptLine.getTaxRate()) {
                                showMessageDialog(R(R.string.warning), R(R.string.insufficientQuantity));
                                return;
                            }
                            String explanationText = result.text;

                            final ArrayList<String> explanations = getExplanations(menuItem.getInventoryCode());
                            boolean[] explanationChecks = decodeBits(currentReceiptLine.getCreatedAt(), explanations.size());

                            int index = 0;
                            for (String explanation : explanations) {
                                if (explanationChecks[index]) {
                                    if (explanationText.equals("")) {
                                        explanationText = explanation.trim();
                                    } else {
                                        explanationText += "\n" + explanation.trim();
                                    }
                                }
                                index++;
                            }

                            // A return does not lower the cost; it adds to the returned quantity,
                            // and the total covers only the rest. Cost 5, returned 2 and unit
                            // price 10 give a total of 30.
                            currentReceiptLine.setTaxRate(currentReceiptLine.getTaxRate() + quantity);
                            currentReceiptLine.setTotal((currentReceiptLine.getCost() - currentReceiptLine.getTaxRate()) * currentReceiptLine.getUnitPrice());
                            if (receiptItem != null) {
                                receiptItem.setReturnedQuantity(currentReceiptLine.getTaxRate());
                                receiptItem.setIsSync(false);
                                // The separate Return line is added only when the stored item
                                // exists.
                                PosReceiptFragment.this.addSetMenuItems(receiptItem, result.text, 0L, explanationText, currentReceiptLine, DiscountType.Return.getCode(), quantity);
                            }
                            PosReceiptFragment.this.pos.setIsSync(false);
                            receipt.setIsSync(false);
                            adapter.items = lines;

                            PosReceiptFragment.this.j().runOnUiThread(this::notifyAdapter);
                            PosReceiptFragment.this.updateTotals();

                        }
                    };
                }
            }
        } else if (item.getItemId() == ReceiptOperation.Destroy.getCode()) {
            if (!AppState.getInstance().hasRight("Destroy")) {
                showMessageDialog(R(R.string.warning), R(R.string.ProcessRightException));
                return false;
            }
            final Erp_InventoryReceiptItem receiptItem = findReceiptItem(currentReceiptLine.getServerId());
            // On a line that is itself a Destroy, the action offers to cancel that destruction
            // rather than destroy more.
            if (currentReceiptLine.getType() == DiscountType.Destroy.getCode()) {
                showConfirmDialog(r().getString(R.string.warning),
                        r().getString(R.string.destructionCancelExplanation),
                        (dialogInterface, i) -> onDestructionConfirmed(currentReceiptLine, receiptItem, dialogInterface, i));
            } else {
                if (currentReceiptLine.getTaxRate() >= currentReceiptLine.getCost()) {
                    showMessageDialog(R(R.string.warning), R(R.string.insufficientQuantity));
                    return true;
                }

                final long inventoryId = currentReceiptLine.getMenuItemId();
                List<Erp_MenuItem> menuItems = SugarRecord.find(Erp_MenuItem.class, "INVENTORY_ID=" + inventoryId);
                if (menuItems != null && menuItems.size() > 0) {
                    final Erp_MenuItem menuItem = menuItems.get(0);
                    final ArrayList<String> explanations = new ArrayList<>();
                    boolean[] explanationChecks = new boolean[0];

                    String[] whereCondition = new String[]{"ReturnDestroyAndEntertainExplanations"};
                    List<Erp_Parameter> parameters = SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME=?", whereCondition, null, "REC_ID Desc", "1");
                    if (parameters != null && parameters.size() > 0 && !parameters.get(0).getParameterValue().isEmpty()) {
                        explanationChecks = new boolean[parameters.get(0).getParameterValue().split("\n").length];
                        int index = 0;
                        for (String explanation : parameters.get(0).getParameterValue().split("\n")) {
                            if (!explanation.isEmpty()) {
                                explanationChecks[index] = currentReceiptLine.getNote().equals(explanation);
                                explanations.add(explanation);
                                index++;
                            }
                        }
                    }
                    final ExplanationFragment explanationFragment = new ExplanationFragment(explanations, explanationChecks, currentReceiptLine.getNote(), true, currentReceiptLine);
                    explanationFragment.T1(z(), "explanationFragment");
                    explanationFragment.listener = new ResultListener() {
                        private void notifyAdapter() {
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onResult(Object data) {
                            ExplanationFragment.ExplanationResult result = (ExplanationFragment.ExplanationResult) data;
                            String explanationText = result.text;
                            double quantity = result.quantity;
                            if (currentReceiptLine.getServiceCharge() > 0)
                                quantity = result.quantity * currentReceiptLine.getServiceCharge();


                            if (quantity > currentReceiptLine.getCost() - currentReceiptLine.getTaxRate()) {
                                showMessageDialog(R(R.string.warning), R(R.string.insufficientQuantity));
                                return;
                            }

                            // The stored item is fetched again here, shadowing the one captured
                            // when the menu opened.
                            final Erp_InventoryReceiptItem receiptItem = findReceiptItem(currentReceiptLine.getServerId());
                            final ArrayList<String> explanations = getExplanations(menuItem.getInventoryCode());
                            boolean[] explanationChecks = decodeBits(currentReceiptLine.getCreatedAt(), explanations.size());

                            int index = 0;
                            for (String explanation : explanations) {
                                if (explanationChecks[index]) {
                                    if (explanationText.equals("")) {
                                        explanationText = explanation.trim();
                                    } else {
                                        explanationText += "\n" + explanation.trim();
                                    }
                                }
                                index++;
                            }

                            if (receiptItem != null) {
                                // When the destroyed quantity differs from the stored quantity,
                                // the line shrinks by it and a separate Destroy line carries it.
                                // When the two are equal, the whole line is marked destroyed in
                                // place and its returned quantity grows instead.
                                if (receiptItem.getQuantity() != quantity) {
                                    currentReceiptLine.setCost(currentReceiptLine.getCost() - quantity);
                                    currentReceiptLine.setQuantity(currentReceiptLine.getCost());
                                    currentReceiptLine.setTotal(currentReceiptLine.getUnitPrice() * currentReceiptLine.getCost());
                                    receiptItem.setQuantity(currentReceiptLine.getCost());
                                    PosReceiptFragment.this.addSetMenuItems(receiptItem, result.text, 0L, explanationText, currentReceiptLine, DiscountType.Destroy.getCode(), quantity);
                                } else {
                                    currentReceiptLine.setTaxRate(currentReceiptLine.getTaxRate() + quantity);
                                    receiptItem.setReturnedQuantity(currentReceiptLine.getTaxRate());
                                    receiptItem.setIsDestruction(true);
                                    receiptItem.setComplimentaryType(DiscountType.Destroy.getCode());
                                    currentReceiptLine.setDiscounted(true);
                                    currentReceiptLine.setType(DiscountType.Destroy.getCode());
                                }
                                receiptItem.setIsSync(false);
                            }
                            PosReceiptFragment.this.pos.setIsSync(false);
                            receipt.setIsSync(false);
                            adapter.items = lines;

                            PosReceiptFragment.this.j().runOnUiThread(this::notifyAdapter);
                            PosReceiptFragment.this.updateTotals();

                        }
                    };
                }
            }
        } else if (item.getItemId() == ReceiptOperation.Cancel.getCode()) {
            // Lines are walked from the end, so removing one leaves the indexes of the lines not
            // yet visited unchanged. Only lines with isDark set, item id 0 and not transferred are
            // removed, and their stored items are deleted from the database and from receiptItems.
            for (int i = lines.size() - 1; i >= 0; i--) {
                OrderItem line = lines.get(i);
                if (line.isDark() && line.getItemId() == 0 && !line.isTransfered()) {
                    Erp_InventoryReceiptItem receiptItem = findReceiptItem(line.getServerId());
                    if (receiptItem != null) {
                        receiptItem.delete();
                        receiptItems.remove(receiptItem);
                    }
                    if (line.getType() == DiscountType.Destroy.getCode() || line.getType() == DiscountType.Return.getCode()) {
                        // For a Return or Destroy line, the modified-at field holds the server id
                        // of the line it came from. Cancelling subtracts this line's cost from
                        // that line's returned quantity, so 3 returned minus a cancelled 2 leaves
                        // 1.
                        OrderItem refundItem = findReceiptLine(line.getModifiedAt());
                        Erp_InventoryReceiptItem refundReceiptItem = findReceiptItem(line.getModifiedAt());
                        if (refundItem != null && refundReceiptItem != null) {
                            refundItem.setTaxRate(refundItem.getTaxRate() - line.getCost());
                            refundReceiptItem.setReturnedQuantity(refundItem.getTaxRate());
                            refundReceiptItem.setIsSync(false);
                        }
                    }
                    lines.remove(line);
                    adapter.items = lines;
                    pos.setIsSync(false);
                    receipt.setIsSync(false);
                    // The list refresh and total recalculation run once for each removed line.
                    this.j().runOnUiThread((this::refreshItemList2));
                    updateTotals();
                }
            }
        } else if (item.getItemId() == ReceiptOperation.Move.getCode()) {
            if (!AppState.getInstance().hasRight("ChangeTableForProduct")) {
                showMessageDialog(R(R.string.warning), R(R.string.SplitTableException));
                return false;
            }
            // The current-user slot is cleared before anything else, even when no line is selected
            // and no transfer follows.
            AppState.getInstance().setCurrentUser(null);

            if (selectedLines.size() > 0) {
                final List<Erp_InventoryReceiptItem> movedItems = new ArrayList<>();
                final List<ItemAdjustment> movedItemList = new ArrayList<>();
                for (final OrderItem line2 : selectedLines) {
                    final Erp_InventoryReceiptItem receiptItem = findReceiptItem(line2.getServerId());
                    if (receiptItem != null) {
                        movedItems.add(receiptItem);
                        // Each selected line with a stored item is offered with its full cost.
                        // Lines without a stored item are left out.
                        movedItemList.add(new ItemAdjustment(receiptItem.getRecId(), line2.getInventoryName(), line2.getCost(), line2.getCost()));
                    }
                }
                if (movedItems.size() > 0) {
                    final TransferReceiptItemFragment fragment = new TransferReceiptItemFragment((List) movedItemList);
                    fragment.T1(this.z(), "transferReceiptItemFragment");
                    fragment.listener = new ResultListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onResult(Object data) {
                            final ItemAdjustment[] items = (ItemAdjustment[]) data;
                            final List<ItemAdjustment> selectedItems = new ArrayList<>();
                            for (final ItemAdjustment item : items) {
                                // Only entries given a positive transfer quantity are moved; if
                                // there are none, nothing happens.
                                if (item.transferQuantity > 0) {
                                    selectedItems.add(item);
                                }
                            }
                            if (selectedItems.size() > 0) {
                                // Built with 2, the PosReceiptData carries the stored items and
                                // the chosen adjustments to the table screen. That screen is
                                // picked by the same preference rules as the receipt move.
                                final PosReceiptData userObj = new PosReceiptData(2, PosReceiptFragment.this.pos, PosReceiptFragment.this.receipt, (List) movedItems, selectedItems,false);
                                AppState.getInstance().setCurrentUser(userObj);
                                if (AppState.getInstance().getCurrentUser() != null) {
                                    final FragmentTransaction transaction = PosReceiptFragment.this.fragmentManager3.l();
                                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                                    if (AppState.getInstance().getPreferences().getBoolean("key_stableman", true)) {
                                        final String tableLand = AppState.getInstance().getPreferences().getString("key_tableland", "card");
                                        if (tableLand.equals("list")) {
                                            transaction.n(R.id.content_frame, new TableListFragment(TableFilter.AllTables));
                                        } else {
                                            transaction.n(R.id.content_frame, new TablePlanFragment(TableFilter.AllTables));
                                        }
                                    } else {
                                        transaction.n(R.id.content_frame, new TableMenuFragment());
                                    }
                                    transaction.g();
                                }
                            }
                        }
                    };
                }
            }
        } else if (item.getItemId() == ReceiptOperation.SetMenuDetail.getCode()) {
            // showItemOptions runs on a newly started thread, not on the UI thread.
            Runnable runnable = () -> showItemOptions(currentReceiptLine);
            new Thread(runnable).start();
        } else if (item.getItemId() == ReceiptOperation.Mars.getCode()) {
            if (!AppState.getInstance().hasRight("March")) {
                showMessageDialog(R(R.string.warning), R(R.string.ProcessRightException));
                return false;
            }
            // Each isDark line not yet marched flips its checked state. Its sub-items take the
            // parent's new state instead of flipping on their own, and marched items are left as
            // they are.
            for (OrderItem line : lines) {
                if (line.isDark()) {
                    Erp_InventoryReceiptItem receiptItem = findReceiptItem(line.getServerId());
                    if (receiptItem != null && !receiptItem.getIsMarched()) {
                        if (receiptItem.getIsChecked())
                            receiptItem.setIsChecked(false);
                        else
                            receiptItem.setIsChecked(true);
                        receiptItem.setIsSync(false);
                        line.setMars(receiptItem.getIsChecked());
                        for (OrderItem subItem : line.subItems) {
                            Erp_InventoryReceiptItem inventoryReceiptItem = findReceiptItem(subItem.getServerId());
                            if (inventoryReceiptItem != null) {
                                inventoryReceiptItem.setIsChecked(receiptItem.getIsChecked());
                                subItem.setMars(receiptItem.getIsChecked());
                            }
                        }
                        pos.setIsSync(false);
                        receipt.setIsSync(false);
                    }
                }
            }
            adapter.items = lines;

            this.j().runOnUiThread((this::refreshItemView));
            clearItemFlags();
        } else if (item.getItemId() == ReceiptOperation.CurrentAccount.getCode()) {
            if (AppState.getInstance().hasRight("CurrentList")) {
                openNameList("Erp_CurrentAccountCodeList", 1);
            } else {
                showMessageDialog(R(R.string.warning), R(R.string.ChangeCurrentAccount));
                return false;
            }
        } else if (item.getItemId() == ReceiptOperation.ServiceRate.getCode()) {
            // Sales types 100 to 103 each have a parameter that turns service-rate editing off
            // with the value "0". A missing parameter or any other value allows editing, and other
            // sales types are never blocked.
            if (pos.getSalesType() == 100) {
                Erp_Parameter parameter = (Erp_Parameter) QueryBuilder.from(Erp_Parameter.class).where(ColumnCondition.column("PARAMETER_NAME").eq("ProcessServiceRateTableReceipt")).first();
                if (parameter != null && parameter.getParameterValue().equals("0"))
                    return false;
            } else if (pos.getSalesType() == 101) {
                Erp_Parameter parameter = (Erp_Parameter) QueryBuilder.from(Erp_Parameter.class).where(ColumnCondition.column("PARAMETER_NAME").eq("ProcessServiceRateSelfReceipt")).first();
                if (parameter != null && parameter.getParameterValue().equals("0"))
                    return false;
            } else if (pos.getSalesType() == 102) {
                Erp_Parameter parameter = (Erp_Parameter) QueryBuilder.from(Erp_Parameter.class).where(ColumnCondition.column("PARAMETER_NAME").eq("ProcessServiceRatePackageReceipt")).first();
                if (parameter != null && parameter.getParameterValue().equals("0"))
                    return false;
            } else if (pos.getSalesType() == 103) {
                Erp_Parameter parameter = (Erp_Parameter) QueryBuilder.from(Erp_Parameter.class).where(ColumnCondition.column("PARAMETER_NAME").eq("ProcessServiceRateForNameReceipt")).first();
                if (parameter != null && parameter.getParameterValue().equals("0"))
                    return false;
            }
            // Totals are recalculated before discountRate is read. The dialog gets discountRate
            // minus the current service amount, so 110 with 10 of service gives 100.
            updateTotals();
            final ServiceRateFragment fragment = new ServiceRateFragment(discountRate - pos.getServiceAmount(), pos.getServiceRate(), pos.getServiceAmount(), pos.getServiceCalcType());
            fragment.T1(this.fragmentManager3, "serviceRateFragment");
            fragment.callback = new ResultListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(Object data) {
                    final ServiceRateResult serviceRate = (ServiceRateResult) data;
                    // Clearing an existing service amount to zero or less needs the UndoService
                    // right; setting any positive amount does not.
                    if (serviceRate.amount <= 0.0 && pos.getServiceAmount() > 0.0 && !AppState.getInstance().hasRight("UndoService")) {
                        PosReceiptFragment.this.showMessageDialog(PosReceiptFragment.this.R(R.string.warning), PosReceiptFragment.this.R(R.string.UndoServiceRightException));
                        return;
                    }
                    // The pos is updated and marked unsynced only when the rate, amount or
                    // calculation type differ from what it already has.
                    if (PosReceiptFragment.this.pos.getServiceRate() != serviceRate.rate || PosReceiptFragment.this.pos.getServiceAmount() != serviceRate.amount || PosReceiptFragment.this.pos.getServiceCalcType() != serviceRate.calcType) {
                        PosReceiptFragment.this.pos.setServiceRate(serviceRate.rate);
                        PosReceiptFragment.this.pos.setServiceAmount(serviceRate.amount);
                        PosReceiptFragment.this.pos.setServiceCalcType(serviceRate.calcType);
                        PosReceiptFragment.this.pos.setIsSync(false);
                        PosReceiptFragment.this.receipt.setIsSync(false);
                        PosReceiptFragment.this.updateTotals();
                    }
                }
            };
        } else if (item.getItemId() == ReceiptOperation.LoyalityCard.getCode()) {
            showLoyaltyCardReader(0);

        } else if (item.getItemId() == ReceiptOperation.LoyalityCardDetail.getCode()) {
            showLoyaltyCardDialog();

        } else if (item.getItemId() == ReceiptOperation.GroupMars.getCode()) {
            final List<Erp_InventoryAttribute> selectedItems2 = new ArrayList<>();
            // Groups come from the first attribute (lowest REC_ID) of each unmarched item's
            // inventory. A group already listed by attribute set item id is not added again, and
            // items without attributes are left out.
            for (final Erp_InventoryReceiptItem receiptItem2 : receiptItems) {
                if (!receiptItem2.getIsMarched()) {
                    final Erp_InventoryAttribute inventoryAttribute = (Erp_InventoryAttribute) QueryBuilder.from(Erp_InventoryAttribute.class).where(ColumnCondition.column("INVENTORY_ID").eq(receiptItem2.getInventoryId())).orderBy("REC_ID").first();
                    if (inventoryAttribute != null && !containsAttribute(selectedItems2, inventoryAttribute.getAttributeSetItemId())) {
                        selectedItems2.add(inventoryAttribute);
                    }
                }
            }
            if (selectedItems2.size() > 0) {
                final GroupMarsFragment fragment2 = new GroupMarsFragment(selectedItems2);
                fragment2.T1(this.fragmentManager3, "groupMarsFragment");
                fragment2.callback = new ResultListener() {
                    private void notifyAdapter() {
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResult(final Object data) {
                        if (data != null) {
                            for (final AttributeGroup result : (List<AttributeGroup>) data) {
                                if (result.selected) {
                                    for (final OrderItem line2 : PosReceiptFragment.this.lines) {
                                        final Erp_InventoryReceiptItem receiptItem3 = PosReceiptFragment.this.findReceiptItem(line2.getServerId());
                                        if (receiptItem3 != null) {
                                            final Erp_InventoryAttribute inventoryAttribute2 = (Erp_InventoryAttribute) QueryBuilder.from(Erp_InventoryAttribute.class).where(ColumnCondition.column("INVENTORY_ID").eq(receiptItem3.getInventoryId())).orderBy("REC_ID").first();
                                            // An item belongs to the chosen group only if its
                                            // first attribute matches the key and it is not
                                            // marched. Each match flips its own checked state, so
                                            // a group with mixed states stays mixed.
                                            if (inventoryAttribute2 == null || receiptItem3.getIsMarched() || inventoryAttribute2.getAttributeSetItemId() != (long) result.key) {
                                                continue;
                                            }
                                            if (receiptItem3.getIsChecked()) {
                                                receiptItem3.setIsChecked(false);
                                            } else {
                                                receiptItem3.setIsChecked(true);
                                            }
                                            receiptItem3.setIsSync(false);
                                            line2.setMars(receiptItem3.getIsChecked());
                                        }
                                    }
                                    // Sync flags, refresh and flag clearing run once per selected
                                    // group, even when no item matched.
                                    PosReceiptFragment.this.pos.setIsSync(false);
                                    PosReceiptFragment.this.receipt.setIsSync(false);
                                    PosReceiptFragment.this.adapter.items = PosReceiptFragment.this.lines;

                                    PosReceiptFragment.this.j().runOnUiThread((this::notifyAdapter));
                                    PosReceiptFragment.this.clearItemFlags();
                                }
                            }
                        }
                    }
                };
            }
        } else if (item.getItemId() == ReceiptOperation.RoomAccount.getCode()) {
            if (AppState.getInstance().hasRight("RoomAccount")) {
                openNameList("RoomAccountList", 2);
            } else {
                showMessageDialog(R(R.string.warning), R(R.string.ChangeRoomAccount));
                return false;
            }
        } else if (item.getItemId() == ReceiptOperation.FolioAccount.getCode()) {
            if (AppState.getInstance().hasRight("FolioAccount")) {
                openNameList("FolioAccountList", 3);
            } else {
                showMessageDialog(R(R.string.warning), R(R.string.ChangeFoliAccount));
                return false;
            }
        }

        return true;
    }
}
