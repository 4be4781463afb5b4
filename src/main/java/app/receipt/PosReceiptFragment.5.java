package app.receipt;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import androidx.fragment.app.m_2;
import com.orm.SugarRecord;
import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_MenuItem;
import com.beltetor.liverest.database.model.entities.Erp_ParameterPosExp;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.database.model.entities.Erp_RecipeItem;

import app.common.AppState;
import app.common.DiscountType;
import app.common.ResultListener;
import app.common.SessionManager;
import app.receipt.model.AccountSettings;
import app.receipt.model.ChargeInfo;
import app.receipt.model.MenuItemAdapter;
import app.receipt.model.OrderItem;
import app.receipt.model.PosItem;
import app.ui.NameListFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint("ValidFragment")
public class PosReceiptFragment extends NameListFragment {
    private static Object lock = new Object();
    /**
     * The current order in the POS
     */
    Erp_InventoryReceipt receipt;
    /**
     * The list of items in the order
     */
    List<Erp_InventoryReceiptItem> receiptItems;
    /**
     * UI list of items in the order
     */
    List<OrderItem> lines;
    /**
     * Used for showing dialogs
     */
    m_2 fragmentManager3;
    /**
     * The current POS
     */
    Erp_Pos pos;
    /**
     * Adapter of the menu
     */
    private MenuItemAdapter menuAdapter;
    /**
     * Last used receipt item ID
     */
    long lastRecId = -1000;
    /**
     * The TabHost of the POS UI
     */
    TabHost tabHost;
    /**
     * This is copied into each sub-item created for a set menu.
     */
    int entryCount = 0;
    /**
     * Layout used for displaying child menu items in the POS UI
     */
    LinearLayout childMenuLayout;
    /**
     * Loyalty card reading state
     */
    byte loyaltyReadingTime = 0;

    long lastSyncTime;
    /**
     * This is passed to the set-menu dialog when it is opened.
     */
    boolean isComplimentaryMode;

    /**
     * Date formatter
     */
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dateFormat;
    Date date;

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

        long inventoryId_2 = menuItem.getInventoryId();
        //Recipe items
        List<Erp_RecipeItem> recipes = SugarRecord.find(Erp_RecipeItem.class, "OWNER_INVENTORY_ID" + "=" + inventoryId_2, null, null, "GROUP_NO ASC, ITEM_ORDER_NO ASC", null);

