package app.receipt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.JsonObject;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.beltetor.liverest.R;
import com.beltetor.liverest.Api.Model.LoyalityCardModel;
import com.beltetor.liverest.Api.Model.PostResultModel;
import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.database.model.entities.Erp_CurrentAccount;
import com.beltetor.liverest.database.model.entities.Erp_Inventory;
import com.beltetor.liverest.database.model.entities.Erp_InventoryAttribute;
import com.beltetor.liverest.database.model.entities.Erp_InventoryPriceList;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_MenuItem;
import com.beltetor.liverest.database.model.entities.Erp_Parameter;
import com.beltetor.liverest.database.model.entities.Erp_ParameterPosExp;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.database.model.entities.Erp_PosTransferDetail;
import com.beltetor.liverest.database.model.entities.Erp_RecipeItem;
import com.beltetor.liverest.database.model.entities.Meta_ForexRate;
import com.beltetor.liverest.viewmodel.FolioAccountModel;
import com.beltetor.liverest.viewmodel.RoomAccountModel;

import api.endpoints.AccountSummaryService;
import api.endpoints.FolioAccountService;
import api.endpoints.LoyalityCardInfoService;
import api.endpoints.PosService;
import api.endpoints.RoomAccountService;

import app.common.ApiClient;
import app.common.AppState;
import app.common.DiscountType;
import app.common.ReceiptOperation;
import app.common.ResultListener;
import app.common.SessionManager;
import app.common.TableFilter;
import app.receipt.model.AccountSettings;
import app.receipt.model.AttributeGroup;
import app.receipt.model.ChargeInfo;
import app.receipt.model.ItemAdjustment;
import app.receipt.model.MenuItemAdapter;
import app.receipt.model.OrderItem;
import app.receipt.model.PosItem;
import app.receipt.model.PosItemAdapter;
import app.receipt.model.PosReceiptData;
import app.receipt.model.ServiceRateResult;
import app.ui.NameListFragment;
import app.ui.NotificationActivity;
import app.ui.RecyclerItemClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receipt screen for one Erp_Pos record and its Erp_InventoryReceipt. Each display line in lines
 * is paired with a stored Erp_InventoryReceiptItem by server id. Every edit here updates both
 * sides and clears the isSync flags on the changed items, the pos and the receipt.
 */
@SuppressLint("ValidFragment")
public class PosReceiptFragment extends NameListFragment {
    private static Object lock = new Object();
    public View rootView;
    Erp_CurrentAccount currentAccount;
    Date date;
    Date openedTime;
    FragmentManager supportFragmentManager;
    RecyclerView recyclerView;

    FrameLayout contentFrame;
    private ListView listView;
    private MenuItemAdapter menuAdapter;
    PosItemAdapter adapter;
    /**
     * Reset at the start of every calculatePrice call and set only when a happy-hour price is
     * used; the discount step is skipped while it is true.
     */
    boolean isHappyHourPrice = false;
    /**
     * As updateTotals computes it: priced line totals minus gross discounts plus service amount.
     */
    double receiptTotal = 0.0d;
    String receiptTabLabel = "";
    private long pendingRecId;
    /**
     * -1000 means the lowest temporary id has not been read from the database yet.
     */
    long lastRecId = -1000;
    /**
     * Entry count of the last saved item (recId > 0) with item type 1 passed to addReceiptItem.
     */
    int entryCount = 0;
    /**
     * Total quantity of the counted lines. Destroyed and returned lines are left out unless they
     * are free, complimentary or in stock.
     */
    int countedQuantity = 0;
    boolean loyaltyCardEnabled = false;
    boolean dateFilterEnabled = false;
    Erp_InventoryReceipt receipt;
    /**
     * Stored counterparts of lines. Handlers look them up by a line's server id and skip the
     * stored update when none is found.
     */
    List<Erp_InventoryReceiptItem> receiptItems;
    Erp_Pos pos;
    int loyaltyReadingTime = 0;
    /**
     * When set with a non-empty price group, that group takes precedence over the current
     * account's price group.
     */
    LoyalityCardModel loyaltyCard = null;
    /**
     * Lines picked in the list. Single-line actions use the first entry, and the Move action uses
     * all of them.
     */
    List<OrderItem> selectedLines = new ArrayList<>();
    private String explanation;
    /**
     * Must be non-null before addReceiptItem runs, since every built row is appended here.
     */
    List<OrderItem> lines;
    private List<Erp_PosTransferDetail> transferDetails;
    private TextView oldTotalView;
    private Button acceptButton;
    private Button actionButton;
    private PopupMenu actionMenu;
    private Button loyaltyButton;
    private Button accountButton;
    private int pax;
    private long tableId;
    private int salesType;
    TabHost tabHost;
    TabHost.TabSpec tabSpec;
    private ProgressDialog progressDialog;
    private ProgressDialog loadingDialog;
    LinearLayout footerLayout;
    TextView receiptCountView;
    private String title;
    long tableFollowCardId = 0;
    boolean showInventoryPrice = false;
    boolean updatePriceOnAccountChange = false;
    /**
     * SimpleDateFormat keeps parse state, so these per-instance formats belong to the UI thread
     * only.
     */
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm", Locale.US);
    boolean isBusy = false;
    LinearLayout childMenuLayout;
    LinearLayout newReceiptPanel;

