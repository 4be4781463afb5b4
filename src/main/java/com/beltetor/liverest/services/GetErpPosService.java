/*
 * Runs a background Android service that, on a java.util.Timer thread, first posts locally
 * unsynced pos records with their receipts, items, modifier items and transfer details to the
 * server through PosService, then pulls pos records from the server and merges them into the Sugar
 * ORM tables. The two sync methods share the syncing flag, and the timer task guards itself with
 * the static lock and the running flag. When either method answers 203 the service stops itself
 * and, if a session still exists, shows an overlay dialog that counts down 15 s and then clears
 * the session and relaunches the app. While merging, an item whose prepared type changes to 2 for
 * the signed-in employee can raise a local notification with sound and vibration.
 */
package com.beltetor.liverest.services;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.orm.query.Condition;
import com.orm.query.Select;

import com.orm.SugarRecord;
import com.beltetor.liverest.Api.Model.PostResultModel;
import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_MenuItem;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.database.model.entities.Erp_PosTransferDetail;
import com.beltetor.liverest.database.model.entities.Erp_Table;

import api.endpoints.PosService;

import app.common.ApiClient;
import app.common.AppState;
import app.common.DateCache;
import app.common.SessionManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Its life runs from onCreate, which starts the timer, to onDestroy, which cancels it; the timer
 * task calls stopSelf when either sync call returns 203, and that leads to onDestroy.
 */
public class GetErpPosService extends Service {

    /**
     * The Timer owns one background thread that runs timerTask; both are created in onCreate and
     * cancelled and set to null in onDestroy.
     */
    Timer timer;
    TimerTask timerTask;
    /**
     * The service itself used as a Context; onCreate hands it to the DateCache and SessionManager
     * singletons, and createNotificationChannel reads string resources through it.
     */
    final Context context = this;
    /**
     * True while a timer pass is doing work; a pass that finds it set returns at once. It is
     * cleared before each return inside run and after the main try block.
     */
    private boolean running = false;
    /**
     * Static, so passes of every instance of this service synchronize on the same object until
     * onDestroy replaces it with a new one.
     */
    private static Object lock = new Object();
    /**
     * Shared guard of loadPos and postPendingData: each sets it on entry and clears it on its
     * normal exit, and either method returns 1 at once without syncing while it is set.
     */
    boolean syncing = false;
    /**
     * Counter for notification ids; showNotification increments it before use, so the first
     * notification of this instance gets id 1 and each later one the next number.
     */
    int notificationId =0;

