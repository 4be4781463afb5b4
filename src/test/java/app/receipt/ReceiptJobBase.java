package app.receipt;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.beltetor.liverest.AppTestBase;
import com.beltetor.liverest.R;
import com.beltetor.liverest.activities.MainActivity;
import com.beltetor.liverest.activities.NameListActivity;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_Pos;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.List;

import app.common.ReceiptOperation;
import app.receipt.model.MenuItemAdapter;
import app.receipt.model.TableInfo;

/** Opens receipts from the table plan as the app does and drives the receipt screen's menus and dialogs.
 *  Robolectric's default TabHost shadow adds no tab views, so the receipt's tab animation would find none;
 *  the two empty shadows below let the real TabHost run, as on a device. */
@Config(shadows = {ReceiptJobBase.RealTabHost.class, ReceiptJobBase.RealTabSpec.class})
abstract class ReceiptJobBase extends AppTestBase {
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    protected MainActivity main;

    /** On a device Retrofit hands enqueue() replies to the main thread; it picks that by java.vm.name "Dalvik",
     *  so its Platform is loaded here (once per sandbox) as on Android, and the property is put back at once. */
    @Before
    public void retrofitRepliesOnTheMainThread() throws ClassNotFoundException {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, getClass().getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    protected Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the tile of the table with that code in the table plan on screen. */
    protected void tapTable(String code) {
        waitFor(() -> screen() instanceof TablePlanFragment);
        TablePlanFragment plan = (TablePlanFragment) screen();
        waitFor(() -> plan.adapter != null && indexOf(plan, code) >= 0);
        int index = indexOf(plan, code);
        tap(plan.recyclerView, index);
    }

    private static int indexOf(TablePlanFragment plan, String code) {
        for (int i = 0; i < plan.adapter.tables.size(); i++) {
            TableInfo table = plan.adapter.tables.get(i);
            if (code.equals(table.getTableNo())) return i;
        }
        return -1;
    }

    /** A finger tap on the item at that position of a recycler. */
    protected static void tap(RecyclerView recycler, int position) {
        recycler.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View child = recycler.getLayoutManager().findViewByPosition(position);
        assertNotNull("no view at " + position, child);
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an empty table, types the guest count into the pax dialog and returns the new receipt with those items. */
    protected PosReceiptFragment newReceipt(String table, String... captions) {
        tapTable(table);
        PaxDialogFragment paxDialog = dialog("paxFragment");
        ((EditText) paxDialog.getDialog().findViewById(R.id.txtPax)).setText("2");
        paxDialog.getDialog().findViewById(R.id.btnOkey).performClick();
        PosReceiptFragment receipt = receiptScreen();
        for (String caption : captions) addItem(receipt, caption);
        return receipt;
    }

    /** Taps a table with one receipt, which opens it. */
    protected PosReceiptFragment reopen(String table) {
        tapTable(table);
        return receiptScreen();
    }

    protected PosReceiptFragment receiptScreen() {
        waitFor(() -> screen() instanceof PosReceiptFragment && screen().getView() != null);
        return (PosReceiptFragment) screen();
    }

    /** Taps Accept (pos_accept), which saves the receipt and goes back to the table plan. */
    protected void save(PosReceiptFragment receipt) {
        receipt.getView().findViewById(R.id.pos_accept).performClick();
        waitFor(() -> screen() instanceof TablePlanFragment);
    }

    /** Picks the choice (if any) in the open explanation dialog and taps OK. */
    protected void explain(String choice) {
        ExplanationFragment explanation = dialog("explanationFragment");
        ViewGroup choices = explanation.getDialog().findViewById(R.id.linearExplanation);
        for (int i = 0; i < choices.getChildCount(); i++) {
            if (((TextView) choices.getChildAt(i)).getText().toString().equals(choice)) choices.getChildAt(i).performClick();
        }
        explanation.getDialog().findViewById(R.id.btnOkey).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the NameListActivity the receipt started for a result: types the search, taps the first row and
     *  hands its result back to the main screen as Android would. */
    protected void pickFromNameList(String search) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        NameListActivity names = Robolectric.buildActivity(NameListActivity.class, started.intent).setup().get();
        waitFor(() -> names.getListView().getAdapter() != null);
        ListAdapter all = names.getListView().getAdapter();
        ((EditText) names.findViewById(R.id.txtSearchValue)).setText(search);
        waitFor(() -> names.getListView().getAdapter() != all);
        ListView list = names.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(main).receiveResult(started.intent, shadowOf(names).getResultCode(), shadowOf(names).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a card code into the card reader dialog with that tag and taps OK. */
    protected void readCard(String tag, String code) {
        CardReaderDialog reader = dialog(tag);
        ((EditText) reader.getDialog().findViewById(R.id.txtLoyalityCardCode)).setText(code);
        reader.getDialog().findViewById(R.id.btnOkey).performClick();
    }

    protected static List<Erp_InventoryReceiptItem> storedItems() {
        return Erp_InventoryReceiptItem.listAll(Erp_InventoryReceiptItem.class);
    }

    protected static Erp_Pos storedPos() {
        return Erp_Pos.listAll(Erp_Pos.class).get(0);
    }

    @SuppressWarnings("unchecked")
    protected <T extends DialogFragment> T dialog(String tag) {
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the menu item with that caption in the receipt's menu grid and waits for its line. */
    protected void addItem(PosReceiptFragment receipt, String caption) {
        double before = quantity(receipt);
        RecyclerView grid = receipt.getView().findViewById(R.id.flexMenuItem);
        int index = indexOf((MenuItemAdapter) grid.getAdapter(), caption);
        for (int i = 0; index < 0 && i < receipt.footerLayout.getChildCount(); i++) {
            receipt.footerLayout.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            index = indexOf((MenuItemAdapter) grid.getAdapter(), caption);
        }
        tap(grid, index);
        waitFor(() -> quantity(receipt) > before);
    }

    private static double quantity(PosReceiptFragment receipt) {
        double sum = 0;
        for (Erp_InventoryReceiptItem item : receipt.receiptItems.toArray(new Erp_InventoryReceiptItem[0])) sum += item.getQuantity();
        return sum;
    }

    private static int indexOf(MenuItemAdapter menu, String caption) {
        for (int i = 0; i < menu.items.size(); i++) {
            if (caption.equals(menu.items.get(i).getMenuCaption())) return i;
        }
        return -1;
    }

    /** Taps the receipt line at that position, highlighting it. */
    protected static void selectLine(PosReceiptFragment receipt, int position) {
        ListView list = receipt.getView().findViewById(R.id.lvListView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the action menu (btnTransaction), which takes the highlighted lines, and picks the item with that
     *  operation's id, calling the handler the popup calls (the menu is androidx's PopupMenu, not shadowed). */
    protected void menu(PosReceiptFragment receipt, ReceiptOperation operation) {
        View button = receipt.getView().findViewById(R.id.btnTransaction);
        button.performClick();
        receipt.onReceiptMenuItemSelected(new PopupMenu(main, button).getMenu().add(0, operation.getCode(), 0, ""));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the latest alert dialog and returns its message. */
    protected static String answer(int button) {
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(alert).getMessage());
        if (button != 0) alert.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    protected static String latestMessage() {
        return answer(0);
    }

    /** An open receipt held by the server, as another device would have sent it: one line of the inventory. */
    protected void serverReceipt(long posId, long tableId, long inventoryId, double quantity, double price) {
        JsonObject data = server.getData();
        data.getAsJsonArray("Pos").add(JsonParser.parseString("{\"r\":" + posId + ",\"uid\":\"P" + posId + "\",\"tid\":" + tableId
                + ",\"st\":100,\"ct\":1,\"eid\":1,\"et\":\"Ayse Demir\",\"did\":1,\"p\":2,\"caid\":1,\"gt\":" + quantity * price
                + ",\"iss\":true,\"rd\":\"2024-06-01T12:00:00\",\"ua\":\"2024-06-01T12:00:00\"}"));
        data.getAsJsonArray("InventoryReceipt").add(JsonParser.parseString("{\"r\":" + (posId + 1) + ",\"uid\":\"R" + posId
                + "\",\"prid\":" + posId + ",\"rt\":121,\"gt\":" + quantity * price + ",\"is\":true,\"ua\":\"2024-06-01T12:00:00\"}"));
        data.getAsJsonArray("InventoryReceiptItem").add(JsonParser.parseString("{\"r\":" + (posId + 2) + ",\"uid\":\"I" + posId
                + "\",\"irid\":" + (posId + 1) + ",\"it\":1,\"ct\":1,\"iid\":" + inventoryId + ",\"unid\":1,\"eid\":1,\"qt\":" + quantity
                + ",\"lqt\":1,\"up\":" + price + ",\"ito\":" + quantity * price + ",\"ex\":\"\",\"iss\":true,\"ua\":\"2024-06-01T12:00:00\"}"));
    }

    /** Sets a parameter on the server before the download. */
    protected void serverParameter(String name, String value) {
        for (JsonElement row : server.getData().getAsJsonArray("Parameter")) {
            if (row.getAsJsonObject().get("pn").getAsString().equals(name)) row.getAsJsonObject().addProperty("pv", value);
        }
    }

    protected static final int YES = DialogInterface.BUTTON_POSITIVE;

}
