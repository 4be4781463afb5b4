/*
 * Tests the table screens using receipts placed on the fake server before login and brought in by
 * the splash download. openWithReceipts builds a fixed set of four receipts. The tests check
 * counts on the table menu, the filtered plan and list, group filtering, opening receipts, merging
 * the receipts of one table, moving a pending receipt to another table, calling a table by code or
 * scan, and refusals when rights are missing. Screens are read from content_frame after idling the
 * main looper. Preferences written before opening choose between menu and plan, and between plan
 * and list. Outcomes are checked both on screen and in the local database through SugarRecord
 * queries.
 */
package app.receipt;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltetor.liverest.AppTestBase;
import com.beltetor.liverest.R;
import com.beltetor.liverest.activities.MainActivity;
import com.beltetor.liverest.activities.PortraitCaptureActivity;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.database.model.entities.Erp_PosTransferDetail;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.zxing.integration.android.IntentIntegrator;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import app.common.AppState;
import app.common.TableFilter;
import app.receipt.model.PosReceiptData;
import app.receipt.model.TableInfo;
import app.receipt.model.TableListAdapter;

/** Table menu, table plan and table list screens, on receipts the splash download brought in. */
public class TableScreensTest extends AppTestBase {

    @After
    public void closeMain() {
        // Tears down the main activity after each test, so its refresh timer and callbacks cannot
        // reach into the next test.
        if (mainController != null) mainController.pause().stop().destroy();
    }

    /** Table 1 (101) has receipt 501, table 2 (102) has 502 and 503, 504 is a named receipt without a table. */
    private MainActivity openWithReceipts() {
        // The last two arguments show up again in the assertions: 502 carries inventory 2001 and
        // 30, 503 carries 2002 and 40, and named receipt 504 is worth 200.
        addServerReceipt(501, 101, 100, "", 1001, 250);
        addServerReceipt(502, 102, 100, "", 2001, 30);
        addServerReceipt(503, 102, 100, "", 2002, 40);
        addServerReceipt(504, 0, 103, "Ali", 1003, 200);
        return loginAndOpenMain("1234");
    }

    private MainActivity openTableMenu() {
        // Stored before login with key_stableman false, so the main screen opens on the table menu
        // instead of the plan.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_stableman", false).commit();
        return openWithReceipts();
    }

