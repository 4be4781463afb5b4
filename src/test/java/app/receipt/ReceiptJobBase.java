/*
 * Base class for receipt tests that drive the app as a user would, on top of AppTestBase's login,
 * fake server, waitFor and touch helpers. Navigation runs from the table plan (tapTable), through
 * the pax dialog, to the receipt screen. There, items are added from the menu grid and lines are
 * selected for the operation popup. Dialogs are found by fragment tag and waited on until they
 * show, and alert dialogs are answered through Robolectric's latest-alert shadow. Because posted
 * work runs only when the main looper is idled, most helpers idle or settle it after a click. The
 * server helpers edit the fake server's JSON for the app to download, and the stored helpers read
 * the local tables.
 */
package app.receipt;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import androidx.appcompat.widget.PopupMenu;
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
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.common.ReceiptOperation;
import app.receipt.model.MenuItemAdapter;

/** Opens receipts from the table plan as the app does and drives the receipt screen, its menu and dialogs. */
abstract class ReceiptJobBase extends AppTestBase {
    /**
     * Button ids for answer: YES taps the positive button of an alert, NO the negative one.
     */
    protected static final int YES = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE;
    /**
     * Set by each test from loginAndOpenMain. All helpers that touch screens or dialogs read it.
     */
    protected MainActivity main;

    /**
     * Whatever fragment currently fills content_frame: the plan, the receipt screen and so on.
     */
    protected Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected void tapTable(String code) {
        // Waits for the plan first, since the previous screen may still be on its way out.
        waitFor(() -> screen() instanceof TablePlanFragment);
        TablePlanFragment plan = (TablePlanFragment) screen();
        // A one-element array, so the lambda passed to waitFor can write the found index.
        int[] index = {-1};
        waitFor(() -> {
            // The adapter is null until the plan has loaded. The loop keeps the last table whose
            // number equals code and retries until one is found.
            for (int i = 0; plan.adapter != null && i < plan.adapter.tables.size(); i++) {
                if (code.equals(plan.adapter.tables.get(i).getTableNo())) index[0] = i;
            }
            return index[0] >= 0;
        });
        // A hold of 0 is a plain tap.
        touch(plan.recyclerView, index[0], 0);
    }

