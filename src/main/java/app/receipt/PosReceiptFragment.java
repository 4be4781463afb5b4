package app.receipt;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.n2_2;
import androidx.fragment.app.m_2;
import androidx.recyclerview.widget.RecyclerView;
import com.orm.SugarRecord;
import com.beltetor.liverest.Api.Model.LoyalityCardModel;
import com.beltetor.liverest.database.model.entities.Erp_CurrentAccount;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_MenuItem;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.database.model.entities.Erp_PosTransferDetail;

import app.common.AppState;
import app.common.DiscountType;
import app.receipt.model.ChargeInfo;
import app.receipt.model.MenuItemAdapter;
import app.receipt.model.OrderItem;
import app.receipt.model.PosItemAdapter;
import app.ui.NameListFragment;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("ValidFragment")
public class PosReceiptFragment extends NameListFragment {
    private static Object lock = new Object();
    public View rootView;
    Erp_CurrentAccount currentAccount;
    Date date;
    Date openedTime;
    m_2 fragmentManager;
    RecyclerView recyclerView;

    FrameLayout contentFrame;
    private ListView listView;
    private MenuItemAdapter menuAdapter;
    PosItemAdapter adapter;
    boolean isLoading = false;
    double discountRate = 0.0d;
    String searchText = "";
    private long pendingRecId;
    /**
     * -1000 means the lowest temporary id has not been read from the database yet.
     */
    long lastRecId = -1000;
    int entryCount = 0;
    int pendingCount = 0;
    boolean hasTableFollow = false;
    boolean dateFilterEnabled = false;
    Erp_InventoryReceipt receipt;
    List<Erp_InventoryReceiptItem> receiptItems;
    Erp_Pos pos;
    byte loyaltyReadingTime = 0;
    LoyalityCardModel loyaltyCard = null;
    LoyalityCardModel loyaltyCard2 = null;
    List<OrderItem> selectedLines = new ArrayList<>();
    private String explanation;
    List<OrderItem> lines;
    private List<Erp_PosTransferDetail> transferDetails;
    private TextView oldTotalView;
    private Button acceptButton;
    private Button removeButton;
    private n2_2 actionMenu;
    private Button confirmButton;
    private Button cancelButton;
    private int mode;
    private long folioId;
    private int actionCode;
    TabHost tabHost;
    TabHost.TabSpec tabSpec;
    private ProgressDialog progressDialog;
    private ProgressDialog loadingDialog;
    LinearLayout footerLayout;
    TextView titleView;
    final int maxItems = 100;
    private String title;
    long lastSyncTime = 0;
    boolean isComplimentaryMode = false;
    boolean hasPendingChange = false;
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm", Locale.US);
    boolean isBusy = false;
    LinearLayout childMenuLayout;
    LinearLayout menuPanel;

    /**
     * Runs only for the positive button (DialogInterface.BUTTON_POSITIVE is -1). Clears
     * complimentary mode for the table and its lines. The stored rows and the displayed lines get
     * the same changes so they stay in step.
     */
    private void onComplimentaryReset(DialogInterface dialog, int which) {
        if (which == -1) {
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
                if (line.getComplimentaryType() == DiscountType.Complimentary.getCode()) {
                    line.setComplimentaryType(DiscountType.None.getCode());
                }
                line.setIsFree(false);
                line.setIsComplimentary(line.getComplimentaryType() == DiscountType.Complimentary.getCode());
                line.setIsDestruction(line.getComplimentaryType() == DiscountType.Destroy.getCode());
                line.setIsReturned(line.getComplimentaryType() == DiscountType.Return.getCode());
                line.setItemTotal(line.getQuantity() * line.getUnitPrice());
                line.refresh();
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
            saveReceipt();
        }
    }