    private static Fragment content(MainActivity main) {
        // Idles first, so pending fragment transactions have committed before the frame is looked
        // up.
        shadowOf(getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static int rows(Fragment screen) {
        shadowOf(getMainLooper()).idle();
        // The list screen shows a ListView, while the plan and single-table views show a
        // RecyclerView with the id flex_box.
        if (screen instanceof TableListFragment) return ((ListView) screen.requireView().findViewById(R.id.lvListView)).getAdapter().getCount();
        return ((RecyclerView) screen.requireView().findViewById(R.id.flex_box)).getAdapter().getItemCount();
    }

    private static void touch(Fragment plan, int position, long holdMs) {
        touch((RecyclerView) plan.requireView().findViewById(R.id.flex_box), position, holdMs);
    }

    private static void tap(Fragment plan, int position) {
        // A 50 ms hold is far below the long-press timeout, so it counts as a plain tap.
        touch(plan, position, 50);
    }

    private static String text(MainActivity main, int id) {
        TextView view = main.findViewById(id);
        // Returns "hidden" for an invisible counter, so the waitFor comparisons keep failing until
        // it shows.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "hidden";
    }

    /** A receipt made on this device (not yet synced) on that table. */
    private static void localReceipt(long tableId) {
        Erp_Pos local = new Erp_Pos();
        local.setRecId(-1000);
        local.setUniqueId(UUID.randomUUID().toString());
        local.setTableId(tableId);
        local.setDepartmentId(1);
        local.setEmployeeId(1);
        local.setSalesType(100);
        // Saved straight to the local database, so screens show it only after their next reload.
        local.save();
    }

    private static void swipeRefresh(MainActivity main) {
        try {
            // Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh on
            // it, which runs the same reload as a pull gesture.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs a timer tick on a thread of its own, as the timer does. */
    private static void tick(Runnable task) throws InterruptedException {
        Thread timer = new Thread(task);
        timer.start();
        // join ensures the tick's own work has finished before the caller asserts. Anything it
        // posts to the main thread still waits for the looper.
        timer.join();
    }

    private static Erp_Pos pos(long recId) {
        // The first stored Erp_Pos with that REC_ID. It throws if there is none.
        return SugarRecord.find(Erp_Pos.class, "REC_ID=?", String.valueOf(recId)).get(0);
    }

    /** Checks that 502 was merged into 503: its line copied there, it and its line deleted. */
    private static void assertMergedInto503() {
        // Ordered by INVENTORY_ID, so the line copied from 502 (2001) comes before 503's own line
        // (2002).
        List<Erp_InventoryReceiptItem> lines = SugarRecord.find(Erp_InventoryReceiptItem.class,
                "INVENTORY_RECEIPT_ID=? and ifnull(IS_DELETED,0)=0", new String[]{"503"}, null, "INVENTORY_ID", null);
        assertEquals(2, lines.size());
        assertEquals(2001, lines.get(0).getInventoryId());
        assertEquals(2002, lines.get(1).getInventoryId());
        assertTrue(pos(502).getIsDeleted());
        assertFalse(pos(503).getIsDeleted());
        // 70 is 30 from 502 plus 40 from 503.
        assertEquals(70, pos(503).getGrandTotal(), 0.001);
        assertEquals(2, pos(503).getPax());
        // The original line stays stored but flagged as deleted, instead of being removed.
        assertTrue(SugarRecord.find(Erp_InventoryReceiptItem.class, "REC_ID=502").get(0).getIsDeleted());
    }

    @Test
    public void tableMenuCountsOpenReceiptsAndRecountsEveryFiveSeconds() {
        MainActivity main = openTableMenu();
        // Before the close: tables 1 and 2 are full, 504 is the one person receipt, and there are
        // four open receipts.
        waitFor(() -> text(main, R.id.txtFullTableCount).equals("2") && text(main, R.id.txtEmptyTableCount).equals("3")
                && text(main, R.id.txtPersonReceiptCount).equals("1") && text(main, R.id.txtOpenReceiptCount).equals("4"));
        // Closed straight in the database. The screen picks this up only on its periodic recount,
        // which waitFor polls for.
        Erp_Pos closed = pos(501);
        closed.setIsClosed(true);
        closed.save();
        // Closing 501 frees table 1: full drops from 2 to 1, empty rises from 3 to 4, and open
        // receipts drop from 4 to 3.
        waitFor(() -> text(main, R.id.txtFullTableCount).equals("1") && text(main, R.id.txtEmptyTableCount).equals("4")
                && text(main, R.id.txtOpenReceiptCount).equals("3"));
    }

    @Test
    public void tableMenuTilesOpenFilteredPlanOrList() {
        MainActivity main = openTableMenu();
        // Each row holds the tile id, the filter the opened plan must have, and its expected
        // number of tiles.
        Object[][] tiles = {{R.id.lytFullTable, TableFilter.FullTable, 2}, {R.id.lytEmptyTable, TableFilter.EmptyTable, 1},
                {R.id.lytReceiptPerson, TableFilter.PersonReceipt, 1}, {R.id.lytOpenReceiptList, TableFilter.OpenReceiptList, 4}};
        for (Object[] tile : tiles) {
            click(main, (int) tile[0]);
            TablePlanFragment plan = (TablePlanFragment) content(main);
            assertEquals(tile[1], plan.receiptMode);
            assertEquals(tile[2], rows(plan));
            // Compared with ==, which works because the filters are enum constants. Only the
            // person filter shows 504's total of 200.
            if (tile[1] == TableFilter.PersonReceipt) assertEquals(200, plan.adapter.tables.get(0).getTotal(), 0.001);
            // Goes back to the menu after each tile, so the next click finds the tile views again.
            main.onBackPressed();
            shadowOf(getMainLooper()).idle();
        }
        // With key_tableland set to list, the same tiles now open TableListFragment instead of the
        // plan.
        AppState.getInstance().getPreferences().edit().putString("key_tableland", "list").commit();
        click(main, R.id.lytFullTable);
        TableListFragment list = (TableListFragment) content(main);
        assertEquals(TableFilter.FullTable, list.mode);
        assertEquals(2, rows(list));
        main.onBackPressed();
        shadowOf(getMainLooper()).idle();
        click(main, R.id.lytReceiptPerson);
        list = (TableListFragment) content(main);
        assertEquals(1, rows(list));
        assertEquals(200, ((TableListAdapter) ((ListView) main.findViewById(R.id.lvListView)).getAdapter()).tables.get(0).getTotal(), 0.001);
    }

    /** The table menu's plan and list refresh on a timer; a tick's rows reach the screen on the main thread. */
    @Test
    public void timerTicksHandTheirRowsToTheScreenOnTheMainThread() throws InterruptedException {
        // Stored before the menu opens. The refresh ticks are then run by hand below.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_refreshtime", "600").commit();
        MainActivity main = openTableMenu();
        click(main, R.id.lytFullTable);
        TablePlanFragment plan = (TablePlanFragment) content(main);
        assertEquals(2, rows(plan));
        Erp_Pos closed = pos(501);
        closed.setIsClosed(true);
        closed.save();
        // refreshTask runs on its own thread, as the timer would run it.
        tick(plan.refreshTask);
        // Right after the tick, the adapter still has 2 items. The new rows reach it only when
        // rows() idles the main looper, which then shows 1.
        assertEquals(2, plan.adapter.getItemCount());
        assertEquals(1, rows(plan));

        main.onBackPressed();
        shadowOf(getMainLooper()).idle();
        AppState.getInstance().getPreferences().edit().putString("key_tableland", "list").commit();
        click(main, R.id.lytFullTable);
        TableListFragment list = (TableListFragment) content(main);
        assertEquals(1, rows(list));
        // Reopening 501 puts table 1 back, so the list grows from 1 to 2 once the looper runs.
        closed.setIsClosed(false);
        closed.save();
        tick(list.refreshTask);
        assertEquals(1, ((ListView) main.findViewById(R.id.lvListView)).getAdapter().getCount());
        assertEquals(2, rows(list));
    }

    @Test
    public void listWithoutTableGroupsOpensWithNoRows() {
        // Every TableGroup row gets c set to 9 before login. With that data, the list screen opens
        // with no rows.
        for (JsonElement group : server.getData().getAsJsonArray("TableGroup")) group.getAsJsonObject().addProperty("c", 9);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_tableland", "list").commit();
        assertEquals(0, rows(content(openWithReceipts())));
    }

    @Test
    public void planGroupsFilterTablesAndRefreshShowsNewReceipt() {
        MainActivity main = openWithReceipts();
        TablePlanFragment plan = (TablePlanFragment) content(main);
        LinearLayout groups = main.findViewById(R.id.linearHall);
        // Three group buttons, and the default group shows 3 tables.
        assertEquals(3, groups.getChildCount());
        assertEquals(3, rows(plan));
        groups.getChildAt(1).performClick();
        assertEquals(2, rows(plan));
        groups.getChildAt(2).performClick();
        // The third group shows 5 tables. Position 3 has no receipt yet.
        assertEquals(5, rows(plan));
        assertTrue(plan.adapter.tables.get(3).isEmpty());

        // A local receipt on table 201. After the refresh, tile 3 shows as full while the count
        // stays 5.
        localReceipt(201);
        swipeRefresh(main);
        assertEquals(5, rows(plan));
        assertFalse(plan.adapter.tables.get(3).isEmpty());
    }

    @Test
    public void planTapOpensReceiptOfTableOrAsksPaxForNewOne() {
        MainActivity main = openWithReceipts();
        // Position 0 is table 1 with receipt 501, which opens directly with its single line.
        tap(content(main), 0);
        Fragment receipt = content(main);
        assertTrue(receipt instanceof PosReceiptFragment);
        assertEquals(main.getString(R.string.table) + " 1", main.getTitle().toString());
        assertEquals(1, ((ListView) receipt.requireView().findViewById(R.id.lvListView)).getAdapter().getCount());

        main.onBackPressed();
        // Position 2 has no receipt, so the tap asks for pax, and the new receipt is titled table
        // 3.
        tap(content(main), 2);
        PaxDialogFragment pax = (PaxDialogFragment) main.getSupportFragmentManager().findFragmentByTag("paxFragment");
        ((EditText) pax.requireView().findViewById(R.id.txtPax)).setText("3");
        pax.requireView().findViewById(R.id.btnOkey).performClick();
        assertTrue(content(main) instanceof PosReceiptFragment);
        assertEquals(main.getString(R.string.table) + " 3", main.getTitle().toString());
    }

    @Test
    public void planTableWithSeveralReceiptsOpensSingleTableWhereSelectedReceiptsMerge() {
        MainActivity main = openWithReceipts();
        // Position 1 is table 2 with two receipts, so the tap opens a plan of that table alone,
        // showing its receipts.
        tap(content(main), 1);
        TablePlanFragment single = (TablePlanFragment) content(main);
        assertEquals(102, single.tableId);
        assertEquals(2, rows(single));
        Button merge = main.findViewById(R.id.btnMargeReceipt);
        assertEquals(View.VISIBLE, merge.getVisibility());

        // Holding past the long-press timeout selects a tile instead of opening it.
        long hold = ViewConfiguration.getLongPressTimeout() + 100;
        touch(single, 0, hold);
        touch(single, 1, hold);
        merge.performClick();
        assertEquals(main.getString(R.string.margeReceiptQuestion), lastMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Both receipts are selected, and the merge goes into 503.
        assertMergedInto503();
    }

    @Test
    public void planSelectionTapsLeaveLaterLoadsShowing() {
        MainActivity main = openWithReceipts();
        tap(content(main), 1);
        TablePlanFragment single = (TablePlanFragment) content(main);
        // Once the long press has started selection, taps toggle: tap 1 selects receipt 1, and tap
        // 0 clears receipt 0.
        touch(single, 0, ViewConfiguration.getLongPressTimeout() + 100);
        tap(single, 1);
        tap(single, 0);
        assertFalse(single.adapter.tables.get(0).isSelected());
        assertTrue(single.adapter.tables.get(1).isSelected());
        // A local receipt added during selection still shows after a refresh, giving 3 rows.
        localReceipt(102);
        swipeRefresh(main);
        assertEquals(3, rows(single));
    }

    /** Table 2 gets a third receipt, 505, first in its list; all three merge into it and every copied line gets its own id. */
    private void mergeThreeReceipts(boolean list) {
        if (list) PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_tableland", "list").commit();
        // 505 gives table 2 three receipts, and it is listed first, so the merge goes into it.
        addServerReceipt(505, 102, 100, "", 1001, 250);
        MainActivity main = openWithReceipts();
        if (list) {
            ListView rows = main.findViewById(R.id.lvListView);
            // List row 1 is table 2, matching position 1 on the plan.
            rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        } else tap(content(main), 1);
        Fragment single = content(main);
        assertEquals(3, rows(single));
        // The plan merges only long-pressed receipts, so all three are selected there. The list
        // merges without any selection.
        for (int i = 0; !list && i < 3; i++) touch(single, i, ViewConfiguration.getLongPressTimeout() + 100);
        click(main, R.id.btnMargeReceipt);
        answer(DialogInterface.BUTTON_POSITIVE);
        List<Erp_InventoryReceiptItem> lines = SugarRecord.find(Erp_InventoryReceiptItem.class, "INVENTORY_RECEIPT_ID=? and ifnull(IS_DELETED,0)=0", "505");
        assertEquals(3, lines.size());
        // Three distinct recIds among the three lines, so no two copied lines share an id.
        assertEquals(3, lines.stream().mapToLong(Erp_InventoryReceiptItem::getRecId).distinct().count());
    }

    @Test
    public void planMergesThreeReceipts() {
        mergeThreeReceipts(false);
    }

    @Test
    public void listMergesThreeReceipts() {
        mergeThreeReceipts(true);
    }

    /** Moves 501 (table 1) to table 3 with a tap on the plan or the list, which shows the move at once. */
    private void tapMovesPendingReceiptToOtherTable(boolean list) {
        if (list) PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_tableland", "list").commit();
        MainActivity main = openWithReceipts();
        Erp_Pos moved = pos(501);
        Erp_InventoryReceipt receipt = SugarRecord.find(Erp_InventoryReceipt.class, "POS_RECEIPT_ID=501").get(0);
        // Stores 501 as the pending transfer, then opens the plan from the navigation drawer. The
        // plan shows the cancel button while a transfer is pending.
        AppState.getInstance().setPendingTransfer(new PosReceiptData(1, moved, receipt, null, null, false));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_tableplan, 0);
        Fragment plan = content(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnCancelTransferandMarge).getVisibility());

        if (list) {
            ListView rows = main.findViewById(R.id.lvListView);
            // Row and tile 2 are table 3, whose id is 103, so the tap finishes the move there.
            rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
            shadowOf(getMainLooper()).idle();
        } else tap(plan, 2);
        List<TableInfo> shown = list ? ((TableListAdapter) ((ListView) main.findViewById(R.id.lvListView)).getAdapter()).tables
                : ((TablePlanFragment) plan).adapter.tables;
        assertTrue(shown.get(0).isEmpty());
        assertFalse(shown.get(2).isEmpty());
        assertEquals(103, pos(501).getTableId());
        // The moved receipt is flagged as not synced, and one transfer detail records the move
        // from table 101 to 103.
        assertFalse(pos(501).getIsSync());
        List<Erp_PosTransferDetail> transfers = SugarRecord.listAll(Erp_PosTransferDetail.class);
        assertEquals(1, transfers.size());
        assertEquals(101, transfers.get(0).getOldTableId());
        assertEquals(103, transfers.get(0).getNewTableId());
        // The pending transfer is cleared, and the screen stays the same plan or list instead of
        // opening the receipt.
        assertNull(AppState.getInstance().getPendingTransfer());
        assertEquals(list ? TableListFragment.class : TablePlanFragment.class, content(main).getClass());
    }

    @Test
    public void planTapMovesPendingReceiptToOtherTable() {
        tapMovesPendingReceiptToOtherTable(false);
    }

    @Test
    public void listTapMovesPendingReceiptToOtherTable() {
        tapMovesPendingReceiptToOtherTable(true);
    }

    @Test
    public void listGroupPickerAndSingleTableMergeAll() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_tableland", "list").commit();
        MainActivity main = openWithReceipts();
        TableListFragment list = (TableListFragment) content(main);
        assertEquals(3, rows(list));
        // grpSpinner opens the TableGroupFragment picker. Its children are the groups in order,
        // and the chosen group's code becomes the button text.
        click(main, R.id.grpSpinner);
        TableGroupFragment picker = (TableGroupFragment) main.getSupportFragmentManager().findFragmentByTag("tableGroupFragment");
        ((LinearLayout) picker.requireView().findViewById(R.id.linearTableGroup)).getChildAt(0).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("SLN", ((Button) main.findViewById(R.id.grpSpinner)).getText().toString());
        click(main, R.id.grpSpinner);
        picker = (TableGroupFragment) main.getSupportFragmentManager().findFragmentByTag("tableGroupFragment");
        ((LinearLayout) picker.requireView().findViewById(R.id.linearTableGroup)).getChildAt(1).performClick();
        assertEquals(2, rows(list));
        assertEquals("GRD", ((Button) main.findViewById(R.id.grpSpinner)).getText().toString());

        click(main, R.id.grpSpinner);
        picker = (TableGroupFragment) main.getSupportFragmentManager().findFragmentByTag("tableGroupFragment");
        ((LinearLayout) picker.requireView().findViewById(R.id.linearTableGroup)).getChildAt(0).performClick();
        ListView rows = main.findViewById(R.id.lvListView);
        // After going back to group 0, list row 1 is table 2, which opens as a single-table list.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        TableListFragment single = (TableListFragment) content(main);
        assertEquals(102, single.tableId);
        assertEquals(2, rows(single));
        // In the single-table list, merge needs no selection and asks margeAllReceiptQuestion.
        click(main, R.id.btnMargeReceipt);
        assertEquals(main.getString(R.string.margeAllReceiptQuestion), lastMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertMergedInto503();
    }

    @Test
    public void callTableByCodeOpensTheTablesReceipt() {
        MainActivity main = openTableMenu();
        click(main, R.id.lytCallTable);
        CallTableDialog dialog = (CallTableDialog) main.getSupportFragmentManager().findFragmentByTag("callTableFragment");
        ((EditText) dialog.requireView().findViewById(R.id.txtTableCode)).setText("1");
        dialog.requireView().findViewById(R.id.btnOkey).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(main.getString(R.string.newReceiptQuestion), lastMessage());
        // The negative answer to newReceiptQuestion still leads to table 1's receipt screen.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(content(main) instanceof PosReceiptFragment);
        assertEquals(main.getString(R.string.table) + " 1", main.getTitle().toString());
    }

    /** Stands in for the camera: the capture screen started for a result answers with the scanned text. */
    private static void scan(MainActivity main, String code) {
        click(main, R.id.lytCallTable);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // With key_call_table_qr_barcode set, the tile starts PortraitCaptureActivity for a
        // result, with ZXing's request code, instead of showing the code dialog.
        assertEquals(PortraitCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        // Delivers the result as the scanner would, with the text in SCAN_RESULT and the format in
        // SCAN_RESULT_FORMAT.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void callTableByScanOpensSingleTableViewOfSeveralReceipts() {
        MainActivity main = openTableMenu();
        AppState.getInstance().getPreferences().edit().putBoolean("key_call_table_qr_barcode", true).commit();
        scan(main, "2");
        assertEquals(main.getString(R.string.newReceiptQuestion), lastMessage());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Table 2 holds two receipts, so the negative answer opens its single-table plan instead
        // of a receipt.
        TablePlanFragment single = (TablePlanFragment) content(main);
        assertEquals(102, single.tableId);
        assertEquals(2, rows(single));
    }

    @Test
    public void callTableRefusesEmptyAndUnknownCodes() {
        MainActivity main = openTableMenu();
        click(main, R.id.lytCallTable);
        CallTableDialog dialog = (CallTableDialog) main.getSupportFragmentManager().findFragmentByTag("callTableFragment");
        // OK with an empty field shows enterTableNumber.
        dialog.requireView().findViewById(R.id.btnOkey).performClick();
        assertEquals(main.getString(R.string.enterTableNumber), lastMessage());
        ((EditText) dialog.requireView().findViewById(R.id.txtTableCode)).setText("9");
        dialog.requireView().findViewById(R.id.btnOkey).performClick();
        assertEquals(main.getString(R.string.invalidTableNumber), lastMessage());
        dialog.dismiss();

        AppState.getInstance().getPreferences().edit().putBoolean("key_call_table_qr_barcode", true).commit();
        // A scanned code that matches no table gives the same warning and leaves the table menu in
        // place.
        scan(main, "G9");
        assertEquals(main.getString(R.string.invalidTableNumber), lastMessage());
        assertTrue(content(main) instanceof TableMenuFragment);
    }

    @Test
    public void missingOrderListAndJoinTableRightsAreRefused() {
        // Adds two rights set to false for the first employee before login. Gson's parser accepts
        // the unquoted names and single quotes.
        server.getData().getAsJsonArray("Employee").get(0).getAsJsonObject().getAsJsonArray("UserRightList")
                .addAll(JsonParser.parseString("[{Name:'OrderList',UserRight:false},{Name:'JoinTable',UserRight:false}]").getAsJsonArray());
        MainActivity main = openTableMenu();
        String refused = main.getString(R.string.ProcessRightException);
        click(main, R.id.lytOpenReceiptList);
        assertEquals(refused, lastMessage());
        // Clears the recorded alerts, so the next lastMessage cannot return the earlier refusal.
        ShadowAlertDialog.reset();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_openReceiptList, 0);
        assertEquals(refused, lastMessage());
        assertTrue(content(main) instanceof TableMenuFragment);

        click(main, R.id.lytFullTable);
        tap(content(main), 1);
        // Merging without the JoinTable right is refused, and 502 stays undeleted.
        click(main, R.id.btnMargeReceipt);
        assertEquals(refused, lastMessage());
        assertFalse(pos(502).getIsDeleted());
    }
}