    protected static void settle(long ms) {
        // idleFor moves the paused main looper's clock forward by ms and runs everything due by
        // then. settle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }


    /** Taps an empty table, enters 2 guests and adds the menu items with those captions. */
    protected PosReceiptFragment newReceipt(String table, String... captions) {
        tapTable(table);
        // A new receipt on an empty table asks for the number of guests first, in a dialog tagged
        // paxFragment.
        PaxDialogFragment pax = dialog("paxFragment");
        ((EditText) pax.getDialog().findViewById(R.id.txtPax)).setText("2");
        pax.getDialog().findViewById(R.id.btnOkey).performClick();
        // Waits until the receipt fragment both fills the frame and has its view, because addItem
        // reads views from it.
        PosReceiptFragment receipt = receiptScreen();
        for (String caption : captions) addItem(receipt, caption);
        return receipt;
    }

    /**
     * No pax dialog is handled here, so the table must already hold a receipt that opens directly.
     */
    protected PosReceiptFragment reopen(String table) {
        tapTable(table);
        return receiptScreen();
    }

    private PosReceiptFragment receiptScreen() {
        waitFor(() -> screen() instanceof PosReceiptFragment && screen().getView() != null);
        return (PosReceiptFragment) screen();
    }

    /** Taps the item in the menu grid, opening the header buttons in turn. */
    private void addItem(PosReceiptFragment receipt, String caption) {
        // The quantity sum before the tap, so the wait below can tell when the add has been
        // applied.
        double before = quantity(receipt);
        RecyclerView grid = receipt.getView().findViewById(R.id.flexMenuItem);
        MenuItemAdapter menu = (MenuItemAdapter) grid.getAdapter();
        int index = -1;
        // Round 0 checks the grid as it is shown. Each later round clicks footer child i-1 and
        // searches again, stopping at the first match. The <= bound lets the last footer child be
        // tried too.
        for (int i = 0; index < 0 && i <= receipt.footerLayout.getChildCount(); i++) {
            if (i > 0) receipt.footerLayout.getChildAt(i - 1).performClick();
            // Idles so the grid adapter is refilled after the footer click before it is searched.
            shadowOf(Looper.getMainLooper()).idle();
            for (int j = 0; j < menu.items.size(); j++) {
                if (caption.equals(menu.items.get(j).getMenuCaption())) index = j;
            }
        }
        // If no round found the caption, index stays -1.
        touch(grid, index, 0);
        // Returns once the summed quantity has grown, meaning the add went through.
        waitFor(() -> quantity(receipt) > before);
    }

    private static double quantity(PosReceiptFragment receipt) {
        double sum = 0;
        // Iterates an array copy made by toArray, not the list itself, because the adding work may
        // still change the list while waitFor polls.
        for (Erp_InventoryReceiptItem item : receipt.receiptItems.toArray(new Erp_InventoryReceiptItem[0])) sum += item.getQuantity();
        return sum;
    }

    protected void save(PosReceiptFragment receipt) {
        // pos_accept saves the receipt and leads back to the table plan, which is what the wait
        // checks.
        receipt.getView().findViewById(R.id.pos_accept).performClick();
        waitFor(() -> screen() instanceof TablePlanFragment);
    }

    /** Selects a line once the adding thread is gone, as its closing total refresh clears the selection. */
    protected static void selectLine(PosReceiptFragment receipt, int position) {
        // Scans the stacks of all live threads for a frame named addMenuItem, and waits until no
        // thread has one.
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("addMenuItem"))));
        ListView list = receipt.getView().findViewById(R.id.lvListView);
        // Builds the row view fresh from the adapter and clicks it, as a tap on that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps btnTransaction (the menu takes the highlighted lines) and picks the entry of the popup menu it
     *  built, as a tap on it does. */
    protected void menu(PosReceiptFragment receipt, ReceiptOperation operation) {
        // The click builds the popup from the highlighted lines. The popup is kept in the private
        // field actionMenu, which is read by reflection.
        receipt.getView().findViewById(R.id.btnTransaction).performClick();
        try {
            Field popup = PosReceiptFragment.class.getDeclaredField("actionMenu");
            popup.setAccessible(true);
            Menu entries = ((PopupMenu) popup.get(receipt)).getMenu();
            // Fails with the operation's name if the popup built for this selection does not
            // include it.
            assertNotNull(operation + " not offered", entries.findItem(operation.getCode()));
            // performIdentifierAction runs the entry exactly as choosing it in the popup does.
            entries.performIdentifierAction(operation.getCode(), 0);
        } catch (ReflectiveOperationException e) {
            // A renamed or retyped field turns into a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
        settle(0);
    }

    @SuppressWarnings("unchecked")
    protected <T extends DialogFragment> T dialog(String tag) {
        // A fragment found by tag can be added before its Dialog exists or shows, so all three
        // conditions are checked.
        waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isAdded() && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing();
        });
        // An unchecked cast to whatever type the caller assigns to. A wrong type fails with
        // ClassCastException at the caller.
        return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the view showing that text (if any) and then OK in the dialog with that tag. */
    protected void choose(String tag, String text) {
        // android.R.id.content is the root of the dialog window's layout, which holds both the
        // searched text and btnOkey.
        View content = ((DialogFragment) dialog(tag)).getDialog().findViewById(android.R.id.content);
        // Only the first view with that text is clicked. Passing null just confirms with OK.
        if (text != null) withText(content, text).get(0).performClick();
        content.findViewById(R.id.btnOkey).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views with that text inside a view, in layout order. */
    protected static List<TextView> withText(View root, String text) {
        List<TextView> found = new ArrayList<>();
        // Checks the view itself, then recurses into children in child order, giving a depth-first
        // list in layout order.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) found.add((TextView) root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) found.addAll(withText(((ViewGroup) root).getChildAt(i), text));
        return found;
    }

    protected void readCard(String tag, String code) {
        // Types the card code and presses OK without idling, so the caller must settle before
        // reading the outcome.
        CardReaderDialog reader = dialog(tag);
        ((EditText) reader.getDialog().findViewById(R.id.txtLoyalityCardCode)).setText(code);
        reader.getDialog().findViewById(R.id.btnOkey).performClick();
    }

    /** Runs the NameListActivity started for a result: search, first row, result back to the main screen. */
    protected void pickFromNameList(String search) {
        // Takes the next activity main started for a result, so it must be called after the action
        // that opens the name list.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Builds NameListActivity from the captured intent and takes it through setup, meaning
        // create, start and resume.
        NameListActivity names = Robolectric.buildActivity(NameListActivity.class, started.intent).setup().get();
        waitFor(() -> names.getListView().getAdapter() != null);
        // Keeps the unfiltered adapter, so the effect of the search is detected when the list gets
        // a different adapter.
        ListAdapter all = names.getListView().getAdapter();
        ((EditText) names.findViewById(R.id.txtSearchValue)).setText(search);
        waitFor(() -> names.getListView().getAdapter() != all);
        ListView list = names.getListView();
        // Picks row 0 of the filtered list, as the doc comment says.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Hands the picked result code and intent back to main as onActivityResult delivery would.
        shadowOf(main).receiveResult(started.intent, shadowOf(names).getResultCode(), shadowOf(names).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button (0: none) of the latest alert dialog and returns its message. */
    protected static String answer(int button) {
        // The most recent alert shown by any code in the test. If none was shown, alert is null
        // and the call below throws.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A button of 0 only reads the message without tapping.
        if (button != 0) alert.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // String.valueOf turns a null message into "null" instead of throwing.
        return String.valueOf(shadowOf(alert).getMessage());
    }

    protected static List<Erp_InventoryReceiptItem> storedItems() {
        return Erp_InventoryReceiptItem.listAll(Erp_InventoryReceiptItem.class);
    }

    protected static Erp_Pos storedPos() {
        // Assumes at least one stored Erp_Pos. get(0) throws on an empty table.
        return Erp_Pos.listAll(Erp_Pos.class).get(0);
    }

    protected JsonObject serverPos() {
        // The first Pos row of the fake server's data, for tests that check or edit it.
        return server.getData().getAsJsonArray("Pos").get(0).getAsJsonObject();
    }

    /** An open synced receipt on the server (as another device sent it): pos posId, receipt +1, one line +2. */
    protected void serverReceipt(long posId, long tableId, long inventoryId, double quantity, double price) {
        JsonObject data = server.getData();
        // Fields shared by the three rows. gt is quantity times price, so 2 and 15.5 give 31.0.
        String common = "\"ua\":\"2024-06-01T12:00:00\",\"gt\":" + quantity * price;
        // With posId 600, the rows get ids 600, 601 and 602. The receipt points back with prid
        // 600, and the line with irid 601.
        data.getAsJsonArray("Pos").add(JsonParser.parseString("{\"r\":" + posId + ",\"uid\":\"P" + posId + "\",\"tid\":" + tableId
                + ",\"st\":100,\"ct\":1,\"eid\":1,\"et\":\"Ayse Demir\",\"did\":1,\"p\":2,\"caid\":1,\"iss\":true,\"rd\":\"2024-06-01T12:00:00\"," + common + "}"));
        data.getAsJsonArray("InventoryReceipt").add(JsonParser.parseString("{\"r\":" + (posId + 1) + ",\"uid\":\"R" + posId
                + "\",\"prid\":" + posId + ",\"rt\":121,\"is\":true," + common + "}"));
        data.getAsJsonArray("InventoryReceiptItem").add(JsonParser.parseString("{\"r\":" + (posId + 2) + ",\"uid\":\"I" + posId
                + "\",\"irid\":" + (posId + 1) + ",\"it\":1,\"ct\":1,\"iid\":" + inventoryId + ",\"unid\":1,\"eid\":1,\"qt\":" + quantity
                + ",\"lqt\":1,\"up\":" + price + ",\"ito\":" + quantity * price + ",\"ex\":\"\",\"iss\":true," + common + "}"));
    }

    protected void serverParameter(String name, String value) {
        JsonArray rows = server.getData().getAsJsonArray("Parameter");
        for (JsonElement row : rows) {
            // An existing row with that pn has its pv replaced in place. The return keeps a second
            // row from being added.
            if (row.getAsJsonObject().get("pn").getAsString().equals(name)) {
                row.getAsJsonObject().addProperty("pv", value);
                return;
            }
        }
        // A new row gets r = 900 plus the current row count. With 3 rows, that gives 903.
        rows.add(JsonParser.parseString("{\"r\":" + (900 + rows.size()) + ",\"pn\":\"" + name + "\",\"pv\":\"" + value + "\"}"));
    }
}