        List<PosItem> items = new ArrayList<>();
        for (Erp_RecipeItem ri : recipes) {
            ri.getGroupNo();
            ri.getGroupNo();
            items.add(new PosItem(ri.getRecId(), ri.getInventoryId(), ri.getUnitId(), ri.getVatRate(), ri.getGroupNo(), "", ri.getInventoryName(), ri.getQuantity(), 0,
                    "", 0, "", ri.getUnitPrice(), 0, 0));
        }
        // The recipe rows only decide whether a selection dialog is shown. With HasPos they are
        // discarded and the list is rebuilt from the child menu items, while otherwise the recipe
        // rows themselves are offered.
        if (items.size() > 0) {
            if (AppState.getInstance().getSettings().HasPos) {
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

                    long itemId_2 = childMenu.getRecId();
                    //Choices of the set menu group
                    List<Erp_MenuItem> choices = SugarRecord.find(Erp_MenuItem.class, "PARENT_ITEM_ID" + "=" + itemId_2);
                    for (Erp_MenuItem ri : choices) {
                        items.add(new PosItem(ri.getRecId(), ri.getInventoryId(), ri.getUnitId(), ri.getVatRate(), childMenu.getRecId(), childMenu.getMenuCaption(), ri.getMenuCaption(), childMenu.getMenuQuantity(), qty,
                                "", 0, "", ri.getUnitPrice(), ri.getRecId(), ri.getParentItemId()));
                        // Only the first choice of each group starts with the group quantity. For
                        // example, a group of quantity 2 with three choices starts them at 2, 0,
                        // 0.
                        qty = 0;
                    }
                }

                SetMenuDialog smp = new SetMenuDialog(items, menuItem.getMenuCaption(), isComplimentaryMode);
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
                            Erp_InventoryReceiptItem container = addItem(null, menuItem, view, account.rate, price, account.label, account.code, account.updatedAt, account.balance);
                            OrderItem line = findReceiptLine(container.getRecId());
                            List<Erp_InventoryReceiptItem> newItems = new ArrayList<>();
                            for (PosItem sel : selected) {
                                if (sel.getQuantity() > 0) {
                                    // This must run before the constructor, since the new sub-item
                                    // takes lastRecId as its rec id.
                                    reserveTempId();
                                    Erp_InventoryReceiptItem it = new Erp_InventoryReceiptItem(lastRecId, receipt.getRecId(), 12, pos.getComplimentaryType(),
                                            container.getRecId(), 0, receiptItems.size() + 1, entryCount, sel.getSaleId(), menuItem.getUnitId(), SessionManager.getInstance().getSession().EmployeeId, sel.getQuantity(), container.getQuantity(), 0d, 0, (short) 0, sel.getAmount(), sel.getAmount(), 0, 0, true, sel.getDiscount(), 0, 0, 0, sel.getQuantity() * sel.getAmount(),
                                            sel.getNote(), 0, false, false, false, false, Calendar.getInstance().getTime(), SessionManager.getInstance().formatNow("yyyy-MM-dd'T'HH:mm:ss"), false,false, false, false, false, false);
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
                                            sel.getDiscount(), it.getPreviousCostPrice(), it.getUnitPrice(),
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
                smp.showAndLoop(fragmentManager3, "setMenuPFragment");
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
                                        && ln.getItemId() == 0 && ln.getServiceCharge() == price && ln.getExplanation().equals("") && !menuItem.getIsAddMenu() && !menuItem.getIsSetMenu()) {
                                    line = ln;
                                    break;
                                }
                            }
                            Erp_InventoryReceiptItem container = addItem(line, menuItem, view, account.rate, price, account.label, account.code, account.updatedAt, account.balance);
                            // The line is looked up again by the container's rec id, so sub-items
                            // attach to the line that actually holds the container.
                            line = findReceiptLine(container.getRecId());
                            List<Erp_InventoryReceiptItem> newItems = new ArrayList<>();
                            for (PosItem sel : selected) {
                                if (sel.getQuantity() > 0) {
                                    reserveTempId();
                                    Erp_InventoryReceiptItem it = new Erp_InventoryReceiptItem(lastRecId, receipt.getRecId(), 12, pos.getComplimentaryType(),
                                            container.getRecId(), 0, receiptItems.size() + 1, entryCount, sel.getSaleId(), menuItem.getUnitId(), SessionManager.getInstance().getSession().EmployeeId, sel.getQuantity(), container.getQuantity(), 0d, 0, (short) 0, sel.getAmount(), sel.getAmount(), 0, 0, true, sel.getDiscount(), 0, 0, 0, sel.getQuantity() * sel.getAmount(),
                                            sel.getNote(), 0, false, false, false, false, Calendar.getInstance().getTime(), SessionManager.getInstance().formatNow("yyyy-MM-dd'T'HH:mm:ss"), false,false, false, false, false, false);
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
                                            sel.getDiscount(), it.getUnitPrice(), it.getPreviousCostPrice(),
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
                smp.showAndLoop(fragmentManager3, "setMenuFragment");
            }
        } else {
            // A menu item without recipe rows is added directly, without a dialog.
            result[0] = addItem(null, menuItem, view, account.rate, price, account.label, account.code, account.updatedAt, account.balance);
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
            loadLoyaltyCard2();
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
                    // A positive timestamp is stored as the forex id, and the unit price is
                    // converted. For example, amount 5 at rate 30 gives unit 150, and quantity 2
                    // gives a total of 300. A rate of 0 or less yields a unit price of 0.
                    if (acInfo.timestamp > 0) {
                        double forexRate = getForexRate(Calendar.getInstance().getTime(), acInfo.timestamp);
                        double total = forexRate > 0 ? acInfo.amount * forexRate : 0;
                        ln.setUnitPrice(total);
                        ln.setForexUnitPrice(acInfo.amount);
                        ln.setForexId(acInfo.timestamp);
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
        menuAdapter.h();
        // The cache is tried first. On a miss, items of this company, for department 0 or the
        // session's department, under parent g are read and cached below, even when the result is
        // empty.
        List<Erp_MenuItem> menuItems = SessionManager.getInstance().getCachedMenuItems(g, false);
        boolean tableRestored = false;
        if (menuItems.size() == 0) {
            int compId = SessionManager.getInstance().getSession().CompanyId;
            int deptId = SessionManager.getInstance().getSession().DepartmentId;
            menuItems = SugarRecord.find(Erp_MenuItem.class, "COMPANY_ID = " + compId + " and (DEPARTMENT_ID = 0 or DEPARTMENT_ID = " + deptId + ") and PARENT_ITEM_ID" + "=" + g, null, null, "ITEM_ORDER_NO Asc", null);
            tableRestored = true;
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
                    int pixels = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, L().getDisplayMetrics()));
                    layoutParams.bottomMargin = pixels;

                    Button b = new Button(r());
                    // The button id is parsed from the rec id, so a rec id beyond int range throws
                    // NumberFormatException.
                    b.setId(Integer.valueOf(String.valueOf(mi.getRecId())));
                    final int id_ = b.getId();
                    b.setText(mi.getMenuCaption());
                    b.setTextSize(12);
                    // The 80 dp minimum height is 160 px at density 2.
                    int dpTopx = (int) (TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 80f, L().getDisplayMetrics()));
                    b.setMinHeight(dpTopx);
                    b.setTag(mi);
                    b.setBackground(L().getDrawable(R.drawable.pos_child_menu_bg));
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

        if (tableRestored) {
            SessionManager.getInstance().cacheMenuItems(g, false, menuItems);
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
                    if (acInfo.timestamp > 0) {
                        double forexRate = getForexRate(Calendar.getInstance().getTime(), acInfo.timestamp);
                        double total = forexRate > 0 ? acInfo.amount * forexRate : 0;
                        ln.setUnitPrice(total);
                        ln.setForexUnitPrice(acInfo.amount);
                        ln.setForexId(acInfo.timestamp);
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
}