    /**
     * When item is null, this adds a new line and its stored row. Otherwise it increases the
     * quantity of the existing line. Either way the table and receipt are marked unsynced, and the
     * refresh is posted to the UI thread.
     */
    private Erp_InventoryReceiptItem addItem(OrderItem item, Erp_MenuItem menuItem, View cell, double quantity, final double portion, String remark, String explanation2, long calcType, double priceModifier) {
        Erp_InventoryReceiptItem receiptItem;
        Erp_MenuItem erp_MenuItem = menuItem;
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
            String caption = erp_MenuItem.getMenuCaption();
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
            OrderItem newItem = new OrderItem(0, this.lastRecId, 1, this.receipt.getRecId(), 0, 0, erp_MenuItem.getInventoryId(), this.pos.getComplimentaryType() == DiscountType.Complimentary.getCode(), this.pos.getComplimentaryType() == DiscountType.Free.getCode(), false, false, this.pos.getComplimentaryType() == DiscountType.Free.getCode() ? DiscountType.Free.getCode() : DiscountType.None.getCode(), caption, remark, calcType, explanation2, quantity, portion > 0.0d ? portion * quantity : quantity, 0.0d, portion, 0.0d, false, erp_MenuItem.getVatRate(), erp_MenuItem.getUnitPrice() + priceModifier, erp_MenuItem.getUnitPrice(), (portion > 0.0d ? portion : 1.0d) * (erp_MenuItem.getUnitPrice() + priceModifier), false, false, erp_MenuItem.getIsSetMenu(), false, 0);
            this.lines.add(newItem);
            // The line order is one past the current row count, so rows added in sequence are
            // numbered 1, 2, 3, and so on.
            receiptItem = new Erp_InventoryReceiptItem(newItem.getRecId(), newItem.getReceiptId(), 1, 1, 0, 0, this.receiptItems.size() + 1, this.entryCount, newItem.getInventoryId(), erp_MenuItem.getUnitId(), AppState.getInstance().getCurrentUser().EmployeeId, newItem.getQuantity(), 0.0d, portion, 0.0d, (short) 0, erp_MenuItem.getUnitPrice() + priceModifier, erp_MenuItem.getUnitPrice(), 0.0d, 0, false, erp_MenuItem.getVatRate(), 0.0d, 0.0d, 0.0d, (portion > 0.0d ? portion : 1.0d) * (erp_MenuItem.getUnitPrice() + priceModifier), newItem.getRemark(), newItem.getCalcType(), this.pos.getComplimentaryType() == DiscountType.Complimentary.getCode(), this.pos.getComplimentaryType() == DiscountType.Free.getCode(), false, false, Calendar.getInstance().getTime(), AppState.getInstance().formatNow("yyyy-MM-dd'T'HH:mm:ss"), false, false, newItem.isPrinted(), newItem.isSent(), newItem.isSetMenu(), newItem.isChecked());
            ChargeInfo charge = calculateMenuItemPrice(menuItem, portion, receiptItem.getInsertedAt());
            // A positive charge from the price rule replaces the menu price. A zero or negative
            // charge keeps the prices set above.
            if (charge.price > 0.0d) {
                if (charge.forexId > 0) {
                    // The foreign price is converted with the current rate. For example, a charge
                    // of 5 at a rate of 30 gives 150. If the rate is not positive, the converted
                    // price stays 0.
                    double price = getForexRate(Calendar.getInstance().getTime(), charge.forexId);
                    double price2 = 0.0d;
                    if (price > 0.0d) {
                        price2 = charge.price * price;
                    }
                    receiptItem.setUnitPrice(price2 + priceModifier);
                    receiptItem.setPreviousCostPrice(price2);
                    receiptItem.setForexUnitPrice(charge.price);
                    receiptItem.setForexId(charge.forexId);
                    receiptItem.setCalcType((short) 2);
                    receiptItem.setItemTotal(receiptItem.getQuantity() * price2);
                } else {
                    receiptItem.setCalcType((short) 0);
                    receiptItem.setPreviousCostPrice(charge.price);
                    receiptItem.setUnitPrice(charge.price + priceModifier);
                    receiptItem.setItemTotal(receiptItem.getQuantity() * (charge.price + priceModifier));
                }
                receiptItem.setVatIncluded(charge.vatIncluded);
                newItem.setUnitPrice(receiptItem.getUnitPrice());
                newItem.setItemTotal(receiptItem.getItemTotal());
                newItem.setVatIncluded(charge.vatIncluded);
            }
            receiptItem.setPosMenuItemRecId(erp_MenuItem.getRecId());
            receiptItem.setPosMenuItemParentItemId(erp_MenuItem.getParentItemId());
            this.receiptItems.add(receiptItem);
        } else {
            // With a lot quantity, the added quantity counts in lots. For example, lot 0.5 with a
            // quantity of 1 plus 2 more gives a quantity of 2 and a portion count of 4.
            if (item.getLotQuantity() > 0.0d) {
                item.setQuantity(item.getQuantity() + (item.getLotQuantity() * quantity));
                item.setPortionCount(item.getQuantity() / item.getLotQuantity());
            } else {
                item.setQuantity(item.getQuantity() + quantity);
                item.setPortionCount(item.getQuantity());
            }
            item.setItemTotal(item.getQuantity() * item.getUnitPrice());
            receiptItem = findReceiptItem(item.getRecId());
            // If no stored row has this id, only the displayed line changes.
            if (receiptItem != null) {
                receiptItem.setQuantity(item.getQuantity());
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

    private void loadItemAsync(final Erp_MenuItem item, final View someView, final double quantity) {
        // Visibility 0 is View.VISIBLE. The menu panel is hidden before the item is added on a
        // worker thread, so the UI thread is not blocked.
        if (this.menuPanel != null && this.menuPanel.getVisibility() == 0) {
            this.menuPanel.setVisibility(View.GONE);
        }
        final PosReceiptFragment posReceiptFragment = this;
        new Thread(new Runnable() {
            public void run() {
                posReceiptFragment.addMenuItem(item, someView, quantity);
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
        Erp_InventoryReceiptItem newReceiptItem = new Erp_InventoryReceiptItem(this.lastRecId, this.receipt.getRecId(), 1, apiComplimentaryType, 0L, apiComplimentaryType != DiscountType.Complimentary.getCode() ? sourceItem.getRecId() : 0L, this.receiptItems.size() + 1, this.entryCount, sourceItem.getInventoryId(), sourceItem.getUnitId(), AppState.getInstance().getCurrentUser().EmployeeId, quantity, 0.0d, sourceItem.getLotQuantity(), 0.0d, sourceItem.getCalcType(), sourceItem.getUnitPrice(), sourceItem.getPreviousCostPrice(), sourceItem.getForexUnitPrice(), sourceItem.getForexId(), sourceItem.getVatIncluded(), sourceItem.getVatRate(), sourceItem.getVatAmount(), sourceItem.getVatBaseAmount(), sourceItem.getDiscountsTotal(), sourceItem.getItemTotal(), remark, calcType, apiComplimentaryType == DiscountType.Complimentary.getCode(), apiComplimentaryType == DiscountType.Free.getCode(), apiComplimentaryType == DiscountType.Return.getCode(), apiComplimentaryType == DiscountType.Destroy.getCode(), Calendar.getInstance().getTime(), AppState.getInstance().formatNow("yyyy-MM-dd'T'HH:mm:ss"), false, false, false, false, sourceItem.getIsSetMenu(), sourceItem.getIsChecked());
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
                Erp_InventoryReceiptItem receiptItem = new Erp_InventoryReceiptItem(this.lastRecId, this.receipt.getRecId(), itemType, apiComplimentaryType, newReceiptItem.getRecId(), sourceItem.getRecId(), this.receiptItems.size() + 1, this.entryCount, orderItem.getInventoryId(), sourceItem.getUnitId(), AppState.getInstance().getCurrentUser().EmployeeId, quantity * orderItem.getSetQuantity(), orderItem.getSetQuantity(), orderItem.getLotQuantity(), 0.0d, sourceItem.getCalcType(), orderItem.getUnitPrice(), orderItem.getBasePrice(), sourceItem.getForexUnitPrice(), sourceItem.getForexId(), orderItem.isVatIncluded(), 0.0d, 0.0d, 0.0d, 0.0d, orderItem.getItemTotal(), "", 0L, false, false, false, false, Calendar.getInstance().getTime(), AppState.getInstance().formatNow("yyyy-MM-dd'T'HH:mm:ss"), false, false, false, false, sourceItem.getIsSetMenu(), sourceItem.getIsChecked());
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
        Date startDate = AppState.getInstance().getDateFromNow(0, 0, -1, 0, 0);
        Date endDate = AppState.getInstance().getDateFromNow(0, 0, 1, 0, 0);
        Date startTime = AppState.getInstance().getDateFromNow(0, 0, 0, -1, 0);
        Date endTime = AppState.getInstance().getDateFromNow(0, 0, 0, 1, 0);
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
}