    /**
     * Binding is not offered; the service only works as a started service.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * The service context is handed to the DateCache and SessionManager singletons before the
     * timer starts, because the timer task and the sync methods read both. The first pass runs 5 s
     * after creation, and the fixed-rate schedule asks for a pass every 5 s after that.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        DateCache.getInstance().context = context;
        SessionManager.getInstance().context = context;

        syncing =false;
        Log.w("Warning","Service Start");
        timer = new Timer();
        initializeTimerTask();
        timer.scheduleAtFixedRate(timerTask, DateUtils.SECOND_IN_MILLIS * 5, DateUtils.SECOND_IN_MILLIS * 5);
    }

    /**
     * Builds the task that each timer tick runs. A pass posts pending local data, then pulls
     * server data, and stops the service when either call answers 203; any other result lets the
     * pass finish normally.
     */
    private void initializeTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The static lock and the running flag let only one pass work at a time; a pass
                // arriving while running is set returns without syncing and without the closing
                // sleep.
                synchronized (lock) {
                    if (running) {
                        return;
                    }
                    running = true;
                    try {
                        // With no context the service stops and the pass ends without syncing,
                        // after clearing running so a later pass is not blocked.
                        if (context == null) {
                            stopSelf();
                            Log.w("Warning", "Context Null Timer Cancel");
                            AppState.getInstance().logError("Warning Code: 01, Message: Context Null Service Stop");
                            running = false;
                            return;
                        }

                        try {
                            // Posting local changes comes before pulling server data in each pass.
                            // Any return value other than 203 lets the pass go on to loadPos.
                            int res = postPendingData();
                            System.gc();
                            // 203 from postPendingData stops the service: stopSelf leads to
                            // onDestroy, which cancels the timer so no further passes are
                            // scheduled, while this pass goes on to the dialog below.
                            if (res == 203) {
                                stopSelf();
                                Log.w("Warning", "Warning Session Null Timer Cancel");
                                AppState.getInstance().logError("Warning Code: 01, Message: Session Null Service Stop");
                                // Without a session there is nothing to end on screen, so no
                                // dialog is shown and the pass returns.
                                if(SessionManager.getInstance().getSession() == null){
                                    running = false;
                                    return;
                                }

                                // The timer thread has no Looper of its own. One is prepared here
                                // because the dialog, the toast and the CountDownTimer in
                                // showSessionExpiredDialog need a Looper on the thread that
                                // creates them, and their callbacks then run on this thread.
                                Looper.prepare();
                                try {
                                    showSessionExpiredDialog();
                                }catch (Exception ex){
                                    Toast.makeText(getApplicationContext(),"Oturum sunucudan kapatıldı.",Toast.LENGTH_SHORT).show();
                                    restartApp();
                                }
                                // Looper.loop blocks this timer thread, still inside the
                                // synchronized block, and dispatches the countdown ticks until
                                // onFinish quits the Looper; only then is running cleared.
                                Looper.loop();
                                running = false;
                                return;
                            }

                            // Pulls server pos data after local changes were posted; a 203 here
                            // gets the same stop, dialog and restart handling as above.
                            res = loadPos();
                            System.gc();
                            if (res == 203) {
                                stopSelf();
                                Log.w("Warning", "Warning Session Null Pos Timer Cancel");
                                AppState.getInstance().logError("Warning Code: 01, Message: Session Null Service Stop");
                                if(SessionManager.getInstance().getSession() == null){
                                    running = false;
                                    return;
                                }
                                Looper.prepare();
                                try {
                                    showSessionExpiredDialog();
                                }catch (Exception ex){
                                    Toast.makeText(getApplicationContext(),"Oturum sunucudan kapatıldı.",Toast.LENGTH_SHORT).show();
                                    restartApp();
                                }
                                Looper.loop();
                                running = false;
                                return;
                            }

                        } catch (Exception ex) {
                            // An exception from either sync call is logged here, and the pass
                            // still clears running and sleeps below.
                            AppState.getInstance().logError("Error Code: 01, Message: Post Service Exception Error Message: " + ex.toString());
                            Log.e("Hata", "Code : 35, Hata: " + ex.toString());
                            ex.printStackTrace();
                        }
                    } catch (Exception ex) {
                        // Failures that escape the inner handler are logged the same way, and the
                        // pass continues to the reset of running.
                        AppState.getInstance().logError("Error Code: 01, Message: Post Service TimerTask Exception Error Message: " + ex.toString());
                        Log.e("Hata", "Service TimerTask Error Message: " + ex.toString());
                    }

                    // running is cleared before the sleep, but lock stays held during the sleep.
                    running = false;

                    try {
                        // Holding lock for another 5 s after a normal pass means the 5 s
                        // fixed-rate timer is already behind schedule when run returns, so the
                        // next pass starts at once; the real gap between passes is this sleep plus
                        // the duration of the pass.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Shows a system-level dialog from the service, which has no activity. The dialog counts down
     * 15 s and then restarts the app. closed[0] records that the close button was pressed;
     * closed[1] records that the restart has already run. A final array is used so the lambda and
     * the anonymous timer can change both flags.
     */
    private void showSessionExpiredDialog(){
        final boolean[] closed = {false, false};

        // The builder uses the application context because a service has no activity window; the
        // window type set below lets the dialog appear over other apps.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());

        builder.setTitle(getString(R.string.warning));
        builder.setCancelable(true);
        builder.setIcon(R.drawable.warning_red);

        // The positive button records the press in closed[0] through markDialogClosed and
        // dismisses the dialog, which lets the next tick end the countdown early.
        builder.setPositiveButton(getString(R.string.close), (dialog, which) -> GetErpPosService.markDialogClosed(closed, dialog, which));
        builder.setMessage("Oturum sonlandırıldı.");

        AlertDialog alertDialog = builder.create();
        Window window = alertDialog.getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();
        WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams();
        dialogParams.copyFrom(wlp);

        // 280 dp are converted to pixels for the current screen density, e.g. 280 × 2.0 = 560 px
        // on a density of 2.0; the height wraps the content.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, getResources().getDisplayMetrics());
        dialogParams.width = pixels;
        dialogParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(dialogParams);

        // The window type depends on the API level: below M it is TYPE_SYSTEM_ALERT, from M it is
        // TYPE_TOAST, and from O the third check replaces that with TYPE_APPLICATION_OVERLAY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.setType(WindowManager.LayoutParams.TYPE_TOAST);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //26
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }

        // show() comes after the window attributes and type are set, because they are applied when
        // the window is added.
        alertDialog.show();

        // Counts down 15 s with a tick each second; its callbacks run on the Looper prepared by
        // the calling timer thread.
        new CountDownTimer(15000, 1000) {
            public void onTick(long millisUntilFinished) {

                // Only a press of the close button ends the countdown early. Dismissing the dialog
                // another way (it is cancelable) leaves closed[0] false, so the restart still
                // waits the full 15 s.
                if (!alertDialog.isShowing()) {
                    if (closed[0] && !closed[1]) {
                        onFinish();
                        return;
                    }
                }

                // The message shows whole seconds left, e.g. 14300 ms gives 00:14; values below 10
                // print a single digit, such as 00:9.
                alertDialog.setMessage("Oturum sonlandırıldı. Uygulama yeniden başlatılacak!" + " Kalan süre: 00:" + (millisUntilFinished / 1000));
            }

            public void onFinish() {
                // The dialog is dismissed here only if it is still up; after a close-button press
                // it is already gone.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }

                // onFinish() can also be called early from a tick. closed[1] makes sure
                // restartApp runs at most once.
                if (!closed[1]) {
                    restartApp();
                }
                closed[1] = true;
                // Quitting this thread's Looper lets Looper.loop() in the timer task return, so
                // the timer thread is freed.
                Looper.myLooper().quit();
            }
        }.start();

    }

    /**
     * Close-button handler: it marks closed[0] so the countdown can finish early, then dismisses
     * the dialog. A null dialog leaves both untouched.
     */
    private static void markDialogClosed(final boolean[] closed, DialogInterface dialog, int which) {
        if (dialog != null) {
            closed[0] = true;
            dialog.dismiss();
        }
    }

    /**
     * Ends the session locally and relaunches the app's launch activity. FLAG_ACTIVITY_NEW_TASK is
     * needed because the start comes from a service, not an activity; CLEAR_TOP clears activities
     * above an existing instance, and NO_HISTORY keeps the launched activity out of the back stack
     * once it is left.
     */
    private void restartApp() {
        SessionManager.getInstance().clearSession();
        SessionManager.getInstance().setSessionToken("");
        // Clearing syncing keeps a later loadPos or postPendingData on this instance from
        // returning 1 without doing work.
        syncing = false;
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(i);
    }

    /**
     * Cancels the task and the timer so no further passes are scheduled, purges cancelled tasks
     * and drops both references; the null check covers a timer already cleared.
     */
    @Override
    public void onDestroy() {
        // The connection indicator is set to disconnected while the service is gone.
        AppState.getInstance().updateConnectionIcon(false);
        if (timer != null) {
            timerTask.cancel();
            timer.cancel();
            timer.purge();
            timerTask = null;
            timer = null;
        }

        syncing = false;
        // A new static lock object means a timer thread still holding the old one, such as a pass
        // waiting in Looper.loop, does not block passes of a service created later.
        lock = new Object();
        Log.w("Warning","Stop Service");
        AppState.getInstance().logError("Warning Code: 01, Message: Warning Service Stop");
        super.onDestroy();
    }

    /**
     * Pulls pos receipts from the server and merges them into the local tables. It returns 1
     * normally, or the response's code() value on 203 or a missing body. The syncing flag is shared
     * with postPendingData, so a call made while either is running returns 1 without doing
     * anything.
     */
    public int loadPos(){
        if (syncing) {
            return 1;
        }
        syncing = true;

        // The cached date for Erp_Pos is passed to ApiClient below; the entry is removed from
        // DateCache at the end only after a pass that received at least one pos without a per-pos
        // error.
        Date date = DateCache.getInstance().get("Erp_Pos", Erp_Pos.class);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, -10);

        calendar.getTime();

        // The client is built with the cached date and the value 120; postPendingData builds its
        // client with no date.
        PosService service = new ApiClient<>(PosService.class,date, 120).getService();
        Call<ReturnObject<List<Erp_Pos>>> call = service.getPos();
        boolean err =false;

        try {
            // The request runs synchronously on the timer thread. A 203 goes straight back to the
            // timer task, which then stops the service.
            Response<ReturnObject<List<Erp_Pos>>> res = call.execute();

            if(res != null) {
                if (res.code() == 203) {
                    AppState.getInstance().logError("Error Code: 01, Message: Post Service (LoadPos) Has Error Error Code: " + String.valueOf(res.code()));
                    return res.code();
                }
            }

            // A missing body or Return is logged and the value of code() is returned. The caller acts
            // only on 203; any other value lets the pass continue.
            if(res == null || (res.body() == null || res.body().Return == null)){
                AppState.getInstance().logError("Error Code: 01, Message: Post Service (LoadPos) Body Not Found Error Code: " + String.valueOf(res.code()));
                syncing = false;
                return res.code();
            }

            // A usable body marks the connection indicator as connected before merging starts.
            AppState.getInstance().updateConnectionIcon(true);

            List<Erp_Pos> erp_poslist = res.body().Return;

            // Each pos is merged in its own try block, so a failing pos sets err and the loop
            // continues with the next one.
            for(int i = 0 ; i < erp_poslist.size(); i++){

                try {

                    Erp_Pos erp_pos = erp_poslist.get(i);

                    Erp_Pos posDB = null;

                    // A row is matched by upper-cased UNIQUE_ID, unless the incoming unique id is
                    // empty or all zeros, in which case REC_ID is used. Comparing upper(UNIQUE_ID)
                    // finds rows whatever letter case they were stored in.
                    if(!erp_pos.getUniqueId().isEmpty() && !erp_pos.getUniqueId().toUpperCase().equals("00000000-0000-0000-0000-000000000000"))
                        posDB = Select.from(Erp_Pos.class).where(Condition.prop("upper(UNIQUE_ID)").eq(erp_pos.getUniqueId().toUpperCase())).first();
                    else
                        posDB = Select.from(Erp_Pos.class).where(Condition.prop("REC_ID").eq(erp_pos.getRecId())).first();

                    // An existing row is overwritten field by field only when its UpdatedAt
                    // differs from the server's; an equal UpdatedAt leaves it untouched. The
                    // unique id is stored upper-cased.
                    if (posDB != null) {
                        if(!erp_pos.getUpdatedAt().equals(posDB.getUpdatedAt())) {
                            posDB.setRecId(erp_pos.getRecId());
                            posDB.setSalesType(erp_pos.getSalesType());
                            posDB.setComplimentaryType(erp_pos.getComplimentaryType());
                            posDB.setEmployeeId(erp_pos.getEmployeeId());
                            posDB.setEmployeeTitle(erp_pos.getEmployeeTitle());
                            posDB.setCurrentAccountId(erp_pos.getCurrentAccountId());
                            posDB.setExplanation(erp_pos.getExplanation());
                            posDB.setReceiveExplanation(erp_pos.getReceiveExplanation());
                            posDB.setPax(erp_pos.getPax());
                            posDB.setReceiptDate(erp_pos.getReceiptDate());
                            posDB.setReceiptTime(erp_pos.getReceiptTime());
                            posDB.setReceiptDateTime(erp_pos.getReceiptDateTime());
                            posDB.setTableId(erp_pos.getTableId());
                            posDB.setDepartmentId(erp_pos.getDepartmentId());
                            posDB.setSubTotal(erp_pos.getSubTotal());
                            posDB.setVatAmount(erp_pos.getVatAmount());
                            posDB.setGrandTotal(erp_pos.getGrandTotal());
                            posDB.setDiscountsTotalGross(erp_pos.getDiscountsTotalGross());
                            posDB.setServiceRate(erp_pos.getServiceRate());
                            posDB.setServiceAmount(erp_pos.getServiceAmount());
                            posDB.setServiceCalcType(erp_pos.getServiceCalcType());
                            posDB.setIsPrinted(erp_pos.getIsPrinted());
                            posDB.setUpdatedAt(erp_pos.getUpdatedAt());
                            posDB.setIsClosed(erp_pos.getIsClosed());
                            posDB.setClosingTime(erp_pos.getClosingTime());
                            posDB.setIsDeleted(erp_pos.getIsDeleted());
                            posDB.setUniqueId(erp_pos.getUniqueId().toUpperCase());
                            posDB.setLoyalityCardId(erp_pos.getLoyalityCardId());
                            posDB.setLoyalityCardCode(erp_pos.getLoyalityCardCode());
                            posDB.setTableFollowCardId(erp_pos.getTableFollowCardId());
                            posDB.setTableFollowCardCode(erp_pos.getTableFollowCardCode());

                            long id = posDB.save();
                            posDB.setId(id);
                        }
                    } else {
                        // A new pos is inserted: clearing the id makes save() create a fresh row
                        // instead of writing to whatever local id the server object carried.
                        erp_pos.setId(null);
                        long id = erp_pos.save();
                        erp_pos.setId(id);
                    }

                    // Receipts and their items are merged even when the parent pos was unchanged,
                    // so each child is judged on its own UpdatedAt.
                    if(erp_pos.InventoryReceipt != null){
                        for(Erp_InventoryReceipt inventoryreceipt:erp_pos.InventoryReceipt){

                            Erp_InventoryReceipt inventoryreceiptDb = null;

                            if(!inventoryreceipt.getUniqueId().isEmpty() && !inventoryreceipt.getUniqueId().toUpperCase().equals("00000000-0000-0000-0000-000000000000"))
                                inventoryreceiptDb = Select.from(Erp_InventoryReceipt.class).where(Condition.prop("upper(UNIQUE_ID)").eq(inventoryreceipt.getUniqueId().toUpperCase())).first();
                            else
                                inventoryreceiptDb = Select.from(Erp_InventoryReceipt.class).where(Condition.prop("REC_ID").eq(inventoryreceipt.getRecId())).first();

                            if (inventoryreceiptDb != null) {
                                // A receipt is also rewritten when its PosReceiptId differs from
                                // the stored one, and the value written is the parent pos's REC_ID
                                // rather than the receipt's own field.
                                if(!inventoryreceipt.getUpdatedAt().equals(inventoryreceiptDb.getUpdatedAt()) || inventoryreceipt.getPosReceiptId() != inventoryreceiptDb.getPosReceiptId()) {
                                    inventoryreceiptDb.setRecId(inventoryreceipt.getRecId());
                                    inventoryreceiptDb.setPosReceiptId(erp_pos.getRecId());
                                    inventoryreceiptDb.setReceiptNo(inventoryreceipt.getReceiptNo());
                                    inventoryreceiptDb.setReceiptType(inventoryreceipt.getReceiptType());
                                    inventoryreceiptDb.setReceiptDate(inventoryreceipt.getReceiptDate());
                                    inventoryreceiptDb.setReceiptTime(inventoryreceipt.getReceiptTime());
                                    inventoryreceiptDb.setSubTotal(inventoryreceipt.getSubTotal());
                                    inventoryreceiptDb.setVatAmount(inventoryreceipt.getVatAmount());
                                    inventoryreceiptDb.setGrandTotal(inventoryreceipt.getGrandTotal());
                                    inventoryreceiptDb.setUpdatedAt(inventoryreceipt.getUpdatedAt());
                                    inventoryreceiptDb.setUniqueId(inventoryreceipt.getUniqueId().toUpperCase());
                                    long id = inventoryreceiptDb.save();
                                    inventoryreceiptDb.setId(id);
                                }
                            } else {
                                inventoryreceipt.setId(null);
                                long id = inventoryreceipt.save();
                                inventoryreceipt.setId(id);

                            }

                            // Items are matched the same way as pos and receipts: upper-cased
                            // unique id, else REC_ID.
                            if (inventoryreceipt.InventoryReceiptItem != null) {
                                for (Erp_InventoryReceiptItem item : inventoryreceipt.InventoryReceiptItem) {

                                    Erp_InventoryReceiptItem itemDb = null;

                                    if(!item.getUniqueId().isEmpty() && !item.getUniqueId().toUpperCase().equals("00000000-0000-0000-0000-000000000000"))
                                        itemDb = Select.from(Erp_InventoryReceiptItem.class).where(Condition.prop("upper(UNIQUE_ID)").eq(item.getUniqueId().toUpperCase())).first();
                                    else
                                        itemDb = Select.from(Erp_InventoryReceiptItem.class).where(Condition.prop("REC_ID").eq(item.getRecId())).first();

                                    if (itemDb != null) {
                                        // Items are rewritten when UpdatedAt or InventoryReceiptId
                                        // differs. Items new to the local table are inserted in
                                        // the else branch without the ready notification or the
                                        // cleanup queries.
                                        if(!item.getUpdatedAt().equals(itemDb.getUpdatedAt()) || item.getInventoryReceiptId() != itemDb.getInventoryReceiptId()) {
                                            itemDb.setRecId(item.getRecId());
                                            itemDb.setInventoryReceiptId(item.getInventoryReceiptId());
                                            itemDb.setItemType(item.getItemType());
                                            itemDb.setComplimentaryType(item.getComplimentaryType());
                                            itemDb.setParentItemId(item.getParentItemId());
                                            itemDb.setReturnReceiptItemIdP(item.getReturnReceiptItemIdP());
                                            itemDb.setItemOrderNo(item.getItemOrderNo());
                                            itemDb.setEntryCount(item.getEntryCount());
                                            itemDb.setInventoryId(item.getInventoryId());
                                            itemDb.setUnitId(item.getUnitId());
                                            itemDb.setEmployeeId(item.getEmployeeId());
                                            itemDb.setQuantity(item.getQuantity());
                                            itemDb.setOpeningQuantity(item.getOpeningQuantity());
                                            itemDb.setLotQuantity(item.getLotQuantity());
                                            itemDb.setReturnedQuantity(item.getReturnedQuantity());
                                            itemDb.setPreviousCostPrice(item.getPreviousCostPrice());
                                            itemDb.setUnitPrice(item.getUnitPrice());
                                            itemDb.setVatIncluded(item.getVatIncluded());
                                            itemDb.setVatRate(item.getVatRate());
                                            itemDb.setVatAmount(item.getVatAmount());
                                            itemDb.setVatBaseAmount(item.getVatBaseAmount());
                                            itemDb.setDiscountsTotal(item.getDiscountsTotal());
                                            itemDb.setItemTotal(item.getItemTotal());
                                            itemDb.setExplanation(item.getExplanation());
                                            itemDb.setExplanationCode(item.getExplanationCode());
                                            itemDb.setIsComplimentary(item.getIsComplimentary());
                                            itemDb.setIsFree(item.getIsFree());
                                            itemDb.setIsReturned(item.getIsReturned());
                                            itemDb.setIsDestruction(item.getIsDestruction());
                                            itemDb.setUpdatedAt(item.getUpdatedAt());
                                            itemDb.setIsMerged(item.getIsMerged());
                                            itemDb.setIsDeleted(item.getIsDeleted());
                                            itemDb.setIsTrasnfered(item.getIsTrasnfered());
                                            itemDb.setIsSetMenu(item.getIsSetMenu());
                                            itemDb.setIsChecked(item.getIsChecked());
                                            itemDb.setUniqueId(item.getUniqueId().toUpperCase());

                                            // The stored prepared type is read before it is
                                            // overwritten so the change can be seen. The notice
                                            // fires only when it moves from another value to 2,
                                            // the preference key_readyordertoast is on, and the
                                            // item's employee is the session's employee; e.g.
                                            // stored 1 and incoming 2 for the same employee gives
                                            // one notification, stored 2 and incoming 2 gives
                                            // none.
                                            int preparedType = itemDb.getPreparedType();
                                            itemDb.setPreparedType(item.getPreparedType());

                                            if(AppState.getInstance().getPreferences().getBoolean("key_readyordertoast", false) &&
                                                    !(preparedType == 2) &&
                                                    (item.getPreparedType() == 2 && item.getEmployeeId() == SessionManager.getInstance().getSession().EmployeeId)){
                                                List<Erp_MenuItem> menuItems = SugarRecord.find(Erp_MenuItem.class, "INVENTORY_ID=?", Long.toString(itemDb.getInventoryId()));

                                                // The title is the pos explanation, replaced by the
                                                // table label and table code when the pos has a
                                                // non-zero table id found locally; the text uses the
                                                // caption of the first menu item with the same
                                                // INVENTORY_ID, and no notice is shown when none
                                                // exists.
                                                String desc = erp_pos.getExplanation();

                                                if(erp_pos.getTableId() != 0) {
                                                    List<Erp_Table> tables = SugarRecord.find(Erp_Table.class, "REC_ID=?", Long.toString(erp_pos.getTableId()));
                                                    if(tables != null && tables.size() > 0){
                                                        desc = getString(R.string.table) + " " + tables.get(0).getTableCode();
                                                    }
                                                }
                                                if(menuItems != null && menuItems.size() >0){
                                                    showNotification(desc ,  menuItems.get(0).getMenuCaption() + " " + getString(R.string.ready));
                                                }
                                            }

                                            // The item is saved before the cleanup queries below,
                                            // which look rows up by its REC_ID.
                                            long id = itemDb.save();
                                            itemDb.setId(id);

                                            // When the item is not returned, the first row with
                                            // COMPLIMENTARY_TYPE 100 whose
                                            // RETURN_RECEIPT_ITEM_ID_P is this item's REC_ID is
                                            // deleted; the next check does the same with
                                            // COMPLIMENTARY_TYPE 10 when the item is not a
                                            // destruction. Only the first match is removed in each
                                            // case.
                                            if (!itemDb.getIsReturned()) {
                                                List<Erp_InventoryReceiptItem> itemSilDb =
                                                        SugarRecord.find(Erp_InventoryReceiptItem.class, "COMPLIMENTARY_TYPE = ? and RETURN_RECEIPT_ITEM_ID_P=?", "100", Long.toString(itemDb.getRecId()));
                                                if (itemSilDb != null && itemSilDb.size() > 0)
                                                    itemSilDb.get(0).delete();
                                            }

                                            if (!itemDb.getIsDestruction()) {
                                                List<Erp_InventoryReceiptItem> itemSilDb =
                                                        SugarRecord.find(Erp_InventoryReceiptItem.class, "COMPLIMENTARY_TYPE = ? and RETURN_RECEIPT_ITEM_ID_P=?", "10", Long.toString(itemDb.getRecId()));
                                                if (itemSilDb != null && itemSilDb.size() > 0)
                                                    itemSilDb.get(0).delete();
                                            }
                                        }
                                    } else {
                                        item.setId(null);
                                        long id = item.save();
                                        item.setId(id);

                                    }
                                }
                            }
                        }
                    }

                    // Transfer details are matched by REC_ID only and rewritten when UpdatedAt
                    // differs; when no row has that REC_ID the detail is inserted as a new row.
                    if(erp_pos.PosTransferDetail != null) {
                        for (Erp_PosTransferDetail posTransferDetail : erp_pos.PosTransferDetail) {

                            List<Erp_PosTransferDetail> posTransfers =  SugarRecord.find(Erp_PosTransferDetail.class, "REC_ID=?", Long.toString(posTransferDetail.getRecId()));
                            if(posTransfers != null){
                                if(posTransfers.size() > 0){
                                    if(!posTransferDetail.getUpdatedAt().equals(posTransfers.get(0).getUpdatedAt())){
                                        posTransfers.get(0).setRecId(posTransferDetail.getRecId());
                                        posTransfers.get(0).setTransferType(posTransferDetail.getTransferType());
                                        posTransfers.get(0).setTransferDate(posTransferDetail.getTransferDate());
                                        posTransfers.get(0).setOldPosReceiptId(posTransferDetail.getOldPosReceiptId());
                                        posTransfers.get(0).setOldTableId(posTransferDetail.getOldTableId());
                                        posTransfers.get(0).setOldInventoryReceiptItemId(posTransferDetail.getOldInventoryReceiptItemId());
                                        posTransfers.get(0).setOldEmployeeId(posTransferDetail.getOldEmployeeId());
                                        posTransfers.get(0).setNewPosReceiptId(posTransferDetail.getNewPosReceiptId());
                                        posTransfers.get(0).setNewTableId(posTransferDetail.getNewTableId());
                                        posTransfers.get(0).setNewInventoryReceiptItemId(posTransferDetail.getNewInventoryReceiptItemId());
                                        posTransfers.get(0).setNewEmployeeId(posTransferDetail.getNewEmployeeId());
                                        posTransfers.get(0).setExplanation(posTransferDetail.getExplanation());
                                        posTransfers.get(0).setUpdatedAt(posTransferDetail.getUpdatedAt());
                                        posTransfers.get(0).setIsSync(posTransferDetail.getIsSync());
                                        long id = posTransfers.get(0).save();
                                        posTransfers.get(0).setId(id);
                                    }
                                } else {
                                    posTransferDetail.setId(null);
                                    long id = posTransferDetail.save();
                                    posTransferDetail.setId(id);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Marks the pass as failed so the DateCache entry is kept, and shows the
                    // connection as down.
                    err =true;
                    AppState.getInstance().updateConnectionIcon(false);
                    AppState.getInstance().logError("Error Code: 01, Message: Post Service (LoadPos) Exception Error Message: " + ex.toString());
                    Log.e("Hata", "Error Code : 36, Hata: " + ex.toString());
                    ex.printStackTrace();
                }
            }

            // The cached date is dropped only after a pass that received at least one pos and had
            // no per-pos error; an empty list or any error keeps it for the next call.
            if(erp_poslist.size() > 0) {
                if(!err)
                    DateCache.getInstance().remove("Erp_Pos");
            }

        } catch (Exception ex) {
            // A failed request or an error outside the per-pos loop is logged; the method still
            // clears syncing and returns 1.
            AppState.getInstance().updateConnectionIcon(false);
            AppState.getInstance().logError("Error Code: 01, Message: Post Service (LoadPos) Exception Error Message: " + ex.toString());
            Log.e("Hata", "Error Code : 36, Hata: " + ex.toString());
            ex.printStackTrace();
        }

        syncing = false;
        return 1;
    }

    /**
     * Posts each locally unsynced pos together with its unsynced receipts, items and transfer
     * details, then writes the server's answer back locally. Items of type 12 or 13 are not sent
     * at receipt level; they are nested under their parent item through PARENT_ITEM_ID. It returns
     * 1 normally, or the response's code() value on 203 or a missing body.
     */
    public int postPendingData() {
        if (syncing) {
            return 1;
        }
        syncing = true;


        try {

            // IS_SYNC null counts as unsynced through ifnull, so rows never marked either way are
            // sent too.
            List<Erp_Pos> posList =  SugarRecord.find(Erp_Pos.class, "ifnull(IS_SYNC, 0)=0");

            for(Erp_Pos erp_pos:posList) {
                try {

                    // Receipts belong to the pos through POS_RECEIPT_ID equal to the pos's REC_ID;
                    // only unsynced ones are loaded, and these same objects are updated and saved
                    // after the post.
                    List<Erp_InventoryReceipt> inventoryReceipts = SugarRecord.find(Erp_InventoryReceipt.class, "POS_RECEIPT_ID=" + erp_pos.getRecId() + " and ifnull(IS_SYNC, 0)=0");
                    // Transfer details are gathered by NEW_POS_RECEIPT_ID, newest REC_ID first.
                    // The array is always assigned, possibly empty; InventoryReceipt starts empty
                    // and is filled only when receipts exist.
                    List<Erp_PosTransferDetail> posTransferDetails = SugarRecord.find(Erp_PosTransferDetail.class, "NEW_POS_RECEIPT_ID=" + erp_pos.getRecId() + " and ifnull(IS_SYNC, 0)=0"
                            , null, null, "REC_ID Desc", null);

                    erp_pos.PosTransferDetail = new Erp_PosTransferDetail[posTransferDetails.size()];
                    erp_pos.PosTransferDetail = posTransferDetails.toArray(erp_pos.PosTransferDetail);

                    if (inventoryReceipts.size() > 0) {
                        erp_pos.InventoryReceipt = new Erp_InventoryReceipt[inventoryReceipts.size()];
                        erp_pos.InventoryReceipt = inventoryReceipts.toArray(erp_pos.InventoryReceipt);

                        for (Erp_InventoryReceipt erp_inventoryReceipt : inventoryReceipts) {
                            // A type 12 or 13 child is reached only through a top-level item
                            // loaded here, so a child whose parent is already synced is not
                            // included in this post.
                            List<Erp_InventoryReceiptItem> erp_inventoryReceiptItems = SugarRecord.find(Erp_InventoryReceiptItem.class, "ITEM_TYPE <> 12 and ITEM_TYPE <> 13 and INVENTORY_RECEIPT_ID=" + erp_inventoryReceipt.getRecId() + " and ifnull(IS_SYNC, 0)=0");
                            if (erp_inventoryReceiptItems.size() > 0) {
                                erp_inventoryReceipt.InventoryReceiptItem = new Erp_InventoryReceiptItem[erp_inventoryReceiptItems.size()];
                                erp_inventoryReceipt.InventoryReceiptItem = erp_inventoryReceiptItems.toArray(erp_inventoryReceipt.InventoryReceiptItem);

                                for (Erp_InventoryReceiptItem erp_inventoryReceiptItem : erp_inventoryReceipt.InventoryReceiptItem) {
                                    List<Erp_InventoryReceiptItem> modifierinventoryReceiptItems = SugarRecord.find(Erp_InventoryReceiptItem.class, "(ITEM_TYPE = 12 or ITEM_TYPE = 13) and PARENT_ITEM_ID=" + erp_inventoryReceiptItem.getRecId() + " and ifnull(IS_SYNC, 0)=0");
                                    if (modifierinventoryReceiptItems.size() > 0) {
                                        erp_inventoryReceiptItem.ReceiptItems = new Erp_InventoryReceiptItem[modifierinventoryReceiptItems.size()];
                                        erp_inventoryReceiptItem.ReceiptItems = modifierinventoryReceiptItems.toArray(erp_inventoryReceiptItem.ReceiptItems);
                                    }
                                }
                            }
                        }
                    }

                    // InventoryReceipt is never null (an entity starts with an empty array), so a
                    // pos without unsynced receipts is posted too, with its header and transfer
                    // details.
                    if(erp_pos.InventoryReceipt != null) {
                        // One synchronous request per pos carries the whole nested graph built
                        // above.
                        PosService service = new ApiClient<>(PosService.class, null,120).getService();
                        Call<ReturnObject<PostResultModel>> call = service.postPos(erp_pos);
                        Response<ReturnObject<PostResultModel>> res = call.execute();

                        if(res != null) {
                            // A 203 ends the whole method at once; pos rows after this one wait
                            // for a later pass.
                            if (res.code() == 203) {
                                AppState.getInstance().logError("Error Code: 01, Message: Post Service (PostData) Has Error Error Code: " + String.valueOf(res.code()));
                                return res.code();
                            }
                        }

                        if(res == null || (res.body() == null || res.body().Return == null)){
                            AppState.getInstance().logError("Error Code: 01, Message: Post Service (PostData) Body Not Found Error Code: " + String.valueOf(res.code()));
                            syncing = false;
                            return res.code();
                        }

                        AppState.getInstance().updateConnectionIcon(true);

                        // A Status other than 1 leaves this pos and its children unsynced and
                        // unchanged locally, so they are collected and sent again on the next
                        // pass.
                        if (res.body().Return.Status != 1) {
                            continue;
                        }
                        Erp_Pos serverPos = res.body().Return.PosModel;

                        // Server values are copied only when the response carries a pos and the
                        // local pos is not deleted; DepartmentId, the unique id and the loyalty
                        // and table-follow card fields are not among the copied fields.
                        if (serverPos != null) {
                            if(!erp_pos.getIsDeleted()) {
                                erp_pos.setRecId(serverPos.getRecId());
                                erp_pos.setSalesType(serverPos.getSalesType());
                                erp_pos.setComplimentaryType(serverPos.getComplimentaryType());
                                erp_pos.setEmployeeId(serverPos.getEmployeeId());
                                erp_pos.setEmployeeTitle(serverPos.getEmployeeTitle());
                                erp_pos.setCurrentAccountId(serverPos.getCurrentAccountId());
                                erp_pos.setExplanation(serverPos.getExplanation());
                                erp_pos.setReceiveExplanation(serverPos.getReceiveExplanation());
                                erp_pos.setPax(serverPos.getPax());
                                erp_pos.setReceiptDate(serverPos.getReceiptDate());
                                erp_pos.setReceiptTime(serverPos.getReceiptTime());
                                erp_pos.setReceiptDateTime(serverPos.getReceiptDateTime());
                                erp_pos.setTableId(serverPos.getTableId());
                                erp_pos.setSubTotal(serverPos.getSubTotal());
                                erp_pos.setVatAmount(serverPos.getVatAmount());
                                erp_pos.setGrandTotal(serverPos.getGrandTotal());
                                erp_pos.setDiscountsTotalGross(serverPos.getDiscountsTotalGross());
                                erp_pos.setServiceRate(serverPos.getServiceRate());
                                erp_pos.setServiceAmount(serverPos.getServiceAmount());
                                erp_pos.setServiceCalcType(serverPos.getServiceCalcType());
                                // IsPrinted only moves from false to the server's value; a local
                                // true is kept, e.g. local true and server false stays true.
                                if (!erp_pos.getIsPrinted())
                                    erp_pos.setIsPrinted(serverPos.getIsPrinted());
                                erp_pos.setUpdatedAt(serverPos.getUpdatedAt());
                                erp_pos.setIsClosed(serverPos.getIsClosed());
                                erp_pos.setClosingTime(serverPos.getClosingTime());
                                erp_pos.setIsDeleted(serverPos.getIsDeleted());
                            }
                        }

                        // The pos is marked synced before its children are handled; the receipt
                        // step below can set it back to false.
                        erp_pos.setIsSync(true);

                        if(erp_pos.InventoryReceipt != null) {
                            for(Erp_InventoryReceipt inventoryrec:erp_pos.InventoryReceipt) {
                                inventoryrec.setIsSync(true);
                                // The server receipt is matched by local id, as items and transfer
                                // details are.
                                Erp_InventoryReceipt serverReceipt = null;
                                if (serverPos != null && serverPos.InventoryReceipt != null) {
                                    for (Erp_InventoryReceipt rec : serverPos.InventoryReceipt) {
                                        if (Objects.equals(inventoryrec.getId(), rec.getId())) {
                                            serverReceipt = rec;
                                            break;
                                        }
                                    }
                                }
                                // A deleted item, or any item of a deleted pos, is removed locally
                                // and not saved.
                                if (inventoryrec.InventoryReceiptItem != null) {
                                    for (Erp_InventoryReceiptItem orderdetailItem : inventoryrec.InventoryReceiptItem) {
                                        if (orderdetailItem.getIsDeleted() || erp_pos.getIsDeleted()) {
                                            orderdetailItem.delete();
                                            continue;
                                        } else if(serverReceipt != null) {
                                            // A matched item takes the server's values, including
                                            // its server REC_ID and parent links, but keeps its
                                            // local unique id; the match is found by local id.
                                            if (serverReceipt.InventoryReceiptItem != null && serverReceipt.InventoryReceiptItem.length > 0) {
                                                Erp_InventoryReceiptItem serverItem = null;
                                                for (Erp_InventoryReceiptItem orderitem : serverReceipt.InventoryReceiptItem) {
                                                    if (Objects.equals(orderdetailItem.getId(), orderitem.getId())) {
                                                        serverItem = orderitem;
                                                        break;
                                                    }
                                                }

                                                if (serverItem != null) {
                                                    orderdetailItem.setRecId(serverItem.getRecId());
                                                    orderdetailItem.setInventoryReceiptId(serverItem.getInventoryReceiptId());
                                                    orderdetailItem.setItemType(serverItem.getItemType());
                                                    orderdetailItem.setComplimentaryType(serverItem.getComplimentaryType());
                                                    orderdetailItem.setParentItemId(serverItem.getParentItemId());
                                                    orderdetailItem.setReturnReceiptItemIdP(serverItem.getReturnReceiptItemIdP());
                                                    orderdetailItem.setItemOrderNo(serverItem.getItemOrderNo());
                                                    orderdetailItem.setEntryCount(serverItem.getEntryCount());
                                                    orderdetailItem.setInventoryId(serverItem.getInventoryId());
                                                    orderdetailItem.setUnitId(serverItem.getUnitId());
                                                    orderdetailItem.setEmployeeId(serverItem.getEmployeeId());
                                                    orderdetailItem.setQuantity(serverItem.getQuantity());
                                                    orderdetailItem.setOpeningQuantity(serverItem.getOpeningQuantity());
                                                    orderdetailItem.setLotQuantity(serverItem.getLotQuantity());
                                                    orderdetailItem.setReturnedQuantity(serverItem.getReturnedQuantity());
                                                    orderdetailItem.setPreviousCostPrice(serverItem.getPreviousCostPrice());
                                                    orderdetailItem.setUnitPrice(serverItem.getUnitPrice());
                                                    orderdetailItem.setVatIncluded(serverItem.getVatIncluded());
                                                    orderdetailItem.setVatRate(serverItem.getVatRate());
                                                    orderdetailItem.setVatAmount(serverItem.getVatAmount());
                                                    orderdetailItem.setVatBaseAmount(serverItem.getVatBaseAmount());
                                                    orderdetailItem.setDiscountsTotal(serverItem.getDiscountsTotal());
                                                    orderdetailItem.setItemTotal(serverItem.getItemTotal());
                                                    orderdetailItem.setExplanation(serverItem.getExplanation());
                                                    orderdetailItem.setExplanationCode(serverItem.getExplanationCode());
                                                    orderdetailItem.setIsComplimentary(serverItem.getIsComplimentary());
                                                    orderdetailItem.setIsFree(serverItem.getIsFree());
                                                    orderdetailItem.setIsReturned(serverItem.getIsReturned());
                                                    orderdetailItem.setIsDestruction(serverItem.getIsDestruction());
                                                    orderdetailItem.setUpdatedAt(serverItem.getUpdatedAt());
                                                    orderdetailItem.setIsMerged(serverItem.getIsMerged());
                                                    orderdetailItem.setIsMarched(serverItem.getIsMarched());
                                                    orderdetailItem.setIsTrasnfered(serverItem.getIsTrasnfered());
                                                    orderdetailItem.setIsSetMenu(serverItem.getIsSetMenu());
                                                    orderdetailItem.setIsChecked(serverItem.getIsChecked());

                                                    // Modifier children are saved here, marked synced,
                                                    // only when a server counterpart with the same local
                                                    // id is found; an unmatched child is not saved and
                                                    // keeps its stored sync flag.
                                                    if (orderdetailItem.ReceiptItems != null && orderdetailItem.ReceiptItems.length > 0) {
                                                        for (Erp_InventoryReceiptItem erp_inventoryReceiptItem : orderdetailItem.ReceiptItems) {
                                                            Erp_InventoryReceiptItem serverModifierItem = null;

                                                            if (serverItem.ReceiptItems != null && serverItem.ReceiptItems.length > 0) {
                                                                for (Erp_InventoryReceiptItem item : serverItem.ReceiptItems) {
                                                                    if (Objects.equals(erp_inventoryReceiptItem.getId(), item.getId())) {
                                                                        serverModifierItem = item;
                                                                        break;
                                                                    }
                                                                }
                                                            }

                                                            if (serverModifierItem != null) {
                                                                erp_inventoryReceiptItem.setRecId(serverModifierItem.getRecId());
                                                                erp_inventoryReceiptItem.setInventoryReceiptId(serverModifierItem.getInventoryReceiptId());
                                                                erp_inventoryReceiptItem.setItemType(serverModifierItem.getItemType());
                                                                erp_inventoryReceiptItem.setComplimentaryType(serverModifierItem.getComplimentaryType());
                                                                erp_inventoryReceiptItem.setParentItemId(serverModifierItem.getParentItemId());
                                                                erp_inventoryReceiptItem.setReturnReceiptItemIdP(serverModifierItem.getReturnReceiptItemIdP());
                                                                erp_inventoryReceiptItem.setItemOrderNo(serverModifierItem.getItemOrderNo());
                                                                erp_inventoryReceiptItem.setEntryCount(serverModifierItem.getEntryCount());
                                                                erp_inventoryReceiptItem.setInventoryId(serverModifierItem.getInventoryId());
                                                                erp_inventoryReceiptItem.setUnitId(serverModifierItem.getUnitId());
                                                                erp_inventoryReceiptItem.setEmployeeId(serverModifierItem.getEmployeeId());
                                                                erp_inventoryReceiptItem.setQuantity(serverModifierItem.getQuantity());
                                                                erp_inventoryReceiptItem.setOpeningQuantity(serverModifierItem.getOpeningQuantity());
                                                                erp_inventoryReceiptItem.setLotQuantity(serverModifierItem.getLotQuantity());
                                                                erp_inventoryReceiptItem.setReturnedQuantity(serverModifierItem.getReturnedQuantity());
                                                                erp_inventoryReceiptItem.setPreviousCostPrice(serverModifierItem.getPreviousCostPrice());
                                                                erp_inventoryReceiptItem.setUnitPrice(serverModifierItem.getUnitPrice());
                                                                erp_inventoryReceiptItem.setVatIncluded(serverModifierItem.getVatIncluded());
                                                                erp_inventoryReceiptItem.setVatRate(serverModifierItem.getVatRate());
                                                                erp_inventoryReceiptItem.setVatAmount(serverModifierItem.getVatAmount());
                                                                erp_inventoryReceiptItem.setVatBaseAmount(serverModifierItem.getVatBaseAmount());
                                                                erp_inventoryReceiptItem.setDiscountsTotal(serverModifierItem.getDiscountsTotal());
                                                                erp_inventoryReceiptItem.setItemTotal(serverModifierItem.getItemTotal());
                                                                erp_inventoryReceiptItem.setExplanation(serverModifierItem.getExplanation());
                                                                erp_inventoryReceiptItem.setExplanationCode(serverModifierItem.getExplanationCode());
                                                                erp_inventoryReceiptItem.setIsComplimentary(serverModifierItem.getIsComplimentary());
                                                                erp_inventoryReceiptItem.setIsFree(serverModifierItem.getIsFree());
                                                                erp_inventoryReceiptItem.setIsReturned(serverModifierItem.getIsReturned());
                                                                erp_inventoryReceiptItem.setIsDestruction(serverModifierItem.getIsDestruction());
                                                                erp_inventoryReceiptItem.setUpdatedAt(serverModifierItem.getUpdatedAt());
                                                                erp_inventoryReceiptItem.setIsMerged(serverModifierItem.getIsMerged());
                                                                erp_inventoryReceiptItem.setIsMarched(serverModifierItem.getIsMarched());
                                                                erp_inventoryReceiptItem.setIsTrasnfered(serverModifierItem.getIsTrasnfered());
                                                                erp_inventoryReceiptItem.setIsSetMenu(serverModifierItem.getIsSetMenu());
                                                                erp_inventoryReceiptItem.setIsChecked(serverModifierItem.getIsChecked());
                                                                erp_inventoryReceiptItem.setIsSync(true);

                                                                long id = erp_inventoryReceiptItem.save();
                                                                erp_inventoryReceiptItem.setId(id);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Every item that was not deleted is saved as synced,
                                        // whether or not the server returned a match for it.
                                        orderdetailItem.setIsSync(true);
                                        long id = orderdetailItem.save();
                                        orderdetailItem.setId(id);
                                    }
                                }

                                // A deleted pos takes its receipts with it. Otherwise the receipt
                                // takes its values from its own receipt in the server response.
                                if(erp_pos.getIsDeleted()) {
                                    inventoryrec.delete();
                                } else {
                                    if (serverReceipt != null) {
                                        inventoryrec.setRecId(serverReceipt.getRecId());
                                        inventoryrec.setPosReceiptId(serverReceipt.getPosReceiptId());
                                        inventoryrec.setReceiptNo(serverReceipt.getReceiptNo());
                                        inventoryrec.setReceiptType(serverReceipt.getReceiptType());
                                        inventoryrec.setReceiptDate(serverReceipt.getReceiptDate());
                                        inventoryrec.setReceiptTime(serverReceipt.getReceiptTime());
                                        inventoryrec.setSubTotal(serverReceipt.getSubTotal());
                                        inventoryrec.setVatAmount(serverReceipt.getVatAmount());
                                        inventoryrec.setGrandTotal(serverReceipt.getGrandTotal());
                                        inventoryrec.setUpdatedAt(serverReceipt.getUpdatedAt());
                                        // Items are saved before this check, so rows still
                                        // unsynced under the receipt's REC_ID were not part of
                                        // this post; finding any sets the receipt and the pos back
                                        // to unsynced so the next pass sends them again.
                                        List<Erp_InventoryReceiptItem> unsyncedItems = SugarRecord.find(Erp_InventoryReceiptItem.class, "ITEM_TYPE <> 12 and ITEM_TYPE <> 13 and INVENTORY_RECEIPT_ID = ? and ifnull(IS_SYNC, 0)=0", Long.toString(inventoryrec.getRecId()));
                                        if (unsyncedItems != null && unsyncedItems.size() > 0) {
                                            inventoryrec.setIsSync(false);
                                            erp_pos.setIsSync(false);
                                        }
                                    }

                                    // The receipt is saved even without a server match, keeping
                                    // the IsSync set at the top of the loop.
                                    long id = inventoryrec.save();
                                    inventoryrec.setId(id);
                                }
                            }
                        }

                        // A deleted pos takes its transfer details with it; otherwise each detail
                        // takes the server values of the detail with the same local id.
                        if(erp_pos.PosTransferDetail != null) {
                            for(Erp_PosTransferDetail erp_posTransferDetail:erp_pos.PosTransferDetail) {
                                if(erp_pos.getIsDeleted()) {
                                    erp_posTransferDetail.delete();
                                } else {
                                    if (serverPos != null && serverPos.PosTransferDetail != null) {
                                        if (serverPos.PosTransferDetail.length > 0) {
                                            Erp_PosTransferDetail posTransfer = null;
                                            for (Erp_PosTransferDetail serverTransferDetail : serverPos.PosTransferDetail) {
                                                if (Objects.equals(erp_posTransferDetail.getId(), serverTransferDetail.getId())) {
                                                    posTransfer = serverTransferDetail;
                                                    break;
                                                }
                                            }

                                            if (posTransfer != null) {
                                                erp_posTransferDetail.setRecId(posTransfer.getRecId());
                                                erp_posTransferDetail.setTransferType(posTransfer.getTransferType());
                                                erp_posTransferDetail.setTransferDate(posTransfer.getTransferDate());
                                                erp_posTransferDetail.setOldPosReceiptId(posTransfer.getOldPosReceiptId());
                                                erp_posTransferDetail.setOldTableId(posTransfer.getOldTableId());
                                                erp_posTransferDetail.setOldInventoryReceiptItemId(posTransfer.getOldInventoryReceiptItemId());
                                                erp_posTransferDetail.setOldEmployeeId(posTransfer.getOldEmployeeId());
                                                erp_posTransferDetail.setNewPosReceiptId(posTransfer.getNewPosReceiptId());
                                                erp_posTransferDetail.setNewTableId(posTransfer.getNewTableId());
                                                erp_posTransferDetail.setNewInventoryReceiptItemId(posTransfer.getNewInventoryReceiptItemId());
                                                erp_posTransferDetail.setNewEmployeeId(posTransfer.getNewEmployeeId());
                                                erp_posTransferDetail.setExplanation(posTransfer.getExplanation());
                                                erp_posTransferDetail.setUpdatedAt(posTransfer.getUpdatedAt());
                                                erp_posTransferDetail.setIsSync(posTransfer.getIsSync());
                                            }
                                        }
                                    }

                                    // Whatever IsSync the server sent, the detail is saved as
                                    // synced.
                                    erp_posTransferDetail.setIsSync(true);
                                    long id = erp_posTransferDetail.save();
                                    erp_posTransferDetail.setId(id);
                                }
                            }
                        }

                        // A deleted pos row is removed only after its receipts, items and details
                        // were handled above.
                        if(erp_pos.getIsDeleted())
                            erp_pos.delete();
                        else{
                            long id = erp_pos.save();

                            erp_pos.setId(id);

                            // After saving, the pos is read back and the first receipt with its
                            // REC_ID as POS_RECEIPT_ID is checked again for unsynced top-level
                            // items; any found puts both rows back to unsynced. Only that first
                            // receipt is checked.
                            Erp_Pos receipt = SugarRecord.findById(Erp_Pos.class, erp_pos.getId());

                            if(receipt != null) {
                                List<Erp_InventoryReceipt> list = SugarRecord.find(Erp_InventoryReceipt.class, "POS_RECEIPT_ID=?", Long.toString(receipt.getRecId()));
                                if (list != null) {
                                    if (list.size() > 0) {
                                        List<Erp_InventoryReceiptItem> itemlist = SugarRecord.find(Erp_InventoryReceiptItem.class, "ITEM_TYPE <> 12 and ITEM_TYPE <> 13 and INVENTORY_RECEIPT_ID=? and ifnull(IS_SYNC, 0)=0", Long.toString(list.get(0).getRecId()));
                                        if (itemlist.size() > 0) {
                                            receipt.setIsSync(false);
                                            list.get(0).setIsSync(false);
                                            receipt.setId(receipt.save());
                                            list.get(0).setId(list.get(0).save());
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // A pos reaching this branch is marked synced without a request, so later
                        // passes do not pick it up again.
                        erp_pos.setIsSync(true);
                        long id = erp_pos.save();
                        erp_pos.setId(id);
                        AppState.getInstance().logError("Error Code: 01, Message: Erp_InventoryReceipt Not Found");
                        continue;
                    }
                } catch (Exception ex) {
                    // A failure for one pos is logged with its REC_ID and the loop moves on; that
                    // pos keeps whatever sync state was saved before the failure.
                    AppState.getInstance().updateConnectionIcon(false);
                    AppState.getInstance().logError("Error Code: 01, Message: Post Service (PostData) Exception Error Message: " + ex.toString() + " PosReceiptId: " + String.valueOf(erp_pos.getRecId()));
                    Log.e("Hata", "Code : 37, Hata: " + ex.toString() + " PosReceiptId: " + String.valueOf(erp_pos.getRecId()));
                    ex.printStackTrace();
                }
            }

        } catch (Exception ex) {
            AppState.getInstance().updateConnectionIcon(false);
            AppState.getInstance().logError("Error Code: 01, Message: Post Service (PostData) Exception Error Message: " + ex.toString());
            Log.e("Hata", "Code : 37, Hata: " + ex.toString());
            ex.printStackTrace();
        }

        syncing = false;
        return 1;
    }

    /**
     * Builds a notification with the default notification sound and a vibration pattern and hands
     * the posting to the main thread; loadPos calls it from the timer thread.
     */
    public void showNotification(String title, String message) {

        notificationId++;
        // A final copy of the counter is captured for the posted lambda, so a later call that
        // increments notificationId cannot change the id this notification uses.
        final int id = notificationId;

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Vibration pattern: 500 ms of waiting, then 1000 ms of vibration.
        long[] vibrate = new long[] {500, 1000};

        // From O on, a notification must belong to a channel. The id "0" used here has to match
        // the one created in createNotificationChannel.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){

            // The channel is created on every call; creating a channel with an id that already
            // exists does not add a second one.
            createNotificationChannel();

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "0")
                    .setSmallIcon(R.drawable.ic_notifications_black_24dp)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSound(alarmSound)
                    .setVibrate(vibrate)
                    .setAutoCancel(true);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // A separate 100 ms vibration runs right away, apart from the pattern attached to the
            // notification.
            vibrate();

            // notify is posted to the main Looper, so the notification is posted on the main
            // thread even though this method runs on the timer thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = () -> notifyCompat(notificationManager, mBuilder, id);

            mainHandler.post(myRunnable);
        } else {
            // Before O no channel is needed; the same content is built with the platform builder.
            Notification notification = new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_notifications_black_24dp)
                    .setSound(alarmSound)
                    .setVibrate(vibrate)
                    .setAutoCancel(true)
                    .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            vibrate();

            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = () -> notifyManager(notificationManager, notification, id);

            mainHandler.post(myRunnable);
        }
    }

    /**
     * Runs on the main thread; the notification is built at that point and posted under the given
     * id, replacing any shown notification with the same id.
     */
    private void notifyCompat(NotificationManagerCompat manager, NotificationCompat.Builder builder, int id){
        manager.notify(id, builder.build());
    }

    /**
     * Runs on the main thread and posts the prebuilt notification under the given id.
     */
    private void notifyManager(NotificationManager manager, Notification notification, int id){
        manager.notify(id, notification);
    }

    /**
     * Registers channel "0" with the app name as both name and description and default importance;
     * the id must match the one used in showNotification.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel("0", name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService( NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * A short 100 ms vibration; any exception, such as one raised when vibration is not permitted,
     * is printed and ignored.
     */
    public void vibrate(){
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
