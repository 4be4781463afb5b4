/*
 * Hosts the main point-of-sale screen, swapping fragments into one content frame and keeping a
 * background GetErpPosService running while a session exists. onCreate first initialises AppState,
 * then picks the start fragment from the session's company type and two preferences. The
 * navigation drawer and options menu replace that fragment, guard settings behind a lock dialog,
 * or confirm logout or data clearing. Scan results and new intents are passed on to a registered
 * ResultListener or to open card-reader dialogs. Every exit goes through finish, which turns the
 * connection icon off and stops the service.
 */
package com.beltetor.liverest.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.orm.SugarRecord;
import com.beltetor.liverest.Api.Model.UserPasswordLogin.SessionModel;
import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.database.model.entities.Erp_PosTransferDetail;
import com.beltetor.liverest.services.GetErpPosService;

import app.common.AppState;
import app.common.DateCache;
import app.common.JsonCallback;
import app.common.ResultListener;
import app.common.TableFilter;
import app.receipt.CardReaderDialog;
import app.receipt.LockDialogFragment;
import app.receipt.PosReceiptFragment;
import app.receipt.TableListFragment;
import app.receipt.TableMenuFragment;
import app.receipt.TablePlanFragment;
import app.ui.NotificationActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends NotificationActivity {
    private Toolbar toolbar;
    FragmentManager supportFragmentManager;
    DrawerLayout drawerLayout;
    /**
     * Cancelled, purged and cleared in releaseResources whenever timer is non-null; timerTask is
     * then cancelled too.
     */
    Timer timer;
    TimerTask timerTask;
    /**
     * Receives the contents of a successful scan parsed in onActivityResult; while it is null such
     * results are dropped.
     */
    public ResultListener resultListener;
    boolean running=true;

    /**
     * Walks every running service reported by ActivityManager (Integer.MAX_VALUE asks for all of
     * them) and compares fully qualified class names; onStart uses it so the ERP POS service is
     * started only when it is not already listed.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * confirmedClose is a one-element array so the lambda built in onBackPressed can write back to
     * it. On a confirmed logout the activity finishes from both the success and the error
     * callback, so a failing logout call still closes the screen.
     */
    private void onLogoutDialogClick(boolean[] confirmedClose, DialogInterface dialogInterface, int i) {
        if (i == DialogInterface.BUTTON_POSITIVE) {
            AppState.getInstance().logout(new JsonCallback()
            {
                @Override
                public void onSuccess(JSONObject object)
                {
                    finish();
                }

                @Override
                public void onError(String error)
                {
                    finish();
                }
            });
        } else {
            confirmedClose[0] = false;
        }
    }
    /**
     * The drawer's logout path: same logout-then-finish as the back-press dialog, with any other
     * button simply leaving the dialog.
     */
    private void onExitDialogClick(DialogInterface dialogInterface, int i) {
        if (i == DialogInterface.BUTTON_POSITIVE) {
            AppState.getInstance().logout(new JsonCallback() {
                @Override
                public void onSuccess(JSONObject object) {
                    finish();
                }

                @Override
                public void onError(String error) {
                    finish();
                }
            });
        }
    }

    /**
     * Runs on the confirm button only; the four deletes happen inside AppState.sharedLock so other
     * code synchronising on that lock never sees the tables half emptied, and the "Erp_Pos"
     * DateCache entry is removed afterwards, outside the lock.
     */
    private static void onClearDataDialogClick(DialogInterface dialogInterface, int i) {
        if (i == DialogInterface.BUTTON_POSITIVE) {
            synchronized (AppState.sharedLock) {
                SugarRecord.deleteAll(Erp_PosTransferDetail.class);
                SugarRecord.deleteAll(Erp_InventoryReceiptItem.class);
                SugarRecord.deleteAll(Erp_InventoryReceipt.class);
                SugarRecord.deleteAll(Erp_Pos.class);
            }
            DateCache.getInstance().remove("Erp_Pos");
        }
    }

    /**
     * Every exit path (both logout dialogs and onStart without a session) ends here, so the
     * connection icon and the service are always reset before the activity closes.
     */
    @Override
    public void finish() {
        AppState.getInstance().updateConnectionIcon(false);
        stopGetErpPosService();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for results that did not come from the scanner, so
        // those are ignored; cancelled scans are ignored by the resultCode check.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (resultCode != RESULT_OK) return;
            if (resultListener != null)
                resultListener.onResult(result.getContents());
        }
    }

    @Override
    public void onBackPressed() {
        vibrate();
        // Fewer than two back-stack entries means only the start screen remains: the table start
        // screens add one entry and the self-service start adds none. For example, start on the
        // table plan (1 entry), open the receipt list from the drawer (2), back pops to 1, and
        // back again asks to log out instead of emptying the frame.
        if (supportFragmentManager.getBackStackEntryCount() < 2) {
            boolean[] confirmedClose = {true};
            showConfirmDialog(getString(R.string.warning), getString(R.string.logoutwarning), (dialogInterface, i) -> onLogoutDialogClick(confirmedClose, dialogInterface, i));
        } else {
            supportFragmentManager.popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // AppState must be initialised before the session and preferences below are read.
        AppState.getInstance().init(this);
        supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        // A session whose CompanyType is "Self Servis" always starts on the self-service receipt,
        // tagged "PosFragment" but not put on the back stack.
        if (AppState.getInstance().getSession() != null && AppState.getInstance().getSession().CompanyType != null && AppState.getInstance().getSession().CompanyType.equals("Self Servis")) {
            fragmentTransaction.replace(R.id.content_frame, new PosReceiptFragment(0, getString(R.string.key_self_service), 0, 0, 101), "PosFragment");
        } else {
            // "key_stableman" defaults to true, so table screens are the default; "key_tableland"
            // defaults to "card", choosing the plan view unless it is exactly "list".
            if (AppState.getInstance().getPreferences().getBoolean("key_stableman", true)) {
                String listType = AppState.getInstance().getPreferences().getString("key_tableland", "card");
                if (listType.equals("list")) {
                    TableFilter filter = TableFilter.AllTables;
                    fragmentTransaction.replace(R.id.content_frame, new TableListFragment(filter)).addToBackStack("TableListFragment" + filter);
                } else {
                    TableFilter filter = TableFilter.AllTables;
                    fragmentTransaction.replace(R.id.content_frame, new TablePlanFragment(filter)).addToBackStack("TablePlanFragment" + filter);
                }
            } else {
                fragmentTransaction.replace(R.id.content_frame, new TableMenuFragment()).addToBackStack("MainFragment");
            }
        }
        fragmentTransaction.commit();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        // syncState draws the drawer indicator on the toolbar to match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this::onNavigationItemSelected);
            View headerView = navigationView.getHeaderView(0);
            TextView txtEmployeeFullName = headerView.findViewById(R.id.txtEmployeeFullName);
            // The employee name is shown only when the header view, the session and its
            // EmployeeName are all present.
            if (txtEmployeeFullName != null && AppState.getInstance().getSession() != null && AppState.getInstance().getSession().EmployeeName != null)
                txtEmployeeFullName.setText(AppState.getInstance().getSession().EmployeeName);
        }
        startGetErpPosService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_main, menu);
        // Hands the connection-status item to AppState; finish later calls
        // updateConnectionIcon(false) through AppState.
        AppState.getInstance().connectionMenuItem = menu.findItem(R.id.action_connectionstatus);
        return true;
    }

    @Override
    protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents are forwarded to both card-reader dialogs that can be open, looked up by tag;
        // the instanceof check skips any other fragment stored under the same tag.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("readLoyalityCardFragment");
        if (prev != null) {
            if (prev instanceof CardReaderDialog) {
                CardReaderDialog readLoyalityCard = (CardReaderDialog) prev;
                readLoyalityCard.onNewIntent(intent);
                System.gc();
            }
        }
        prev = getSupportFragmentManager().findFragmentByTag("tableReaderFragment");
        if (prev != null) {
            if (prev instanceof CardReaderDialog) {
                CardReaderDialog readTableCard = (CardReaderDialog) prev;
                readTableCard.onNewIntent(intent);
                System.gc();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        vibrate();
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.action_cleardata:
                // Clearing local data always goes through a confirmation dialog first.
                showConfirmDialog(getResources().getString(R.string.warning), getResources().getString(R.string.dropdatabasewarning), (dialogInterface, i) -> onClearDataDialogClick(dialogInterface, i));
                break;
            case R.id.action_setttings:
                // Settings open only after the lock dialog reports a result through callback;
                // onStart of the listener does nothing.
                LockDialogFragment lockDialogFragment = new LockDialogFragment();
                lockDialogFragment.show(getSupportFragmentManager(), "lockFragment");
                lockDialogFragment.callback = new ResultListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResult(Object result) {
                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                    }
                };
                break;
            case R.id.action_connectionstatus:
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppState.getInstance().init(this);
        SessionModel sessionInfo = AppState.getInstance().getSession();
        // Without a session or session id the frame falls back to the table menu and the activity
        // finishes, which also stops the service; otherwise the service is restarted only if it is
        // not running.
        if (sessionInfo == null || sessionInfo.SessionId == null) {
            supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
            Fragment mainFragment = new TableMenuFragment();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.content_frame, mainFragment);
            fragmentTransaction.commit();
            finish();
        } else {
            if( !isServiceRunning(GetErpPosService.class)){
                startGetErpPosService();
            }
        }
    }

    /**
     * Fields are cleared only after cancelling the timer; any exception is logged through AppState
     * with code 29 and never rethrown, so onDestroy always reaches super.onDestroy.
     */
    protected void releaseResources() {
        try {
            if (timer != null) {
                timerTask.cancel();
                timer.cancel();
                timer.purge();
                timerTask = null;
                timer = null;
            }
            toolbar = null;
            supportFragmentManager = null;
        } catch (Exception ex) {
            AppState.getInstance().logError("Error Code: 29, Message: Main Dispose Exception " + (ex.getMessage() != null ? ex.getMessage() : ex.toString()));//Hata Kayıt
            if (ex.getMessage() != null) {
                Log.e("Hata", "Code : 53, Hata: " + ex.toString());
            }
            ex.printStackTrace();
        }
    }

    /**
     * Uses an explicit intent; calling startService on a service that is already running delivers
     * another start command rather than creating a second instance.
     */
    public void startGetErpPosService(){
        Intent i = new Intent(this, GetErpPosService.class);
        this.startService(i);
    }
    public void stopGetErpPosService(){
        Intent i = new Intent(this, GetErpPosService.class);
        this.stopService(i);
    }

    /**
     * Each fragment branch replaces the content frame with slide animations and adds a back-stack
     * entry only when hasFragment reports none with that name, so repeating the same item does not
     * stack duplicate entries.
     */
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        vibrate();
        if (menuItem.getItemId() == R.id.nav_homepage) {
            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.content_frame, new TableMenuFragment());
            if (!hasFragment("MainFragment")) fragmentTransaction.addToBackStack("MainFragment");
            fragmentTransaction.commit();
        } else if (menuItem.getItemId() == R.id.nav_selfservice) {
            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.content_frame, new PosReceiptFragment(0, getString(R.string.key_self_service), 0, 0, 101));
            if (!hasFragment("PosFragment")) fragmentTransaction.addToBackStack("PosFragment");
            fragmentTransaction.commit();
        } else if (menuItem.getItemId() == R.id.nav_tableplan) {
            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            String listType = AppState.getInstance().getPreferences().getString("key_tableland", "card");
            if (listType.equals("list")) {
                TableFilter filter = TableFilter.AllTables;
                fragmentTransaction.replace(R.id.content_frame, new TableListFragment(filter), "TableListFragment" + filter);
                if (!hasFragment("TableListFragment" + filter))
                    fragmentTransaction.addToBackStack("TableListFragment" + filter);
            } else {
                TableFilter filter = TableFilter.AllTables;
                fragmentTransaction.replace(R.id.content_frame, new TablePlanFragment(filter), "TablePlanFragment" + filter);
                if (!hasFragment("TablePlanFragment" + filter)) {
                    fragmentTransaction.addToBackStack("TablePlanFragment" + filter);
                }
            }
            fragmentTransaction.commit();
        } else if (menuItem.getItemId() == R.id.nav_openReceiptList) {
            // Without the "OrderList" right a message is shown and the method returns early,
            // leaving the drawer open.
            if (!AppState.getInstance().hasRight("OrderList")) {
                showMessageDialog(getString(R.string.warning), getString(R.string.ProcessRightException));
                return true;
            }
            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            // The receipt list uses the same list/plan preference as the table plan but with the
            // OpenReceiptList filter, so its back-stack name differs from the all-tables screen.
            String listType = AppState.getInstance().getPreferences().getString("key_tableland", "card");
            if (listType.equals("list")) {
                TableFilter filter = TableFilter.OpenReceiptList;
                fragmentTransaction.replace(R.id.content_frame, new TableListFragment(filter), "TableListFragment" + filter);
                if (!hasFragment("TableListFragment" + filter))
                    fragmentTransaction.addToBackStack("TableListFragment" + filter);
            } else {
                TableFilter filter = TableFilter.OpenReceiptList;
                fragmentTransaction.replace(R.id.content_frame, new TablePlanFragment(filter), "TablePlanFragment" + filter);
                if (!hasFragment("TablePlanFragment" + filter)) {
                    fragmentTransaction.addToBackStack("TablePlanFragment" + filter);
                }
            }
            fragmentTransaction.commit();
        } else if (menuItem.getItemId() == R.id.nav_settings) {
            LockDialogFragment lockDialogFragment = new LockDialogFragment();
            lockDialogFragment.show(getSupportFragmentManager(), "lockFragment");
            lockDialogFragment.callback = new ResultListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(Object result) {
                    startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                }
            };
        } else if (menuItem.getItemId() == R.id.nav_logout) {
            showConfirmDialog(getString(R.string.warning), getString(R.string.logoutwarning), (dialogInterface, i) -> onExitDialogClick(dialogInterface, i));
        }
        // Reached by every branch except a refused receipt list; returning true marks the item as
        // handled.
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

}