    /**
     * Runs only for the positive button. Clears
     * complimentary mode for the table and its lines. The stored rows and the displayed lines get
     * the same changes so they stay in step.
     */
    private void onFreeReset(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            this.pos.setComplimentaryType(DiscountType.None.getCode());
            this.pos.setIsSync(false);
            this.receipt.setIsSync(false);
            for (Erp_InventoryReceiptItem item : this.receiptItems) {
                // Only Complimentary is cleared. Lines marked Destroy or Return keep their type,
                // and their flags below are rebuilt from it.
                if (item.getComplimentaryType() == DiscountType.Complimentary.getCode()) {
                    item.setComplimentaryType(DiscountType.None.getCode());
                }
                item.setIsFree(false);
                item.setIsComplimentary(item.getComplimentaryType() == DiscountType.Complimentary.getCode());
                item.setIsDestruction(item.getComplimentaryType() == DiscountType.Destroy.getCode());
                item.setIsReturned(item.getComplimentaryType() == DiscountType.Return.getCode());
                // Totals are rebuilt from quantity times unit price. For example, 3 × 12.5 gives
                // 37.5, replacing the zero or discounted total of a free line.
                item.setItemTotal(item.getQuantity() * item.getUnitPrice());
                item.setIsSync(false);
            }
            for (OrderItem line : this.lines) {
                if (line.getType() == DiscountType.Complimentary.getCode()) {
                    line.setType(DiscountType.None.getCode());
                }
                line.setFree(false);
                line.setSelected(line.getType() == DiscountType.Complimentary.getCode());
                line.setDestroyed(line.getType() == DiscountType.Destroy.getCode());
                line.setReturned(line.getType() == DiscountType.Return.getCode());
                line.setTotal(line.getCost() * line.getUnitPrice());
                line.notifyChange();
            }
            this.adapter.items = this.lines;
            final PosReceiptFragment posReceiptFragment = this;
            // View changes must run on the UI thread. The save runs after the refresh is queued,
            // not after it finishes.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    posReceiptFragment.refreshAfterFree();
                }
            });
            updateTotals();
            saveReceipt();
        }
    }

    /**
     * Saves the pos, its receipt and its lines as unsynced, so the service posts them on its next
     * pass. Unlike saveOrder it stays on this screen.
     */
    private void saveReceipt() {
        synchronized (lock) {
            if (pos.getUniqueId() == null || pos.getUniqueId().isEmpty())
                pos.setUniqueId(UUID.randomUUID().toString().toUpperCase());
            if (receipt.getUniqueId() == null || receipt.getUniqueId().isEmpty())
                receipt.setUniqueId(UUID.randomUUID().toString().toUpperCase());
            for (Erp_InventoryReceiptItem item : receiptItems) {
                if (item.getUniqueId() == null || item.getUniqueId().isEmpty())
                    item.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                item.setIsSync(false);
                item.setId(item.save());
            }
            receipt.setIsSync(false);
            receipt.setId(receipt.save());
            pos.setIsSync(false);
            pos.setId(pos.save());
        }
    }

    /**
     * When item is null, this adds a new line and its stored row. Otherwise it increases the
     * quantity of the existing line. Either way the table and receipt are marked unsynced, and the
     * refresh is posted to the UI thread.
     */
    private Erp_InventoryReceiptItem addItem(OrderItem item, Erp_MenuItem menuItem, View cell, double quantity, final double portion, String remark, String codeText, long calcType, double priceModifier) {
        Erp_InventoryReceiptItem receiptItem;
        if (item == null) {
            // -1000 marks lastRecId as not yet loaded. It is then seeded from the lowest negative
            // REC_ID already stored, because ascending order puts that row first.
            if (this.lastRecId == -1000) {
                List<Erp_InventoryReceiptItem> rowList = SugarRecord.find(Erp_InventoryReceiptItem.class, "REC_ID < 0", null, null, "REC_ID ASC", null);
                if (rowList != null && rowList.size() > 0) {
                    this.lastRecId = rowList.get(0).getRecId();
                }
            }
            // The new line takes lastRecId as read after this call.
            reserveTempId();
            String caption = menuItem.getMenuCaption();
            // Only portions 0.5, 1.5 and 2.0 add a caption suffix. Any other positive portion
            // keeps the plain menu caption.
            if (portion > 0.0d) {
                String portionLabel;
                if (portion == 0.5d) {
                    portionLabel = getString(com.beltetor.liverest.R.string.Little);
                } else if (portion == 1.5d) {
                    portionLabel = getString(com.beltetor.liverest.R.string.Half);
                } else if (portion == 2.0d) {
                    portionLabel = getString(com.beltetor.liverest.R.string.Double);
                } else {
                    portionLabel = "";
                }
                if (!portionLabel.equals("")) {
                    caption = caption + " (" + portionLabel + ")";
                }
            }
            // New lines inherit the table's Complimentary or Free mode. With a portion, the
            // quantity becomes portion × quantity and the total becomes portion × (price +
            // modifier). For example, portion 1.5, quantity 2, price 10 and modifier 2 give
            // quantity 3.0 and total 18.0.
            OrderItem newItem = new OrderItem(0, this.lastRecId, 1, this.receipt.getRecId(), 0, 0, menuItem.getInventoryId(), this.pos.getComplimentaryType() == DiscountType.Complimentary.getCode(), this.pos.getComplimentaryType() == DiscountType.Free.getCode(), false, false, this.pos.getComplimentaryType() == DiscountType.Free.getCode() ? DiscountType.Free.getCode() : DiscountType.None.getCode(), caption, remark, calcType, codeText, quantity, portion > 0.0d ? portion * quantity : quantity, 0.0d, portion, 0.0d, false, menuItem.getVatRate(), menuItem.getUnitPrice() + priceModifier, menuItem.getUnitPrice(), (portion > 0.0d ? portion : 1.0d) * (menuItem.getUnitPrice() + priceModifier), false, false, menuItem.getIsSetMenu(), false, 0);
            this.lines.add(newItem);
            // The line order is one past the current row count, so rows added in sequence are
            // numbered 1, 2, 3, and so on.
            receiptItem = new Erp_InventoryReceiptItem(newItem.getServerId(), newItem.getParentId(), 1, 1, 0, 0, this.receiptItems.size() + 1, this.entryCount, newItem.getMenuItemId(), menuItem.getUnitId(), AppState.getInstance().getSession().EmployeeId, newItem.getCost(), 0.0d, portion, 0.0d, (short) 0, menuItem.getUnitPrice() + priceModifier, menuItem.getUnitPrice(), 0.0d, 0, false, menuItem.getVatRate(), 0.0d, 0.0d, 0.0d, (portion > 0.0d ? portion : 1.0d) * (menuItem.getUnitPrice() + priceModifier), newItem.getNote(), newItem.getExplanationBits(), this.pos.getComplimentaryType() == DiscountType.Complimentary.getCode(), this.pos.getComplimentaryType() == DiscountType.Free.getCode(), false, false, Calendar.getInstance().getTime(), AppState.getInstance().formatNow("yyyy-MM-dd'T'HH:mm:ss"), false, false, newItem.isTransfered(), newItem.isMarged(), newItem.isReady(), newItem.isMars());
            ChargeInfo charge = calculateMenuItemPrice(menuItem, portion, receiptItem.getInsertedAt());
            // A positive charge from the price rule replaces the menu price. A zero or negative
            // charge keeps the prices set above.
            if (charge.amount > 0.0d) {
                if (charge.forexId > 0) {
                    // The foreign price is converted with the current rate. For example, a charge
                    // of 5 at a rate of 30 gives 150. If the rate is not positive, the converted
                    // price stays 0.
                    double rate = getForexRate(Calendar.getInstance().getTime(), charge.forexId);
                    double convertedPrice = 0.0d;
                    if (rate > 0.0d) {
                        convertedPrice = charge.amount * rate;
                    }
                    receiptItem.setUnitPrice(convertedPrice + priceModifier);
                    receiptItem.setPreviousCostPrice(convertedPrice);
                    receiptItem.setForexUnitPrice(charge.amount);
                    receiptItem.setForexId(charge.forexId);
                    receiptItem.setCalcType((short) 2);
                    receiptItem.setItemTotal(receiptItem.getQuantity() * (convertedPrice + priceModifier));
                } else {
                    receiptItem.setCalcType((short) 0);
                    receiptItem.setPreviousCostPrice(charge.amount);
                    receiptItem.setUnitPrice(charge.amount + priceModifier);
                    receiptItem.setItemTotal(receiptItem.getQuantity() * (charge.amount + priceModifier));
                }
                receiptItem.setVatIncluded(charge.vatIncluded);
                newItem.setUnitPrice(receiptItem.getUnitPrice());
                newItem.setTotal(receiptItem.getItemTotal());
                newItem.setVatIncluded(charge.vatIncluded);
            }
            receiptItem.setPosMenuItemRecId(menuItem.getRecId());
            receiptItem.setPosMenuItemParentItemId(menuItem.getParentItemId());
            this.receiptItems.add(receiptItem);
        } else {
            // With a lot quantity, the added quantity counts in lots. For example, lot 0.5 with a
            // quantity of 1 plus 2 more gives a quantity of 2 and a portion count of 4.
            if (item.getPortion() > 0.0d) {
                item.setCost(item.getCost() + (item.getPortion() * quantity));
                item.setQuantity(item.getCost() / item.getPortion());
            } else {
                item.setCost(item.getCost() + quantity);
                item.setQuantity(item.getCost());
            }
            item.setTotal(item.getCost() * item.getUnitPrice());
            receiptItem = findReceiptItem(item.getServerId());
            // If no stored row has this id, only the displayed line changes.
            if (receiptItem != null) {
                receiptItem.setQuantity(item.getCost());
                receiptItem.setItemTotal(receiptItem.getQuantity() * receiptItem.getUnitPrice());
                receiptItem.setIsSync(false);
            }
        }
        this.pos.setIsSync(false);
        this.receipt.setIsSync(false);
        this.adapter.items = this.lines;
        final PosReceiptFragment posReceiptFragment = this;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                posReceiptFragment.notifyReceiptChanged();
            }
        });
        return receiptItem;
    }

    private void loadItemAsync(final Erp_MenuItem item, final View menuView, final double quantity) {
        // The new-receipt panel is hidden before the item is added on a worker thread, so the UI
        // thread is not blocked.
        if (this.newReceiptPanel != null && this.newReceiptPanel.getVisibility() == View.VISIBLE) {
            this.newReceiptPanel.setVisibility(View.GONE);
        }
        final PosReceiptFragment posReceiptFragment = this;
        new Thread(new Runnable() {
            public void run() {
                posReceiptFragment.addMenuItem(item, menuView, quantity);
            }
        }).start();
    }

    /**
     * Copies sourceItem as a new parent row of type 1 under apiComplimentaryType. Each sub item of
     * parentLine becomes a child row of that parent.
     */
    private void addSetMenuItems(Erp_InventoryReceiptItem sourceItem, String remark, long calcType, String description, OrderItem parentLine, int apiComplimentaryType, double quantity) {
        if (this.lastRecId == -1000) {
            List<Erp_InventoryReceiptItem> rowList = SugarRecord.find(Erp_InventoryReceiptItem.class, "REC_ID < ?", new String[]{"0"}, null, "REC_ID ASC", "1");
            if (rowList != null && rowList.size() > 0) {
                this.lastRecId = rowList.get(0).getRecId();
            }
        }
        reserveTempId();
        // The source row's id is linked unless the new type is Complimentary, in which case the
        // link is 0.
        Erp_InventoryReceiptItem newReceiptItem = new Erp_InventoryReceiptItem(this.lastRecId, this.receipt.getRecId(), 1, apiComplimentaryType, 0L, apiComplimentaryType != DiscountType.Complimentary.getCode() ? sourceItem.getRecId() : 0L, this.receiptItems.size() + 1, this.entryCount, sourceItem.getInventoryId(), sourceItem.getUnitId(), AppState.getInstance().getSession().EmployeeId, quantity, 0.0d, sourceItem.getLotQuantity(), 0.0d, sourceItem.getCalcType(), sourceItem.getUnitPrice(), sourceItem.getPreviousCostPrice(), sourceItem.getForexUnitPrice(), sourceItem.getForexId(), sourceItem.getVatIncluded(), sourceItem.getVatRate(), sourceItem.getVatAmount(), sourceItem.getVatBaseAmount(), sourceItem.getDiscountsTotal(), quantity * sourceItem.getUnitPrice(), remark, calcType, apiComplimentaryType == DiscountType.Complimentary.getCode(), apiComplimentaryType == DiscountType.Free.getCode(), apiComplimentaryType == DiscountType.Return.getCode(), apiComplimentaryType == DiscountType.Destroy.getCode(), Calendar.getInstance().getTime(), AppState.getInstance().formatNow("yyyy-MM-dd'T'HH:mm:ss"), false, false, false, false, sourceItem.getIsSetMenu(), sourceItem.getIsChecked());
        this.receiptItems.add(newReceiptItem);
        if (parentLine.subItems.size() > 0) {
            List<Erp_InventoryReceiptItem> setItems = new ArrayList<>();
            for (OrderItem orderItem : parentLine.subItems) {
                // Each child row gets its own id from lastRecId.
                reserveTempId();
                // child rows: 12 for set-menu components, 13 otherwise
                int itemType = sourceItem.getIsSetMenu() ? 12 : 13;
                // The child quantity scales with the set quantity. For example, 2 sets with 3 of a
                // component gives 6.
                Erp_InventoryReceiptItem receiptItem = new Erp_InventoryReceiptItem(this.lastRecId, this.receipt.getRecId(), itemType, apiComplimentaryType, newReceiptItem.getRecId(), sourceItem.getRecId(), this.receiptItems.size() + 1, this.entryCount, orderItem.getMenuItemId(), sourceItem.getUnitId(), AppState.getInstance().getSession().EmployeeId, quantity * orderItem.getOpeningQuantity(), orderItem.getOpeningQuantity(), orderItem.getPortion(), 0.0d, sourceItem.getCalcType(), orderItem.getUnitPrice(), orderItem.getPreviousPrice(), sourceItem.getForexUnitPrice(), sourceItem.getForexId(), orderItem.isVatIncluded(), 0.0d, 0.0d, 0.0d, 0.0d, orderItem.getTotal(), "", 0L, false, false, false, false, Calendar.getInstance().getTime(), AppState.getInstance().formatNow("yyyy-MM-dd'T'HH:mm:ss"), false, false, false, false, sourceItem.getIsSetMenu(), sourceItem.getIsChecked());
                this.receiptItems.add(receiptItem);
                setItems.add(receiptItem);
            }
            // ReceiptItems is filled only when the parent line has sub items.
            newReceiptItem.ReceiptItems = setItems.toArray(new Erp_InventoryReceiptItem[setItems.size()]);
        }
        addReceiptItem(newReceiptItem);
    }

    /**
     * Returns true when date filtering is off. Otherwise the item passes only if the current date
     * falls inside its date range, and the opened time falls inside its time window. A field that
     * is empty or fails to parse keeps its default: one day either side of now for dates, one hour
     * either side for times.
     */
    private boolean isItemInDateRange(Erp_MenuItem item) {
        if (!this.dateFilterEnabled) {
            return true;
        }
        Date startDate = AppState.getInstance().getOffsetDate(0, 0, -1, 0, 0);
        Date endDate = AppState.getInstance().getOffsetDate(0, 0, 1, 0, 0);
        Date startTime = AppState.getInstance().getOffsetDate(0, 0, 0, -1, 0);
        Date endTime = AppState.getInstance().getOffsetDate(0, 0, 0, 1, 0);
        if (!item.getStartDate().isEmpty()) {
            try {
                startDate = this.dateFormat.parse(item.getStartDate());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!item.getEndDate().isEmpty()) {
            try {
                endDate = this.dateFormat.parse(item.getEndDate());
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        if (!item.getStartTime().isEmpty()) {
            try {
                startTime = this.dateFormat.parse(item.getStartTime());
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
        if (!item.getEndTime().isEmpty()) {
            try {
                endTime = this.dateFormat.parse(item.getEndTime());
            } catch (Exception e4) {
                e4.printStackTrace();
            }
        }
        // Only the clock part of the start and end times is kept, set on the opened day. For
        // example, 11:00 to 15:00 with the receipt opened at 13:30 passes.
        String startText = AppState.getInstance().formatDate("yyyy-MM-dd", this.openedTime) + "T" + AppState.getInstance().formatDate("HH:mm:ss", startTime);
        try {
            startTime = this.dateFormat.parse(startText);
        } catch (Exception e5) {
            e5.printStackTrace();
        }
        String endText = AppState.getInstance().formatDate("yyyy-MM-dd", this.openedTime) + "T" + AppState.getInstance().formatDate("HH:mm:ss", endTime);
        try {
            endTime = this.dateFormat.parse(endText);
        } catch (Exception e6) {
            e6.printStackTrace();
        }
        if (startDate.getTime() > this.date.getTime() || endDate.getTime() < this.date.getTime()) {
            return false;
        }
        // When both times are midnight, the item has no time window and passes on dates alone.
        if (AppState.getInstance().formatDate("HH:mm:ss", startTime).equals("00:00:00") && AppState.getInstance().formatDate("HH:mm:ss", endTime).equals("00:00:00")) {
            return true;
        }
        if (startTime.getTime() > this.openedTime.getTime() || endTime.getTime() < this.openedTime.getTime()) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing when there is no adapter or no items. Otherwise it deselects every line and
     * redraws on the UI thread.
     */
    final void clearItemFlags() {
        if (this.adapter != null && this.adapter.items != null) {
            for (OrderItem item : this.adapter.items) {
                item.setSelected(false);
            }
            final PosReceiptFragment posReceiptFragment = this;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    posReceiptFragment.notifyLinesChanged();
                }
            });
        }
    }

    //region Close Account
    private void processPayment(int paymentCode) {
        // The right check comes before the busy guard. A user without the right gets the warning,
        // and no loading dialog is shown.
        if (!AppState.getInstance().hasRight("CloseCount")) {
            showMessageDialog(getString(R.string.warning),
                    getString(R.string.key_account_closed_exception));
            return;
        }

        // Each payment case sets isBusy and shows the loading dialog itself. An unknown code
        // returns before anything is changed or saved.
        switch (paymentCode) {
            case 0:
                // The card limit applies only to cards that are not complimentary. A grand total
                // exactly equal to LimitValue is allowed. The limit warning is checked before the
                // busy guard.
                if (pos.getGrandTotal() > loyaltyCard.LimitValue && !loyaltyCard.IsComplimentary) {
                    showMessageDialog(getString(R.string.warning), getString(R.string.key_card_limit_warning));
                    return;
                } else {

                    // The guard stops a second tap from posting the same POS twice. Every response
                    // path and the failure path set isBusy back to false.
                    if (isBusy) return;
                    isBusy = true;
                    loadingDialog.show();
                    vibrateFor(100);
                    pos.setPaymentCode("8");
                }
                break;

            case 1:
                if (isBusy) return;
                isBusy = true;
                loadingDialog.show();
                vibrateFor(100);
                pos.setPaymentCode("AgileRoomAccount");

                break;

            case 2:
                if (isBusy) return;
                isBusy = true;
                loadingDialog.show();
                vibrateFor(100);
                pos.setPaymentCode("AgileFolioAccount");

                break;

            default:
                return;
        }

        // A negative recId means this POS has no server id in memory. If the stored copy already
        // has one above zero, that id is adopted, along with the receipt's and items' stored
        // recIds, so the post carries the ids already held locally.
        if (pos.getRecId() < 0 && pos.getId() != null) {
            Erp_Pos updatePos = SugarRecord.findById(Erp_Pos.class, pos.getId());
            if (updatePos != null && updatePos.getRecId() > 0) {
                pos.setIsSync(true);
                pos.setIsSync(false);
                pos.setRecId(updatePos.getRecId());

                Erp_InventoryReceipt updateReceipt = SugarRecord.findById(Erp_InventoryReceipt.class, receipt.getId());
                if (updateReceipt != null) {
                    receipt.setIsSync(true);
                    receipt.setIsSync(false);
                    receipt.setPosReceiptId(updatePos.getRecId());
                    receipt.setRecId(updateReceipt.getRecId());
                    for (Erp_InventoryReceiptItem ir : receiptItems) {

                        Erp_InventoryReceiptItem updateReceiptItem = SugarRecord.findById(Erp_InventoryReceiptItem.class, ir.getId());
                        if (updateReceiptItem != null) {
                            ir.setRecId(updateReceiptItem.getRecId());
                        }

                        // Items that point at another receipt id are re-pointed to this receipt
                        // and marked unsynced, so the queries below pick them up.
                        if (ir.getInventoryReceiptId() != receipt.getRecId()) {
                            ir.setIsSync(true);
                            ir.setIsSync(false);

                            ir.setInventoryReceiptId(receipt.getRecId());
                        }
                    }
                }
            }
        }
        // Unique ids are upper-case random UUIDs. They are generated only when missing, so posting
        // again sends the same id.
        if (pos.getUniqueId() == null || pos.getUniqueId().isEmpty()) {
            pos.setUniqueId(UUID.randomUUID().toString().toUpperCase());
        }

        if (receipt.getUniqueId() == null || receipt.getUniqueId().isEmpty()) {
            receipt.setUniqueId(UUID.randomUUID().toString().toUpperCase());
        }

        // Items and transfer details are saved before the queries below. Those queries
        // read rows back from the database, so anything not yet saved would be left out of the
        // post.
        for (Erp_InventoryReceiptItem ir : receiptItems) {
            if (ir.getUniqueId() == null || ir.getUniqueId().isEmpty()) {
                ir.setUniqueId(UUID.randomUUID().toString().toUpperCase());
            }
            ir.setId(ir.save());
        }

        for (Erp_PosTransferDetail ptd : transferDetails) {
            ptd.setId(ptd.save());
        }


        // This runs only when the pending transfer has type 2. Its pending adjustments, its POS and
        // its receipt are saved as unsynced, and the transfer is cleared last, so each adjustment is
        // written only once.
        if (AppState.getInstance().getPendingTransfer() != null &&
                AppState.getInstance().getPendingTransfer().getTransferType() == 2) {

            Erp_Pos closedPos = AppState.getInstance().getPendingTransfer().getPos();
            Erp_InventoryReceipt closedReceipt = AppState.getInstance().getPendingTransfer().getReceipt();

            // Adjustments are matched to receipt items by recId. An adjustment with no matching
            // item is skipped without error.
            for (ItemAdjustment ia : AppState.getInstance().getPendingTransfer().getEntries()) {

                Erp_InventoryReceiptItem ri = null;
                for (Erp_InventoryReceiptItem irItem : AppState.getInstance().getPendingTransfer().getItems()) {
                    if (ia.recId == irItem.getRecId()) {
                        ri = irItem;
                        break;
                    }
                }
                if (ri != null) {

                    // The item quantity becomes quantity minus amount. For example, old 5
                    // and new 2 give 3. When the two are equal, the item and its children are
                    // flagged deleted instead.
                    if (ia.quantity != ia.amount) {
                        ri.setQuantity(ia.quantity - ia.amount);
                        ri.setItemTotal(ri.getQuantity() * ri.getUnitPrice());
                        ri.setIsSync(false);

                        if (ri.getUniqueId() == null || ri.getUniqueId().isEmpty()) {
                            ri.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                        }

                        ri.setId(ri.save());

                        if (ri.ReceiptItems != null && ri.ReceiptItems.length > 0) {
                            for (Erp_InventoryReceiptItem irec : ri.ReceiptItems) {
                                // Each child keeps its share of the parent. For example, a child
                                // of 10 under an old quantity of 5 has a coefficient of 2, so with
                                // a new parent quantity of 3 it becomes 6.
                                double coefficient = irec.getQuantity() / ia.quantity;
                                irec.setQuantity(ri.getQuantity() * coefficient);
                                irec.setIsSync(false);

                                if (irec.getUniqueId() == null || irec.getUniqueId().isEmpty()) {
                                    irec.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                                }
                                irec.setId(irec.save());

                            }
                        }

                    } else {
                        ri.setIsDeleted(true);
                        ri.setIsSync(false);

                        if (ri.getUniqueId() == null || ri.getUniqueId().isEmpty()) {
                            ri.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                        }

                        ri.setId(ri.save());

                        if (ri.ReceiptItems != null && ri.ReceiptItems.length > 0) {
                            for (Erp_InventoryReceiptItem irec : ri.ReceiptItems) {
                                irec.setIsDeleted(true);
                                irec.setIsSync(false);


                                if (irec.getUniqueId() == null || irec.getUniqueId().isEmpty()) {
                                    irec.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                                }

                                irec.setId(irec.save());
                            }
                        }
                    }
                }
            }

            if (closedPos != null && closedReceipt != null) {
                closedPos.setIsSync(false);
                if (closedPos.getUniqueId() == null || closedPos.getUniqueId().isEmpty()) {
                    closedPos.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                }
                closedReceipt.setIsSync(false);
                if (closedReceipt.getUniqueId() == null || closedReceipt.getUniqueId().isEmpty()) {
                    closedReceipt.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                }

                closedPos.setId(closedPos.save());
                closedReceipt.setId(closedReceipt.save());
            }

            AppState.getInstance().setPendingTransfer(null);
        }

        // The receipt must be saved before the lookup below, which finds receipts by
        // POS_RECEIPT_ID in the store.
        receipt.setId(receipt.save());


        List<Erp_InventoryReceipt> InventoryReceipt = SugarRecord.find(Erp_InventoryReceipt.class,
                "POS_RECEIPT_ID=" + pos.getRecId() + " and ifnull(IS_SYNC, 0)=0");
        List<Erp_PosTransferDetail> PosTransferDetail = SugarRecord.find(Erp_PosTransferDetail.class,
                "NEW_POS_RECEIPT_ID=" + pos.getRecId() + " and ifnull(IS_SYNC, 0)=0", null, null, "REC_ID Desc", null);

        // PosTransferDetail is always replaced, and may be an empty array. InventoryReceipt is
        // assigned only when the query finds rows, so otherwise it keeps whatever it held before.
        pos.PosTransferDetail = PosTransferDetail.toArray(new Erp_PosTransferDetail[PosTransferDetail.size()]);

        if (InventoryReceipt.size() > 0) {
            pos.InventoryReceipt = InventoryReceipt.toArray(new Erp_InventoryReceipt[InventoryReceipt.size()]);

            for (Erp_InventoryReceipt ir : InventoryReceipt) {

                // Top-level items exclude item types 12 and 13. Those types are attached below as
                // children of their parent, found through PARENT_ITEM_ID.
                List<Erp_InventoryReceiptItem> InventoryReceiptItem = SugarRecord.find(Erp_InventoryReceiptItem.class,
                        "ITEM_TYPE <> 12 and ITEM_TYPE <> 13 and INVENTORY_RECEIPT_ID=" + ir.getRecId()
                                + " and ifnull(IS_SYNC, 0)=0");

                if (InventoryReceiptItem.size() > 0) {
                    ir.InventoryReceiptItem = InventoryReceiptItem.toArray(new Erp_InventoryReceiptItem[InventoryReceiptItem.size()]);

                    for (Erp_InventoryReceiptItem iri : ir.InventoryReceiptItem) {
                        // Children are looked up by the parent's recId. The parent needs its recId
                        // in place here, or none of its children are found.
                        List<Erp_InventoryReceiptItem> ReceiptItems = SugarRecord.find(Erp_InventoryReceiptItem.class,
                                "(ITEM_TYPE = 12 or ITEM_TYPE = 13) and PARENT_ITEM_ID=" + iri.getRecId()
                                        + " and ifnull(IS_SYNC, 0)=0");

                        if (ReceiptItems.size() > 0) {
                            iri.ReceiptItems = ReceiptItems.toArray(new Erp_InventoryReceiptItem[ReceiptItems.size()]);
                        }
                    }
                }
            }
        }

        // A new client is built for each payment post.
        ApiClient<PosService> apiClient =
                new ApiClient<>(PosService.class,
                        null,
                        120
                );

        PosService service = apiClient.getService();
        service.postPos(pos).enqueue(new Callback<ReturnObject<PostResultModel>>() {

            @Override
            public void onFailure(Call<ReturnObject<PostResultModel>> call, Throwable t) {
                // The dialog is dismissed before the error is shown, and isBusy is cleared so the
                // payment can be tried again.
                loadingDialog.dismiss();
                // The error dialog is posted to run on the UI thread. It shows the throwable's
                // message, which may be null.
                getActivity().runOnUiThread(() -> showError(t));
                isBusy = false;
            }

            @Override
            @SuppressLint("DefaultLocale")
            public void onResponse(Call<ReturnObject<PostResultModel>> call, Response<ReturnObject<PostResultModel>> response) {
                loadingDialog.dismiss();

                if ((response.body() != null) && (response.body().Return != null)) {
                    if (response.body().Return.Status == 1) {
                        Erp_Pos postedPos = response.body().Return.PosModel;

                        // Server values are copied only when the local POS is not marked deleted.
                        // A deleted POS is removed locally further down instead.
                        if (postedPos != null && !pos.getIsDeleted()) {
                            pos.setRecId(postedPos.getRecId());
                            pos.setSalesType(postedPos.getSalesType());
                            pos.setComplimentaryType(postedPos.getComplimentaryType());
                            pos.setEmployeeId(postedPos.getEmployeeId());
                            pos.setEmployeeTitle(postedPos.getEmployeeTitle());
                            pos.setCurrentAccountId(postedPos.getCurrentAccountId());
                            pos.setExplanation(postedPos.getExplanation());
                            pos.setReceiveExplanation(postedPos.getReceiveExplanation());
                            pos.setPax(postedPos.getPax());
                            pos.setReceiptDate(postedPos.getReceiptDate());
                            pos.setReceiptTime(postedPos.getReceiptTime());
                            pos.setReceiptDateTime(postedPos.getReceiptDateTime());
                            pos.setTableId(postedPos.getTableId());
                            pos.setSubTotal(postedPos.getSubTotal());
                            pos.setVatAmount(postedPos.getVatAmount());
                            pos.setGrandTotal(postedPos.getGrandTotal());
                            pos.setDiscountsTotalGross(postedPos.getDiscountsTotalGross());
                            // The printed flag can be set by the server but never cleared by it.
                            // Once printed locally, it stays printed.
                            if (!pos.getIsPrinted()) {
                                pos.setIsPrinted(postedPos.getIsPrinted());
                            }
                            pos.setUpdatedAt(postedPos.getUpdatedAt());
                            pos.setIsClosed(postedPos.getIsClosed());
                            pos.setClosingTime(postedPos.getClosingTime());
                            pos.setIsDeleted(postedPos.getIsDeleted());

                            pos.setTableFollowCardId(postedPos.getTableFollowCardId());
                            pos.setTableFollowCardCode(postedPos.getTableFollowCardCode());
                        }

                        // The POS is marked synced here, but is set back to unsynced below if
                        // items are still waiting to be sent.
                        pos.setIsSync(true);

                        if (pos.InventoryReceipt != null) {
                            for (Erp_InventoryReceipt ir : pos.InventoryReceipt) {
                                ir.setIsSync(true);

                                // Each local receipt is matched to the server's receipt by id.
                                Erp_InventoryReceipt postedReceipt = null;
                                if (postedPos != null && postedPos.InventoryReceipt != null) {
                                    for (Erp_InventoryReceipt pir : postedPos.InventoryReceipt) {
                                        if (Objects.equals(ir.getId(), pir.getId())) {
                                            postedReceipt = pir;
                                            break;
                                        }
                                    }
                                }

                                if (ir.InventoryReceiptItem != null) {
                                    for (Erp_InventoryReceiptItem irm : ir.InventoryReceiptItem) {

                                        // After a successful post, items flagged deleted are
                                        // removed from the local store. If the whole POS is
                                        // deleted, all of its items are removed too.
                                        if (irm.getIsDeleted() || pos.getIsDeleted()) {
                                            irm.delete();
                                        } else {
                                            Erp_InventoryReceiptItem find = null;
                                            if (postedReceipt != null &&
                                                    postedReceipt.InventoryReceiptItem != null &&
                                                    postedReceipt.InventoryReceiptItem.length > 0
                                            ) {
                                                // Local items are matched to the server's items by
                                                // id, within the matched receipt of the response.
                                                for (Erp_InventoryReceiptItem df : postedReceipt.InventoryReceiptItem) {
                                                    if (Objects.equals(irm.getId(), df.getId())) {
                                                        find = df;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (find != null) {

                                                irm.setRecId(find.getRecId());
                                                irm.setItemType(find.getItemType());
                                                irm.setInventoryReceiptId(find.getInventoryReceiptId());
                                                irm.setItemType(find.getItemType());
                                                irm.setComplimentaryType(find.getComplimentaryType());
                                                irm.setParentItemId(find.getParentItemId());
                                                irm.setReturnReceiptItemIdP(find.getReturnReceiptItemIdP());
                                                irm.setItemOrderNo(find.getItemOrderNo());
                                                irm.setEntryCount(find.getEntryCount());

                                                irm.setInventoryId(find.getInventoryId());
                                                irm.setUnitId(find.getUnitId());
                                                irm.setEmployeeId(find.getEmployeeId());

                                                irm.setQuantity(find.getQuantity());
                                                irm.setOpeningQuantity(find.getOpeningQuantity());
                                                irm.setLotQuantity(find.getLotQuantity());
                                                irm.setReturnedQuantity(find.getReturnedQuantity());

                                                irm.setUnitPrice(find.getUnitPrice());
                                                irm.setVatIncluded(find.getVatIncluded());
                                                irm.setVatRate(find.getVatRate());
                                                irm.setVatAmount(find.getVatAmount());
                                                irm.setVatBaseAmount(find.getVatBaseAmount());
                                                irm.setDiscountsTotal(find.getDiscountsTotal());
                                                irm.setItemTotal(find.getItemTotal());

                                                irm.setExplanation(find.getExplanation());
                                                irm.setExplanationCode(find.getExplanationCode());
                                                irm.setIsComplimentary(find.getIsComplimentary());
                                                irm.setIsFree(find.getIsFree());
                                                irm.setIsReturned(find.getIsReturned());
                                                irm.setIsDestruction(find.getIsDestruction());
                                                irm.setUpdatedAt(find.getUpdatedAt());
                                                irm.setIsMerged(find.getIsMerged());
                                                irm.setIsTrasnfered(find.getIsTrasnfered());
                                                irm.setIsSetMenu(find.getIsSetMenu());
                                                irm.setIsChecked(find.getIsChecked());


                                                // Children are matched against the server item's
                                                // children by id. Only matched children get the
                                                // server's values and are saved as synced.
                                                if (irm.ReceiptItems != null && irm.ReceiptItems.length > 0) {
                                                    for (Erp_InventoryReceiptItem irmf : irm.ReceiptItems) {

                                                        Erp_InventoryReceiptItem findProduct = null;
                                                        if (find.ReceiptItems != null && find.ReceiptItems.length > 0) {
                                                            for (Erp_InventoryReceiptItem df : find.ReceiptItems) {
                                                                if (Objects.equals(irmf.getId(), df.getId())) {
                                                                    findProduct = df;
                                                                    break;
                                                                }
                                                            }
                                                        }

                                                        if (findProduct != null) {
                                                            irmf.setRecId(findProduct.getRecId());
                                                            irmf.setItemType(findProduct.getItemType());
                                                            irmf.setInventoryReceiptId(findProduct.getInventoryReceiptId());
                                                            irmf.setItemType(findProduct.getItemType());
                                                            irmf.setComplimentaryType(findProduct.getComplimentaryType());
                                                            irmf.setParentItemId(findProduct.getParentItemId());
                                                            irmf.setReturnReceiptItemIdP(findProduct.getReturnReceiptItemIdP());
                                                            irmf.setItemOrderNo(findProduct.getItemOrderNo());
                                                            irmf.setEntryCount(findProduct.getEntryCount());

                                                            irmf.setInventoryId(findProduct.getInventoryId());
                                                            irmf.setUnitId(findProduct.getUnitId());
                                                            irmf.setEmployeeId(findProduct.getEmployeeId());

                                                            irmf.setQuantity(findProduct.getQuantity());
                                                            irmf.setOpeningQuantity(findProduct.getOpeningQuantity());
                                                            irmf.setLotQuantity(findProduct.getLotQuantity());
                                                            irmf.setReturnedQuantity(findProduct.getReturnedQuantity());

                                                            irmf.setUnitPrice(findProduct.getUnitPrice());
                                                            irmf.setVatIncluded(findProduct.getVatIncluded());
                                                            irmf.setVatRate(findProduct.getVatRate());
                                                            irmf.setVatAmount(findProduct.getVatAmount());
                                                            irmf.setVatBaseAmount(findProduct.getVatBaseAmount());
                                                            irmf.setDiscountsTotal(findProduct.getDiscountsTotal());
                                                            irmf.setItemTotal(findProduct.getItemTotal());

                                                            irmf.setExplanation(findProduct.getExplanation());
                                                            irmf.setExplanationCode(findProduct.getExplanationCode());
                                                            irmf.setIsComplimentary(findProduct.getIsComplimentary());
                                                            irmf.setIsFree(findProduct.getIsFree());
                                                            irmf.setIsReturned(findProduct.getIsReturned());
                                                            irmf.setIsDestruction(findProduct.getIsDestruction());
                                                            irmf.setUpdatedAt(findProduct.getUpdatedAt());
                                                            irmf.setIsMerged(findProduct.getIsMerged());
                                                            irmf.setIsTrasnfered(findProduct.getIsTrasnfered());
                                                            irmf.setIsSetMenu(findProduct.getIsSetMenu());
                                                            irmf.setIsChecked(findProduct.getIsChecked());

                                                            irmf.setIsSync(true);

                                                            irmf.setId(irmf.save());
                                                        }

                                                    }
                                                }
                                            }

                                            // The item is saved as synced whether or not a server
                                            // match was found.
                                            irm.setIsSync(true);
                                            irm.setId(irm.save());
                                        }
                                    }
                                }

                                // With a deleted POS, the receipt row is removed and skips the
                                // remaining update.
                                if (pos.getIsDeleted()) {
                                    ir.delete();
                                    continue;
                                }

                                if (postedReceipt != null) {

                                    // Each local receipt takes its fields from its own receipt in
                                    // the response.
                                    ir.setRecId(postedReceipt.getRecId());
                                    ir.setPosReceiptId(postedReceipt.getPosReceiptId());
                                    ir.setReceiptNo(postedReceipt.getReceiptNo());
                                    ir.setReceiptType(postedReceipt.getReceiptType());
                                    ir.setReceiptDate(postedReceipt.getReceiptDate());
                                    ir.setReceiptTime(postedReceipt.getReceiptTime());
                                    ir.setSubTotal(postedReceipt.getSubTotal());
                                    ir.setVatAmount(postedReceipt.getVatAmount());
                                    ir.setGrandTotal(postedReceipt.getGrandTotal());
                                    ir.setUpdatedAt(postedReceipt.getUpdatedAt());


                                    // If top-level items for this receipt are still unsynced in
                                    // the store, the receipt and the POS are flagged unsynced
                                    // again, so they are sent on a later pass.
                                    List<Erp_InventoryReceiptItem> iris = SugarRecord.find(Erp_InventoryReceiptItem.class,
                                            "ITEM_TYPE <> 12 and ITEM_TYPE <> 13 and INVENTORY_RECEIPT_ID = ? and ifnull(IS_SYNC, 0)=0", Long.toString(ir.getRecId()));

                                    if (iris != null && iris.size() > 0) {
                                        ir.setIsSync(false);
                                        pos.setIsSync(false);
                                    }
                                }

                                ir.setId(ir.save());
                            }
                        }

                        if (pos.PosTransferDetail != null) {
                            for (Erp_PosTransferDetail ptd : pos.PosTransferDetail) {

                                if (pos.getIsDeleted()) {
                                    ptd.delete();
                                } else {

                                    Erp_PosTransferDetail find = null;

                                    if (postedPos != null && postedPos.PosTransferDetail != null && postedPos.PosTransferDetail.length > 0) {
                                        for (Erp_PosTransferDetail ptdf : postedPos.PosTransferDetail) {
                                            if (Objects.equals(ptd.getId(), ptdf.getId())) {
                                                find = ptdf;
                                                break;
                                            }
                                        }
                                    }

                                    if (find != null) {

                                        ptd.setRecId(find.getRecId());
                                        ptd.setTransferType(find.getTransferType());
                                        ptd.setTransferDate(find.getTransferDate());
                                        ptd.setOldPosReceiptId(find.getOldPosReceiptId());
                                        ptd.setOldTableId(find.getOldTableId());
                                        ptd.setOldInventoryReceiptItemId(find.getOldInventoryReceiptItemId());
                                        ptd.setOldEmployeeId(find.getOldEmployeeId());
                                        ptd.setNewPosReceiptId(find.getNewPosReceiptId());
                                        ptd.setNewTableId(find.getNewTableId());
                                        ptd.setNewInventoryReceiptItemId(find.getNewInventoryReceiptItemId());
                                        ptd.setNewEmployeeId(find.getNewEmployeeId());
                                        ptd.setExplanation(find.getExplanation());
                                        ptd.setUpdatedAt(find.getUpdatedAt());
                                        // The value copied from the server is overwritten below,
                                        // so every kept transfer detail ends up synced.
                                        ptd.setIsSync(find.getIsSync());
                                    }

                                    ptd.setIsSync(true);
                                    ptd.setId(ptd.save());
                                }
                            }
                        }

                        if (pos.getIsDeleted()) {
                            pos.delete();
                        } else {
                            pos.setId(pos.save());

                            // The POS is reloaded from the store and checked again for unsynced
                            // top-level items on its first receipt. If any are found, the POS and
                            // that receipt are saved back as unsynced.
                            Erp_Pos option = SugarRecord.findById(Erp_Pos.class, pos.getId());
                            if (option != null) {
                                List<Erp_InventoryReceipt> r = SugarRecord.find(Erp_InventoryReceipt.class, "POS_RECEIPT_ID=?", Long.toString(option.getRecId()));
                                if (r != null && r.size() > 0) {
                                    List<Erp_InventoryReceiptItem> i = SugarRecord.find(Erp_InventoryReceiptItem.class,
                                            "ITEM_TYPE <> 12 and ITEM_TYPE <> 13 and INVENTORY_RECEIPT_ID=? and ifnull(IS_SYNC, 0)=0", Long.toString(r.get(0).getRecId()));

                                    if (i.size() > 0) {
                                        option.setIsSync(false);
                                        r.get(0).setIsSync(false);

                                        option.setId(option.save());
                                        r.get(0).setId(r.get(0).save());
                                    }
                                }
                            }
                        }
                    } else {
                        // A response with Status other than 1 leaves every local row untouched and
                        // the screen open, and the server's message is shown.
                        isBusy = false;
                        showMessageDialog(getString(R.string.Error), response.body().Return.ErrorMessage);
                        return;
                    }

                    isBusy = false;

                    try {
                        // Sales type 101 keeps this screen open. It clears the pending id and the
                        // loyalty card, shows the closed total, and starts a new receipt. Any
                        // other type leaves the screen.
                        if (salesType == 101) {
                            pendingRecId = 0;
                            loyaltyCard = null; // clear card

                            if (newReceiptPanel != null && oldTotalView != null && pos != null) {
                                newReceiptPanel.setVisibility(View.VISIBLE);
                                // %.2f follows the device's default locale, so the decimal
                                // separator can differ between devices.
                                oldTotalView.setText(String.format("%.2f", pos.getGrandTotal()));
                            }
                            requireActivity().setTitle(title);
                            initReceipt();
                            updateTotals();

                        } else {
                            requireActivity().runOnUiThread(() -> goBack());
                        }

                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }
                } else {
                    // A missing body or a missing Return lands here, and a failed status lands
                    // above, so isBusy is always released.
                    isBusy = false;
                }
            }

            private void goBack() {
                requireActivity().onBackPressed();
            }

            private void showError(Throwable t) {
                showMessageDialog(getString(R.string.Error), t.getMessage());
            }

        });

    }
    //endregion

    private void linkAccount() {
        // At least one of the booking item and folio account ids must be set. The booking item
        // takes precedence when both are.
        if (pos.getFOBookingItemId() == 0 && pos.getFOAccountId() == 0) {
            showMessageDialog(getString(R.string.warning), getString(R.string.not_selected_agile_account));
            return;
        }

        NotificationActivity activity = (NotificationActivity) this.getActivity();

        if (pos.getFOBookingItemId() != 0) {
            ApiClient<RoomAccountService> client = new ApiClient<>(RoomAccountService.class, null, 120);

            client.getService().getRoomAccounts(pos.getFOBookingItemId()).enqueue(new Callback<ReturnObject<List<RoomAccountModel>>>() {
                @Override
                public void onFailure(Call<ReturnObject<List<RoomAccountModel>>> apiCall, Throwable th) {
                    // The error dialog is posted to the UI thread.
                    PosReceiptFragment.this.getActivity().runOnUiThread(() -> showError(th));
                }

                @Override
                public void onResponse(Call<ReturnObject<List<RoomAccountModel>>> apiCall, Response<ReturnObject<List<RoomAccountModel>>> apiResponse) {
                    progressDialog.dismiss();

                    // Only the first returned account is used. A null or empty result shows a
                    // toast and leaves pos unchanged.
                    if (apiResponse.body() != null && apiResponse.body().Return != null && apiResponse.body().Return.size() != 0) {
                        RoomAccountModel roomAccount = apiResponse.body().Return.get(0);

                        if (roomAccount != null) {
                            // Both ids are taken from the room account before payment type 1 runs.
                            pos.setFOBookingItemId(roomAccount.BookingItemId);
                            pos.setFOAccountId(roomAccount.FolioId);

                            processPayment(1);
                        }
                    } else {
                        activity.showToastOnUiThread(activity.getString(R.string.invalid_room_account));
                    }
                }

                private void showError(Throwable th) {
                    showMessageDialog(getString(R.string.Error), th.getMessage());
                }

            });
        } else if (pos.getFOAccountId() != 0) {
            ApiClient<FolioAccountService> client = new ApiClient<>(FolioAccountService.class, null, 120);

            client.getService().getFolioAccounts(pos.getFOAccountId()).enqueue(new Callback<ReturnObject<List<FolioAccountModel>>>() {
                @Override
                public void onFailure(Call<ReturnObject<List<FolioAccountModel>>> apiCall, Throwable th) {
                    PosReceiptFragment.this.getActivity().runOnUiThread(() -> showError(th));
                }

                @Override
                public void onResponse(Call<ReturnObject<List<FolioAccountModel>>> apiCall, Response<ReturnObject<List<FolioAccountModel>>> apiResponse) {
                    progressDialog.dismiss();

                    if (apiResponse.body() != null && apiResponse.body().Return != null && apiResponse.body().Return.size() != 0) {
                        FolioAccountModel account = apiResponse.body().Return.get(0);

                        if (account != null) {
                            // Only the folio id is replaced before payment type 2 runs.
                            pos.setFOAccountId(account.RecId);

                            processPayment(2);
                        }
                    } else {
                        activity.showToastOnUiThread(activity.getString(R.string.invalid_folio_account));
                    }
                }

                private void showError(Throwable th) {
                    showMessageDialog(getString(R.string.Error), th.getMessage());
                }

            });
        }
    }

    private void dispose() {
        // Any exception, such as a second call finding menuAdapter already null, stops the
        // remaining clears; it is logged and swallowed.
        try {
            listView = null;
            supportFragmentManager = null;
            adapter = null;
            lines = null;
            menuAdapter.items = null;
            menuAdapter = null;
            childMenuLayout.removeAllViews();
            childMenuLayout = null;
            footerLayout.removeAllViews();
            footerLayout = null;
            contentFrame.removeAllViews();
            contentFrame = null;
            recyclerView.removeAllViews();
            recyclerView = null;
            acceptButton = null;
            actionButton = null;
            actionMenu = null;
            tabHost.removeAllViews();
            tabHost = null;
            rootView = null;
            receiptCountView = null;
            pos = null;
            transferDetails = null;
            receipt = null;
            receiptItems = null;
            loyaltyCard = null;
            tabSpec = null;
            selectedLines = null;
            // The shared static lock is replaced with a new object rather than nulled.
            lock = new Object();
        } catch (Exception ex) {
            AppState.getInstance().logError("Error Code: 28, Message: PosFragment Dispose Exception " + (ex.getMessage() != null ? ex.getMessage() : ex));

            if (ex.getMessage() != null)
                Log.e("Hata", "Code : 48, Hata: " + ex);

            ex.printStackTrace();
        }
    }

    private boolean containsAttribute(List<Erp_InventoryAttribute> list, long aId) {
        boolean b = false;
        for (Erp_InventoryAttribute item : list) {
            // This matches on attribute set item id, not RecId. An empty list gives false.
            if (item.getAttributeSetItemId() == aId) {
                b = true;
                break;
            }
        }

        return b;
    }

    /**
     * Temporary ids start at -1000 and move down by 10, skipping any id a receipt item already
     * has. So -1000 becomes -1010, or -1020 if -1010 is taken. The new id is left in lastRecId for
     * the caller to read.
     */
    final void reserveTempId() {
        this.lastRecId -= 10;
        while (findReceiptItem(lastRecId) != null) {
            this.lastRecId -= 10;
        }
    }

    private boolean addMenuItemAttributes(Erp_MenuItem menuItem, Erp_InventoryReceiptItem receiptItem, List<Erp_MenuItem> subMenuItems) {
        // A one-element array lets the callback set the flag. The method returns whatever the
        // array holds at the moment it returns.
        final boolean[] overrideQuantity = { false };

        // Nothing is shown unless the item is an add menu or has sub menu items. Attributes are
        // read in RecId order.
        if (menuItem.getIsAddMenu() || subMenuItems.size() > 0) {
            List<Erp_InventoryAttribute> attributes;
            long attributeSetId = menuItem.getAdditionalAttrSetItemId();
            attributes = SugarRecord.find(Erp_InventoryAttribute.class, "ATTRIBUTE_SET_ITEM_ID=" + attributeSetId, null, null, "REC_ID ASC", null);

            List<PosItem> attributeList = new ArrayList<>();

            for (Erp_InventoryAttribute attribute : attributes) {
                attributeList.add(new PosItem(attribute.getRecId(), attribute.getInventoryId(), attribute.getUnitId(), attribute.getVatRate(), (long) 0, "", attribute.getInventoryName(), 0.0, 0.0, "", 0, "", 0.0, 0, 0));
            }

            for (Erp_MenuItem item : subMenuItems) {
                // Sub menu items keep their own unit price and pass their RecId and ParentItemId
                // as the last two arguments. The attribute rows above pass a zero amount and 0 for
                // both.
                attributeList.add(new PosItem(item.getRecId(), item.getInventoryId(), item.getUnitId(), item.getVatRate(), (long) 0, "", item.getInventoryName(), 0.0, 0.0, "", 0, "", item.getUnitPrice(), item.getRecId(), item.getParentItemId()));
            }

            // The dialog is only shown when there is at least one row.
            if (attributeList.size() > 0) {
                AttributeFragment attributeFragment = new AttributeFragment(attributeList);
                attributeFragment.callback = new ResultListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResult(Object obj) {
                        PosItem[] menuItems = (PosItem[]) obj;

                        if (menuItems != null) {
                            OrderItem orderItem = findReceiptLine(receiptItem.getRecId());

                            // Existing children are copied first so the new ones are appended, and
                            // the array is rebuilt from this list afterwards.
                            List<Erp_InventoryReceiptItem> childReceiptItems = new ArrayList<>();

                            for (Erp_InventoryReceiptItem item : receiptItem.ReceiptItems) {
                                childReceiptItems.add(item);
                            }

                            double totalAmount = 0;

                            for (PosItem attributePosItem : menuItems) {
                                // Only choices with a positive quantity become child lines. Each
                                // gets a fresh temporary id, item type 13 and the parent's RecId
                                // as its parent.
                                if (attributePosItem.getQuantity() > 0) {
                                    reserveTempId();

                                    Erp_InventoryReceiptItem childReceiptItem = new Erp_InventoryReceiptItem(lastRecId, receipt.getRecId(), 13, pos.getComplimentaryType(), receiptItem.getRecId(), 0, receiptItems.size() + 1, entryCount, attributePosItem.getInventoryId(), attributePosItem.getUnitId(), AppState.getInstance().getSession().EmployeeId, attributePosItem.getQuantity(), attributePosItem.getQuantity(), 0, 0, (short) 0, attributePosItem.getAmount(), attributePosItem.getAmount(), 0, 0, false, attributePosItem.getVatRate(), 0, 0, 0, attributePosItem.getAmount() * attributePosItem.getQuantity(), attributePosItem.getNote(), 0, false, false, false, false, Calendar.getInstance().getTime(), AppState.getInstance().formatNow("yyyy-MM-dd'T'HH:mm:ss"), false, false, false, false, false, false);

                                    childReceiptItem.setPosMenuItemRecId(attributePosItem.getPosition());
                                    childReceiptItem.setPosMenuItemParentItemId(attributePosItem.getSequence());

                                    Erp_InventoryAttribute attribute = null;

                                    for (Erp_InventoryAttribute item : attributes) {
                                        if (item.getRecId() == attributePosItem.getItemId()) {
                                            attribute = item;
                                            break;
                                        }
                                    }

                                    // Only zero-priced choices are repriced, using the price for
                                    // one unit at the line's insert time. If that charge is not
                                    // positive, the line keeps a zero price.
                                    if (attributePosItem.getAmount() == 0) {
                                        ChargeInfo chargeInfo = calculatePrice(childReceiptItem.getInventoryId(), 1, childReceiptItem.getInsertedAt());

                                        if (chargeInfo.amount > 0) {
                                            // A positive forex id is used as the forex id. With
                                            // amount 5 and rate 30 the unit price is 150. A
                                            // missing rate (0) gives a unit price of 0 while the
                                            // forex price stays 5.
                                            if (chargeInfo.forexId > 0) {
                                                double rate = getForexRate(Calendar.getInstance().getTime(), chargeInfo.forexId);

                                                double unitPrice = 0;

                                                if (rate > 0) {
                                                    unitPrice = chargeInfo.amount * rate;
                                                }

                                                childReceiptItem.setUnitPrice(unitPrice);
                                                childReceiptItem.setForexUnitPrice(chargeInfo.amount);
                                                childReceiptItem.setForexId(chargeInfo.forexId);
                                                childReceiptItem.setCalcType((short) 2);
                                                childReceiptItem.setItemTotal(childReceiptItem.getQuantity() * unitPrice);
                                            } else {
                                                childReceiptItem.setCalcType((short) 0);
                                                childReceiptItem.setUnitPrice(chargeInfo.amount);
                                                childReceiptItem.setItemTotal(childReceiptItem.getQuantity() * chargeInfo.amount);
                                            }

                                            childReceiptItem.setVatIncluded(chargeInfo.vatIncluded);
                                        }
                                    }

                                    totalAmount += childReceiptItem.getItemTotal();

                                    receiptItems.add(childReceiptItem);
                                    childReceiptItems.add(childReceiptItem);

                                    OrderItem childLine = new OrderItem(childReceiptItem.getId() != null ? childReceiptItem.getId() : 0, childReceiptItem.getRecId(), childReceiptItem.getItemType(), childReceiptItem.getInventoryReceiptId(), childReceiptItem.getParentItemId(), 0, childReceiptItem.getInventoryId(), childReceiptItem.getIsComplimentary(), childReceiptItem.getIsFree(), childReceiptItem.getIsReturned(), childReceiptItem.getIsDestruction(), childReceiptItem.getComplimentaryType(), attributePosItem.getName(), childReceiptItem.getExplanation(), 0, childReceiptItem.getExplanation(), childReceiptItem.getQuantity(), childReceiptItem.getOpeningQuantity(), childReceiptItem.getQuantity(), childReceiptItem.getLotQuantity(), 0, childReceiptItem.getVatIncluded(), childReceiptItem.getVatRate(), childReceiptItem.getUnitPrice(), childReceiptItem.getPreviousCostPrice(), childReceiptItem.getItemTotal(), childReceiptItem.getIsTrasnfered(), childReceiptItem.getIsMerged(), false, childReceiptItem.getIsChecked(), childReceiptItem.getPreparedType());

                                    if (orderItem != null) {
                                        orderItem.subItems.add(childLine);
                                    }
                                }
                            }

                            receiptItem.ReceiptItems = childReceiptItems.toArray(new Erp_InventoryReceiptItem[childReceiptItems.size()]);

                            // Child totals are added to the parent's unit price, and then the
                            // parent total is recomputed. For example, unit 10, quantity 2 and
                            // children totalling 5 give unit 15 and total 30.
                            receiptItem.setUnitPrice(receiptItem.getUnitPrice() + totalAmount);
                            receiptItem.setItemTotal(receiptItem.getQuantity() * receiptItem.getUnitPrice());

                            if (orderItem != null) {
                                orderItem.setUnitPrice(receiptItem.getUnitPrice());
                                orderItem.setTotal(receiptItem.getItemTotal());
                            }
                            // After a set menu this picker no longer blocks the adding thread, so
                            // the add's own refresh may already have run.
                            updateTotals();
                        }

                        // This is set even when the result is null and no lines were added.
                        overrideQuantity[0] = true;
                    }
                };
                attributeFragment.showAndLoop(getParentFragmentManager(), "attributeFragment");
            }
        }

        return overrideQuantity[0];
    }

    private ArrayList<String> getExplanations(String inventoryCode) {
        ArrayList<String> codeList = new ArrayList<>();

        List<Erp_ParameterPosExp> mandatoryCodes = SugarRecord.find(Erp_ParameterPosExp.class, null);

        for (Erp_ParameterPosExp mandatoryCode : mandatoryCodes) {
            String[] parts = mandatoryCode.getCodeList().split(",");
            String[] explanations = mandatoryCode.getExplanationList().split(",");

            // Every matching code in a row adds that row's explanations again, so the list can
            // hold duplicates. Its order fixes which bit each explanation owns in the encoded
            // value.
            for (String code : parts) {
                if (inventoryCode.startsWith(code) || code.equals(inventoryCode)) {
                    Collections.addAll(codeList, explanations);
                }
            }
        }

        return codeList;
    }

    // Splits value into one flag per power of two, walking from the highest power down.
    private boolean[] decodeBits(long value, int explanationCount) {
        boolean[] explanationValues = new boolean[explanationCount];

        long _power = (long) Math.pow(2, explanationCount);
        int qIndex = explanationCount;

        // Example with 3 flags and value 5: 8 is skipped, 4 is taken (flag 2), 2 is skipped and 1
        // is taken (flag 0), giving true, false, true. Any part of value at or above
        // 2^explanationCount is subtracted without setting a flag. A negative value leaves every
        // flag false.
        do {
            try {
                if (_power <= value) {
                    value -= _power;

                    // The first pass starts at 2^explanationCount, one past the last index, so
                    // this guard keeps that power from writing outside the array.
                    if (explanationCount > qIndex) {
                        explanationValues[qIndex] = true;
                    }
                } else {
                    qIndex--;

                    // continue jumps to the while test, which ends the loop now that qIndex is -1.
                    if (qIndex < 0) {
                        value = 0;
                        continue;
                    }

                    explanationValues[qIndex] = false;
                    _power = (long) Math.pow(2, qIndex);
                }
            } catch (Exception ex) {
                AppState.getInstance().logError("Error Code: 27, Message: PosFragment GetExplanation Exception " + (ex.getMessage() != null ? ex.getMessage() : ex));
                ex.printStackTrace();
            }
        } while (qIndex >= 0);

        return explanationValues;
    }

    // Packs the flags into a number, the flag at index i adding 2^i.
    private long encodeBits(List<String> explanations, boolean[] values) {
        long bits = 0;
        int Index = 0;

        for (String explanation : explanations) {
            // values needs at least as many entries as explanations. Flags true, false, true give
            // 1 + 4 = 5, which decodeBits turns back into the same flags.
            if (values[Index]) {
                long bit = (long) Math.pow(2, Index);
                bits += bit;
            }

            Index++;
        }

        return bits;
    }

    private AccountSettings buildExplanation(Erp_MenuItem menuItem) {
        AccountSettings account = new AccountSettings();

        // The account is returned at once. Its fields are filled only when the dialog reports a
        // result, and they stay at their defaults otherwise.
        if (isMandatoryCode(menuItem.getInventoryCode())) {
            ArrayList<String> explanations = getExplanations(menuItem.getInventoryCode());
            // Decoding 0 opens the dialog with every explanation unchecked.
            boolean[] explanationValues = decodeBits(0, explanations.size());

            ExplanationFragment fragment = new ExplanationFragment(explanations, explanationValues, "", false, menuItem);
            fragment.listener = new ResultListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(Object obj) {
                    ExplanationFragment.ExplanationResult result = (ExplanationFragment.ExplanationResult) obj;

                    long codeValue = encodeBits(explanations, result.checked);

                    // The typed text starts the code list, and each checked explanation is added
                    // trimmed on its own line. With empty text, the first checked explanation
                    // starts the list.
                    StringBuilder codeList = new StringBuilder(result.text);
                    int Index = 0;

                    double balance = 0;

                    for (String explanation : explanations) {
                        if (result.checked[Index]) {
                            // An explanation may carry an extra amount in square brackets.
                            if (explanation.contains("[")) {
                                String[] pamounts = explanation.split("\\[");

                                if (pamounts.length > 1 && pamounts[1].contains("]")) {
                                    pamounts = pamounts[1].split("]");

                                    if (pamounts.length > 0) {
                                        double amount = 0;

                                        try {
                                            amount = Double.parseDouble(pamounts[0]);
                                        } catch (Exception ex) {
                                        }

                                        // Unparsable or non-positive amounts are skipped. Checked
                                        // "Soup [2.5]" and "Bread [1]" give a balance of 3.5.
                                        if (amount > 0) {
                                            balance += amount;
                                        }
                                    }
                                }
                            }

                            if (codeList.toString().equals("")) {
                                codeList = new StringBuilder(explanation.trim());
                            } else {
                                codeList.append("\n").append(explanation.trim());
                            }
                        }

                        Index++;
                    }

                    account.active = true;
                    account.label = result.text;
                    account.explanationBits = codeValue;
                    account.code = codeList.toString();
                    account.quantity = result.quantity;
                    account.balance = balance;
                }
            };

            fragment.showAndLoop(supportFragmentManager, "explanationFragment");
        }

        return account;
    }

    final double getForexRate(Date date, long forexId) {
        List<Erp_Parameter> items;

        // The FDetermine row with the highest RecId decides the mode. No row means mode 0, and a
        // non-numeric value makes parseByte throw.
        items = SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='FDetermine'", null, null, "REC_ID Desc", null);

        final byte forexMode = (byte) ((items != null && items.size() > 0) ? Byte.parseByte(items.get(0).getParameterValue()) : Byte.valueOf("0"));
        String strForexWhere = "FOREX_ID=" + forexId;

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // Mode 1 needs a rate for exactly that day; any other mode takes the latest rate on or
        // before it. Only the day part of date is compared. With rates on day 1 and day 3, asking
        // for day 4 gives 0 in mode 1 and the day 3 rate otherwise.
        if (forexMode == 1) {
            strForexWhere += " and RATE_DATE='" + dateFormat.format(date) + "'";
        } else {
            strForexWhere += " and RATE_DATE <= '" + dateFormat.format(date) + "'";
        }

        List<Meta_ForexRate> forexRates = SugarRecord.find(Meta_ForexRate.class, strForexWhere, null, null, "RATE_DATE Desc", null);

        // With no rate found the result is 0.
        return (forexRates != null && forexRates.size() > 0 ? forexRates.get(0).getPrice() : 0);
    }

    /**
     * Returns a zero price, exchange id 0 and VAT-included when no usable price row exists, and
     * then no discounts are applied.
     */
    final ChargeInfo calculatePrice(long inventoryId, double priceLevel, java.util.Date date) {
        double grossPrice = 0;
        long exchangeId = 0;
        boolean vatIncluded = true;

        isHappyHourPrice = false;

        String priceCode = "";

        int salesType = pos.getSalesType();

        // Levels 0 and 2 both read the base parameter, while 0.5 and 1.5 read their own; any other
        // level leaves priceCode empty and skips the parameter lookup.
        if (salesType == 103) {
            if (priceLevel == 0.5)
                priceCode = "PARAMETER_NAME='" + "SalesForNamePriceCodeHalf" + "'";
            else if (priceLevel == 0) {
                priceCode = "PARAMETER_NAME='" + "SalesForNamePriceCode" + "'";
            } else if (priceLevel == 1.5)
                priceCode = "PARAMETER_NAME='" + "SalesForNamePriceCodeOneHalf" + "'";
            else if (priceLevel == 2)
                priceCode = "PARAMETER_NAME='" + "SalesForNamePriceCode" + "'";
        } else {
            if (priceLevel == 0.5)
                priceCode = "PARAMETER_NAME='" + "TableSalesPriceCodeHalf" + "'";
            else if (priceLevel == 0) {
                priceCode = "PARAMETER_NAME='" + "TableSalesPriceCode" + "'";
            } else if (priceLevel == 1.5)
                priceCode = "PARAMETER_NAME='" + "TableSalesPriceCodeOneHalf" + "'";
            else if (priceLevel == 2)
                priceCode = "PARAMETER_NAME='" + "TableSalesPriceCode" + "'";
        }

        String priceCodeStr = "";
        if(loyaltyCard != null && !loyaltyCard.PriceGroupCode.isEmpty())
            priceCodeStr = loyaltyCard.PriceGroupCode;
        else if(currentAccount != null && !currentAccount.getPriceGroupCode().isEmpty())
            priceCodeStr = currentAccount.getPriceGroupCode();

        boolean containPriceCodeParameter = false;
        if (!priceCode.isEmpty()) {
            List<Erp_Parameter> listParamTemp = SugarRecord.find(Erp_Parameter.class, priceCode, null, null, "REC_ID Desc", null);
            // A non-empty parameter value replaces the loyalty or account price group; level 2
            // never counts as a level-specific code, so its price is not divided later.
            if (listParamTemp != null && listParamTemp.size() > 0 && !listParamTemp.get(0).getParameterValue().isEmpty()) {
                priceCodeStr = listParamTemp.get(0).getParameterValue();
                containPriceCodeParameter = true;
                if (priceLevel == 2)
                    containPriceCodeParameter = false;
            } else {
                // When the level parameter is missing or empty, the base sales parameter, if set,
                // still overrides the group code.
                String tableCode = "";
                if (pos.getSalesType() == 103)
                    tableCode = "PARAMETER_NAME='" + "SalesForNamePriceCode" + "'";
                else
                    tableCode = "PARAMETER_NAME='" + "TableSalesPriceCode" + "'";

                if (!tableCode.isEmpty()) {
                    List<Erp_Parameter> baseParams = SugarRecord.find(Erp_Parameter.class, tableCode, null, null, "REC_ID Desc", null);
                    if (baseParams != null && baseParams.size() > 0 && !baseParams.get(0).getParameterValue().isEmpty()) {
                        priceCodeStr = baseParams.get(0).getParameterValue();
                    }
                }
            }
        }

        if (date == null)
            date = Calendar.getInstance().getTime();

        String formattedDate = AppState.getInstance().formatDate("yyyy-MM-dd'T'HH:mm:ss", date);

        boolean isRestaurantHappyHour = false;
        List<Erp_Parameter> list = SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='IsHappyHour'", null, null, "REC_ID Desc", "1");
        // Only the exact string "True" enables happy hour.
        if (list != null && list.size() > 0 && !list.get(0).getParameterValue().isEmpty() && list.get(0).getParameterValue().equals("True")) {
            isRestaurantHappyHour = true;
        }

        String dateQuery = "";
        if (isRestaurantHappyHour) {
            // A null start or end counts as open, so a row with no bounds matches any moment; the
            // 1900-01-01 sentinel also passes.
            dateQuery = " and " +
                    "(date(ifnull(START_DATE, date('" + formattedDate + "'))) <= date('" + formattedDate + "') or END_DATE = '1900-01-01T00:00:00') and " +
                    "(date(ifnull(END_DATE, date('" + formattedDate + "'))) >= date('" + formattedDate + "') or END_DATE = '1900-01-01T00:00:00') and " +
                    "(time(ifnull(START_TIME,time('" + formattedDate + "'))) <= time('" + formattedDate + "') or START_TIME = '1900-01-01T00:00:00') and " +
                    "(time(ifnull(END_TIME, time('" + formattedDate + "'))) >= time('" + formattedDate + "') or END_TIME = '1900-01-01T00:00:00')";
        }

        // Happy-hour prices are looked up first and, when found, skip the discount step
        String query = (isRestaurantHappyHour ? " (ifnull(DEPARTMENT_ID,0) = 0 or DEPARTMENT_ID = " + AppState.getInstance().getSession().DepartmentId + ") and " : "") + "INVENTORY_ID=" + inventoryId +
                " and ifnull(IS_PRICE_DISCOUNT,0) = 1" +
                " and ifnull(PRICE_TYPE,0)=2 and ifnull(ITEM_TYPE,0) = " + (isRestaurantHappyHour ? 2 : 1);
        String[] queryArgs = null;

        if (isRestaurantHappyHour)
            query += dateQuery;


        // Sort puts rows without a department first, and within a department rows for a specific
        // account before general ones.
        List<Erp_InventoryPriceList> listInvPrc = SugarRecord.find(Erp_InventoryPriceList.class, query, null, null, "ifnull(DEPARTMENT_ID,0), ifnull(CURR_ACC_ID,0) desc", null);
        // The happy-hour price is only taken when happy hour is on and the first row is positive.
        if (listInvPrc != null && listInvPrc.size() > 0 && listInvPrc.get(0).getPrice() > 0 && isRestaurantHappyHour) {
            grossPrice = listInvPrc.get(0).getPrice();
            exchangeId = listInvPrc.get(0).getForexId();
            vatIncluded = listInvPrc.get(0).getVatIncluded();
            isHappyHourPrice = true;
        } else {
            if (!priceCodeStr.isEmpty()) {
                // Price code is passed as a bound argument instead of concatenated into the SQL.
                query = "INVENTORY_ID=" + inventoryId +
                        " and PRICE_CODE=?" +
                        " and ifnull(IS_PRICE_DISCOUNT,0) = 1 and ifnull(PRICE_TYPE,0)=2 and ifnull(ITEM_TYPE,0) = 1" +
                        " and ifnull(PRICE,0) > 0";
                queryArgs = new String[]{priceCodeStr};
            } else if(currentAccount != null && !currentAccount.getPriceGroupCode().isEmpty()){
                query = "INVENTORY_ID=" + inventoryId +
                        " and PRICE_CODE=?" +
                        " and ifnull(IS_PRICE_DISCOUNT,0) = 1 and ifnull(PRICE_TYPE,0)=2 and ifnull(ITEM_TYPE,0) = 1" +
                        " and ifnull(PRICE,0) > 0";
                queryArgs = new String[]{currentAccount.getPriceGroupCode()};
            } else {
                // With no price code, rows for no account or for the POS's own account are
                // accepted.
                query = "INVENTORY_ID=" + inventoryId +
                        " and (ifnull(CURR_ACC_ID,0)=0 or ifnull(CURR_ACC_ID,0)=" + pos.getCurrentAccountId() + ")" +
                        " and ifnull(IS_PRICE_DISCOUNT,0) = 1 and ifnull(PRICE_TYPE,0)=2 and ifnull(ITEM_TYPE,0) = 1" +
                        " and ifnull(PRICE,0) > 0";
                queryArgs = null;
            }

            // Outside happy hour the regular price is not limited by date or time.
            if (isRestaurantHappyHour)
                query += dateQuery;

            List<Erp_InventoryPriceList> listP = SugarRecord.find(Erp_InventoryPriceList.class, query, queryArgs, null, "ifnull(DEPARTMENT_ID,0), ifnull(CURR_ACC_ID,0) desc", null);
            if (listP != null && listP.size() > 0) {
                grossPrice = listP.get(0).getPrice();
                exchangeId = listP.get(0).getForexId();
                vatIncluded = listP.get(0).getVatIncluded();
            } else {
                // Last resort takes any regular price row, without the code or account filter.
                query = "INVENTORY_ID=" + inventoryId +
                        " and ifnull(IS_PRICE_DISCOUNT,0) = 1 and ifnull(PRICE_TYPE,0)=2 and ifnull(ITEM_TYPE,0) = 1";
                if (isRestaurantHappyHour)
                    query += dateQuery;

                listP = SugarRecord.find(Erp_InventoryPriceList.class, query, null, null, "ifnull(DEPARTMENT_ID,0), ifnull(CURR_ACC_ID,0) desc", null);
                if (listP != null && listP.size() > 0 && listP.get(0).getPrice() > 0) {
                    grossPrice = listP.get(0).getPrice();
                    exchangeId = listP.get(0).getForexId();
                    vatIncluded = listP.get(0).getVatIncluded();
                }
                // A fallback price is never divided by the portion level.
                containPriceCodeParameter = false;
            }
        }

        // Apply discount rows of the first matching department to the found price
        if (grossPrice != 0 && !isHappyHourPrice) {
            if (!priceCodeStr.isEmpty()) {
                query = "INVENTORY_ID=" + inventoryId +
                        " and PRICE_CODE=?" +
                        " and ifnull(IS_PRICE_DISCOUNT,0) = 2 and ifnull(PRICE_TYPE,0)=2" +
                        " and (ifnull(PRICE,0) > 0 or ifnull(DISCOUNT,0) > 0)";
                queryArgs = new String[]{priceCodeStr};
            } else if(currentAccount != null && !currentAccount.getDiscountGroupCode().isEmpty()) {
                query = "INVENTORY_ID=" + inventoryId +
                        " and PRICE_CODE=?" +
                        " and ifnull(IS_PRICE_DISCOUNT,0) = 2 and ifnull(PRICE_TYPE,0)=2" +
                        " and (ifnull(PRICE,0) > 0 or ifnull(DISCOUNT,0) > 0)";
                queryArgs = new String[]{currentAccount.getDiscountGroupCode()};
            } else{
                query = "INVENTORY_ID=" + inventoryId +
                        " and (ifnull(CURR_ACC_ID,0)=0 or ifnull(CURR_ACC_ID,0)=" + pos.getCurrentAccountId() + ")" +
                        " and ifnull(IS_PRICE_DISCOUNT,0) = 2 and ifnull(PRICE_TYPE,0)=2" +
                        " and (ifnull(PRICE,0) > 0 or ifnull(DISCOUNT,0) > 0)";
                queryArgs = null;
            }

            // The happy-hour window limits discount rows the same way it limits prices.
            if (isRestaurantHappyHour)
                query += dateQuery;

            List<Erp_InventoryPriceList> listD = SugarRecord.find(Erp_InventoryPriceList.class, query, queryArgs, null, "ifnull(DEPARTMENT_ID,0), ifnull(CURR_ACC_ID,0) desc", null);
            if (listD != null && listD.size() > 0) {
                // -1 means the first discount row has no department.
                long lastDeprtId = -1;
                if (listD.get(0).getDepartmentId() != 0) {
                    lastDeprtId = listD.get(0).getDepartmentId();
                }

                double grossTemp = grossPrice;
                for (Erp_InventoryPriceList line : listD) {
                    // Only rows of the first department group apply: rows without a department, or
                    // rows of the first row's department; the loop stops at the first row outside
                    // that group.
                    if ((lastDeprtId != -1 && lastDeprtId != line.getDepartmentId()) || (lastDeprtId == -1 && line.getDepartmentId() > 0)) {
                        break;
                    }

                    // A row with a positive price is a fixed deduction and its discount field is
                    // ignored; a deduction in a foreign currency (non-zero forex id) is skipped.
                    if (line.getPrice() > 0) {
                        if (line.getForexId() == 0) {
                            grossTemp -= line.getPrice();
                        }
                    } else if (line.getDiscount() > 0) {
                        // Discount is the percentage kept, e.g. 50 with discount 80 gives 40; rows
                        // chain in order, e.g. 100 minus 10 is 90, then 50% gives 45.
                        grossTemp *= line.getDiscount() / 100.0;
                    }

                    // A negative result sets the price to 0 and ignores the remaining rows.
                    if (grossTemp < 0) {
                        grossPrice = 0;
                        break;
                    }

                    grossPrice = grossTemp;
                }
            }
        }

        // A level-specific price is divided by the level, e.g. 30 at level 1.5 gives 20.
        if ((priceLevel == 0.5 || priceLevel == 1.5 || priceLevel == 2) && containPriceCodeParameter) {
            grossPrice = grossPrice / priceLevel;
        }

        return new ChargeInfo(grossPrice, exchangeId, vatIncluded);
    }

    private ChargeInfo calculateInventoryPrice(Erp_Inventory line, double priceLevel, java.util.Date date) {
        return calculatePrice(line.getRecId(), priceLevel, date);
    }

    private void refreshView(View button) {
        animateToTab(button);
    }

    private ChargeInfo calculateMenuItemPrice(Erp_MenuItem line, double priceLevel, java.util.Date date) {
        return calculatePrice(line.getInventoryId(), priceLevel, date);
    }

    private void addMenuItem(Erp_MenuItem menuItem, View button, double amount) {
        List<Erp_MenuItem> listTemp = SugarRecord.find(Erp_MenuItem.class, "REC_ID=?", new String[]{"" + menuItem.getParentItemId()});
        // Matches type-4 menu items attached to this item, its parent or its grandparent; 0 is
        // used when the parent row is not found.
        String qry = "ifnull(MENU_TYPE,0)=4 and (PARENT_ITEM_ID=" + menuItem.getRecId() + " or PARENT_ITEM_ID=" + menuItem.getParentItemId() + " or PARENT_ITEM_ID=" + (listTemp != null && listTemp.size() > 0 ? listTemp.get(0).getParentItemId() : 0L) + ")";
        List<Erp_MenuItem> addedMenusTemp = SugarRecord.find(Erp_MenuItem.class, qry);

        if (addedMenusTemp.size() == 0) {
            // Group id 0 becomes -1 so items without a group are not matched by group.
            qry = "ifnull(MENU_TYPE,0)=4 and (SET_MENU_OR_ADDITIONAL_INVENTORY_ID=" + menuItem.getInventoryId() + " or INVENTORY_GROUP_ID=" + (menuItem.getGroupId() == 0L ? -1L : menuItem.getGroupId()) + ")";
            addedMenusTemp = SugarRecord.find(Erp_MenuItem.class, qry);
        }

        prepareLooper();

        AccountSettings parms = buildExplanation(menuItem);

        if (menuItem.getIsSetMenu()) {
            prepareLooper();
            Erp_InventoryReceiptItem newLine = addMenuItemToReceipt(menuItem, button, amount, parms);

            // When no line was added, the view is not refreshed.
            if (newLine == null)
                return;

            if (menuItem.getIsAddMenu() || addedMenusTemp.size() > 0) {
                prepareLooper();
                addMenuItemAttributes(menuItem, newLine, addedMenusTemp);
            }
        } else if (menuItem.getIsAddMenu() || addedMenusTemp.size() > 0) {
            prepareLooper();
            // Items with attributes always start a new line with quantity 1.0 instead of
            // parms.quantity.
            addMenuItemAttributes(menuItem, addItem(null, menuItem, button, 1.0, amount, parms.label, parms.code, parms.explanationBits, parms.balance), addedMenusTemp);
        } else {
            OrderItem receiptLine = null;

            // Reuse an existing line for the same product, complimentary state, portion and explanation
            for (OrderItem tlf : lines) {
                // Lines merge only when the product, complimentary state, item id 0, service
                // charge and explanation code all match; otherwise receiptLine stays null.
                if (tlf.getMenuItemId() == menuItem.getInventoryId() && tlf.isFreeOrComplimentary() == (pos.getComplimentaryType() == DiscountType.Complimentary.getCode()) && tlf.getItemId() == 0 && tlf.getPortion() == amount && tlf.getExplanation().equals(parms.code) && !menuItem.getIsAddMenu() && !menuItem.getIsSetMenu()) {
                    receiptLine = tlf;
                    break;
                }
            }

            addItem(receiptLine, menuItem, button, parms.quantity, amount, parms.label, parms.code, parms.explanationBits, parms.balance);
        }

        // The view refresh is posted through runOnUiThread so view changes happen on the UI
        // thread.
        requireActivity().runOnUiThread(() -> refreshView(button));
    }

    /**
     * Returns the first receipt item with this record id, or null.
     */
    final Erp_InventoryReceiptItem findReceiptItem(long recId) {
        for (Erp_InventoryReceiptItem line : receiptItems) {
            if (line.getRecId() != recId) continue;
            return line;
        }

        return null;
    }

    private void notifyReceiptChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Matches on server id, not local record id; returns null when none matches.
     */
    private OrderItem findReceiptLine(long id) {
        for (OrderItem line : lines)
            if (line.getServerId() == id)
                return line;

        return null;
    }

    private void notifyLinesChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds a menu item to the receipt based on account settings
     * @param menuItem The menu item to add
     * @param view The clicked view
     * @param price The price of the item
     * @param account Account settings (code, label, rate, etc.)
     * @return The added receipt item
     */
    private Erp_InventoryReceiptItem addMenuItemToReceipt(Erp_MenuItem menuItem, View view, double price, AccountSettings account) {
        // The one-element array lets the anonymous listeners below store the added item. A local
        // they capture must be effectively final. If no callback has set it by the return, null is
        // returned.
        Erp_InventoryReceiptItem[] result = {null};

        //Recipe items
        List<Erp_RecipeItem> recipes = SugarRecord.find(Erp_RecipeItem.class, "OWNER_INVENTORY_ID" + "=" + menuItem.getInventoryId(), null, null, "GROUP_NO ASC, ITEM_ORDER_NO ASC", null);

        List<PosItem> items = new ArrayList<>();
        for (Erp_RecipeItem ri : recipes) {
            items.add(new PosItem(ri.getRecId(), ri.getInventoryId(), ri.getUnitId(), ri.getVatRate(), ri.getGroupNo(), "", ri.getInventoryName(), ri.getQuantity(), 0,
                    "", 0, "", ri.getUnitPrice(), 0, 0));
        }
        // The recipe rows only decide whether a selection dialog is shown. With HasPos they are
        // discarded and the list is rebuilt from the child menu items, while otherwise the recipe
        // rows themselves are offered.
        if (items.size() > 0) {
            if (AppState.getInstance().getSession().HasPos) {
                items.clear();

                long menuItemId = menuItem.getRecId();
                List<Erp_MenuItem> mis = SugarRecord.find(Erp_MenuItem.class, "PARENT_ITEM_ID" + "=" + menuItemId);
                for (Erp_MenuItem childMenu : mis) {
                    double qty = childMenu.getMenuQuantity();
                    // A missing or non-positive group quantity is treated as 1 and written back
                    // onto the child menu object.
                    if (qty <= 0) {
                        qty = 1d;
                        childMenu.setMenuQuantity(qty);
                    }

                    //Choices of the set menu group
                    List<Erp_MenuItem> choices = SugarRecord.find(Erp_MenuItem.class, "PARENT_ITEM_ID" + "=" + childMenu.getRecId());
                    for (Erp_MenuItem ri : choices) {
                        items.add(new PosItem(ri.getRecId(), ri.getInventoryId(), ri.getUnitId(), ri.getVatRate(), childMenu.getRecId(), childMenu.getMenuCaption(), ri.getMenuCaption(), childMenu.getMenuQuantity(), qty,
                                "", 0, "", ri.getUnitPrice(), ri.getRecId(), ri.getParentItemId()));
                        // Only the first choice of each group starts with the group quantity. For
                        // example, a group of quantity 2 with three choices starts them at 2, 0,
                        // 0.
                        qty = 0;
                    }
                }

                SetMenuDialog smp = new SetMenuDialog(items, menuItem.getMenuCaption(), showInventoryPrice);
                smp.callback = new ResultListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResult(Object input) {
                        PosItem[] selected = (PosItem[]) input;
                        // A null or empty selection adds nothing, not even the container item, and
                        // the result stays null.
                        if (selected != null && selected.length > 0) {
                            Erp_InventoryReceiptItem container = addItem(null, menuItem, view, account.quantity, price, account.label, account.code, account.explanationBits, account.balance);
                            OrderItem line = findReceiptLine(container.getRecId());
                            List<Erp_InventoryReceiptItem> newItems = new ArrayList<>();
                            for (PosItem sel : selected) {
                                if (sel.getQuantity() > 0) {
                                    // This must run before the constructor, since the new sub-item
                                    // takes lastRecId as its rec id.
                                    reserveTempId();
                                    Erp_InventoryReceiptItem it = new Erp_InventoryReceiptItem(lastRecId, receipt.getRecId(), 12, pos.getComplimentaryType(),
                                            container.getRecId(), 0, receiptItems.size() + 1, entryCount, sel.getInventoryId(), menuItem.getUnitId(), SessionManager.getInstance().getSession().EmployeeId, sel.getQuantity(), container.getQuantity(), 0d, 0, (short) 0, sel.getAmount(), sel.getAmount(), 0, 0, true, sel.getVatRate(), 0, 0, 0, sel.getQuantity() * sel.getAmount(),
                                            sel.getNote(), 0, false, false, false, false, Calendar.getInstance().getTime(), AppState.getInstance().formatNow("yyyy-MM-dd'T'HH:mm:ss"), false,false, false, false, false, false);
                                    // The sub-item is added before the next one is built, so
                                    // receiptItems.size() + 1 gives each sub-item the next 1-based
                                    // order number.
                                    receiptItems.add(it);

                                    it.setPosMenuItemRecId(sel.getPosition());
                                    it.setPosMenuItemParentItemId(sel.getSequence());
                                    newItems.add(it);

                                    //Update main item
                                    if (it.getUnitPrice() > 0) {
                                        // In the set-menu dialog path each sub-item's unit price
                                        // is added to the container once, not multiplied by its
                                        // quantity. For example, with a container at 10 and
                                        // sub-items priced 2 and 4, the unit becomes 16 and the
                                        // total is container quantity times 16.
                                        container.setUnitPrice(container.getUnitPrice() + it.getUnitPrice());
                                        container.setItemTotal(container.getQuantity() * container.getUnitPrice());
                                        line.setUnitPrice(container.getUnitPrice());
                                        line.setTotal(container.getItemTotal());
                                    }

                                    OrderItem si = new OrderItem(it.getId() != null ? it.getId() : 0, it.getRecId(), it.getItemType(), it.getInventoryReceiptId(), it.getParentItemId(), 0,
                                            it.getInventoryId(), it.getIsComplimentary(), it.getIsFree(), it.getIsReturned(), it.getIsDestruction(), it.getComplimentaryType(),
                                            sel.getName(), it.getExplanation(), 0, it.getExplanation(), it.getQuantity(), it.getOpeningQuantity(), it.getQuantity(), it.getLotQuantity(), 0, true,
                                            sel.getVatRate(), it.getPreviousCostPrice(), it.getUnitPrice(),
                                            it.getItemTotal(), it.getIsTrasnfered(), it.getIsMerged(), false, it.getIsChecked(), it.getPreparedType());
                                    if (line != null) {
                                        line.subItems.add(si);
                                    }
                                }
                            }
                            // ReceiptItems holds only the sub-items added in this call.
                            container.ReceiptItems = newItems.toArray(new Erp_InventoryReceiptItem[newItems.size()]);
                            result[0] = container;
                        }
                    }
                };
                smp.showAndLoop(supportFragmentManager, "setMenuPFragment");
            } else {
                SetMenuFragment smp = new SetMenuFragment(items);
                smp.callback = new ResultListener() {
                    @Override
                    public void onStart() {
                        // The result is cleared when the selection starts, so an abandoned
                        // selection returns null rather than a stale item.
                        result[0] = null;
                    }

                    @Override
                    public void onResult(Object input) {
                        PosItem[] selected = (PosItem[]) input;
                        if (selected != null && selected.length > 0) {
                            OrderItem line = null;
                            // An existing line is reused only if it matches on inventory,
                            // complimentary state of the POS, item id 0, the same price and an
                            // empty explanation. The menu item must also be neither an add-on nor
                            // a set menu. The first match wins.
                            for (OrderItem ln : lines) {
                                if (ln.getMenuItemId() == menuItem.getInventoryId() && ln.isFreeOrComplimentary() == (pos.getComplimentaryType() == DiscountType.Complimentary.getCode())
                                        && ln.getItemId() == 0 && ln.getPortion() == price && ln.getExplanation().equals("") && !menuItem.getIsAddMenu() && !menuItem.getIsSetMenu()) {
                                    line = ln;
                                    break;
                                }
                            }
                            Erp_InventoryReceiptItem container = addItem(line, menuItem, view, account.quantity, price, account.label, account.code, account.explanationBits, account.balance);
                            // The line is looked up again by the container's rec id, so sub-items
                            // attach to the line that actually holds the container.
                            line = findReceiptLine(container.getRecId());
                            List<Erp_InventoryReceiptItem> newItems = new ArrayList<>();
                            for (PosItem sel : selected) {
                                if (sel.getQuantity() > 0) {
                                    reserveTempId();
                                    Erp_InventoryReceiptItem it = new Erp_InventoryReceiptItem(lastRecId, receipt.getRecId(), 12, pos.getComplimentaryType(),
                                            container.getRecId(), 0, receiptItems.size() + 1, entryCount, sel.getInventoryId(), menuItem.getUnitId(), SessionManager.getInstance().getSession().EmployeeId, sel.getQuantity(), container.getQuantity(), 0d, 0, (short) 0, sel.getAmount(), sel.getAmount(), 0, 0, true, sel.getVatRate(), 0, 0, 0, sel.getQuantity() * sel.getAmount(),
                                            sel.getNote(), 0, false, false, false, false, Calendar.getInstance().getTime(), AppState.getInstance().formatNow("yyyy-MM-dd'T'HH:mm:ss"), false,false, false, false, false, false);
                                    receiptItems.add(it);
                                    newItems.add(it);

                                    //Update main item
                                    if (it.getUnitPrice() > 0) {
                                        // Here the sub-item's unit price is weighted by its
                                        // quantity. For example, with container unit 10 and
                                        // quantity 2 plus a sub-item of 2.5 × 2, the unit becomes
                                        // 15 and the total 30.
                                        container.setUnitPrice(container.getUnitPrice() + (it.getUnitPrice() * it.getQuantity()));
                                        container.setItemTotal(container.getQuantity() * container.getUnitPrice());
                                        line.setUnitPrice(container.getUnitPrice());
                                        line.setTotal(container.getItemTotal());
                                    }

                                    OrderItem si = new OrderItem(it.getId() != null ? it.getId() : 0, it.getRecId(), it.getItemType(), it.getInventoryReceiptId(), it.getParentItemId(), 0,
                                            it.getInventoryId(), it.getIsComplimentary(), it.getIsFree(), it.getIsReturned(), it.getIsDestruction(), it.getComplimentaryType(),
                                            sel.getName(), it.getExplanation(), 0, it.getExplanation(), it.getQuantity(), it.getOpeningQuantity(), it.getQuantity(), it.getLotQuantity(), 0, true,
                                            sel.getVatRate(), it.getUnitPrice(), it.getPreviousCostPrice(),
                                            it.getItemTotal(), it.getIsTrasnfered(), it.getIsMerged(), false, it.getIsChecked(), it.getPreparedType());
                                    if (line != null) {
                                        line.subItems.add(si);
                                    }
                                }
                            }
                            container.ReceiptItems = newItems.toArray(new Erp_InventoryReceiptItem[newItems.size()]);
                            result[0] = container;
                        }
                    }
                };
                smp.showAndLoop(supportFragmentManager, "setMenuFragment");
            }
        } else {
            // A menu item without recipe rows is added directly, without a dialog.
            result[0] = addItem(null, menuItem, view, account.quantity, price, account.label, account.code, account.explanationBits, account.balance);
        }
        return result[0];
    }
    /**
     * Triggered when a menu button is clicked
     * @param id The menu item ID
     * @param view The clicked view
     */
    private void onMenuButtonClick(int id, View view) {
        vibrateFor(100);
        loadMenuItems(id);
    }

    /**
     * Checks if the item code is mandatory
     * @param code The code to check
     * @return True if the code is mandatory, false otherwise
     */
    private boolean isMandatoryCode(String code) {
        // Every expense parameter row is loaded and scanned on each call.
        List<Erp_ParameterPosExp> pes = SugarRecord.find(Erp_ParameterPosExp.class, null);
        for (Erp_ParameterPosExp pe : pes) {
            String[] list = pe.getCodeList().split(",");
            for (String cd : list) {
                // A list entry matches as a prefix, so entry "AB" matches code "AB12". Entries are
                // not trimmed, so "A, B" yields " B". A matching row that is not mandatory does
                // not end the search.
                if (code.startsWith(cd) || cd.equals(code)) {
                    if (pe.getIsMandatory()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Triggered when a group button is clicked
     * @param id The group item ID
     * @param view The clicked view
     */
    private void onGroupButtonClick(int id, View view) {
        vibrateFor(100);
        showMenuItems(id);
    }

    /**
     * Checks and loads loyalty card data if necessary
     */
    private void checkLoyalty() {
        vibrateFor(100);
        // A stored card is loaded unless the reading state is 1, and in that case or with no card
        // the reader opens with state 1.
        if (pos.getLoyalityCardId() != 0 && loyaltyReadingTime != 1) {
            payWithLoyaltyCard();
        } else {
            showLoyaltyCardReader(1);
        }
    }

    /**
     * Reprices all receipt items and updates the UI when the user confirms the dialog.
     * @param dialog The dialog interface
     * @param which Which button was clicked
     */
    private void repriceItemsOnConfirm(final DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            for (Erp_InventoryReceiptItem ln : receiptItems) {
                // Only items whose recalculated amount is positive are changed, and the rest keep
                // their prices.
                ChargeInfo acInfo = calculatePrice(ln.getInventoryId(), ln.getLotQuantity(), ln.getInsertedAt());
                if (acInfo.amount > 0) {
                    // A positive forex id is stored as the forex id, and the unit price is
                    // converted. For example, amount 5 at rate 30 gives unit 150, and quantity 2
                    // gives a total of 300. A rate of 0 or less yields a unit price of 0.
                    if (acInfo.forexId > 0) {
                        double forexRate = getForexRate(Calendar.getInstance().getTime(), acInfo.forexId);
                        double total = forexRate > 0 ? acInfo.amount * forexRate : 0;
                        ln.setUnitPrice(total);
                        ln.setForexUnitPrice(acInfo.amount);
                        ln.setForexId(acInfo.forexId);
                        ln.setCalcType((short) 2);
                        ln.setItemTotal(total * ln.getQuantity());
                    } else {
                        ln.setCalcType((short) 0);
                        ln.setUnitPrice(acInfo.amount);
                        ln.setItemTotal(acInfo.amount * ln.getQuantity());
                    }
                    OrderItem line = findReceiptLine(ln.getRecId());
                    if (line != null) {
                        line.setUnitPrice(ln.getUnitPrice());
                        line.setTotal(ln.getItemTotal());
                    }
                    // Repriced items are flagged unsynced so the change is sent again.
                    ln.setIsSync(false);
                }
            }
            // Totals are recalculated once, after all items are repriced.
            updateTotals();
        }
    }

    /**
     * Shows menu items in the UI for a given group
     * @param g The group ID
     */
    private void showMenuItems(long g) {
        // The previous group's buttons and adapter items are dropped before the new group is
        // shown.
        childMenuLayout.removeAllViews();
        menuAdapter.items = new ArrayList<>();
        menuAdapter.notifyDataSetChanged();
        // The cache is tried first. On a miss, items of this company, for department 0 or the
        // session's department, under parent g are read and cached below, even when the result is
        // empty.
        List<Erp_MenuItem> menuItems = AppState.getInstance().getCachedMenuItems(g, false);
        boolean loadedFromDb = false;
        if (menuItems.size() == 0) {
            int compId = SessionManager.getInstance().getSession().CompanyId;
            int deptId = SessionManager.getInstance().getSession().DepartmentId;
            menuItems = SugarRecord.find(Erp_MenuItem.class, "COMPANY_ID = " + compId + " and (DEPARTMENT_ID = 0 or DEPARTMENT_ID = " + deptId + ") and PARENT_ITEM_ID" + "=" + g, null, null, "ITEM_ORDER_NO Asc", null);
            loadedFromDb = true;
        }
        int compId = SessionManager.getInstance().getSession().CompanyId;
        int deptId = SessionManager.getInstance().getSession().DepartmentId;
        // The limit of 1 only tests whether any top-level menu header exists. If none does, every
        // item in range gets a button; otherwise only header items do.
        List<Erp_MenuItem> groupMenuItems = SugarRecord.find(Erp_MenuItem.class, "COMPANY_ID = " + compId + " and (DEPARTMENT_ID = 0 or DEPARTMENT_ID = " + deptId + ") and (PARENT_ITEM_ID=0 or PARENT_ITEM_ID isnull) AND IS_MENU_HEADER=1", null, null, "ITEM_ORDER_NO Asc", "1");
        boolean foundHeaders = false;
        for (Erp_MenuItem mi : menuItems) {
            if (isItemInDateRange(mi)) {
                if (groupMenuItems.size() <= 0 || mi.getIsMenuHeader()) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
                    float dp = 2f;
                    // The 2 dp margin converts to pixels by screen density, for example 4 px at
                    // density 2.
                    int pixels = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
                    layoutParams.bottomMargin = pixels;

                    Button b = new Button(getContext());
                    // The button id is parsed from the rec id, so a rec id beyond int range throws
                    // NumberFormatException.
                    b.setId(Integer.valueOf(String.valueOf(mi.getRecId())));
                    final int id_ = b.getId();
                    b.setText(mi.getMenuCaption());
                    b.setTextSize(12);
                    // The 80 dp minimum height is 160 px at density 2.
                    int dpTopx = (int) (TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 80f, getResources().getDisplayMetrics()));
                    b.setMinHeight(dpTopx);
                    b.setTag(mi);
                    b.setBackground(getResources().getDrawable(R.drawable.pos_child_menu_bg));
                    b.setOnClickListener(e -> {
                        onMenuButtonClick(id_, e);
                    });

                    childMenuLayout.addView(b, layoutParams);
                } else {
                    foundHeaders = true;
                }
            }
        }

        // Without non-header items in range, the first item's children are loaded, whether or not
        // that item is in its date range. Otherwise group g itself is loaded.
        if (!foundHeaders && menuItems.size() > 0) {
            loadMenuItems(menuItems.get(0).getRecId());
        }
        if (foundHeaders) {
            loadMenuItems(g);
        }

        if (loadedFromDb) {
            AppState.getInstance().cacheMenuItems(g, false, menuItems);
        }

    }

    /**
     * Reprices all receipt items and updates the UI when the user confirms the dialog.
     * @param dialog The dialog interface
     * @param which Which button was clicked
     */
    private void repriceItemsOnConfirmAlt(final DialogInterface dialog, int which) {
        // Same steps as repriceItemsOnConfirm.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            for (Erp_InventoryReceiptItem ln : receiptItems) {
                ChargeInfo acInfo = calculatePrice(ln.getInventoryId(), ln.getLotQuantity(), ln.getInsertedAt());
                if (acInfo.amount > 0) {
                    if (acInfo.forexId > 0) {
                        double forexRate = getForexRate(Calendar.getInstance().getTime(), acInfo.forexId);
                        double total = forexRate > 0 ? acInfo.amount * forexRate : 0;
                        ln.setUnitPrice(total);
                        ln.setForexUnitPrice(acInfo.amount);
                        ln.setForexId(acInfo.forexId);
                        ln.setCalcType((short) 2);
                        ln.setItemTotal(total * ln.getQuantity());
                    } else {
                        ln.setCalcType((short) 0);
                        ln.setUnitPrice(acInfo.amount);
                        ln.setItemTotal(acInfo.amount * ln.getQuantity());
                    }
                    OrderItem line = findReceiptLine(ln.getRecId());
                    if (line != null) {
                        line.setUnitPrice(ln.getUnitPrice());
                        line.setTotal(ln.getItemTotal());
                    }
                    ln.setIsSync(false);
                }
            }
            updateTotals();
        }
    }

    private void loadLoyaltyCard() {
        // An id of 0 means no card is linked, and no request is sent.
        if(pos.getLoyalityCardId()==0) return; //Pos is not linked

        ApiClient<LoyalityCardInfoService> apiClient=new ApiClient<>(LoyalityCardInfoService.class,null,120);
        LoyalityCardInfoService service = apiClient.getService();
        Call<ReturnObject<LoyalityCardModel>> loyalityCardCall = service.postLoyalityCardInfo(pos.getLoyalityCardId());
        loyalityCardCall.enqueue(new Callback<ReturnObject<LoyalityCardModel>>() {
            @Override
            public void onFailure(Call<ReturnObject<LoyalityCardModel>> call, Throwable t) {
                getActivity().runOnUiThread(() -> showMessageDialog(getString(R.string.Error), t.getMessage()));
            }

            @Override
            public void onResponse(Call<ReturnObject<LoyalityCardModel>> call, Response<ReturnObject<LoyalityCardModel>> response) {
                // The dialog is dismissed before the body is checked, so an empty reply still
                // closes it.
                progressDialog.dismiss();

                if (response.body()!=null && response.body().Return != null) {
                    loyaltyCard=response.body().Return;
                    //if it is complimentary card for the restaurant we need to apply that type of sale
                    if(loyaltyCard!=null && loyaltyCard.IsComplimentary ){
                        // Switching the POS to Free marks the POS, receipt and lines unsynced so
                        // the change is sent again.
                        pos.setComplimentaryType(DiscountType.Free.getCode());
                        pos.setIsSync(false);
                        receipt.setIsSync(false);
                        //mark all lines as free; untyped lines become complimentary
                        for (Erp_InventoryReceiptItem item : receiptItems) {
                            // Lines already typed, such as destroyed or returned ones, keep their
                            // type; only untyped lines become complimentary, and every line is
                            // marked free.
                            if(item.getComplimentaryType()== DiscountType.None.getCode())
                            {
                                item.setComplimentaryType(DiscountType.Complimentary.getCode());
                            }
                            item.setIsFree(true);
                            item.setIsComplimentary(false);
                            item.setIsDestruction(false);
                            item.setIsReturned(false);
                            item.setIsSync(false);
                        }
                        for (OrderItem item : lines) {
                            if(item.getType() ==DiscountType.None.getCode()) {
                                item.setType(DiscountType.Complimentary.getCode());
                            }
                            item.setFree(true);
                            item.setSelected(false);
                            item.setDestroyed(false);
                            item.setReturned(false);
                            item.notifyChange();
                        }
                        //update adapter items
                        adapter.items=lines;
                        // The adapter is notified on the main thread whichever thread runs the
                        // callback.
                        getActivity().runOnUiThread(()->{
                            adapter.notifyDataSetChanged();
                        });
                        updateTotals();
                    }
                    else{
                        // Reverting happens only if the POS is currently Free; otherwise a
                        // non-complimentary card changes nothing.
                        if(pos.getComplimentaryType()== DiscountType.Free.getCode()){
                            pos.setComplimentaryType(DiscountType.None.getCode());
                            pos.setIsSync(false);
                            receipt.setIsSync(false);
                            //revert free lines; complimentary lines lose their type
                            for (Erp_InventoryReceiptItem item : receiptItems) {
                                if(item.getComplimentaryType()== DiscountType.Complimentary.getCode())
                                {
                                    item.setComplimentaryType(DiscountType.None.getCode());
                                }
                                item.setIsFree(false);
                                item.setIsComplimentary(item.getComplimentaryType()== DiscountType.Complimentary.getCode());
                                item.setIsDestruction(item.getComplimentaryType()== DiscountType.Destroy.getCode());
                                item.setIsReturned(item.getComplimentaryType()== DiscountType.Return.getCode());
                                // The line total is rebuilt from quantity times unit price, for
                                // example 3 × 12.5 = 37.5.
                                item.setItemTotal(item.getQuantity()*item.getUnitPrice());
                                item.setIsSync(false);
                            }

                            for (OrderItem item : lines) {
                                if(item.getType() ==DiscountType.Complimentary.getCode()){
                                    item.setType(DiscountType.None.getCode());
                                }
                                item.setFree(false);
                                item.setSelected(item.getType() ==DiscountType.Complimentary.getCode());
                                item.setDestroyed(item.getType() ==DiscountType.Destroy.getCode());
                                item.setReturned(item.getType() ==DiscountType.Return.getCode());
                                item.setTotal(item.getCost()*item.getUnitPrice());
                                item.notifyChange();
                            }
                            //update adapter items
                            adapter.items=lines;
                            getActivity().runOnUiThread(()->{
                                adapter.notifyDataSetChanged();
                            });
                            updateTotals();
                        }
                    }

                    // The customer name is added to the title in parentheses, and only when it is
                    // non-empty.
                    if(loyaltyCard!=null && loyaltyCard.CustomerName!=null && !loyaltyCard.CustomerName.isEmpty()){
                        requireActivity().setTitle(title +" (" + loyaltyCard.CustomerName +")");
                    }
                }
            }
        });
    }

    private void repriceReceiptItems(DialogInterface dialog, int which){
        // Only the positive button reprices; any other button leaves the receipt as it was.
        if(which == DialogInterface.BUTTON_POSITIVE){
            for (Erp_InventoryReceiptItem item : receiptItems) {
                //calculate history unit price
                ChargeInfo chargeInfo = calculatePrice(item.getInventoryId(), item.getLotQuantity(), item.getInsertedAt());

                // Lines without a positive price keep their price and sync flag.
                if (chargeInfo.amount > 0) {
                    // A positive forex id means the charge is in foreign currency and is
                    // converted at the rate for now. For example, amount 10 at rate 3.2 gives a
                    // unit price of 32, and with quantity 2 a total of 64. A rate of 0 or less
                    // sets the unit price to 0 but still stores the foreign price and id.
                    if (chargeInfo.forexId > 0) {
                        double forexRate = getForexRate(Calendar.getInstance().getTime(), chargeInfo.forexId);
                        if (forexRate > 0)
                            item.setUnitPrice(chargeInfo.amount * forexRate);
                        else
                            item.setUnitPrice(0);

                        item.setForexUnitPrice(chargeInfo.amount);
                        item.setForexId(chargeInfo.forexId);
                        item.setCalcType((short) 0x02);
                        item.setItemTotal(item.getUnitPrice() * item.getQuantity());
                    } else {
                        item.setCalcType((short) 0x00);
                        item.setUnitPrice(chargeInfo.amount);
                        item.setItemTotal(chargeInfo.amount * item.getQuantity());
                    }

                    //update display item
                    OrderItem displayItem = findReceiptLine(item.getRecId());
                    if (displayItem != null) {
                        displayItem.setUnitPrice(item.getUnitPrice());
                        displayItem.setTotal(item.getItemTotal());
                    }
                    item.setIsSync(false);
                }
            }

            // Totals are recomputed once, after every line has been repriced.
            updateTotals();
        }
    }

    private void loadMenuButtons() {
        // Clears old buttons so repeated calls don't stack duplicates.
        footerLayout.removeAllViews();

        List<Erp_MenuItem> menuItems = AppState.getInstance().getCachedMenuItems(0,true);
        boolean saveGroupItems=false;
        // An empty cache falls back to a database query.
        if (menuItems.size()==0) {
            //check if there are header items. if so display them, otherwise display all sale items
            List<Erp_MenuItem> allMenuHeaderItems = SugarRecord.find(Erp_MenuItem.class, "COMPANY_ID = " + AppState.getInstance().getSession().CompanyId + " and (DEPARTMENT_ID = 0 or DEPARTMENT_ID = " + AppState.getInstance().getSession().DepartmentId + ") and (PARENT_ITEM_ID=0 or PARENT_ITEM_ID isnull) AND IS_MENU_HEADER=1", null, null, "ITEM_ORDER_NO Asc", "1");
            String extraWhere = AppState.getInstance().getSession().CompanyId + " and (DEPARTMENT_ID = 0 or DEPARTMENT_ID = " + AppState.getInstance().getSession().DepartmentId + ") and (PARENT_ITEM_ID=0 or PARENT_ITEM_ID isnull) ";
            // When at least one top-level header exists, only headers and items with no header
            // flag are shown; otherwise every top-level item becomes a button.
            if (allMenuHeaderItems.size() > 0)
                extraWhere += "AND (IS_MENU_HEADER isnull or IS_MENU_HEADER=1)";

            menuItems = SugarRecord.find(Erp_MenuItem.class, "COMPANY_ID = " + extraWhere, null, null, "ITEM_ORDER_NO Asc", null);
            saveGroupItems=true;
        }

        //populate
        LinearLayout.LayoutParams layoutParams;
        int i=0;
        for (Erp_MenuItem item : menuItems) {
            // Skipped items are not counted in i.
            if(!isItemInDateRange(item)) continue;
            i++;
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, // width
                    LinearLayout.LayoutParams.MATCH_PARENT); // height
            // Equal weights split the footer width evenly between buttons.
            layoutParams.weight = 1.0f;
            layoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    getResources().getDisplayMetrics());
            layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    getResources().getDisplayMetrics());
            layoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    getResources().getDisplayMetrics());

            Button button = new Button(getContext());
            // The record id goes through a string into an int, so an id above the int range throws
            // NumberFormatException here.
            button.setId(Integer.valueOf(String.valueOf(item.getRecId())));
            // Copied into a local so the click lambda keeps this button's id.
            int id = button.getId();
            button.setText(item.getMenuCaption());
            button.setTextSize(12);
            button.setTag(item);
            button.setBackground(getResources().getDrawable(R.drawable.pos_main_menu_bg));
            // The last button gets no right margin, so the row ends flush.
            if(i==menuItems.size())
                layoutParams.rightMargin=0;
            button.setOnClickListener(view -> PosReceiptFragment.this.onGroupButtonClick(id, view));
            footerLayout.addView(button, layoutParams);
        }

        if(menuItems.size()>0)
            showMenuItems(menuItems.get(0).getRecId());

        // The list is cached only when it came from the database, and it includes items outside
        // their date range, because date filtering runs on every call.
        if(saveGroupItems) AppState.getInstance().cacheMenuItems(0, true,menuItems);
    }

    /**
     * Runs the same steps as repriceReceiptItems.
     */
    private void repriceReceiptItemsCopy(DialogInterface dialog, int which){
        if(which == DialogInterface.BUTTON_POSITIVE){
            for (Erp_InventoryReceiptItem item : receiptItems) {
                //calculate history unit price
                ChargeInfo chargeInfo = calculatePrice(item.getInventoryId(), item.getLotQuantity(), item.getInsertedAt());

                if (chargeInfo.amount > 0) {
                    if (chargeInfo.forexId > 0) {
                        double forexRate = getForexRate(Calendar.getInstance().getTime(), chargeInfo.forexId);
                        if (forexRate > 0)
                            item.setUnitPrice(chargeInfo.amount * forexRate);
                        else
                            item.setUnitPrice(0);

                        item.setForexUnitPrice(chargeInfo.amount);
                        item.setForexId(chargeInfo.forexId);
                        item.setCalcType((short) 0x02);
                        item.setItemTotal(item.getUnitPrice() * item.getQuantity());
                    } else {
                        item.setCalcType((short) 0x00);
                        item.setUnitPrice(chargeInfo.amount);
                        item.setItemTotal(chargeInfo.amount * item.getQuantity());
                    }

                    //update display item
                    OrderItem displayItem = findReceiptLine(item.getRecId());
                    if (displayItem != null) {
                        displayItem.setUnitPrice(item.getUnitPrice());
                        displayItem.setTotal(item.getItemTotal());
                    }

                    item.setIsSync(false);
                }
            }

            updateTotals();

        }
    }

    private void loadMenuItems(long parentId){
        boolean saveMenu=false;
        // The cache is keyed by parent id, separate from the group buttons' cache.
        List<Erp_MenuItem> items = AppState.getInstance().getCachedMenuItems(parentId,false);

        if (items.size() == 0) {
            int companyId = AppState.getInstance().getSession().CompanyId;
            int departmentId = AppState.getInstance().getSession().DepartmentId;
            // A null MENU_TYPE counts as 0, so only types 0 and 1 are listed.
            String extraWhere = "COMPANY_ID = " + companyId + " and (DEPARTMENT_ID = 0 or DEPARTMENT_ID = " + departmentId + ") and (ifnull(MENU_TYPE,0)=0 or ifnull(MENU_TYPE,0)=1) and PARENT_ITEM_ID=" + parentId;
            items = SugarRecord.find(Erp_MenuItem.class, extraWhere, null, null, "ITEM_ORDER_NO Asc", null);
            saveMenu=true;
        }

        if( saveMenu) {
            // Prices are set only on a fresh database load when prices are shown; lists taken from
            // the cache keep the prices they had when cached. A null charge gives a price of 0.
            if (showInventoryPrice) {
                for (Erp_MenuItem item : items) {
                    ChargeInfo chargeInfo = calculateMenuItemPrice(item, 0.0, Calendar.getInstance().getTime());
                    if(chargeInfo!=null){
                        item.setUnitPrice(chargeInfo.amount);
                    }
                    else {
                        item.setUnitPrice(0.0);
                    }
                }
            }
            AppState.getInstance().cacheMenuItems(parentId,false,items);
        }

        //filter for date range
        List<Erp_MenuItem> goodItems = new ArrayList<>(items);

        // Walks backwards so a removal never shifts the indexes still to be visited.
        for (int i = goodItems.size()-1; i >=0 ; i--) {
            if(!isItemInDateRange(goodItems.get(i))){
                goodItems.remove(goodItems.get(i));
            }
            else if(goodItems.get(i).getInventoryId()==0){
                goodItems.remove(goodItems.get(i));
            }
        }

        menuAdapter.items=goodItems;
        menuAdapter.notifyDataSetChanged();
        // A failed scroll, for example when there is no layout manager, is logged and ignored.
        try {
            recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, 0);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void resetMenuView(String selectedTabId) {
        vibrateFor(100);
        clearItemFlags();
    }

	/**
	 * pendingRecId 0 builds a fresh Erp_Pos and Erp_InventoryReceipt in memory. Any other value
	 * reloads that Erp_Pos and its receipt from the database. Either way, the adapter is rebuilt
	 * over lines and the totals are refreshed at the end.
	 */
	private void initReceipt() {
		lines = new ArrayList<>();
		if (pendingRecId == 0) {
			long currentAccountId = 0;

			List<Erp_Parameter> parameterRows = com.orm.SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='DefaultCustomer'", null, null, "REC_ID Desc", "1");

			if (parameterRows != null && parameterRows.size() > 0) {
				// An empty DefaultCustomer value is skipped, so currentAccountId stays 0.
				if (!parameterRows.get(0).getParameterValue().equals("")) {
					List<Erp_CurrentAccount> defaultAccounts = com.orm.SugarRecord.find(Erp_CurrentAccount.class, "CURRENT_ACCOUNT_CODE = ?", parameterRows.get(0).getParameterValue());
					if (defaultAccounts.size() > 0) {
						currentAccountId = defaultAccounts.get(0).getRecId();
					}
				}
			}

			parameterRows = com.orm.SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='AskCurrentAccountOnNewReceipt'", null, null, "REC_ID Desc", "1");

			if (parameterRows != null && parameterRows.size() > 0) {
				// When the account is asked for on each new receipt, a missing default customer
				// does not stop the build. Without the CurrentList right, the user only sees a
				// warning and the receipt keeps account id 0.
				if (!parameterRows.get(0).getParameterValue().isEmpty() && parameterRows.get(0).getParameterValue().equals("1")) {
					if (!AppState.getInstance().hasRight("CurrentList")) {
						showMessageDialog(getString(R.string.warning), getString(R.string.ChangeCurrentAccount));
					} else {
						openNameList("Erp_CurrentAccountCodeList", 1001);
					}
				} else {
					// Without the ask-on-new-receipt setting, a default customer is required. The
					// method leaves before any Erp_Pos is created, so pos keeps its previous
					// value.
					if (currentAccountId == 0) {
						showMessageDialog("Uyarı", "Öndeğer tanımlı cari hesap kodu bulunamadı!");
						getParentFragmentManager().popBackStack();
						return;
					}
				}
			} else {
				if (currentAccountId == 0) {
					showMessageDialog("Uyarı", "Öndeğer tanımlı cari hesap kodu bulunamadı!");
					getParentFragmentManager().popBackStack();
					return;
				}
			}

			Erp_Parameter isFollowTableWithCard = Select.from(Erp_Parameter.class)
					.where(Condition.prop("PARAMETER_NAME").eq("IsFollowTableWithCard"))
					.first();

			if (isFollowTableWithCard != null) {
				if (isFollowTableWithCard.getParameterValue().equals("True")) {
					showTableReader(0);
				}
			}

			if (loyaltyCardEnabled) {
				if (loyaltyReadingTime == 0) {
					showLoyaltyCardReader(0);
				}
			}

			long posId = -1000;
			// Unsynced local receipts use negative ids. The new id is 10 below the lowest open
			// one, or -1000 when there is none. For example, a lowest open id of -1030 gives
			// -1040.
			List<Erp_Pos> result = com.orm.SugarRecord.find(Erp_Pos.class, "ifnull(IS_DELETED, 0)=0 and ifnull(IS_CLOSED, 0)=0 and REC_ID < 0", null, null, "REC_ID ASC", "1");

			if (result != null && result.size() > 0) {
				posId = result.get(0).getRecId() - 10;
			}

			pos = new Erp_Pos();
			pos.setRecId(posId);

			// Only 103 stores the explanation and only 100 stores the table id. Any other value
			// leaves the pos sales type unset.
			if (salesType == 103) {
				pos.setSalesType(salesType);
				pos.setExplanation(explanation);
			} else if (salesType == 100) {
				pos.setSalesType(salesType);
				pos.setTableId(tableId);
			} else if (salesType == 101) {
				pos.setSalesType(salesType);
			}

			pos.setEmployeeId(AppState.getInstance().getSession().EmployeeId);
			pos.setEmployeeTitle(AppState.getInstance().getSession().EmployeeName);
			pos.setPax(pax);
			pos.setReceiptDate(AppState.getInstance().getCurrentDateTime());
			pos.setReceiptTime(AppState.getInstance().getCurrentDateTime());
			pos.setReceiptDateTime(AppState.getInstance().getCurrentDateTime());
			pos.setSubTotal(0);
			pos.setCurrentAccountId(currentAccountId);
			pos.setVatAmount(0);
			pos.setGrandTotal(0);
			pos.setDepartmentId(AppState.getInstance().getSession().DepartmentId);
			pos.setDiscountsTotalGross(0);
			pos.setComplimentaryType(DiscountType.None.getCode());
			pos.setIsPrinted(false);
			pos.setClosingTime("1900-01-01 00:00:00");
			pos.setUpdatedAt(AppState.getInstance().getCurrentDateTime());
			pos.setIsSync(false);

			// A zero tableFollowCardId leaves the table follow card id unset.
			if (tableFollowCardId != 0) {
				pos.setTableFollowCardId(tableFollowCardId);
			}

			long receiptId = -1000;
			// This uses the same lowest-minus-10 rule as the Erp_Pos id, but over all receipts,
			// including deleted ones.
			List<Erp_InventoryReceipt> receiptResult = com.orm.SugarRecord.find(Erp_InventoryReceipt.class, "REC_ID < 0", null, null, "REC_ID ASC", "1");

			if (receiptResult != null && receiptResult.size() > 0) {
				receiptId = receiptResult.get(0).getRecId() - 10;
			}

			receipt = new Erp_InventoryReceipt();
			receipt.setRecId(receiptId);
			receipt.setPosReceiptId(pos.getRecId());
			receipt.setReceiptNo("");
			receipt.setReceiptType(121);
			receipt.setReceiptDate(AppState.getInstance().getCurrentDateTime());
			receipt.setReceiptTime(AppState.getInstance().getCurrentDateTime());
			receipt.setSubTotal(0);
			receipt.setVatAmount(0);
			receipt.setGrandTotal(0);
			receipt.setUpdatedAt(AppState.getInstance().getCurrentDateTime());
			receipt.setIsSync(false);

			receiptItems = new ArrayList<>();
			transferDetails = new ArrayList<>();

			List<Erp_Parameter> parameters = com.orm.SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='HouseCharge'", null, null, "REC_ID Desc", "1");

			if (parameters != null && parameters.size() > 0) {

				// HouseCharge must hold an integer, because Integer.valueOf throws on any other
				// text.
				int houseCharge = Integer.valueOf(parameters.get(0).getParameterValue());

				if (houseCharge != 0) {
					String inventoryCode = "";

					parameters = com.orm.SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='HouseChargeCode'", null, null, "REC_ID Desc", "1");

					if (parameters != null && parameters.size() > 0) {
						inventoryCode = parameters.get(0).getParameterValue();

					}
					// An empty or missing HouseChargeCode matches no inventory, so no charge line
					// is added.
					List<Erp_Inventory> inventories = com.orm.SugarRecord.find(Erp_Inventory.class, "INVENTORY_CODE=?", new String[]{inventoryCode}, null, "REC_ID Desc", "1");

					if (inventories != null && inventories.size() > 0) {
						Erp_Inventory inventory = inventories.get(0);
						if (lastRecId == -1000) {
							List<Erp_InventoryReceiptItem> itemResult = com.orm.SugarRecord.find(Erp_InventoryReceiptItem.class, "REC_ID < 0", null, null, "REC_ID ASC", "1");

							if (itemResult != null && itemResult.size() > 0) {
								lastRecId = itemResult.get(0).getRecId();
							}
						}

						// The new item takes lastRecId as it stands after this call, so the
						// reservation must come first.
						reserveTempId();

						double adiSayisi = 0;

						// 1: charged per guest, 2: charged once per receipt
						switch (houseCharge) {
							case 1:
								// Per-guest charging uses the Pax count as the quantity. For
								// example, 4 guests give quantity 4. A HouseCharge other than 1 or
								// 2 leaves the quantity at 0, and then no item is added.
								adiSayisi = 1 * pos.getPax();
								break;

							case 2:
								adiSayisi = 1;
								break;
						}

						if (adiSayisi > 0) {
							ChargeInfo chargeInfo = calculateInventoryPrice(inventory, 0, Calendar.getInstance().getTime());

							Erp_InventoryReceiptItem itemOrder = new Erp_InventoryReceiptItem(lastRecId, receipt.getRecId(), 1, pos.getComplimentaryType(), 0, 0, receiptItems.size() + 1, entryCount, inventory.getRecId(), inventory.getUnitId(), AppState.getInstance().getSession().EmployeeId, adiSayisi, 0, 1, 0, (short) 0, chargeInfo.amount, chargeInfo.amount, 0, 0, chargeInfo.vatIncluded, inventory.getVatRate(), 0, 0, 0, chargeInfo.amount != 0 ? chargeInfo.amount * adiSayisi : 0, "", 0, false, pos.getComplimentaryType() == DiscountType.Free.getCode(), pos.getComplimentaryType() == DiscountType.Return.getCode(), pos.getComplimentaryType() == DiscountType.Destroy.getCode(), Calendar.getInstance().getTime(), "", false, false, false, false, false, false);

							// A positive forex id marks a foreign-currency price and is stored as
							// the forex id. The local unit price is the amount times the rate. For
							// example, 10 at a rate of 30 gives 300, and quantity 2 gives a total
							// of 600. A rate of 0 or less leaves the unit price at 0. Either
							// branch overwrites the item total passed to the constructor.
							if (chargeInfo.forexId > 0) {
								double forexRate = getForexRate(Calendar.getInstance().getTime(), chargeInfo.forexId);
								double unitPrice = 0;
								if (forexRate > 0) {
									unitPrice = chargeInfo.amount * forexRate;
								}
								itemOrder.setUnitPrice(unitPrice);
								itemOrder.setForexUnitPrice(chargeInfo.amount);
								itemOrder.setForexId(chargeInfo.forexId);
								itemOrder.setCalcType((short) 2);
								itemOrder.setItemTotal(unitPrice * itemOrder.getQuantity());
							} else {
								itemOrder.setCalcType((short) 0);
								itemOrder.setUnitPrice(chargeInfo.amount);
								itemOrder.setItemTotal(chargeInfo.amount * itemOrder.getQuantity());
							}

							// The item goes into receiptItems for saving and through
							// addReceiptItem for display.
							receiptItems.add(itemOrder);
							addReceiptItem(itemOrder);
						}
					}
				}
			}
		} else {
			List<Erp_Pos> posList = com.orm.SugarRecord.find(Erp_Pos.class, "REC_ID=?", String.valueOf(pendingRecId));

			if (posList != null && posList.size() > 0) {
				pos = posList.get(0);
				loadLoyaltyCard();

				transferDetails = com.orm.SugarRecord.find(Erp_PosTransferDetail.class, "NEW_POS_RECEIPT_ID=" + pos.getRecId(), null, null, "REC_ID Desc", null);

				List<Erp_InventoryReceipt> receipts = com.orm.SugarRecord.find(Erp_InventoryReceipt.class, "POS_RECEIPT_ID=" + pendingRecId, null, null, "REC_ID Desc", "1");

				if (receipts != null && receipts.size() > 0) {
					receipt = receipts.get(0);

					// Only top-level lines (type 1) are loaded here. A line counts as deleted if
					// either delete flag is set. The sort order is entry count, then order number.
					receiptItems = com.orm.SugarRecord.find(Erp_InventoryReceiptItem.class, "ifnull(ITEM_TYPE, 0) = 1 and ifnull(IS_DELETE, 0)=0 and ifnull(IS_DELETED, 0)=0 and INVENTORY_RECEIPT_ID=" + receipt.getRecId(), null, null, "ENTRY_COUNT Asc, ITEM_ORDER_NO Asc", null);

					for (Erp_InventoryReceiptItem item : receiptItems) {
						List<Erp_InventoryReceiptItem> childItems;

						// Child lines (types 12 and 13) are attached to their parent through
						// ReceiptItems and are not added to receiptItems.
						childItems = com.orm.SugarRecord.find(Erp_InventoryReceiptItem.class, "(ifnull(ITEM_TYPE, 0) = 12 or ifnull(ITEM_TYPE, 0) = 13) and ifnull(IS_DELETE, 0)=0 and ifnull(IS_DELETED, 0)=0 and PARENT_ITEM_ID=" + item.getRecId(), null, null, "ENTRY_COUNT Asc, ITEM_ORDER_NO Asc", null);
						if (childItems.size() > 0) {
							item.ReceiptItems = childItems.toArray(new Erp_InventoryReceiptItem[childItems.size()]);
						}

						addReceiptItem(item);
					}
				}
			}
		}

		long custId = pos.getCurrentAccountId();

		// When no account matches, currentAccount keeps its previous value.
		List<Erp_CurrentAccount> currentAccountList = com.orm.SugarRecord.find(Erp_CurrentAccount.class, "REC_ID=" + custId, null, null, "REC_ID Desc", "1");

		if (currentAccountList != null && currentAccountList.size() > 0) {
			currentAccount = currentAccountList.get(0);
		}

		// Copy the transferred items onto this receipt and record each transfer
		if (AppState.getInstance().getPendingTransfer() != null && AppState.getInstance().getPendingTransfer().getTransferType() == 2) {

			if (lastRecId == -1000) {
				List<Erp_InventoryReceiptItem> lastItems = com.orm.SugarRecord.find(Erp_InventoryReceiptItem.class, "REC_ID < 0", null, null, "REC_ID ASC", "1");

				if (lastItems != null && lastItems.size() > 0) {
					lastRecId = lastItems.get(0).getRecId();
				}
			}

			for (ItemAdjustment adj : AppState.getInstance().getPendingTransfer().getEntries()) {
				Erp_InventoryReceiptItem item = null;

				for (Erp_InventoryReceiptItem scanItem : AppState.getInstance().getPendingTransfer().getItems()) {
					if (adj.recId == scanItem.getRecId()) {
						item = scanItem;
						break;
					}
				}

				reserveTempId();

				// The copy keeps the source prices and VAT but takes the adjustment quantity, this
				// receipt's id and the current complimentary flags.
				Erp_InventoryReceiptItem newItem = new Erp_InventoryReceiptItem(lastRecId, receipt.getRecId(), item.getItemType(), pos.getComplimentaryType(), 0, 0, receiptItems.size() + 1, entryCount, item.getInventoryId(), item.getUnitId(), AppState.getInstance().getSession().EmployeeId, adj.amount, item.getOpeningQuantity(), item.getLotQuantity(), item.getReturnedQuantity(), item.getCalcType(), item.getUnitPrice(), item.getUnitPrice(), item.getForexUnitPrice(), item.getForexId(), item.getVatIncluded(), item.getVatRate(), item.getVatAmount(), item.getVatBaseAmount(), item.getDiscountsTotal(), adj.amount * item.getUnitPrice(), item.getExplanation(), item.getExplanationCode(), item.getIsComplimentary(),
						pos.getComplimentaryType() == DiscountType.Free.getCode(), pos.getComplimentaryType() == DiscountType.Return.getCode(), pos.getComplimentaryType() == DiscountType.Destroy.getCode(), Calendar.getInstance().getTime(), item.getUpdatedAt(), false, false, true, item.getIsMerged(), item.getIsSetMenu(), item.getIsChecked());

				receiptItems.add(newItem);

				if (item.ReceiptItems != null && item.ReceiptItems.length > 0) {
					List<Erp_InventoryReceiptItem> itemList = new ArrayList<>();

					for (Erp_InventoryReceiptItem subItem : item.ReceiptItems) {
						// Sub-lines are scaled in proportion to the moved quantity. For example, a
						// sub-line of 2 on a base of 4, with 1 moved, gives 0.5. quantity must
						// not be zero.
						double calculatedQuantity = subItem.getQuantity() / adj.quantity * adj.amount;

						reserveTempId();

						// Each sub-line points to newItem as its parent. It is added flat to
						// receiptItems and also nested under newItem.
						Erp_InventoryReceiptItem newSubItem = new Erp_InventoryReceiptItem(lastRecId, receipt.getRecId(), subItem.getItemType(), pos.getComplimentaryType(), newItem.getRecId(), 0, receiptItems.size() + 1, entryCount, subItem.getInventoryId(), subItem.getUnitId(), newItem.getEmployeeId(), calculatedQuantity, subItem.getOpeningQuantity(), subItem.getLotQuantity(), subItem.getReturnedQuantity(), subItem.getCalcType(), subItem.getUnitPrice(), subItem.getPreviousCostPrice(), subItem.getForexUnitPrice(), subItem.getForexId(), subItem.getVatIncluded(), subItem.getVatRate(), subItem.getVatAmount(), subItem.getVatBaseAmount(), subItem.getDiscountsTotal(), subItem.getItemTotal(), subItem.getExplanation(), subItem.getExplanationCode(), subItem.getIsComplimentary(),
								pos.getComplimentaryType() == DiscountType.Free.getCode(), pos.getComplimentaryType() == DiscountType.Return.getCode(), pos.getComplimentaryType() == DiscountType.Destroy.getCode(), Calendar.getInstance().getTime(), subItem.getUpdatedAt(), false, false, false, subItem.getIsMerged(), subItem.getIsSetMenu(), subItem.getIsChecked());
						receiptItems.add(newSubItem);

						itemList.add(newSubItem);
					}

					newItem.ReceiptItems = itemList.toArray(new Erp_InventoryReceiptItem[itemList.size()]);
				}

				addReceiptItem(newItem);
				// Both records are marked unsynced so that the transferred lines are uploaded.
				receipt.setIsSync(false);
				pos.setIsSync(false);

				// The detail pairs the source Erp_Pos, table, item and employee with the new ones,
				// so the move can be traced.
				Erp_PosTransferDetail transferDetail = new Erp_PosTransferDetail(lastRecId, 2, AppState.getInstance().formatNow("yyyy-MM-dd'T'HH:mm:ss"), AppState.getInstance().getPendingTransfer().getPos().getRecId(), AppState.getInstance().getPendingTransfer().getPos().getTableId(), item.getRecId(), item.getEmployeeId(), pos.getRecId(), pos.getTableId(), newItem.getRecId(), newItem.getEmployeeId(), "", AppState.getInstance().formatNow("yyyy-MM-dd'T'HH:mm:ss"), false);
				transferDetails.add(transferDetail);
			}

			tabHost.setCurrentTab(0);
		}

		adapter = new PosItemAdapter(getContext(), lines);
		listView.setAdapter(adapter);

		updateTotals();
	}

	private void notifyAdapterChanged() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Looper.prepare throws if the thread already has a Looper. That exception is only logged
	 * here.
	 */
	private void prepareLooper() {
		try {
			Looper.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void toggleItemSelected(AdapterView<?> parent, View view, int position, long id) {
		view.setSelected(true);

		OrderItem item = adapter.getItem(position);

		// A position without an item throws here before any state changes.
		Objects.requireNonNull(item);
		if (item.isDark()) {
			item.setDark(false);
		} else {
			item.setDark(true);
		}

		// The adapter is only notified on the UI thread.
		getActivity().runOnUiThread(() -> notifyAdapterChanged());
	}

	private void printReceipt() {
		boolean askPrinter = AppState.getInstance().getPreferences().getBoolean("key_bank_statement_ask_printer", false);
		// Single-element arrays let the anonymous callback write back values that the method then
		// reads.
		final String[] selectedPrinter = {""};

		// The printer is only asked for when the preference is on and printers are listed.
		// Otherwise PrinterName is sent empty.
		if (SessionManager.getInstance().getSession().PrinterList.size() > 0 && askPrinter) {
			PrinterDialog printerDialog = new PrinterDialog(SessionManager.getInstance().getSession().PrinterList);
			final boolean[] dialogCancelled = {false};

			printerDialog.callback = new ResultListener() {
				@Override
				public void onStart() {
					dialogCancelled[0] = true;
				}

				@Override
				public void onResult(Object printerName) {
					selectedPrinter[0] = printerName.toString();
					dialogCancelled[0] = false;
				}
			};
			printerDialog.showAndLoop(supportFragmentManager, "");

			if (dialogCancelled[0]) {
				return;
			}
		}

		progressDialog.show();

		NotificationActivity activity = (NotificationActivity) getActivity();

		JsonObject params = new JsonObject();

		params.addProperty("PosId", pos.getRecId());
		params.addProperty("PrinterName", selectedPrinter[0]);

		Call<ReturnObject<PostResultModel>> apiCall = new ApiClient<>(AccountSummaryService.class, null, 60).getService().postAccountSummary(params);

		try {
			// Errors raised by the call itself arrive in onFailure. Only exceptions thrown
			// synchronously by enqueue reach the catch below.
			apiCall.enqueue(new Callback<ReturnObject<PostResultModel>>() {
				@Override
				public void onFailure(Call<ReturnObject<PostResultModel>> call, final Throwable t) {
					progressDialog.dismiss();

					getActivity().runOnUiThread(() -> showError(t));
				}

				private void showError(final Throwable t) {
					showMessageDialog(getString(R.string.Error), t.getMessage());
				}

				@Override
				public void onResponse(Call<ReturnObject<PostResultModel>> call, Response<ReturnObject<PostResultModel>> apiResponse) {
					progressDialog.dismiss();

					// Status 203 is reported with its own message before the body is read.
					if (apiResponse != null && apiResponse.code() == 203) {
						activity.showMessageDialog(getContext().getString(R.string.warning), getContext().getString(R.string.Error203));
						return;
					}

					if (apiResponse != null && apiResponse.body() != null && apiResponse.body().Return != null) {
						PostResultModel returnObject = apiResponse.body().Return;
						// Any Status other than 1 counts as a failure and shows the server's
						// ErrorMessage.
						if (returnObject.Status != 1) {
							activity.showMessageDialog(getContext().getString(R.string.Error), returnObject.ErrorMessage);
						} else {
							pos.setIsPrinted(true);
							// The printed flag is saved at once, and the id returned by save is
							// kept on the entity.
							pos.setId(pos.save());
							Toast.makeText(activity, getContext().getString(R.string.Success), Toast.LENGTH_SHORT).show();
						}
					} else {
						activity.showMessageDialog(getContext().getString(R.string.warning), getContext().getString(R.string.Exception) + apiResponse.code());
					}
				}
			});

		} catch (Exception e) {
			progressDialog.dismiss();

			if (e.getMessage() != null) {
				Log.e("Hata", "Code : 47, Hata: " + e);
			}
			e.printStackTrace();
			activity.showMessageDialog(getContext().getString(R.string.Error), e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private void onAcceptClick(View view) {
		saveOrder();
	}

    private void saveOrder() {
        if (!AppState.getInstance().hasRight("OrderProcessing")) {
            showMessageDialog(getString(R.string.warning), getString(R.string.key_order_processing_user_rigth));
            return;
        }
        // Everything below runs under a static lock that every instance of this fragment shares,
        // so two saves never interleave their database writes. isBusy also drops a repeated tap
        // while a save is still running.
        synchronized (lock) {
            // With this sales type, saving goes through the loyalty check and returns before
            // anything is written.
            if (salesType == 101) {
                checkLoyalty();
                return;
            }
            if (isBusy)
                return;
            isBusy = true;
            loadingDialog.show();
            vibrateFor(100);

            // Take over the record ids already stored in the database for this receipt
            if (pos.getRecId() < 0L && pos.getId() != null) {
                Erp_Pos existingPos = SugarRecord.findById(Erp_Pos.class, pos.getId());
                if (existingPos != null && existingPos.getRecId() > 0L) {
                    pos.setIsSync(true);
                    pos.setIsSync(false);
                    pos.setRecId(existingPos.getRecId());
                    Erp_InventoryReceipt existingReceipt = SugarRecord.findById(Erp_InventoryReceipt.class, receipt.getId());
                    if (existingReceipt != null) {
                        receipt.setIsSync(true);
                        receipt.setIsSync(false);
                        receipt.setPosReceiptId(existingPos.getRecId());
                        receipt.setRecId(existingReceipt.getRecId());
                        for (Erp_InventoryReceiptItem item : receiptItems) {
                            Erp_InventoryReceiptItem existingItem = SugarRecord.findById(Erp_InventoryReceiptItem.class, item.getId());
                            if (existingItem != null) {
                                item.setRecId(existingItem.getRecId());
                            }
                            // A line whose receipt link differs from the receipt's RecId is
                            // repointed to it, so the line stays attached after the receipt takes
                            // over the stored id.
                            if (item.getInventoryReceiptId() != receipt.getRecId()) {
                                item.setIsSync(true);
                                item.setIsSync(false);
                                item.setInventoryReceiptId(receipt.getRecId());
                            }
                        }
                    }
                }
            }

            // Generate unique IDs for records that have none
            if (pos.getUniqueId() == null || pos.getUniqueId().isEmpty())
                pos.setUniqueId(UUID.randomUUID().toString().toUpperCase());
            if (receipt.getUniqueId() == null || receipt.getUniqueId().isEmpty())
                receipt.setUniqueId(UUID.randomUUID().toString().toUpperCase());

            // Save line items
            for (Erp_InventoryReceiptItem item : receiptItems) {
                // A line gets an upper-case UUID only if it has none, so existing unique ids are
                // kept.
                if (item.getUniqueId() == null || item.getUniqueId().isEmpty())
                    item.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                // save() returns the row id. Storing it makes the next save update this row and
                // not insert a second one.
                item.setId(item.save());
            }

            // Save transfer details
            for (Erp_PosTransferDetail transfer : transferDetails) {
                // Same as for lines: keep the returned row id so later saves update the row.
                transfer.setId(transfer.save());
            }

            // Apply the quantity adjustments to the items of the previous receipt
            if (AppState.getInstance().getPendingTransfer() != null && AppState.getInstance().getPendingTransfer().getTransferType() == 2) {
                // A pending transfer of type 2 carries an earlier receipt's pos, receipt and items,
                // plus the quantity adjustments made against them. They are applied and saved
                // before the new receipt.
                Erp_Pos prevPos = AppState.getInstance().getPendingTransfer().getPos();
                Erp_InventoryReceipt prevReceipt = AppState.getInstance().getPendingTransfer().getReceipt();

                for (ItemAdjustment adjustment : AppState.getInstance().getPendingTransfer().getEntries()) {
                    Erp_InventoryReceiptItem oldItem = null;
                    for (Erp_InventoryReceiptItem item : AppState.getInstance().getPendingTransfer().getItems()) {
                        // Adjustments are matched to items by RecId. An adjustment with no
                        // matching item is skipped.
                        if (adjustment.recId == item.getRecId()) {
                            oldItem = item;
                            break;
                        }
                    }
                    if (oldItem != null) {
                        // Removing the full quantity flags the item and its kit components as
                        // deleted, and the rows stay, so the deletion can still be synced.
                        if (adjustment.quantity == adjustment.amount) {
                            oldItem.setIsDeleted(true);
                            oldItem.setIsSync(false);
                            if (oldItem.getUniqueId() == null || oldItem.getUniqueId().isEmpty())
                                oldItem.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                            oldItem.setId(oldItem.save());
                            Erp_InventoryReceiptItem[] oldKits = oldItem.ReceiptItems;
                            if (oldKits != null && oldKits.length > 0) {
                                for (Erp_InventoryReceiptItem kit : oldKits) {
                                    kit.setIsDeleted(true);
                                    kit.setIsSync(false);
                                    if (kit.getUniqueId() == null || kit.getUniqueId().isEmpty())
                                        kit.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                                    kit.setId(kit.save());
                                }
                            }
                        } else {
                            // A partial removal keeps the rest. For example, original 5 with 2
                            // removed leaves 3.
                            oldItem.setQuantity(adjustment.quantity - adjustment.amount);
                            oldItem.setItemTotal(oldItem.getQuantity() * oldItem.getUnitPrice());
                            oldItem.setIsSync(false);
                            if (oldItem.getUniqueId() == null || oldItem.getUniqueId().isEmpty())
                                oldItem.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                            oldItem.setId(oldItem.save());
                            Erp_InventoryReceiptItem[] oldKits = oldItem.ReceiptItems;
                            if (oldKits != null && oldKits.length > 0) {
                                for (Erp_InventoryReceiptItem kit : oldKits) {
                                    // Kit quantities are rescaled to the new item quantity:
                                    // quantity per original unit times the remaining units. For
                                    // example, 10 for an item of 5 units becomes 2 × 3 = 6 once 3
                                    // units remain.
                                    kit.setQuantity((kit.getQuantity() / adjustment.quantity) * oldItem.getQuantity());
                                    kit.setIsSync(false);
                                    if (kit.getUniqueId() == null || kit.getUniqueId().isEmpty())
                                        kit.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                                    kit.setId(kit.save());
                                }
                            }
                        }
                    }
                }
                if (prevPos != null && prevReceipt != null) {
                    long receiptId = prevReceipt.getRecId();
                    // Only lines with ITEM_TYPE 1 count here, and only if neither deletion flag is
                    // set. A null in these columns counts as 0.
                    List<Erp_InventoryReceiptItem> prevItems = SugarRecord.find(Erp_InventoryReceiptItem.class, "ifnull(ITEM_TYPE, 0) = 1 and ifnull(IS_DELETE, 0)=0 and ifnull(IS_DELETED, 0)=0 and INVENTORY_RECEIPT_ID=" + receiptId, null, null, "ENTRY_COUNT Asc, ITEM_ORDER_NO Asc", null);
                    double discounts = prevPos.getDiscountsTotalGross();
                    float totalGross = 0.0f;
                    for (Erp_InventoryReceiptItem item : prevItems) {
                        // Destroy and Return lines subtract their total and all other lines add
                        // it. For example, 40 + 15 with a returned 10 gives 45.
                        totalGross += item.getComplimentaryType() == DiscountType.Destroy.getCode() || item.getComplimentaryType() == DiscountType.Return.getCode() ? -item.getItemTotal() : item.getItemTotal();
                    }
                    prevPos.setIsSync(false);
                    // The grand total is the line sum minus the pos discount total, e.g. 45 − 5 =
                    // 40. The result passes through float, so it carries float precision.
                    double posGrandTotal = (float) (totalGross - discounts);
                    prevPos.setGrandTotal(posGrandTotal);
                    // If the earlier receipt has no lines left, its pos is marked deleted.
                    if (prevItems.size() == 0)
                        prevPos.setIsDeleted(true);
                    if (prevPos.getUniqueId() == null || prevPos.getUniqueId().isEmpty())
                        prevPos.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                    prevReceipt.setIsSync(false);
                    prevReceipt.setGrandTotal(posGrandTotal);
                    if (prevReceipt.getUniqueId() == null || prevReceipt.getUniqueId().isEmpty())
                        prevReceipt.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                    prevPos.setId(prevPos.save());
                    prevReceipt.setId(prevReceipt.save());
                }
                // Clearing the pending transfer ends type 2, so the next save does not apply the same
                // adjustments again.
                AppState.getInstance().setPendingTransfer(null);
            }

            // The receipt and the pos are saved after their lines and transfers.
            receipt.setId(receipt.save());
            pos.setId(pos.save());
            loadingDialog.dismiss();
            isBusy = false;
            // The table plan with all tables opens only when the IsFollowTableWithCard parameter
            // equals exactly "True". Otherwise the screen goes back.
            Erp_Parameter isFollowTableWithCard = Select.from(Erp_Parameter.class).where(Condition.prop("PARAMETER_NAME").eq("IsFollowTableWithCard")).first();
            if (isFollowTableWithCard != null && isFollowTableWithCard.getParameterValue().equals("True")) {
                FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                transaction.replace(R.id.content_frame, new TablePlanFragment(TableFilter.AllTables));
                transaction.commit();
            } else
                requireActivity().onBackPressed();
        }
    }

    private void onLoyaltyButtonClick(View v) {
        checkLoyalty();
    }

    private void payWithLoyaltyCard() {
        Call<ReturnObject<LoyalityCardModel>> call;
        final NotificationActivity activity = (NotificationActivity) getActivity();
        ApiClient<LoyalityCardInfoService> methodHelper = new ApiClient<>(LoyalityCardInfoService.class, null, 120);
        // A card already loaded is queried by its ProxyNo, and otherwise by the card id stored on
        // the pos. With neither, no request is made.
        if (loyaltyCard != null) {
            call = methodHelper.getService().postLoyalityCardInfo(loyaltyCard.ProxyNo);
        } else if (pos.getLoyalityCardId() != 0) {
            call = methodHelper.getService().postLoyalityCardInfo(pos.getLoyalityCardId());
        } else
            return;
        call.enqueue(new Callback<ReturnObject<LoyalityCardModel>>() {
            @Override
            public void onFailure(Call<ReturnObject<LoyalityCardModel>> call, final Throwable t) {
                // The failure callback shows its message on the UI thread.
                getActivity().runOnUiThread(() -> showError(t));
            }

            private void showError(final Throwable t) {
                showMessageDialog(getString(R.string.Error), t.getMessage());
            }

            @Override
            public void onResponse(final Call<ReturnObject<LoyalityCardModel>> call, final Response<ReturnObject<LoyalityCardModel>> response) {
                progressDialog.dismiss();
                if (response.body() != null && response.body().Return != null) {
                    loyaltyCard = response.body().Return;
                    // A complimentary card makes the pos Free. Untyped lines become Complimentary.
                    // Lines with another code keep it, but all of them get only the free flag.
                    if (loyaltyCard != null && loyaltyCard.IsComplimentary) {
                        pos.setComplimentaryType(DiscountType.Free.getCode());
                        pos.setIsSync(false);
                        receipt.setIsSync(false);
                        for (Erp_InventoryReceiptItem item : receiptItems) {
                            if (item.getComplimentaryType() == DiscountType.None.getCode())
                                item.setComplimentaryType(DiscountType.Complimentary.getCode());
                            item.setIsFree(true);
                            item.setIsComplimentary(false);
                            item.setIsDestruction(false);
                            item.setIsReturned(false);
                            item.setIsSync(false);
                        }
                        for (OrderItem line : lines) {
                            if (line.getType() == DiscountType.None.getCode())
                                line.setType(DiscountType.Complimentary.getCode());
                            line.setFree(true);
                            line.setSelected(false);
                            line.setDestroyed(false);
                            line.setReturned(false);
                            line.notifyChange();
                        }
                        adapter.items = lines;
                        getActivity().runOnUiThread(() -> refreshAdapterAfterComplimentary());
                        updateTotals();
                    } else if (pos.getComplimentaryType() == DiscountType.Free.getCode()) {
                        pos.setComplimentaryType(DiscountType.None.getCode());
                        pos.setIsSync(false);
                        receipt.setIsSync(false);
                        for (Erp_InventoryReceiptItem item : receiptItems) {
                            if (item.getComplimentaryType() == DiscountType.Complimentary.getCode())
                                item.setComplimentaryType(DiscountType.None.getCode());
                            item.setIsFree(false);
                            item.setIsComplimentary(item.getComplimentaryType() == DiscountType.Complimentary.getCode());
                            item.setIsDestruction(item.getComplimentaryType() == DiscountType.Destroy.getCode());
                            item.setIsReturned(item.getComplimentaryType() == DiscountType.Return.getCode());
                            item.setItemTotal(item.getQuantity() * item.getUnitPrice());
                            item.setIsSync(false);
                        }
                        for (OrderItem line : lines) {
                            if (line.getType() == DiscountType.Complimentary.getCode())
                                line.setType(DiscountType.None.getCode());
                            line.setFree(false);
                            line.setSelected(line.getType() == DiscountType.Complimentary.getCode());
                            line.setDestroyed(line.getType() == DiscountType.Destroy.getCode());
                            line.setReturned(line.getType() == DiscountType.Return.getCode());
                            line.setTotal(line.getCost() * line.getUnitPrice());
                            line.notifyChange();
                        }
                        adapter.items = lines;
                        getActivity().runOnUiThread(() -> refreshAdapterAfterFree());
                        updateTotals();
                    }
                    if (loyaltyCard != null) {
                        if (loyaltyCard.CustomerName != null
                                && !loyaltyCard.CustomerName.isEmpty())
                            requireActivity().setTitle(title + " (" + loyaltyCard.CustomerName + ")");
                    }
                    // Payment starts whenever the response carries a card, whether or not the card
                    // changed the receipt.
                    processPayment(0);
                } else {
                    // An empty body or a null Return shows the invalid-card message, and payment
                    // does not start.
                    activity.showToastOnUiThread(activity.getString(R.string.invalid_customer_card));
                }
            }

            private void refreshAdapterAfterFree() {
                adapter.notifyDataSetChanged();
            }

            private void refreshAdapterAfterComplimentary() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void onAccountButtonClick(View v) {
        linkAccount();
    }

    private void animateToTab(View view) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The status bar height is taken as the screen height minus the measured height of the
        // root view.
        int statusBarHeight = metrics.heightPixels - rootView.getMeasuredHeight();
        int[] cl = new int[2];
        int[] tl = new int[2];
        view.getLocationInWindow(cl);
        receiptCountView.getLocationInWindow(tl);
        // The target is raised by the status bar height and a further 30 pixels, because window
        // coordinates include the status bar.
        cl[1] = cl[1] - statusBarHeight - 30;
        // The moving image is sized like the first tab.
        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(tabHost
                .getTabWidget().getChildTabViewAt(0).getWidth(), tabHost
                .getTabWidget().getChildTabViewAt(0).getHeight());
        ImageView animatedView = new ImageView(getContext());
        animatedView.setImageDrawable(getResources().getDrawable(R.drawable.pos_receipt_light));
        animatedView.setVisibility(View.GONE);
        contentFrame.addView(animatedView, newParams);
        float distanceX = cl[0];
        float distanceY = cl[1];
        animatedView
                .animate()
                .scaleXBy(1)
                .scaleYBy(1)
                .translationX(distanceX)
                .translationY(distanceY)
                .setDuration(0)
                .setListener(new TabHintAnimator(this, animatedView))
                .start();

    }

    private void refreshReceiptList() {
        adapter.notifyDataSetChanged();
    }

    private void onComplimentaryConfirmed(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Only the positive button acts. The pos becomes Complimentary, untyped lines take
                // that code, and every line gets only the complimentary flag.
                pos.setComplimentaryType(DiscountType.Complimentary.getCode());
                pos.setIsSync(false);
                receipt.setIsSync(false);
                for (int i = 0; i < receiptItems.size(); i++) {
                    Erp_InventoryReceiptItem item = receiptItems.get(i);
                    if (item.getComplimentaryType() == DiscountType.None.getCode())
                        item.setComplimentaryType(DiscountType.Complimentary.getCode());
                    item.setIsComplimentary(true);
                    item.setIsFree(false);
                    item.setIsDestruction(false);
                    item.setIsReturned(false);
                    item.setIsSync(false);
                }
                for (int i = 0; i < lines.size(); i++) {
                    OrderItem line = lines.get(i);
                    if (line.getType() == DiscountType.None.getCode())
                        line.setType(DiscountType.Complimentary.getCode());
                    line.setSelected(true);
                    line.setFree(false);
                    line.setDestroyed(false);
                    line.setReturned(false);
                    line.notifyChange();
                }
                adapter.items = lines;
                getActivity().runOnUiThread(() -> refreshReceiptList());
                updateTotals();
                break;
        }
    }

    /**
     * The card dialog opens only when a card has been loaded. Otherwise the invalid-card warning
     * is shown.
     */
    private void showLoyaltyCardDialog() {
        if (loyaltyCard != null) {
            LoyaltyCardFragment cardFragment = new LoyaltyCardFragment(loyaltyCard);
            cardFragment.show(supportFragmentManager, "LoyalityCardFragment");
        } else
            showMessageDialog(getString(R.string.warning), getString(R.string.invalid_customer_card));
    }

    private void refreshItemList() {
        adapter.notifyDataSetChanged();
    }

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
                hasMultipleLines = false,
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
                if(itemCount > 1 && !hasMultipleLines)
                    hasMultipleLines=true;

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
                line.notifyChange();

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
            if(loyaltyCardEnabled) {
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
            if(!isComplimentary && !isDestroy && !isReturn && !hasMultipleLines){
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

            if(!isReturn && !isDestroy && !hasMultipleLines && !isTransferrableMenuForMars){
                // get(0) is valid because this branch needs at least one selected line, and
                // hasMultipleLines false means exactly one. The label offers cancel if
                // that line is already free or complimentary.
                style = selectedLines.get(0).isFreeOrComplimentary() ? R.string.complimentaryCancel : R.string.complimentary;
                actionMenu.getMenu().add(0, ReceiptOperation.Complimentary.getCode(), ReceiptOperation.Complimentary.getType(), getString(style));
            }

            // Return and Destroy exclude each other: each is hidden when a selected line has the
            // other type. Each offers its cancel text when the line already has its own type.
            if(!isDestroy && !isTransferrableMenuForMars && !isNewMenu && !isComplimentary && !hasMultipleLines){
                style = selectedLines.get(0).getType() == DiscountType.Return.getCode() ? R.string.returnCancelTitle : R.string.returnTitle;
                actionMenu.getMenu().add(0, ReceiptOperation.Return.getCode(), ReceiptOperation.Return.getType(), getString(style));
            }

            if(!isReturn && !isTransferrableMenuForMars && !isNewMenu && !isComplimentary && !hasMultipleLines){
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
            if(isNewMenu && !isExistingMenu && (isReady || hasDetailMenu) && !hasMultipleLines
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
                line.setFree(false);
                // These use the same type tests as the receipt item flags above: free with
                // free, selected with complimentary, destroyed with destroy, returned with
                // return.
                line.setSelected(line.getType() == DiscountType.Complimentary.getCode());
                line.setDestroyed(line.getType() == DiscountType.Destroy.getCode());
                line.setReturned(line.getType() == DiscountType.Return.getCode());

                // The line total is the cost times the unit price, not the receipt item's quantity
                // times unit price.
                line.setTotal(line.getCost() * line.getUnitPrice());
                line.notifyChange();
            }

            adapter.items = lines;

            // runOnUiThread runs at once on the UI thread and is queued otherwise. So updateTotals
            // can run before the list is redrawn.
            PosReceiptFragment.this.getActivity().runOnUiThread(() -> PosReceiptFragment.this.refreshItemList());
            updateTotals();
        }
    }

    /**
     * Opens the loyalty card reader when loyalty cards are on and does nothing otherwise. Type 1
     * continues to payWithLoyaltyCard after the price step.
     */
    private void showLoyaltyCardReader(int type) {
         if (loyaltyCardEnabled) {
             Erp_Parameter compulsoryRead = Select.from(Erp_Parameter.class)
                    .where(Condition.prop("PARAMETER_NAME").eq("CompulsoryReadLoyalityCard")).first();

             CardReaderDialog cardReader = new CardReaderDialog();
             // The compulsory-read parameter must equal "True" exactly. Then auto read is turned
             // off and the listener's onStart leaves the screen; a missing parameter counts as not
             // compulsory.
             if (compulsoryRead != null && compulsoryRead.getParameterValue().equals("True"))
                 cardReader.setAutoRead(false);

            cardReader.show(supportFragmentManager, "readLoyalityCardFragment");
            cardReader.callback = new ResultListener() {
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
                            line.setFree(true);
                            line.setSelected(false);
                            line.setDestroyed(false);
                            line.setReturned(false);

                            line.notifyChange();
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
                            line.setFree(false);
                            line.setSelected(line.getType() == DiscountType.Complimentary.getCode());
                            line.setDestroyed(line.getType() == DiscountType.Destroy.getCode());
                            line.setReturned(line.getType() == DiscountType.Return.getCode());

                            line.setTotal(line.getCost() * line.getUnitPrice());
                            line.notifyChange();
                        }

                        adapter.items = lines;

                        PosReceiptFragment.this.getActivity().runOnUiThread(() -> adapter.notifyDataSetChanged());
                        updateTotals();
                    }

                    // The customer name is appended to the title only when it is non-empty.
                    if (loyaltyCard != null && loyaltyCard.CustomerName != null && !loyaltyCard.CustomerName.isEmpty()) {
                        requireActivity().setTitle(title + " (" + loyaltyCard.CustomerName + ")");
                    }

                    // The card id, current account and card code are copied onto the pos before
                    // any repricing, so new prices are calculated with them in place.
                    if (pos != null && loyaltyCard != null) {
                        pos.setLoyalityCardId(loyaltyCard.RecId);
                        pos.setCurrentAccountId(loyaltyCard.CurrentAccountId);
                        pos.setLoyalityCardCode(loyaltyCard.LoyalityCardCode);

                        // With no receipt items there is nothing to reprice, and type 1 goes
                        // straight to payWithLoyaltyCard.
                        if (receiptItems.size() > 0) {
                            // The UpdateInventoryPriceWhenChangeCustomer parameter picks the
                            // repricing mode. "1" asks first, "2" reprices without asking, and a
                            // missing parameter also asks. Any other value reprices nothing and
                            // never reaches payWithLoyaltyCard, even for type 1.
                            Erp_Parameter updatePriceWhenChangeCustomerParameter =
                                    Select.from(Erp_Parameter.class)
                                            .where(Condition.prop("PARAMETER_NAME").
                                                    eq("UpdateInventoryPriceWhenChangeCustomer")).first();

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
                                                            // A positive forex id means a forex price. The unit
                                                            // price is the forex amount times the current rate,
                                                            // e.g. 10 at rate 30 gives 300, and with quantity 2
                                                            // the total is 600. A rate of zero or less sets both
                                                            // to 0, while the forex amount is still stored.
                                                            if (priceInfo.forexId > 0) {
                                                                double rate = getForexRate(Calendar.getInstance().getTime(),
                                                                        priceInfo.forexId);
                                                                double amount = rate > 0.0 ? priceInfo.amount * rate : 0.0;
                                                                receiptItem.setUnitPrice(amount);
                                                                receiptItem.setForexUnitPrice(priceInfo.amount);
                                                                receiptItem.setForexId(priceInfo.forexId);
                                                                receiptItem.setCalcType((short) 2);
                                                                receiptItem.setItemTotal(amount * receiptItem.getQuantity());
                                                            } else {
                                                                // Without a forex id the amount is used directly as
                                                                // the unit price with calc type 0, e.g. 15 x 4 = 60.
                                                                receiptItem.setCalcType((short) 0);
                                                                receiptItem.setUnitPrice(priceInfo.amount);
                                                                receiptItem.setItemTotal(priceInfo.amount * receiptItem.getQuantity());
                                                            }

                                                            // The VAT-included flag follows the calculated
                                                            // price, even when only the unit price changed.
                                                            receiptItem.setVatIncluded(priceInfo.vatIncluded);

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

                                                    // Type 1 continues to payWithLoyaltyCard whether the
                                                    // user accepts the repricing or declines it.
                                                    if (type == 1)
                                                        payWithLoyaltyCard();
                                                }else {
                                                    if (type == 1)
                                                        payWithLoyaltyCard();
                                                }
                                            });
                                }else if (updatePriceWhenChangeCustomerParameter.getParameterValue().equals("2")) {
                                    for (Erp_InventoryReceiptItem receiptItem : receiptItems) {
                                        ChargeInfo priceInfo = calculatePrice(receiptItem.getInventoryId(), receiptItem.getLotQuantity(), receiptItem.getInsertedAt());

                                        if (priceInfo.amount > 0.0) {
                                            if (priceInfo.forexId > 0) {
                                                double rate = getForexRate(Calendar.getInstance().getTime(),
                                                        priceInfo.forexId);
                                                double amount = rate > 0.0 ? priceInfo.amount * rate : 0.0;
                                                receiptItem.setUnitPrice(amount);
                                                receiptItem.setForexUnitPrice(priceInfo.amount);
                                                receiptItem.setForexId(priceInfo.forexId);
                                                receiptItem.setCalcType((short) 2);
                                                receiptItem.setItemTotal(amount * receiptItem.getQuantity());
                                            } else {
                                                receiptItem.setCalcType((short) 0);
                                                receiptItem.setUnitPrice(priceInfo.amount);
                                                receiptItem.setItemTotal(priceInfo.amount * receiptItem.getQuantity());
                                            }

                                            receiptItem.setVatIncluded(priceInfo.vatIncluded);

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
                                        payWithLoyaltyCard();
                                }
                            }else {
                                showConfirmDialog(getString(R.string.warning),
                                        getString(R.string.price_update_question),
                                        (dialog, which) -> {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                for (Erp_InventoryReceiptItem receiptItem : receiptItems) {
                                                    ChargeInfo priceInfo = calculatePrice(receiptItem.getInventoryId(), receiptItem.getLotQuantity(), receiptItem.getInsertedAt());

                                                    if (priceInfo.amount > 0.0) {
                                                        if (priceInfo.forexId > 0) {
                                                            double rate = getForexRate(Calendar.getInstance().getTime(),
                                                                    priceInfo.forexId);
                                                            double amount = rate > 0.0 ? priceInfo.amount * rate : 0.0;
                                                            receiptItem.setUnitPrice(amount);
                                                            receiptItem.setForexUnitPrice(priceInfo.amount);
                                                            receiptItem.setForexId(priceInfo.forexId);
                                                            receiptItem.setCalcType((short) 2);
                                                            receiptItem.setItemTotal(amount * receiptItem.getQuantity());
                                                        } else {
                                                            receiptItem.setCalcType((short) 0);
                                                            receiptItem.setUnitPrice(priceInfo.amount);
                                                            receiptItem.setItemTotal(priceInfo.amount * receiptItem.getQuantity());
                                                        }

                                                        receiptItem.setVatIncluded(priceInfo.vatIncluded);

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
                                                    payWithLoyaltyCard();
                                            }else {
                                                if (type == 1)
                                                    payWithLoyaltyCard();
                                            }
                                        });
                            }
                        }else {
                            if (type == 1)
                                payWithLoyaltyCard();
                        }
                    }

                    // The keyboard is hidden after every result, including a null card.
                    InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }

                @Override
                public void onStart() {
                        // Reading a card is compulsory: leave the screen without one
                        if (compulsoryRead != null && compulsoryRead.getParameterValue().equals("True"))
                            getActivity().onBackPressed();
                }
            };
        }
    }

    private void showTableReader(int flag) {
        final CardReaderDialog tableReaderFragment = new CardReaderDialog();
        tableReaderFragment.show(supportFragmentManager, "tableReaderFragment");
        tableReaderFragment.setCancelable(false);
        tableReaderFragment.callback = new ResultListener() {
            @Override
            public void onStart() {
                // Starting the card reader triggers the host activity's back handling.
                getActivity().onBackPressed();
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

                        oi.setFree(true);
                        oi.setSelected(false);
                        oi.setDestroyed(false);
                        oi.setReturned(false);
                        oi.notifyChange();
                    }

                    adapter.items = lines;
                    getActivity().runOnUiThread(() -> notifyAdapterComplimentary());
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

                        oi.setFree(false);
                        oi.setSelected(oi.getType()==DiscountType.Complimentary.getCode());
                        oi.setDestroyed(oi.getType()==DiscountType.Destroy.getCode());
                        oi.setReturned(oi.getType()==DiscountType.Return.getCode());
                        // Cost is multiplied here as the line quantity. onDestructionConfirmed
                        // sets cost from the receipt item's quantity.
                        oi.setTotal(oi.getCost()*oi.getUnitPrice());
                        oi.notifyChange();
                    }

                    adapter.items = lines;
                    getActivity().runOnUiThread(() -> notifyAdapterFree());
                    updateTotals();

                }

                // The customer name is appended to the title only when the card has a non-empty
                // name.
                if(loyaltyCard != null && loyaltyCard.CustomerName != null && !loyaltyCard.CustomerName.isEmpty()) {
                    requireActivity().setTitle(title + " (" + loyaltyCard.CustomerName + ")");
                }
                if(pos!=null && loyaltyCard!=null)
                {
                    pos.setTableFollowCardId(loyaltyCard.RecId);
                    pos.setCurrentAccountId(loyaltyCard.CurrentAccountId);
                    pos.setTableFollowCardCode(loyaltyCard.LoyalityCardCode);

                    int updateCode = 0;

                    if (receiptItems.size() > 0) {
                        Erp_Parameter updateInventoryPriceWhenChangeCustomer = Select.from(Erp_Parameter.class).where(Condition.prop("PARAMETER_NAME").eq("UpdateInventoryPriceWhenChangeCustomer")).first();
                        if(updateInventoryPriceWhenChangeCustomer!=null) {
                            // Only the exact values "1" (ask first) and "2" (reprice without
                            // asking) are acted on. Any other value leaves updateCode at 0, so
                            // nothing is repriced and payWithLoyaltyCard is not called even when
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
                            showConfirmDialog(getString(R.string.warning), getString(R.string.price_update_question), onClickListener);
                        }
                        else
                        if(updateCode==2)
                        {
                            for (Erp_InventoryReceiptItem receiptItem : receiptItems) {
                                // Only items with a positive calculated amount are repriced. The
                                // others keep their existing unit price and total.
                                ChargeInfo chargeInfo = calculatePrice(receiptItem.getInventoryId(), receiptItem.getLotQuantity(), receiptItem.getInsertedAt());
                                if (chargeInfo.amount > 0) {
                                    // A positive forex id marks a foreign-currency price. The
                                    // amount is converted at the current rate. Example: amount 10
                                    // at rate 30 gives unit price 300, and with quantity 2 an item
                                    // total of 600. A rate of 0 or less sets the unit price to 0.
                                    if (chargeInfo.forexId > 0) {
                                        double rate = getForexRate(Calendar.getInstance().getTime(), chargeInfo.forexId);
                                        receiptItem.setUnitPrice(rate > 0 ? chargeInfo.amount * rate : 0);
                                        receiptItem.setForexUnitPrice(chargeInfo.amount);
                                        receiptItem.setForexId(chargeInfo.forexId);
                                        receiptItem.setCalcType((short) 2);
                                        // The total is computed after the unit price is set,
                                        // because it reads the price back from the item.
                                        receiptItem.setItemTotal(receiptItem.getUnitPrice() * receiptItem.getQuantity());
                                    } else {
                                        receiptItem.setCalcType((short) 0);
                                        receiptItem.setUnitPrice(chargeInfo.amount);
                                        receiptItem.setItemTotal(receiptItem.getUnitPrice() * receiptItem.getQuantity());
                                    }

                                    receiptItem.setVatIncluded(chargeInfo.vatIncluded);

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

                            // With flag 1, payWithLoyaltyCard follows the repricing. In the dialog
                            // paths it runs on either button.
                            if(flag==1) payWithLoyaltyCard();
                        }
                        else
                        if(updateCode==3)
                        {
                            DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> applyPriceUpdateDefault(flag,dialogInterface,i);
                            showConfirmDialog(getString(R.string.warning), getString(R.string.price_update_question), onClickListener);
                        }


                    } else {
                        if(flag==1) payWithLoyaltyCard();
                    }
                }
                // Hides the soft keyboard after every card result, whether or not a card was
                // returned.
                InputMethodManager inputMethodManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(requireView().getWindowToken(), 0);
            }

            private void notifyAdapterComplimentary() {
                adapter.notifyDataSetChanged();
            }

            private void notifyAdapterFree() {
                adapter.notifyDataSetChanged();
            }

            // Reprices every item on the positive button. Both answers then continue with
            // payWithLoyaltyCard when flag is 1.
            private void applyPriceUpdate(int flag, DialogInterface dialogInterface, int i) {
                if (i  == DialogInterface.BUTTON_POSITIVE){
                    for (Erp_InventoryReceiptItem receiptItem : receiptItems) {
                        ChargeInfo chargeInfo = calculatePrice(receiptItem.getInventoryId(), receiptItem.getLotQuantity(), receiptItem.getInsertedAt());
                        if (chargeInfo.amount > 0) {
                            if (chargeInfo.forexId > 0) {
                                double rate = getForexRate(Calendar.getInstance().getTime(), chargeInfo.forexId);
                                receiptItem.setUnitPrice(rate > 0 ? chargeInfo.amount * rate : 0);
                                receiptItem.setForexUnitPrice(chargeInfo.amount);
                                receiptItem.setForexId(chargeInfo.forexId);
                                receiptItem.setCalcType((short) 2);
                                receiptItem.setItemTotal(receiptItem.getUnitPrice() * receiptItem.getQuantity());
                            } else {
                                receiptItem.setCalcType((short) 0);
                                receiptItem.setUnitPrice(chargeInfo.amount);
                                receiptItem.setItemTotal(receiptItem.getUnitPrice() * receiptItem.getQuantity());
                            }

                            receiptItem.setVatIncluded(chargeInfo.vatIncluded);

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

                    if(flag==1) payWithLoyaltyCard();
                }
                else {
                    if(flag==1) payWithLoyaltyCard();
                }
            }

            // Handler used when no parameter row exists. It behaves the same way as
            // applyPriceUpdate.
            private void applyPriceUpdateDefault(int flag, DialogInterface dialogInterface, int i) {
                if (i  == DialogInterface.BUTTON_POSITIVE){
                    for (Erp_InventoryReceiptItem receiptItem : receiptItems) {
                        ChargeInfo chargeInfo = calculatePrice(receiptItem.getInventoryId(), receiptItem.getLotQuantity(), receiptItem.getInsertedAt());
                        if (chargeInfo.amount > 0) {
                            if (chargeInfo.forexId > 0) {
                                double rate = getForexRate(Calendar.getInstance().getTime(), chargeInfo.forexId);
                                receiptItem.setUnitPrice(rate > 0 ? chargeInfo.amount * rate : 0);
                                receiptItem.setForexUnitPrice(chargeInfo.amount);
                                receiptItem.setForexId(chargeInfo.forexId);
                                receiptItem.setCalcType((short) 2);
                                receiptItem.setItemTotal(receiptItem.getUnitPrice() * receiptItem.getQuantity());
                            } else {
                                receiptItem.setCalcType((short) 0);
                                receiptItem.setUnitPrice(chargeInfo.amount);
                                receiptItem.setItemTotal(receiptItem.getUnitPrice() * receiptItem.getQuantity());
                            }

                            receiptItem.setVatIncluded(chargeInfo.vatIncluded);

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

                    if(flag==1) payWithLoyaltyCard();
                }
                else {
                    if(flag==1) payWithLoyaltyCard();
                }
            }

        };
    }

    /**
     * Printing is allowed only once pos has been synchronized. Otherwise a warning is shown and
     * nothing is printed.
     */
    private void confirmSync(DialogInterface dialogInterface,int select)  {
        if (select  == DialogInterface.BUTTON_POSITIVE){
            if (pos.getIsSync()){
                printReceipt();
            }else{
                showMessageDialog(getContext().getString(R.string.warning), getContext().getString(R.string.NotSynchronizedException));
            }
        }
    }
    private void refreshAfterReturn() {
        adapter.notifyDataSetChanged();
    }
    @SuppressLint("SetTextI18n")
    final void updateTotals() {
        countedQuantity = 0;
        receiptTotal = 0;
        if (pos == null) return;
        for (OrderItem oi : lines) {

            if ((oi.isFreeOrComplimentary()) || oi.isFree()) {
                countedQuantity += oi.getQuantity();
            }
            else
            {
                if(oi.getType()!=DiscountType.Destroy.getCode() && oi.getType()!=DiscountType.Return.getCode()) {
                    countedQuantity += oi.getQuantity();
                    receiptTotal += oi.getTotal();
                }
                oi.setDark(false);
            }
        }

        // Discounts and service are applied once per receipt, after the line loop. When every line
        // is in stock, as in free mode, the total is just service minus discounts.
        receiptTotal -= pos.getDiscountsTotalGross();
        receiptTotal += pos.getServiceAmount();

        receiptCountView.setText(String.valueOf(countedQuantity));

        if(pos!=null) pos.setGrandTotal(receiptTotal);
        if(receipt!=null) receipt.setGrandTotal(receiptTotal);

        clearItemFlags();

        if (salesType == 101) {
            // %.2f uses the default locale, so the decimal separator follows the device settings.
            acceptButton.setText(getString(R.string.key_limited_usage)+" ("+String.format("%.2f", receiptTotal)+")");
        } else {
            acceptButton.setText(getString(R.string.approve)+" ("+String.format("%.2f", receiptTotal)+")");
        }
    }
    /**
     * The return line is marked deleted rather than removed from storage, so the flag has to reach
     * sync. The parent is found by this line's getSourceItemId value.
     */
    private void onReturnConfirmed(final OrderItem orderItem, Erp_InventoryReceiptItem receiptItem, DialogInterface dialogInterface, int select) {
        Erp_InventoryReceiptItem parentReceiptItem;
        if (select  == DialogInterface.BUTTON_POSITIVE){
            parentReceiptItem = findReceiptItem(orderItem.getSourceItemId());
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
                    pitem.setReturned(false);
                    pitem.setReturnQuantity(parentReceiptItem.getReturnedQuantity());
                    pitem.setTotal((pitem.getCost()-parentReceiptItem.getReturnedQuantity())*pitem.getUnitPrice());
                }
            }
            pos.setIsSync(false);
            receipt.setIsSync(false);
            adapter.items = lines;
            getActivity().runOnUiThread(() -> refreshAfterReturn());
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
        if (select  == DialogInterface.BUTTON_POSITIVE){

            lineToDelete = findReceiptItem(orderItem.getSourceItemId());

            if(lineToDelete!=null)
            {
                receiptItem.setIsDelete(true);
                receiptItem.setIsSync(false);
                lines.remove(orderItem);

                lineToDelete.setIsDestruction(false);
                lineToDelete.setQuantity(lineToDelete.getQuantity() + orderItem.getCost());
                lineToDelete.setItemTotal(lineToDelete.getQuantity() * lineToDelete.getUnitPrice());
                lineToDelete.setIsSync(false);
                OrderItem pitem = findReceiptLine(lineToDelete.getRecId());
                if(pitem!=null)
                {
                    pitem.setDestroyed(false);
                    pitem.setCost(lineToDelete.getQuantity());
                    pitem.setQuantity(pitem.getCost());
                    pitem.setTotal(pitem.getUnitPrice() * pitem.getCost());
                }

            }
            else
            {
                receiptItem.setIsDestruction(false);
                receiptItem.setComplimentaryType(DiscountType.None.getCode());
                receiptItem.setReturnedQuantity(0);
                receiptItem.setIsSync(false);

                orderItem.setDestroyed(false);
                orderItem.setType(DiscountType.None.getCode());
                orderItem.setReturnQuantity(0);
                // Cost and quantity are both restored from the stored item's quantity.
                orderItem.setCost(receiptItem.getQuantity());
                orderItem.setQuantity(receiptItem.getQuantity());
                orderItem.setTotal(orderItem.getCost() * orderItem.getUnitPrice());
            }

            pos.setIsSync(false);
            receipt.setIsSync(false);
            adapter.items = lines;
            getActivity().runOnUiThread(() -> refreshAfterDestruction());
            updateTotals();
        }
    }
    private void refreshAfterCancel() {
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
                    setMenuFragment.showAndLoop(supportFragmentManager, "setMenuFragment");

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

                    List<Erp_MenuItem> parentItems = SugarRecord.find(Erp_MenuItem.class, "REC_ID=?", new String[]{item.getParentItemId() + ""});
                    // Looks for MENU_TYPE 4 rows under the item, its parent or its grandparent.
                    // When the parent row is missing, 0 stands in for the grandparent.
                    String filter = "ifnull(MENU_TYPE,0)=4 and (PARENT_ITEM_ID="
                            + item.getRecId() + " or PARENT_ITEM_ID="
                            + item.getParentItemId() + " or PARENT_ITEM_ID="
                            + ((parentItems != null && parentItems.size() > 0) ? parentItems.get(0).getParentItemId() : 0L)
                            + ")";
                    List<Erp_MenuItem> menuItems = SugarRecord.find(Erp_MenuItem.class, filter);

                    if (menuItems.size() == 0)
                        menuItems = SugarRecord.find(Erp_MenuItem.class, "ifnull(MENU_TYPE,0)=4 and (SET_MENU_OR_ADDITIONAL_INVENTORY_ID=" + item.getInventoryId() + " or INVENTORY_GROUP_ID=" + (item.getGroupId() == 0 ? -1 : item.getGroupId()) + ")");

                    if (menuItems.size() > 0) {
                        long attributeSetId = item.getAdditionalAttrSetItemId();
                        List<Erp_InventoryAttribute> attributeSetItems = SugarRecord.find(Erp_InventoryAttribute.class, "ATTRIBUTE_SET_ITEM_ID=" + attributeSetId, null, null, "REC_ID ASC", null);

                        List<PosItem> pickerItems = new ArrayList<>();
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

                            pickerItems.add(at);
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

                            pickerItems.add(at);
                        }

                        if (pickerItems.size() > 0) {
                            AttributeFragment inventoryFragment = new AttributeFragment(pickerItems);
                            // Receives the attribute rows so the callback can tell them apart from
                            // the menu entries.
                            inventoryFragment.callback = new ReceiptItemRebuildTask(this, orderItem,attributeSetItems);
                            inventoryFragment.showAndLoop(supportFragmentManager, "attributeFragment");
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
    private void onFreeConfirmed(DialogInterface dialogInterface, int select) {
        if (select  == DialogInterface.BUTTON_POSITIVE ) {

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

                oi.setFree(true);
                oi.setSelected(false);
                oi.setDestroyed(false);
                oi.setReturned(false);
                oi.notifyChange();
            }

            adapter.items = lines;
            getActivity().runOnUiThread(() -> refreshAfterComplimentary());
            updateTotals();

        }
    }
    private void refreshAfterFree() {
        adapter.notifyDataSetChanged();
    }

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
            fragment.show(supportFragmentManager, "noteFragment");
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
            fragment.show(supportFragmentManager, "nameFragment");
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
                showMessageDialog(getString(R.string.warning), getString(R.string.ChangeTableException));
                return false;
            }
            // The current-user slot carries the move request to the table screen. It is cleared
            // first, then filled with a PosReceiptData built with 1, the pos and the receipt, and
            // no item lists. The item Move action below builds it with 2 instead.
            AppState.getInstance().setPendingTransfer(null);

            PosReceiptData moveData = new PosReceiptData(1, pos, receipt, null, null,false);


            AppState.getInstance().setPendingTransfer(moveData);

            if (AppState.getInstance().getPendingTransfer() != null) {
                FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                        R.anim.slide_out_right);
                // Put the table selection screen into the content frame
                if (AppState.getInstance().getPreferences().getBoolean("key_stableman", true)) {
                    String tableLand = AppState.getInstance().getPreferences().getString("key_tableland", "card");
                    if (tableLand.equals("list")) {
                        transaction.replace(R.id.content_frame, new TableListFragment(TableFilter.AllTables));
                    } else {
                        transaction.replace(R.id.content_frame, new TablePlanFragment(TableFilter.AllTables));
                    }
                } else {
                    transaction.replace(R.id.content_frame, new TableMenuFragment());
                }
                transaction.commit();
            }
        } else if (item.getItemId() == ReceiptOperation.ReceiptGuest.getCode()) {
            if (!AppState.getInstance().hasRight("ChangePersonCount")) {
                showMessageDialog(getString(R.string.warning), getString(R.string.ChangePersonCountException));
                return false;
            }
            PaxDialogFragment fragment = new PaxDialogFragment(this.pos.getPax());
            fragment.show(supportFragmentManager, "paxFragment");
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
                showMessageDialog(getString(R.string.warning), getString(R.string.FreeException));
                return false;
            }
            // Free works as a toggle. A receipt not yet of the Free type is offered the
            // conversion, and one already Free is offered a return to normal; Complimentary below
            // works the same way.
            if (this.pos.getComplimentaryType() != DiscountType.Free.getCode()) {
                showConfirmDialog(getContext().getString(R.string.warning),
                        getContext().getString(R.string.receiptFreeQuestion),
                        (dialogInterface, i) -> onFreeConfirmed(dialogInterface, i));
            } else {
                showConfirmDialog(getContext().getString(R.string.warning),
                        getContext().getString(R.string.receiptNormalQuestion) ,
                        (dialogInterface, i) -> onFreeReset(dialogInterface, i));
            }
        } else if (item.getItemId() == ReceiptOperation.ReceiptComplimentary.getCode()) {
            if (!AppState.getInstance().hasRight("Complimentary")) {
                showMessageDialog(getString(R.string.warning), getString(R.string.ComplimentaryException));
                return false;
            }
            if (this.pos.getComplimentaryType() != DiscountType.Complimentary.getCode())
                showConfirmDialog(getContext().getString(R.string.warning), getContext().getString(R.string.receiptComplimentaryQuestion),
                        (dialogInterface, i) -> onComplimentaryConfirmed(dialogInterface, i));
            else {
                showConfirmDialog(getContext().getString(R.string.warning), getContext().getString(R.string.receiptNormalQuestion),
                        (dialogInterface, i) -> onClearComplimentaryConfirmed(dialogInterface, i));
            }
        } else if (item.getItemId() == ReceiptOperation.ReceiptBankStatement.getCode()) {
            if (!AppState.getInstance().hasRight("AccountSummary")) {
                showMessageDialog(getString(R.string.warning), getString(R.string.AccountSummaryException));
                return false;
            }

            showConfirmDialog(getContext().getString(R.string.warning), getContext().getString(R.string.bankstatementQuestion),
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
                    item2.setPortion(line.getPortion());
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
                fragment.show(supportFragmentManager, "setQuantityFragment");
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
                                            subitem.setCost(line.getCost() > 0 ? (subitem.getOpeningQuantity() * line.getCost()) : 0);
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

                        PosReceiptFragment.this.getActivity().runOnUiThread((this::notifyAdapter));
                        PosReceiptFragment.this.updateTotals();

                    }
                };
            }
        } else if (item.getItemId() == ReceiptOperation.Price.getCode()) {
            // A negative server id is checked against the BeforeOrderPriceUpdate right, and any
            // other against PriceUpdate. Both refusals show the same message.
            if (currentReceiptLine.getServerId() < 0) {
                if (!AppState.getInstance().hasRight("BeforeOrderPriceUpdate")) {
                    showMessageDialog(getString(R.string.warning), getString(R.string.PriceRightException));
                    return false;
                }
            } else if (!AppState.getInstance().hasRight("PriceUpdate")) {
                showMessageDialog(getString(R.string.warning), getString(R.string.PriceRightException));
                return false;
            }
            PriceDialog fragment = new PriceDialog(currentReceiptLine.getUnitPrice(), getContext());
            fragment.show(supportFragmentManager, "priceFragment");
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
                    PosReceiptFragment.this.getActivity().runOnUiThread(this::notifyAdapter);
                    PosReceiptFragment.this.updateTotals();

                }
            };
        } else if (item.getItemId() == ReceiptOperation.Explanation.getCode()) {
            if (!AppState.getInstance().hasRight("LineExplanation")) {
                showMessageDialog(getString(R.string.warning), getString(R.string.ProcessRightException));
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
                boolean[] explanationChecks = decodeBits(currentReceiptLine.getExplanationBits(), explanations.size());
                final ExplanationFragment explanationFragment = new ExplanationFragment(explanations, explanationChecks, currentReceiptLine.getNote(), false);
                explanationFragment.show(supportFragmentManager, "explanationFragment");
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

                        currentReceiptLine.setExplanationBits(currentExplanationBits);
                        currentReceiptLine.setNote(result.text);
                        // The paid-amount field keeps the base unit price before explanation
                        // surcharges. The first time through it is set from the current price, and
                        // later edits restore it first so surcharges do not pile up. For example,
                        // base 10 with a checked "[2.5]" gives 12.5, and reopening starts again
                        // from 10.
                        if (currentReceiptLine.getPreviousPrice() > 0) {
                            currentReceiptLine.setUnitPrice(currentReceiptLine.getPreviousPrice());
                            currentReceiptLine.setTotal(currentReceiptLine.getCost() * currentReceiptLine.getUnitPrice());
                        } else {
                            currentReceiptLine.setPreviousPrice(currentReceiptLine.getUnitPrice());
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
                        currentReceiptLine.notifyChange();
                        PosReceiptFragment.this.getActivity().runOnUiThread(this::notifyAdapter);
                        PosReceiptFragment.this.updateTotals();
                        PosReceiptFragment.this.clearItemFlags();
                    }
                };
            }
        } else if (item.getItemId() == ReceiptOperation.Complimentary.getCode()) {
            if (!AppState.getInstance().hasRight("Entertain")) {
                showMessageDialog(getString(R.string.warning), getString(R.string.ProcessRightException));
                return false;
            }
            // A line's tax-rate field holds the quantity already returned or destroyed, as written
            // to setReturnedQuantity below. Once it reaches the cost, there is nothing left to act
            // on.
            if (currentReceiptLine.getReturnQuantity() >= currentReceiptLine.getCost()) {
                showMessageDialog(getString(R.string.warning), getString(R.string.insufficientQuantity));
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
                explanationFragment.show(getParentFragmentManager(), "explanationFragment");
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
                        boolean[] explanationChecks = decodeBits(currentReceiptLine.getExplanationBits(), explanations.size());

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
                            if (currentReceiptLine.getPortion() > 0)
                                quantity = result.quantity * currentReceiptLine.getPortion();

                            currentReceiptLine.setCost(currentReceiptLine.getCost() - quantity);
                            if (currentReceiptLine.getPortion() > 0)
                                currentReceiptLine.setQuantity(currentReceiptLine.getCost() / currentReceiptLine.getPortion());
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

                        PosReceiptFragment.this.getActivity().runOnUiThread(this::notifyAdapter);
                        PosReceiptFragment.this.updateTotals();
                    }
                };
            }
        } else if (item.getItemId() == ReceiptOperation.Return.getCode()) {
            if (!AppState.getInstance().hasRight("OrderLineReturn")) {
                showMessageDialog(getString(R.string.warning), getString(R.string.ProcessRightException));
                return false;
            }

            final Erp_InventoryReceiptItem receiptItem = findReceiptItem(currentReceiptLine.getServerId());
            // On a line that is itself a Return, the action offers to cancel that return rather
            // than return more.
            if (currentReceiptLine.getType() == DiscountType.Return.getCode()) {
                showConfirmDialog(getContext().getString(R.string.warning),
                        getContext().getString(R.string.returnCancelExplanation),
                        (dialogInterface, i) -> onReturnConfirmed(currentReceiptLine, receiptItem, dialogInterface, i));
            } else {
                if (currentReceiptLine.getReturnQuantity() >= currentReceiptLine.getCost()) {
                    showMessageDialog(getString(R.string.warning), getString(R.string.insufficientQuantity));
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
                    explanationFragment.show(getParentFragmentManager(), "explanationFragment");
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
                            if (currentReceiptLine.getPortion() > 0)
                                quantity = result.quantity * currentReceiptLine.getPortion();


                            // The request may not exceed what is left: cost 5 with 2 already
                            // returned allows at most 3.
                            if (quantity > currentReceiptLine.getCost() - currentReceiptLine.getReturnQuantity()) {
                                showMessageDialog(getString(R.string.warning), getString(R.string.insufficientQuantity));
                                return;
                            }
                            String explanationText = result.text;

                            final ArrayList<String> explanations = getExplanations(menuItem.getInventoryCode());
                            boolean[] explanationChecks = decodeBits(currentReceiptLine.getExplanationBits(), explanations.size());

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
                            currentReceiptLine.setReturnQuantity(currentReceiptLine.getReturnQuantity() + quantity);
                            currentReceiptLine.setTotal((currentReceiptLine.getCost() - currentReceiptLine.getReturnQuantity()) * currentReceiptLine.getUnitPrice());
                            if (receiptItem != null) {
                                receiptItem.setReturnedQuantity(currentReceiptLine.getReturnQuantity());
                                receiptItem.setIsSync(false);
                                // The separate Return line is added only when the stored item
                                // exists.
                                PosReceiptFragment.this.addSetMenuItems(receiptItem, result.text, 0L, explanationText, currentReceiptLine, DiscountType.Return.getCode(), quantity);
                            }
                            PosReceiptFragment.this.pos.setIsSync(false);
                            receipt.setIsSync(false);
                            adapter.items = lines;

                            PosReceiptFragment.this.getActivity().runOnUiThread(this::notifyAdapter);
                            PosReceiptFragment.this.updateTotals();

                        }
                    };
                }
            }
        } else if (item.getItemId() == ReceiptOperation.Destroy.getCode()) {
            if (!AppState.getInstance().hasRight("Destroy")) {
                showMessageDialog(getString(R.string.warning), getString(R.string.ProcessRightException));
                return false;
            }
            final Erp_InventoryReceiptItem receiptItem = findReceiptItem(currentReceiptLine.getServerId());
            // On a line that is itself a Destroy, the action offers to cancel that destruction
            // rather than destroy more.
            if (currentReceiptLine.getType() == DiscountType.Destroy.getCode()) {
                showConfirmDialog(getContext().getString(R.string.warning),
                        getContext().getString(R.string.destructionCancelExplanation),
                        (dialogInterface, i) -> onDestructionConfirmed(currentReceiptLine, receiptItem, dialogInterface, i));
            } else {
                if (currentReceiptLine.getReturnQuantity() >= currentReceiptLine.getCost()) {
                    showMessageDialog(getString(R.string.warning), getString(R.string.insufficientQuantity));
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
                    explanationFragment.show(getParentFragmentManager(), "explanationFragment");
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
                            if (currentReceiptLine.getPortion() > 0)
                                quantity = result.quantity * currentReceiptLine.getPortion();


                            if (quantity > currentReceiptLine.getCost() - currentReceiptLine.getReturnQuantity()) {
                                showMessageDialog(getString(R.string.warning), getString(R.string.insufficientQuantity));
                                return;
                            }

                            // The stored item is fetched again here, shadowing the one captured
                            // when the menu opened.
                            final Erp_InventoryReceiptItem receiptItem = findReceiptItem(currentReceiptLine.getServerId());
                            final ArrayList<String> explanations = getExplanations(menuItem.getInventoryCode());
                            boolean[] explanationChecks = decodeBits(currentReceiptLine.getExplanationBits(), explanations.size());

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
                                    receiptItem.setItemTotal(currentReceiptLine.getTotal());
                                    PosReceiptFragment.this.addSetMenuItems(receiptItem, result.text, 0L, explanationText, currentReceiptLine, DiscountType.Destroy.getCode(), quantity);
                                } else {
                                    currentReceiptLine.setReturnQuantity(currentReceiptLine.getReturnQuantity() + quantity);
                                    receiptItem.setReturnedQuantity(currentReceiptLine.getReturnQuantity());
                                    receiptItem.setIsDestruction(true);
                                    receiptItem.setComplimentaryType(DiscountType.Destroy.getCode());
                                    currentReceiptLine.setDestroyed(true);
                                    currentReceiptLine.setType(DiscountType.Destroy.getCode());
                                }
                                receiptItem.setIsSync(false);
                            }
                            PosReceiptFragment.this.pos.setIsSync(false);
                            receipt.setIsSync(false);
                            adapter.items = lines;

                            PosReceiptFragment.this.getActivity().runOnUiThread(this::notifyAdapter);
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
                        // For a Return or Destroy line, the source item id holds the server id
                        // of the line it came from. Cancelling a Return subtracts this line's cost
                        // from that line's returned quantity, so 3 returned minus a cancelled 2
                        // leaves 1.
                        OrderItem refundItem = findReceiptLine(line.getSourceItemId());
                        Erp_InventoryReceiptItem refundReceiptItem = findReceiptItem(line.getSourceItemId());
                        if (refundItem != null && refundReceiptItem != null) {
                            if (line.getType() == DiscountType.Destroy.getCode()) {
                                // A partial destroy lowered the source line's cost, so cancelling
                                // gives this line's cost back to it.
                                refundItem.setCost(refundItem.getCost() + line.getCost());
                                refundItem.setQuantity(refundItem.getCost());
                                refundItem.setTotal(refundItem.getUnitPrice() * refundItem.getCost());
                                refundReceiptItem.setQuantity(refundItem.getCost());
                                refundReceiptItem.setItemTotal(refundItem.getTotal());
                            } else {
                                refundItem.setReturnQuantity(refundItem.getReturnQuantity() - line.getCost());
                                refundItem.setTotal((refundItem.getCost() - refundItem.getReturnQuantity()) * refundItem.getUnitPrice());
                                refundReceiptItem.setReturnedQuantity(refundItem.getReturnQuantity());
                            }
                            refundReceiptItem.setIsSync(false);
                        }
                    }
                    lines.remove(line);
                    adapter.items = lines;
                    pos.setIsSync(false);
                    receipt.setIsSync(false);
                    // The list refresh and total recalculation run once for each removed line.
                    this.getActivity().runOnUiThread((this::refreshAfterCancel));
                    updateTotals();
                }
            }
        } else if (item.getItemId() == ReceiptOperation.Move.getCode()) {
            if (!AppState.getInstance().hasRight("ChangeTableForProduct")) {
                showMessageDialog(getString(R.string.warning), getString(R.string.SplitTableException));
                return false;
            }
            // The current-user slot is cleared before anything else, even when no line is selected
            // and no transfer follows.
            AppState.getInstance().setPendingTransfer(null);

            if (selectedLines.size() > 0) {
                final List<Erp_InventoryReceiptItem> movedItems = new ArrayList<>();
                final List<ItemAdjustment> movedItemList = new ArrayList<>();
                for (final OrderItem selectedLine : selectedLines) {
                    final Erp_InventoryReceiptItem receiptItem = findReceiptItem(selectedLine.getServerId());
                    if (receiptItem != null) {
                        movedItems.add(receiptItem);
                        // Each selected line with a stored item is offered with its full cost.
                        // Lines without a stored item are left out.
                        movedItemList.add(new ItemAdjustment(receiptItem.getRecId(), selectedLine.getInventoryName(), selectedLine.getCost(), selectedLine.getCost()));
                    }
                }
                if (movedItems.size() > 0) {
                    final TransferReceiptItemFragment fragment = new TransferReceiptItemFragment(movedItemList);
                    fragment.show(this.getParentFragmentManager(), "transferReceiptItemFragment");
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
                                if (item.amount > 0) {
                                    selectedItems.add(item);
                                }
                            }
                            if (selectedItems.size() > 0) {
                                // Built with 2, the PosReceiptData carries the stored items and
                                // the chosen adjustments to the table screen. That screen is
                                // picked by the same preference rules as the receipt move.
                                final PosReceiptData moveData = new PosReceiptData(2, PosReceiptFragment.this.pos, PosReceiptFragment.this.receipt, movedItems, selectedItems,false);
                                AppState.getInstance().setPendingTransfer(moveData);
                                if (AppState.getInstance().getPendingTransfer() != null) {
                                    final FragmentTransaction transaction = PosReceiptFragment.this.supportFragmentManager.beginTransaction();
                                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                                    if (AppState.getInstance().getPreferences().getBoolean("key_stableman", true)) {
                                        final String tableLand = AppState.getInstance().getPreferences().getString("key_tableland", "card");
                                        if (tableLand.equals("list")) {
                                            transaction.replace(R.id.content_frame, new TableListFragment(TableFilter.AllTables));
                                        } else {
                                            transaction.replace(R.id.content_frame, new TablePlanFragment(TableFilter.AllTables));
                                        }
                                    } else {
                                        transaction.replace(R.id.content_frame, new TableMenuFragment());
                                    }
                                    transaction.commit();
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
                showMessageDialog(getString(R.string.warning), getString(R.string.ProcessRightException));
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
                                inventoryReceiptItem.setIsSync(false);
                                subItem.setMars(receiptItem.getIsChecked());
                            }
                        }
                        pos.setIsSync(false);
                        receipt.setIsSync(false);
                    }
                }
            }
            adapter.items = lines;

            this.getActivity().runOnUiThread((this::refreshItemView));
            clearItemFlags();
        } else if (item.getItemId() == ReceiptOperation.CurrentAccount.getCode()) {
            if (AppState.getInstance().hasRight("CurrentList")) {
                openNameList("Erp_CurrentAccountCodeList", 1);
            } else {
                showMessageDialog(getString(R.string.warning), getString(R.string.ChangeCurrentAccount));
                return false;
            }
        } else if (item.getItemId() == ReceiptOperation.ServiceRate.getCode()) {
            // Sales types 100 to 103 each have a parameter that turns service-rate editing off
            // with the value "0". A missing parameter or any other value allows editing, and other
            // sales types are never blocked.
            if (pos.getSalesType() == 100) {
                Erp_Parameter parameter = Select.from(Erp_Parameter.class).where(Condition.prop("PARAMETER_NAME").eq("ProcessServiceRateTableReceipt")).first();
                if (parameter != null && parameter.getParameterValue().equals("0"))
                    return false;
            } else if (pos.getSalesType() == 101) {
                Erp_Parameter parameter = Select.from(Erp_Parameter.class).where(Condition.prop("PARAMETER_NAME").eq("ProcessServiceRateSelfReceipt")).first();
                if (parameter != null && parameter.getParameterValue().equals("0"))
                    return false;
            } else if (pos.getSalesType() == 102) {
                Erp_Parameter parameter = Select.from(Erp_Parameter.class).where(Condition.prop("PARAMETER_NAME").eq("ProcessServiceRatePackageReceipt")).first();
                if (parameter != null && parameter.getParameterValue().equals("0"))
                    return false;
            } else if (pos.getSalesType() == 103) {
                Erp_Parameter parameter = Select.from(Erp_Parameter.class).where(Condition.prop("PARAMETER_NAME").eq("ProcessServiceRateForNameReceipt")).first();
                if (parameter != null && parameter.getParameterValue().equals("0"))
                    return false;
            }
            // Totals are recalculated before receiptTotal is read. The dialog gets receiptTotal
            // minus the current service amount, so 110 with 10 of service gives 100.
            updateTotals();
            final ServiceRateFragment fragment = new ServiceRateFragment(receiptTotal - pos.getServiceAmount(), pos.getServiceRate(), pos.getServiceAmount(), pos.getServiceCalcType());
            fragment.show(this.supportFragmentManager, "serviceRateFragment");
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
                        PosReceiptFragment.this.showMessageDialog(PosReceiptFragment.this.getString(R.string.warning), PosReceiptFragment.this.getString(R.string.UndoServiceRightException));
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
            final List<Erp_InventoryAttribute> groupAttributes = new ArrayList<>();
            // Groups come from the first attribute (lowest REC_ID) of each unmarched item's
            // inventory. A group already listed by attribute set item id is not added again, and
            // items without attributes are left out.
            for (final Erp_InventoryReceiptItem storedItem : receiptItems) {
                if (!storedItem.getIsMarched()) {
                    final Erp_InventoryAttribute inventoryAttribute = Select.from(Erp_InventoryAttribute.class).where(Condition.prop("INVENTORY_ID").eq(storedItem.getInventoryId())).orderBy("REC_ID").first();
                    if (inventoryAttribute != null && !containsAttribute(groupAttributes, inventoryAttribute.getAttributeSetItemId())) {
                        groupAttributes.add(inventoryAttribute);
                    }
                }
            }
            if (groupAttributes.size() > 0) {
                final GroupMarsFragment marsDialog = new GroupMarsFragment(groupAttributes);
                marsDialog.show(this.supportFragmentManager, "groupMarsFragment");
                marsDialog.callback = new ResultListener() {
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
                                    for (final OrderItem marsLine : PosReceiptFragment.this.lines) {
                                        final Erp_InventoryReceiptItem lineReceiptItem = PosReceiptFragment.this.findReceiptItem(marsLine.getServerId());
                                        if (lineReceiptItem != null) {
                                            final Erp_InventoryAttribute lineAttribute = Select.from(Erp_InventoryAttribute.class).where(Condition.prop("INVENTORY_ID").eq(lineReceiptItem.getInventoryId())).orderBy("REC_ID").first();
                                            // An item belongs to the chosen group only if its
                                            // first attribute matches the key and it is not
                                            // marched. Each match flips its own checked state, so
                                            // a group with mixed states stays mixed.
                                            if (lineAttribute == null || lineReceiptItem.getIsMarched() || lineAttribute.getAttributeSetItemId() != (long) result.key) {
                                                continue;
                                            }
                                            if (lineReceiptItem.getIsChecked()) {
                                                lineReceiptItem.setIsChecked(false);
                                            } else {
                                                lineReceiptItem.setIsChecked(true);
                                            }
                                            lineReceiptItem.setIsSync(false);
                                            marsLine.setMars(lineReceiptItem.getIsChecked());
                                        }
                                    }
                                    // Sync flags, refresh and flag clearing run once per selected
                                    // group, even when no item matched.
                                    PosReceiptFragment.this.pos.setIsSync(false);
                                    PosReceiptFragment.this.receipt.setIsSync(false);
                                    PosReceiptFragment.this.adapter.items = PosReceiptFragment.this.lines;

                                    PosReceiptFragment.this.getActivity().runOnUiThread((this::notifyAdapter));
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
                showMessageDialog(getString(R.string.warning), getString(R.string.ChangeRoomAccount));
                return false;
            }
        } else if (item.getItemId() == ReceiptOperation.FolioAccount.getCode()) {
            if (AppState.getInstance().hasRight("FolioAccount")) {
                openNameList("FolioAccountList", 3);
            } else {
                showMessageDialog(getString(R.string.warning), getString(R.string.ChangeFoliAccount));
                return false;
            }
        }

        return true;
    }

	/**
	 * Builds the row for a child item of parent. Set menus look up a recipe item by the child's
	 * and the parent's inventory ids; other menus look up an inventory attribute in the parent
	 * menu item's attribute set. Either way the menu item for the child's inventory is the
	 * fallback. Returns null when nothing matches.
	 */
	public OrderItem buildChildItem(Erp_InventoryReceiptItem recItem, Erp_InventoryReceiptItem parent, Erp_MenuItem parentItem) {
		if (parentItem.getIsSetMenu()) {

			// Only the first matching recipe item is used; its code drives the explanation list
			// and its name labels the row.
			List<Erp_RecipeItem> recipeItems = SugarRecord.find(Erp_RecipeItem.class, "INVENTORY_ID=" + recItem.getInventoryId() + " and OWNER_INVENTORY_ID=" + parent.getInventoryId());
			if (recipeItems != null && recipeItems.size() > 0) {
				Erp_RecipeItem parentRecipeItem = recipeItems.get(0);
				OrderItem item = new OrderItem();

				if (recItem.getId() != null)
					item.setItemId(recItem.getId());
				item.setServerId(recItem.getRecId());
				item.setRank(recItem.getItemType());
				item.setParentId(recItem.getInventoryReceiptId());
				item.setSequence(recItem.getParentItemId());
				item.setSourceItemId((recItem.getReturnReceiptItemIdP()));
				item.setMenuItemId(recItem.getInventoryId());
				item.setSelected(recItem.getIsComplimentary());
				item.setFree(recItem.getIsFree());
				item.setReturned(recItem.getIsReturned());
				item.setDestroyed(recItem.getIsDestruction());
				item.setType(recItem.getComplimentaryType());
				item.setExplanationBits(recItem.getExplanationCode());
				String note = recItem.getExplanation();
				ArrayList<String> codes = getExplanations(parentRecipeItem.getInventoryCode());
				// Must hold at least codes.size() flags, because the loop below reads one flag per
				// code by position.
				boolean[] checkedFlags = decodeBits(recItem.getExplanationCode(), codes.size());
				// Appends each flagged code, trimmed, to the free-text explanation, one per line.
				// With an empty explanation the first code starts the text with no leading
				// newline, e.g. "" plus flagged codes "No salt " and "Extra" gives "No
				// salt\nExtra". The explanation must be non-null, as equals is called on it.
				int i = 0;
				for (String code : codes) {
					if (checkedFlags[i]) {
						if (note.equals(""))
							note = code.trim();
						else
							note += "\n" + code.trim();
					}
					i++;
				}
				// The note keeps the raw explanation; only the explanation field gets the merged
				// code text.
				item.setNote(recItem.getExplanation());
				item.setExplanation(note);
				double quantity = recItem.getQuantity();
				String name = parentRecipeItem.getInventoryName();

				// A positive lot quantity means the stored quantity counts lots: 3 stored with lot
				// 1.5 shows as 2 with the Half label. Zero or negative leaves the stored quantity
				// and the name unchanged.
				if (recItem.getLotQuantity() > 0) {
					quantity = recItem.getQuantity() / recItem.getLotQuantity();
					String text = "";
					// Exact double comparison; 0.5, 1.5 and 2 are exact in binary, so a stored
					// value equal to them matches. Any other lot size gets no label.
					if (recItem.getLotQuantity() == 0.5)
						text = getString(R.string.Little);
					else if (recItem.getLotQuantity() == 1.5)
						text = getString(R.string.Half);
					else if (recItem.getLotQuantity() == 2)
						text = getString(R.string.Double);
					if (!text.equals("")) {
						name += " (" + text + ")";
					}
				}

				item.setInventoryName(name);
				item.setQuantity(quantity);
				// Destroyed and returned rows carry a negative quantity, e.g. 2 returned portions
				// show as -2.
				if (item.getType() == DiscountType.Destroy.getCode() || item.getType() == DiscountType.Return.getCode()) {
					quantity = quantity * -1;
					item.setCost(quantity);
					item.setQuantity(quantity);
				}
				// Cost is the raw stored quantity, not divided by the lot size. The total below
				// uses it: 3 stored at lot 1.5 and unit price 10 gives 30.
				item.setCost(recItem.getQuantity());
				// The lot quantity is kept on the row, so the raw quantity can be recovered.
				item.setPortion(recItem.getLotQuantity());
				item.setReturnQuantity(recItem.getReturnedQuantity());
				item.setVatIncluded(recItem.getVatIncluded());
				item.setVatRate(parentRecipeItem.getVatRate());

				item.setPreviousPrice(recItem.getPreviousCostPrice());
				item.setUnitPrice(recItem.getUnitPrice()); //set item price
				item.setTotal(item.getCost() * item.getUnitPrice()); //set subtotal
				item.setDark(false);
				item.setPrinted(false);
				item.setTransfered(recItem.getIsTrasnfered());
				item.setMarged(recItem.getIsMerged());
				item.setMars(recItem.getIsChecked());
				item.setStatus(recItem.getPreparedType());
				return item;
			} else {
				long id = recItem.getInventoryId();
				List<Erp_MenuItem> menuItems = SugarRecord.find(Erp_MenuItem.class, "INVENTORY_ID=" + id);
				if (menuItems != null && menuItems.size() > 0) {
					Erp_MenuItem menuItem = menuItems.get(0);
					OrderItem item = new OrderItem();

					if (recItem.getId() != null)
						item.setItemId(recItem.getId());
					item.setServerId(recItem.getRecId());
					item.setRank(recItem.getItemType());
					item.setParentId(recItem.getInventoryReceiptId());
					item.setSequence(recItem.getParentItemId());
					item.setSourceItemId((recItem.getReturnReceiptItemIdP()));
					item.setMenuItemId(recItem.getInventoryId());
					item.setSelected(recItem.getIsComplimentary());
					item.setFree(recItem.getIsFree());
					item.setReturned(recItem.getIsReturned());
					item.setDestroyed(recItem.getIsDestruction());
					item.setType(recItem.getComplimentaryType());
					item.setExplanationBits(recItem.getExplanationCode());

					String note = recItem.getExplanation();
					ArrayList<String> codes = getExplanations(menuItem.getInventoryCode());
					boolean[] checkedFlags = decodeBits(recItem.getExplanationCode(), codes.size());
					int i = 0;
					for (String code : codes) {
						if (checkedFlags[i]) {
							if (note.equals(""))
								note = code.trim();
							else
								note += "\n" + code.trim();
						}
						i++;
					}

					item.setNote(recItem.getExplanation());
					item.setExplanation(note);
					double quantity = recItem.getQuantity();
					String name = menuItem.getMenuCaption();

					if (recItem.getLotQuantity() > 0) {
						quantity = recItem.getQuantity() / recItem.getLotQuantity();
						String text = "";
						if (recItem.getLotQuantity() == 0.5)
							text = getString(R.string.Little);
						else if (recItem.getLotQuantity() == 1.5)
							text = getString(R.string.Half);
						else if (recItem.getLotQuantity() == 2)
							text = getString(R.string.Double);
						if (!text.equals("")) {
							name += " (" + text + ")";
						}
					}

					item.setInventoryName(name);
					item.setQuantity(quantity);
					if (item.getType() == DiscountType.Destroy.getCode() || item.getType() == DiscountType.Return.getCode()) {
						quantity = quantity * -1;
						item.setCost(quantity);
						item.setQuantity(quantity);
					}
					item.setCost(recItem.getQuantity());
					item.setPortion(recItem.getLotQuantity());
					item.setReturnQuantity(recItem.getReturnedQuantity());
					item.setVatIncluded(recItem.getVatIncluded());
					item.setVatRate(menuItem.getVatRate());

					item.setPreviousPrice(recItem.getPreviousCostPrice());
					item.setUnitPrice(recItem.getUnitPrice()); //set item price

					item.setTotal(item.getCost() * item.getUnitPrice()); //set subtotal
					item.setDark(false);
					item.setPrinted(false);
					item.setTransfered(recItem.getIsTrasnfered());
					item.setMarged(recItem.getIsMerged());
					item.setMars(recItem.getIsChecked());
					item.setStatus(recItem.getPreparedType());
					return item;
				}
			}
		}
		else {
			long id = recItem.getInventoryId();
			// Attribute lookups are scoped to the parent menu item's attribute set.
			long attrid = parentItem.getAdditionalAttrSetItemId();
			List<Erp_InventoryAttribute> recipeItems = SugarRecord.find(Erp_InventoryAttribute.class, "INVENTORY_ID=" + id + " and " + "ATTRIBUTE_SET_ITEM_ID=" + attrid);
			if (recipeItems != null && recipeItems.size() > 0) {
				Erp_InventoryAttribute parentRecipeItem = recipeItems.get(0);
				OrderItem item = new OrderItem();

				if (recItem.getId() != null)
					item.setItemId(recItem.getId());
				item.setServerId(recItem.getRecId());
				item.setRank(recItem.getItemType());
				item.setParentId(recItem.getInventoryReceiptId());
				item.setSequence(recItem.getParentItemId());
				item.setSourceItemId((recItem.getReturnReceiptItemIdP()));
				item.setMenuItemId(recItem.getInventoryId());
				item.setSelected(recItem.getIsComplimentary());
				item.setFree(recItem.getIsFree());
				item.setReturned(recItem.getIsReturned());
				item.setDestroyed(recItem.getIsDestruction());
				item.setType(recItem.getComplimentaryType());
				item.setExplanationBits(recItem.getExplanationCode());
				String note = recItem.getExplanation();
				ArrayList<String> codes = getExplanations(parentRecipeItem.getInventoryCode());
				boolean[] checkedFlags = decodeBits(recItem.getExplanationCode(), codes.size());
				int i = 0;
				for (String code : codes) {
					if (checkedFlags[i]) {
						if (note.equals(""))
							note = code.trim();
						else
							note += "\n" + code.trim();
					}
					i++;
				}
				item.setNote(recItem.getExplanation());
				item.setExplanation(note);
				double quantity = recItem.getQuantity();
				String name = parentRecipeItem.getInventoryName();

				if (recItem.getLotQuantity() > 0) {
					quantity = recItem.getQuantity() / recItem.getLotQuantity();
					String text = "";
					if (recItem.getLotQuantity() == 0.5)
						text = getString(R.string.Little);
					else if (recItem.getLotQuantity() == 1.5)
						text = getString(R.string.Half);
					else if (recItem.getLotQuantity() == 2)
						text = getString(R.string.Double);
					if (!text.equals("")) {
						name += " (" + text + ")";
					}
				}

				item.setInventoryName(name);
				item.setQuantity(quantity);
				if (item.getType() == DiscountType.Destroy.getCode() || item.getType() == DiscountType.Return.getCode()) {
					quantity = quantity * -1;
					item.setCost(quantity);
					item.setQuantity(quantity);
				}
				item.setCost(recItem.getQuantity());
				item.setPortion(recItem.getLotQuantity());
				item.setReturnQuantity(recItem.getReturnedQuantity());

				item.setPreviousPrice(recItem.getPreviousCostPrice());
				item.setUnitPrice(recItem.getUnitPrice()); //set item price
				item.setVatIncluded(recItem.getVatIncluded());
				item.setVatRate(parentRecipeItem.getVatRate());

				item.setTotal(item.getCost() * item.getUnitPrice()); //set subtotal
				item.setDark(false);
				item.setPrinted(false);
				item.setTransfered(recItem.getIsTrasnfered());
				item.setMarged(recItem.getIsMerged());
				item.setMars(recItem.getIsChecked());
				item.setStatus(recItem.getPreparedType());
				return item;
			} else {
				// Fallback reached when no attribute row exists for this inventory in that set.
				List<Erp_MenuItem> menuItems = SugarRecord.find(Erp_MenuItem.class, "INVENTORY_ID=" + id);
				if (menuItems != null && menuItems.size() > 0) {
					Erp_MenuItem menuItem = menuItems.get(0);
					OrderItem item = new OrderItem();

					if (recItem.getId() != null)
						item.setItemId(recItem.getId());
					item.setServerId(recItem.getRecId());
					item.setRank(recItem.getItemType());
					item.setParentId(recItem.getInventoryReceiptId());
					item.setSequence(recItem.getParentItemId());
					item.setSourceItemId((recItem.getReturnReceiptItemIdP()));
					item.setMenuItemId(recItem.getInventoryId());
					item.setSelected(recItem.getIsComplimentary());
					item.setFree(recItem.getIsFree());
					item.setReturned(recItem.getIsReturned());
					item.setDestroyed(recItem.getIsDestruction());
					item.setType(recItem.getComplimentaryType());
					item.setExplanationBits(recItem.getExplanationCode());

					String note = recItem.getExplanation();
					ArrayList<String> codes = getExplanations(menuItem.getInventoryCode());
					boolean[] checkedFlags = decodeBits(recItem.getExplanationCode(), codes.size());
					int i = 0;
					for (String code : codes) {
						if (checkedFlags[i]) {
							if (note.equals(""))
								note = code.trim();
							else
								note += "\n" + code.trim();
						}
						i++;
					}

					item.setNote(recItem.getExplanation());
					item.setExplanation(note);
					double quantity = recItem.getQuantity();
					String name = menuItem.getMenuCaption();

					if (recItem.getLotQuantity() > 0) {
						quantity = recItem.getQuantity() / recItem.getLotQuantity();
						String text = "";
						if (recItem.getLotQuantity() == 0.5)
							text = getString(R.string.Little);
						else if (recItem.getLotQuantity() == 1.5)
							text = getString(R.string.Half);
						else if (recItem.getLotQuantity() == 2)
							text = getString(R.string.Double);
						if (!text.equals("")) {
							name += " (" + text + ")";
						}
					}

					item.setInventoryName(name);
					item.setQuantity(quantity);
					if (item.getType() == DiscountType.Destroy.getCode() || item.getType() == DiscountType.Return.getCode()) {
						quantity = quantity * -1;
						item.setCost(quantity);
						item.setQuantity(quantity);
					}
					item.setCost(recItem.getQuantity());
					item.setPortion(recItem.getLotQuantity());
					item.setReturnQuantity(recItem.getReturnedQuantity());

					item.setPreviousPrice(recItem.getPreviousCostPrice());
					item.setUnitPrice(recItem.getUnitPrice()); //set item price
					item.setVatIncluded(recItem.getVatIncluded());
					item.setVatRate(menuItem.getVatRate());


					item.setTotal(item.getCost() * item.getUnitPrice()); //set subtotal
					item.setDark(false);
					item.setPrinted(false);
					item.setTransfered(recItem.getIsTrasnfered());
					item.setMarged(recItem.getIsMerged());
					item.setMars(recItem.getIsChecked());
					item.setStatus(recItem.getPreparedType());
					return item;
				}
			}
		}
		    // Also reached for a set menu when neither a recipe item nor a menu item matches.
		    return null;
	}

	/**
	 * Appends one row to lines for a receipt item. It tries a menu item with the same inventory id
	 * first, then an inventory whose REC_ID equals that id. When neither exists, nothing is added
	 * and entryCount is unchanged.
	 */
	public void addReceiptItem(Erp_InventoryReceiptItem recItem) {
		OrderItem item;
		long id = recItem.getInventoryId();
		// Bound parameter; the first match wins if several menu items share the inventory id.
		List<Erp_MenuItem> menuItems = SugarRecord.find(Erp_MenuItem.class, "INVENTORY_ID=?", Long.toString(id));
		if (menuItems != null && menuItems.size() > 0) {
			Erp_MenuItem menuItem = menuItems.get(0);
				item = new OrderItem();

				if (recItem.getId() != null)
					item.setItemId(recItem.getId());
				item.setServerId(recItem.getRecId());
				item.setRank(recItem.getItemType());
				item.setParentId(recItem.getInventoryReceiptId());
				item.setSequence(recItem.getParentItemId());
				item.setSourceItemId((recItem.getReturnReceiptItemIdP()));
				item.setMenuItemId(recItem.getInventoryId());
				item.setSelected(recItem.getIsComplimentary());
				item.setFree(recItem.getIsFree());
				item.setReturned(recItem.getIsReturned());
				item.setDestroyed(recItem.getIsDestruction());
				item.setType(recItem.getComplimentaryType());
				item.setExplanationBits(recItem.getExplanationCode());
				// Marks set-menu rows; inventory-only rows are always false.
				item.setReady(menuItem.getIsSetMenu());
				String note = recItem.getExplanation();
				ArrayList<String> codes = getExplanations(menuItem.getInventoryCode());
				boolean[] checkedFlags = decodeBits(recItem.getExplanationCode(), codes.size());
				int i = 0;
				for (String code : codes) {
					if (checkedFlags[i]) {
						if (note.equals(""))
							note = code.trim();
						else
							note += "\n" + code.trim();
					}
					i++;
				}
				item.setNote(recItem.getExplanation());
				item.setExplanation(note);
				double quantity = recItem.getQuantity();
				String name = menuItem.getMenuCaption();

				if (recItem.getLotQuantity() > 0) {
					quantity = recItem.getQuantity() / recItem.getLotQuantity();
					String text = "";
					if (recItem.getLotQuantity() == 0.5)
						text = getString(R.string.Little);
					else if (recItem.getLotQuantity() == 1.5)
						text = getString(R.string.Half);
					else if (recItem.getLotQuantity() == 2)
						text = getString(R.string.Double);
					if (!text.equals("")) {
						name += " (" + text + ")";
					}
				}

				// Set before the name and quantity; the value comes from the opening quantity as
				// stored.
				item.setOpeningQuantity(recItem.getOpeningQuantity());
				item.setInventoryName(name);
				item.setQuantity(quantity);
				if (item.getType() == DiscountType.Destroy.getCode() || item.getType() == DiscountType.Return.getCode()) {
					quantity = quantity * -1;
					item.setCost(quantity);
					item.setQuantity(quantity);
				}
				item.setCost(recItem.getQuantity());
				item.setPortion(recItem.getLotQuantity());
				item.setReturnQuantity(recItem.getReturnedQuantity());
				item.setVatRate(menuItem.getVatRate());
				item.setVatIncluded(recItem.getVatIncluded());
			item.setPreviousPrice(recItem.getPreviousCostPrice());
				item.setUnitPrice(recItem.getUnitPrice()); //set item price
				// Unlike the other totals, this subtracts the returned quantity kept in the
				// tax-rate field. Quantity 5, returned 2 and price 10 give 30.
				item.setTotal((item.getCost() - item.getReturnQuantity()) * item.getUnitPrice()); //set subtotal
				item.setDark(false);
				item.setPrinted(false);
				item.setTransfered(recItem.getIsTrasnfered());
				item.setMarged(recItem.getIsMerged());
				item.setMars(recItem.getIsChecked());
				item.setStatus(recItem.getPreparedType());
				// Only saved items of type 1 update entryCount; with several, the last one
				// processed wins.
				if (recItem.getRecId() > 0 && recItem.getItemType() == 1)
					entryCount = recItem.getEntryCount();
				// Child rows exist only for menu items. Children with no matching record return
				// null and are dropped, so subItems can be shorter than ReceiptItems. When there
				// are no children, subItems is left unset.
				if (recItem.ReceiptItems != null && recItem.ReceiptItems.length > 0) {
					List<OrderItem> orderItems = new ArrayList<OrderItem>();
					for (Erp_InventoryReceiptItem childReceiptItem : recItem.ReceiptItems) {
						OrderItem orderItem = buildChildItem(childReceiptItem, recItem, menuItem);
						if (orderItem != null)
							orderItems.add(orderItem);
					}
					item.subItems = orderItems;
				}
				lines.add(item);
		}
		else {
			// Falls back to the plain inventory table, matched on its record id instead of
			// INVENTORY_ID.
			List<Erp_Inventory> inventories = SugarRecord.find(Erp_Inventory.class, "REC_ID=?", Long.toString(id));
			if (inventories != null && inventories.size() > 0) {
				Erp_Inventory inventory = inventories.get(0);
					item = new OrderItem();

					if (recItem.getId() != null)
						item.setItemId(recItem.getId());
					item.setServerId(recItem.getRecId());
					item.setRank(recItem.getItemType());
					item.setParentId(recItem.getInventoryReceiptId());
					item.setSequence(recItem.getParentItemId());
					item.setSourceItemId((recItem.getReturnReceiptItemIdP()));
					item.setMenuItemId(recItem.getInventoryId());
					item.setSelected(recItem.getIsComplimentary());
					item.setFree(recItem.getIsFree());
					item.setReturned(recItem.getIsReturned());
					item.setDestroyed(recItem.getIsDestruction());
					item.setType(recItem.getComplimentaryType());
					item.setExplanationBits(recItem.getExplanationCode());
					item.setReady(false);
					String note = recItem.getExplanation();
					// The inventory's own code supplies the explanation list here, as no menu item
					// exists.
					ArrayList<String> codes = getExplanations(inventory.getInventoryCode());
					boolean[] checkedFlags = decodeBits(recItem.getExplanationCode(), codes.size());
					int i = 0;
					for (String code : codes) {
						if (checkedFlags[i]) {
							if (note.equals(""))
								note = code.trim();
							else
								note += "\n" + code.trim();
						}
						i++;
					}
					item.setNote(recItem.getExplanation());
					item.setExplanation(note);
					double quantity = recItem.getQuantity();
					String name = inventory.getInventoryName();

					if (recItem.getLotQuantity() > 0) {
						quantity = recItem.getQuantity() / recItem.getLotQuantity();
						String text = "";
						if (recItem.getLotQuantity() == 0.5)
							text = getString(R.string.Little);
						else if (recItem.getLotQuantity() == 1.5)
							text = getString(R.string.Half);
						else if (recItem.getLotQuantity() == 2)
							text = getString(R.string.Double);
						if (!text.equals("")) {
							name += " (" + text + ")";
						}
					}

					item.setOpeningQuantity(recItem.getOpeningQuantity());
					item.setInventoryName(name);
					item.setQuantity(quantity);
					if (item.getType() == DiscountType.Destroy.getCode() || item.getType() == DiscountType.Return.getCode()) {
						quantity = quantity * -1;
						item.setCost(quantity);
						item.setQuantity(quantity);
					}
					item.setCost(recItem.getQuantity());
					item.setPortion(recItem.getLotQuantity());
					item.setReturnQuantity(recItem.getReturnedQuantity());
					item.setVatRate(inventory.getVatRate());
					item.setVatIncluded(recItem.getVatIncluded());
				item.setPreviousPrice(recItem.getPreviousCostPrice());
					item.setUnitPrice(recItem.getUnitPrice()); //set item price
					// No returned quantity is subtracted on this path.
					item.setTotal(item.getCost() * item.getUnitPrice()); //set subtotal
					item.setDark(false);
					item.setPrinted(false);
					item.setTransfered(recItem.getIsTrasnfered());
					item.setMarged(recItem.getIsMerged());
					item.setMars(recItem.getIsChecked());
					item.setStatus(recItem.getPreparedType());
					// Same entryCount rule as the menu-item branch.
					if (recItem.getRecId() > 0 && recItem.getItemType() == 1)
						entryCount = recItem.getEntryCount();
					lines.add(item);
				}
		}

	}

	/**
	 * Inflates one tab header with label and icon. The tab whose label equals the localized
	 * payment string gets the end background; matching is by text, so a label that differs from
	 * that resource gets the default background.
	 */
	public View createTabIndicator(LayoutInflater inflater, TabHost tabHost, String   label				 ,int         icon){
	    View tabIndicator = inflater.inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
		TextView txtReceiptCount;
	    if (label.equals(getString(R.string.payment)))
	    	tabIndicator.setBackground(getResources().getDrawable(R.drawable.tab_indicator_end_bg));

	    txtReceiptCount = tabIndicator.findViewById(R.id.txtReceiptCount);
		// Every indicator starts with an empty receipt count.
		txtReceiptCount.setText("");
	    ((TextView)tabIndicator.findViewById(android.R.id.title)).setText(label);
	    ((ImageView)tabIndicator.findViewById(android.R.id.icon)).setImageResource(icon);
	    return tabIndicator;
	}

  public void showQuantityDialog(Erp_MenuItem item, View clickedView) {
    final QuantityFragment2 qntFragment = new QuantityFragment2();
    qntFragment.show(supportFragmentManager, "quantityFragment");
    qntFragment.listener = new ResultListener() {
      @Override
      public void onStart() {

      }

      @Override
      public void onResult(Object newValue) {
        // The result must be a boxed Double. Zero or negative quantities are ignored.
        double value = (double)newValue;
        if(value > 0) {
          loadItemAsync(item, clickedView, value);
        }
      }
    };
  }

  @SuppressLint("ValidFragment")
  public PosReceiptFragment(long pendingRecId, String title, long tableId, int pax, int salesType) {
    this.pendingRecId = pendingRecId;
    this.title = title;
    this.tableId = tableId;
    this.explanation = title;
    this.pax = pax;
    this.salesType = salesType;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_pos, container,
        false);
    this.supportFragmentManager = this.requireActivity().getSupportFragmentManager();

    progressDialog = new ProgressDialog(getContext());
    progressDialog.setMessage(getString(R.string.printing));
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    loadingDialog = new ProgressDialog(getContext());
    loadingDialog.setMessage(getString(R.string.Loading));
    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    this.rootView = rootView;

    AppState.getInstance().init(getContext());
    // getNow values are the fallback if the parsing below throws, since the exception is only
    // printed.
    date = AppState.getInstance().getNow();
    openedTime = AppState.getInstance().getNow();
    try {
      date = dateFormat.parse(Calendar.getInstance().getTime().toString());
      openedTime = timeFormat.parse(Calendar.getInstance().getTime().toString());
    } catch (Exception e) {
      e.printStackTrace();
    }

    getActivity().setTitle(title);

    tabHost = rootView.findViewById(R.id.tabHost);
    tabHost.setup();

    // The receipt tab label shows the record id, or the new-receipt title when the id is 0.
    receiptTabLabel = String.valueOf(pendingRecId);
    if (pendingRecId == 0) {
      receiptTabLabel = getString(R.string.newTitle);
    }

    tabSpec = tabHost.newTabSpec("TabReceipt");
    tabSpec.setContent(R.id.tabReceipt);
    View receiptIndicator = createTabIndicator(inflater, tabHost, getString(R.string.receipt) + " (" + receiptTabLabel + ")", R.drawable.pos_receipt_light);
    tabSpec.setIndicator(receiptIndicator);

    receiptCountView = receiptIndicator.findViewById(R.id.txtReceiptCount);

    tabHost.addTab(tabSpec);

    TabHost.TabSpec addTabSpec = tabHost.newTabSpec("TabAddProduct");
    addTabSpec.setContent(R.id.tabAdd);
    addTabSpec.setIndicator(createTabIndicator(inflater, tabHost, getString(R.string.add), R.drawable.pos_add_light));
    tabHost.addTab(addTabSpec);

    // Index 1 is the Add tab because tabs are added receipt first. New receipts open there.
    if (pendingRecId == 0) {
      tabHost.setCurrentTab(1);
    } else {
      // Açık reçete var.
      tabHost.setCurrentTab(0);
    }

    tabHost.setOnTabChangedListener(tabId -> resetMenuView(tabId));

    listView = rootView.findViewById(R.id.lvListView);
    if(listView != null) {
      listView.setOnItemClickListener((parent, view, position, id) -> toggleItemSelected(parent, view, position, id));
    }

    acceptButton = rootView.findViewById(R.id.pos_accept);
    acceptButton.setOnClickListener(view -> onAcceptClick(view));

    loyaltyButton = rootView.findViewById(R.id.pos_limitUsage);
    loyaltyButton.setOnClickListener(view -> onLoyaltyButtonClick(view));

    accountButton = rootView.findViewById(R.id.pos_ReceiptClose);
    accountButton.setOnClickListener(view -> onAccountButtonClick(view));

    actionButton = rootView.findViewById(R.id.btnTransaction);
    actionButton.setOnClickListener(view -> showItemMenu(view));

    footerLayout = rootView.findViewById(R.id.linearMainMenu);
    childMenuLayout = rootView.findViewById(R.id.linearChildMenu);
    recyclerView = rootView.findViewById(R.id.flexMenuItem);
    contentFrame = rootView.findViewById(R.id.fragmentLost);
    newReceiptPanel = rootView.findViewById(R.id.linearNewReceiptReady);
    oldTotalView = rootView.findViewById(R.id.txtOldTotalPrice);

    // Without a session the view is returned half built: no parameters, no menu adapter, no
    // receipt load.
    if(AppState.getInstance().getSession() == null || AppState.getInstance().getSession().SessionId == null)
      return rootView;

    // Each setting takes only the newest row by REC_ID, and only the exact text "True" turns it
    // on.
    List<Erp_Parameter> params = SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='IsShowInventoryPrice'", null, null, "REC_ID Desc", "1");
    if(params != null && params.size() > 0) {
      if (!params.get(0).getParameterValue().isEmpty() && params.get(0).getParameterValue().equals("True"))
        showInventoryPrice = true;
    }

    params = SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='IsUpdateInventoryPriceChangedCurrentAccount'", null, null, "REC_ID Desc", "1");
    if(params != null && params.size() > 0) {
      if (!params.get(0).getParameterValue().isEmpty() && params.get(0).getParameterValue().equals("True"))
        updatePriceOnAccountChange = true;
    }

    menuAdapter = new MenuItemAdapter(getContext(), new ArrayList<>(), showInventoryPrice);
    FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getActivity().getApplicationContext());
    layoutManager.setFlexDirection(FlexDirection.ROW);
    layoutManager.setJustifyContent(JustifyContent.CENTER);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(menuAdapter);
    recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
      @Override
      public void onItemClick(View view, int position) {
        Erp_MenuItem item = menuAdapter.items.get(position);
        // A menu entry without an inventory opens its sub menu.
        if(item.getInventoryId() == 0) {
          vibrateFor(100);
          loadMenuItems(item.getRecId());
        } else
          loadItemAsync(item, view, 0d);
      }

      @Override
      public void onItemLongClick(View view, int position) {
        // Folders, meaning inventory id 0, open their sub menu on long click too.
        Erp_MenuItem item = menuAdapter.items.get(position);
        vibrateFor(100);
        if(item.getInventoryId() == 0) {
          loadMenuItems(item.getRecId());
        } else
          showQuantityDialog(item, view);
      }
    }));

    params = SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='LoyalityCard'", null, null, "REC_ID Desc", "1");
    if(params != null && params.size() > 0) {
      if (!params.get(0).getParameterValue().isEmpty() && params.get(0).getParameterValue().equals("True")) {
        loyaltyCardEnabled = true;
        params = SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='LoyalityCardReadingTime'", null, null, "REC_ID Desc", "1");
        if (params != null && params.size() > 0 && !params.get(0).getParameterValue().isEmpty()) {
          // The value must be a whole number, or Integer.parseInt throws.
          loyaltyReadingTime = Integer.parseInt(params.get(0).getParameterValue());
        }
      }
    }

    params = SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='UpdateMenuAfterEverySale'", null, null, "REC_ID Desc", "1");
    if(params != null && params.size() > 0) {
      if (!params.get(0).getParameterValue().isEmpty() && params.get(0).getParameterValue().equals("True"))
        dateFilterEnabled = true;
    }

    // Sales type 101 hides this button even when the loyalty card is enabled.
    if (loyaltyCardEnabled && (salesType != 101))
      loyaltyButton.setVisibility(View.VISIBLE);
    else
      loyaltyButton.setVisibility(View.GONE);

    if (AppState.getInstance().getSession().HasAgile)
      accountButton.setVisibility(View.VISIBLE);
    else
      accountButton.setVisibility(View.GONE);

    initReceipt();
    // initReceipt leaves pos null when it refuses a new receipt and goes back; the menu prices need it.
    if (pos != null)
      loadMenuButtons();
    updateTotals();

    return rootView;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);
    if(requestCode==1 && resultCode==Activity.RESULT_OK)
    {
      String message=data.getStringExtra("ReturnValue");
      // ReturnValue must be a decimal account id, since Long.parseLong throws on anything else.
      // Nothing below runs when the chosen account equals the current one.
      if(pos.getCurrentAccountId() != Long.parseLong(message)) {
        // Both pos and receipt are flagged unsynced so the account change is sent again.
        pos.setCurrentAccountId(Long.parseLong(message));
        pos.setIsSync(false);
        receipt.setIsSync(false);

        long currentAccountId = pos.getCurrentAccountId();
        // If no account row has this id, the previously loaded currentAccount stays in place.
        List<Erp_CurrentAccount> currentAccounts = SugarRecord.find(Erp_CurrentAccount.class, "REC_ID=" + currentAccountId, null, null, "REC_ID Desc", "1");
        if(currentAccounts != null && currentAccounts.size() > 0)
          this.currentAccount = currentAccounts.get(0);

        // Cari hesap değişti. Eğer fiyatlar cari bazlı farklılaşıyorsa yada kur bazlı yabancı paraya bağlı fiyatlama varsa hesaplamaları yenile.
        if(this.receiptItems.size() > 0) {
          // The newest matching row decides how prices follow a customer change. "1" asks first,
          // "2" reprices at once, any other value leaves prices as they are, and a missing row
          // asks as with "1".
          Erp_Parameter parameter = Select.from(Erp_Parameter.class).where(Condition.prop("PARAMETER_NAME").eq("UpdateInventoryPriceWhenChangeCustomer")).first();
          if (parameter != null) {
            if(parameter.getParameterValue().equals("1")) { // Onay verilir ise güncelle.
              showConfirmDialog(getString(R.string.warning), getString(R.string.price_update_question), (dialog, id) -> repriceItemsOnConfirm(dialog, id));
            } else if(parameter.getParameterValue().equals("2")) { // Değiştiği anda hesaplanır.
              for (Erp_InventoryReceiptItem item : this.receiptItems) {
                ChargeInfo charge = calculatePrice(item.getInventoryId(), item.getLotQuantity(), item.getInsertedAt());
                // Items whose price comes back as zero or less keep their old price and their sync
                // flag.
                if (charge.amount > 0) {
                  // A positive forex id is kept as the item's forex id and the amount is treated
                  // as a foreign price. For example, amount 10 at rate 30 with quantity 2 gives
                  // unit price 300 and total 600. If no rate is found, unit price and total become
                  // 0 while the forex price stays 10.
                  if (charge.forexId > 0) { // dövizli reçete
                    double kur = getForexRate(Calendar.getInstance().getTime(), charge.forexId);
                    double salePrice = 0;
                    if(kur > 0)
                      salePrice = charge.amount * kur; // Güncel kur.
                    item.setUnitPrice(salePrice);
                    item.setForexUnitPrice(charge.amount);
                    item.setForexId(charge.forexId);
                    item.setCalcType((short) 2);
                    item.setItemTotal(salePrice * item.getQuantity());
                  } else {
                    item.setCalcType((short) 0);
                    item.setUnitPrice(charge.amount);
                    item.setItemTotal(charge.amount * item.getQuantity());
                  }
                  // The on-screen line is updated only if one exists for this record. The stored
                  // item is repriced either way.
                  OrderItem line = findReceiptLine(item.getRecId());
                  if (line != null) {
                    line.setUnitPrice(item.getUnitPrice());
                    line.setTotal(item.getItemTotal());
                  }
                  item.setIsSync(false);
                }
              }
              updateTotals();
            }
          } else { // null ise varsayılan olarak kullanıcıya göster.
              showConfirmDialog(getString(R.string.warning), getString(R.string.price_update_question), (dialog, id) -> repriceItemsOnConfirmAlt(dialog, id));
          }
        }

        // The menu is rebuilt only when both parameters are on, since shown prices can then depend
        // on the account.
        if(showInventoryPrice && updatePriceOnAccountChange) {
          AppState.getInstance().clearMenuCache();
          loadMenuButtons();
        }
      }
    } else if(requestCode==2 && resultCode==Activity.RESULT_OK) {
      RoomAccountModel account = (RoomAccountModel)data.getSerializableExtra("Item");
      if(account != null) {
        // The folio account is overwritten only when a different booking item is picked.
        if(pos.getFOBookingItemId() != account.BookingItemId) {
          pos.setFOBookingItemId(account.BookingItemId);
          pos.setFOAccountId(account.FolioId);
          pos.setIsSync(false);
        }
      }
    } else if(requestCode==3 && resultCode==Activity.RESULT_OK) {
      FolioAccountModel account = (FolioAccountModel)data.getSerializableExtra("Item");
      if(account != null) {
        if(pos.getFOAccountId() != account.RecId) {
          // Picking a folio directly clears any booking item link.
          pos.setFOBookingItemId(0);
          pos.setFOAccountId(account.RecId);
          pos.setIsSync(false);
        }
      }
    }
    // This is a separate if, not part of the chain above. Request 1001 repeats the request 1
    // handling without the menu refresh.
    if(requestCode==1001 && resultCode==Activity.RESULT_OK)
    {
      String message=data.getStringExtra("ReturnValue");
      if(pos.getCurrentAccountId() != Long.parseLong(message)) {
        if(this.receiptItems.size() > 0) {
          Erp_Parameter parameter = Select.from(Erp_Parameter.class).where(Condition.prop("PARAMETER_NAME").eq("UpdateInventoryPriceWhenChangeCustomer")).first();
          if (parameter != null) {
            if (parameter.getParameterValue().equals("1")) { // Onay verilir ise güncelle.
              showConfirmDialog(getString(R.string.warning), getString(R.string.price_update_question), (dialog, id) -> repriceReceiptItems(dialog, id));
            } else if (parameter.getParameterValue().equals("2")) { // Değiştiği anda hesaplanır.
              for (Erp_InventoryReceiptItem item : this.receiptItems) {
                ChargeInfo charge = calculatePrice(item.getInventoryId(), item.getLotQuantity(), item.getInsertedAt());
                if (charge.amount > 0) {
                  if (charge.forexId > 0) { // dövizli reçete
                    double kur = getForexRate(Calendar.getInstance().getTime(), charge.forexId);
                    double salePrice = 0;
                    if (kur > 0)
                      salePrice = charge.amount * kur; // Güncel kur.
                    item.setUnitPrice(salePrice);
                    item.setForexUnitPrice(charge.amount);
                    item.setForexId(charge.forexId);
                    item.setCalcType((short) 2);
                    item.setItemTotal(salePrice * item.getQuantity());
                  } else {
                    item.setCalcType((short) 0);
                    item.setUnitPrice(charge.amount);
                    item.setItemTotal(charge.amount * item.getQuantity());
                  }
                  OrderItem line = findReceiptLine(item.getRecId());
                  if (line != null) {
                    line.setUnitPrice(item.getUnitPrice());
                    line.setTotal(item.getItemTotal());
                  }
                  item.setIsSync(false);
                }
              }
              updateTotals();
            }
          } else
            showConfirmDialog(getString(R.string.warning), getString(R.string.price_update_question), (dialog, id) -> repriceReceiptItemsCopy(dialog, id));
        }

        pos.setCurrentAccountId(Long.parseLong(message));
        pos.setIsSync(false);
        receipt.setIsSync(false);

        long currentAccountId = pos.getCurrentAccountId();
        List<Erp_CurrentAccount> currentAccounts = SugarRecord.find(Erp_CurrentAccount.class, "REC_ID=" + currentAccountId, null, null, "REC_ID Desc", "1");
        if(currentAccounts != null && currentAccounts.size() > 0)
          this.currentAccount = currentAccounts.get(0);
      }
    } else if(requestCode==1001 && pos.getCurrentAccountId() == 0) {
      // currentAccount seçmediği için kapatıyoruz.
      showMessageDialog("Uyarı", "Cari hesap kodu seçmeden devam edemezsiniz!");
      getParentFragmentManager().popBackStack();
    }
  }

  @Override
  public void onDestroyView() {
    dispose();
    super.onDestroyView();
  }
}
