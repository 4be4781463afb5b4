/*
 * Checks what the main screen puts in its content frame and title. That covers the first fragment
 * as chosen by table preferences and company type, the fragment each drawer item opens, and the
 * options menu's data clearing and locked settings. Extra MainActivity instances are built from
 * the login's intent so they read preferences afresh, and every controller is collected so the
 * teardown destroys them. Settings are always reached through the lock dialog, which must accept
 * the session password before SettingsActivity is started.
 */
package com.beltetor.liverest.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.beltetor.liverest.AppTestBase;
import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.google.android.material.navigation.NavigationView;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.common.AppState;
import app.receipt.LockDialogFragment;
import app.receipt.PosReceiptFragment;
import app.receipt.TableListFragment;
import app.receipt.TableMenuFragment;
import app.receipt.TablePlanFragment;

public class MainActivityTest extends AppTestBase {
    /**
     * Controllers built inside a test; the teardown destroys them along with the one held in
     * mainController.
     */
    private final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        // mainController is filled by the base class, so it is added only at teardown; null
        // entries are skipped below.
        opened.add(mainController);
        for (ActivityController<MainActivity> controller : opened) {
            if (controller != null) controller.pause().stop().destroy();
        }
    }

    private static Fragment content(MainActivity main) {
        // Fragment transactions commit on the main looper, so it is idled before the frame is
        // read; otherwise the previous fragment could come back.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // The drawer's fragment swap also runs only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the session password into the lock dialog and checks that it opens the settings. */
    private void unlockOpensSettings(MainActivity main) {
        // The lock dialog is found by the tag it was added under; the cast fails if another
        // fragment holds that tag.
        LockDialogFragment lock = (LockDialogFragment) main.getSupportFragmentManager().findFragmentByTag("lockFragment");
        ((EditText) lock.requireView().findViewById(R.id.txtPassword)).setText("1234");
        ((Button) lock.requireView().findViewById(R.id.btnOkey)).performClick();
        nextStarted(main, SettingsActivity.class);
    }

    @Test
    public void firstScreenFollowsTablePreferences() {
        MainActivity main = loginAndOpenMain("1234");
        // With default preferences the table plan is the first screen.
        assertTrue(content(main) instanceof TablePlanFragment);
        assertEquals(main.getString(R.string.tableselection), main.getTitle().toString());
        assertEquals("Ayse Demir", ((android.widget.TextView) ((NavigationView) main.findViewById(R.id.nav_view))
                .getHeaderView(0).findViewById(R.id.txtEmployeeFullName)).getText().toString());

        // Only screens created after the commit read the new value, so a fresh MainActivity is
        // built from the same intent instead of reusing main.
        AppState.getInstance().getPreferences().edit().putString("key_tableland", "list").commit();
        ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        opened.add(list);
        assertTrue(content(list.get()) instanceof TableListFragment);

        // key_tableland is still "list" here, yet the menu screen is shown, so key_stableman false
        // wins over the list choice.
        AppState.getInstance().getPreferences().edit().putBoolean("key_stableman", false).commit();
        ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        opened.add(menu);
        assertTrue(content(menu.get()) instanceof TableMenuFragment);
    }

    @Test
    public void selfServiceCompanyStartsOnSelfServiceReceipt() {
        // Edited before login so the employee row the app receives carries this company type.
        server.getData().getAsJsonArray("Employee").get(0).getAsJsonObject().addProperty("CompanyType", "Self Servis");
        MainActivity main = loginAndOpenMain("1234");
        assertTrue(content(main) instanceof PosReceiptFragment);
        assertEquals(main.getString(R.string.key_self_service), main.getTitle().toString());
        // An empty back stack means the self-service receipt is the root screen, not a screen
        // pushed over a table screen.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity main = loginAndOpenMain("1234");
        drawer(main, R.id.nav_homepage);
        assertTrue(content(main) instanceof TableMenuFragment);
        drawer(main, R.id.nav_selfservice);
        assertTrue(content(main) instanceof PosReceiptFragment);
        assertEquals(main.getString(R.string.key_self_service), main.getTitle().toString());
        drawer(main, R.id.nav_openReceiptList);
        // The open receipt list reuses TablePlanFragment, and only the title tells it apart from
        // the table plan.
        assertTrue(content(main) instanceof TablePlanFragment);
        assertEquals(main.getString(R.string.openreceiptlist), main.getTitle().toString());
        drawer(main, R.id.nav_tableplan);
        assertTrue(content(main) instanceof TablePlanFragment);
        assertEquals(main.getString(R.string.tableselection), main.getTitle().toString());

        drawer(main, R.id.nav_settings);
        unlockOpensSettings(main);
    }

    @Test
    public void optionsMenuClearsReceiptDataAfterConfirmAndLocksSettings() {
        // Seeds one server receipt so clearing has local rows to remove.
        addServerReceipt(501, 101, 100, "", 1001, 250);
        MainActivity main = loginAndOpenMain("1234");
        // The receipt was downloaded during login, which gives one local pos.
        assertEquals(1, SugarRecord.count(Erp_Pos.class));
        Toolbar toolbar = main.findViewById(R.id.toolbar);

        toolbar.getMenu().performIdentifierAction(R.id.action_cleardata, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dropdatabasewarning), shadowOf(confirm).getMessage().toString());
        // There is still one item while the dialog is open, so nothing is deleted before
        // confirmation.
        assertEquals(1, SugarRecord.count(Erp_InventoryReceiptItem.class));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion completes only once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, SugarRecord.count(Erp_Pos.class));
        assertEquals(0, SugarRecord.count(Erp_InventoryReceipt.class));
        assertEquals(0, SugarRecord.count(Erp_InventoryReceiptItem.class));

        // The toolbar's settings entry also goes through the lock dialog.
        toolbar.getMenu().performIdentifierAction(R.id.action_setttings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        unlockOpensSettings(main);
    }
}
