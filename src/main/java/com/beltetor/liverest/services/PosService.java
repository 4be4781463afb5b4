/*
 * Runs a background sync loop that sends unsynced local POS receipts to the server and then pulls
 * POS rows back into the local Sugar ORM tables. While running is true, onHandleIntent repeats
 * postData and then loadPos every few seconds. Both methods share the busy flag, so a call made
 * while the other is working returns 1 at once. Either method returns 203 when the server answers
 * with that code; the loop then stops the service and, if a session still exists, shows a
 * countdown dialog on the main thread that ends in restartApp. loadPos upserts rows by unique id
 * or REC_ID and may raise a "ready" notification. postData writes the server's reply back onto
 * local rows by matching local ids.
 */
package com.beltetor.liverest.services;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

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

import retrofit2.Call;
import retrofit2.Response;

import app.common.ApiClient;
import app.common.AppState;
import app.common.DateCache;
import app.common.SessionManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * IntentService whose intent handler keeps looping for as long as running stays true, so its
 * single worker thread stays inside one onHandleIntent call. That call ends only through
 * onDestroy, a 203 result, or the handling guard.
 */
public class PosService extends IntentService {
    /**
     * Static, so every instance of the service shares it. Each sync cycle in onHandleIntent holds
     * it for the whole cycle, including the one-second sleep at its end.
     */
    private static Object lock = new Object();
    /**
     * Set true in onCreate and false in onDestroy. The loop in onHandleIntent reads it before each
     * cycle, so clearing it ends the loop after the current cycle and its sleeps.
     */
    boolean running = true;
    /**
     * The service itself. It supplies the strings for the notification channel and is what
     * onHandleIntent tests before each cycle.
     */
    final Context context = this;
    /**
     * True while a cycle runs under lock. Every exit path of the cycle resets it, because a cycle
     * that finds it set returns instead of working.
     */
    private boolean handling = false;

    /**
     * Shared guard for loadPos and postData. Each one returns 1 immediately when the flag is set,
     * sets it while working and clears it on its normal exit. restartApp clears it as well, so a
     * relaunched app is not blocked by a stale value.
     */
    boolean busy = false;

    /**
     * The name passed to IntentService is used for the worker thread that runs onHandleIntent.
     */
    public PosService() {
        super("PosService");
    }

    /**
     * Ends the session and relaunches the app's launch activity. Clearing the session and setting
     * the token to an empty value comes first, so the relaunched app does not find the old login.
     * busy is reset so that sync calls made after the relaunch are not turned away.
     */
    private void restartApp() {
        SessionManager.getInstance().clearSession();
        SessionManager.getInstance().setSessionToken("");
        busy = false;
        Context context = getBaseContext();
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        // A service has no activity task of its own, so FLAG_ACTIVITY_NEW_TASK is needed for
        // startActivity. CLEAR_TOP removes activities above the launch activity if it is already
        // in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        // NO_HISTORY keeps the relaunched activity off the back stack once the user leaves it.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    /**
     * Shows a warning dialog with a 15-second countdown and then restarts the app. The dialog is
     * built on the application context and must run on a thread whose Looper is running;
     * onHandleIntent posts it to the main thread for that reason. closed[0] records that the user
     * pressed the close button, and closed[1] records that the finish logic has already run.
     */
    private void showSessionDialog() {
        final boolean[] closed = {false, false};
        AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
        builder.setTitle(getString(R.string.warning));
        builder.setCancelable(true);
        builder.setIcon(R.drawable.warning_red);
        // Pressing close only records the choice and dismisses the dialog. The next timer tick
        // sees that state and runs the finish logic early instead of waiting out the full 15
        // seconds.
        builder.setPositiveButton(getString(R.string.close), (di, which) -> {
            if (di != null) {
                closed[0] = true;
                di.dismiss();
            }
        });
        builder.setMessage("Oturum sonlandırıldı.");
        AlertDialog alert = builder.create();
        // The window attributes are copied and changed rather than edited in place, and then
        // written back with setAttributes. The changes take effect only because of that write.
        Window window = alert.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        final WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
        wl.copyFrom(lp);
        // 280 dp is converted to pixels for the current screen. At a density of 2.0, for example,
        // the width is 560 px; the height wraps the content.
        wl.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, getResources().getDisplayMetrics());
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wl);
        // A dialog built on the application context has no activity window, so it needs an
        // overlay-style window type. On Android O and later, both this check and the next one
        // match, and the second call wins with TYPE_APPLICATION_OVERLAY. Between M and N this
        // TYPE_TOAST value stays, and below M the third branch sets TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.setType(WindowManager.LayoutParams.TYPE_TOAST);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        alert.show();
        // Counts down 15 000 ms with a tick every 1 000 ms, updating the dialog text each second.
        CountDownTimer timer = new CountDownTimer(15000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // If the user closed the dialog and the finish logic has not yet run, the finish
                // runs now. Otherwise the seconds left are appended to the message; 12 000 ms left
                // shows 12.
                if (!alert.isShowing() && closed[0] && !closed[1]) {
                    onFinish();
                } else {
                    alert.setMessage("Oturum sonlandırıldı. Uygulama yeniden başlatılacak! Kalan süre: 00:" + (millisUntilFinished / 1000));
                }
            }

            @Override
            public void onFinish() {
                // This can run twice: once early from onTick and once more when the timer itself
                // ends. The dismissal is guarded by isShowing, and closed[1] lets restartApp run
                // only on the first call.
                if (alert.isShowing()) {
                    alert.dismiss();
                }
                if (!closed[1]) {
                    restartApp();
                }
                closed[1] = true;
            }

        };
        timer.start();
    }

    /**
     * Registers channel "0", the same id the Android O builder in showNotification uses.
     * Registering an id that already exists does not add a second channel, so calling this before
     * every notification is harmless. Before O there are no channels and nothing is done.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("0", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Counter for notification ids. showNotification increments it before each notification, so
     * every notification gets a new id and is added next to the earlier ones rather than replacing
     * them.
     */
    int notificationId = 0;

    /**
     * Runs on the main thread through the Handler posted in showNotification.
     */
    private void postNotification(NotificationManagerCompat notificationManager, NotificationCompat.Builder mBuilder, int id) {
        notificationManager.notify(id, mBuilder.build());
    }

    /**
     * Any exception from notify is printed and swallowed, so a failed post does not escape the
     * main-thread Runnable that runs it.
     */
    private void notifyQuietly(NotificationManager notificationManager, Notification notification, int id) {
        try {
            notificationManager.notify(id, notification);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pulls POS rows from the server and merges them into local tables, level by level: POS
     * master, then its inventory receipts, then their items, then its transfer details. It returns
     * 1 when busy, after a merge, or after a caught exception. It returns the HTTP code when the
     * server answers 203 or sends no usable body.
     */
    public int loadPos() {
        if (busy) {
            return 1;
        }
        busy = true;
        // Taken before the request and moved 30 minutes back: a pass that starts at 10:45 stores
        // 10:15 under "Erp_Pos" if it ends without errors. Rows received again on a later pass
        // cost little, because a row whose UpdatedAt is unchanged is not rewritten.
        Calendar cal = Calendar.getInstance(); // creates calendar
        cal.add(Calendar.MINUTE, -30); // goes back 30 minutes
        Date date = cal.getTime();
        // The client is given the date last stored under "Erp_Pos" in DateCache. That stored value
        // is the one this method writes at the end of a clean pass.
        ApiClient<api.endpoints.PosService> client = new ApiClient<>(api.endpoints.PosService.class, DateCache.getInstance().get("Erp_Pos", Erp_Pos.class), 120);
        Call<ReturnObject<List<Erp_Pos>>> call = client.getService().getPos();
        try {
            Response<ReturnObject<List<Erp_Pos>>> posResponse = call.execute();
            // The 203 code goes back to onHandleIntent, which stops the service and may show the
            // session dialog.
            if (posResponse != null && posResponse.code() == 203) {
                AppState.getInstance().logError("Error Code: 01, Message: Post Service (LoadPos) Has Error Error Code: " + posResponse.code());
                return posResponse.code();
            }
            // Without a body or a Return list, nothing is merged and DateCache is left alone, so
            // the next pass starts from the same stored date.
            if (posResponse == null || posResponse.body() == null || posResponse.body().Return == null) {
                AppState.getInstance().logError("Error Code: 01, Message: Post Service (LoadPos) Body Not Found Error Code: " + posResponse.code());
                busy = false;
                return posResponse.code();
            }
            // The connection icon turns on only after a usable body arrives. Both catch blocks
            // turn it off again.
            AppState.getInstance().updateConnectionIcon(true);
            List<Erp_Pos> data = posResponse.body().Return;
            boolean hasError = false;
            // Each master has its own try block. If one master throws, the masters after it are
            // still merged, but hasError stops the date from advancing.
            for (int i = 0; i < data.size(); i++) {
                Erp_Pos master = data.get(i);
                try {
                    Erp_Pos posMaster = null;
                    // A usable unique id (not empty and not the zero literal) is matched
                    // case-insensitively through upper(UNIQUE_ID), so an incoming "ab12…" finds a
                    // stored "AB12…". Otherwise the row is matched by REC_ID.
                    if (!master.getUniqueId().isEmpty() && !master.getUniqueId().toUpperCase().equals("00000000-0000-0000-0000-000000000000")) {
                        posMaster = Select.from(Erp_Pos.class)
                                .where(Condition.prop("upper(UNIQUE_ID)").eq(master.getUniqueId().toUpperCase()))
                                .first();
                    } else {
                        posMaster = Select.from(Erp_Pos.class)
                                .where(Condition.prop("REC_ID").eq(master.getRecId()))
                                .first();
                    }
                    if (posMaster != null) {
                        // Fields are copied only when UpdatedAt differs, so a row that comes back
                        // unchanged is not saved again. UniqueId is stored in upper case so later
                        // upper(UNIQUE_ID) lookups match it.
                        if (!master.getUpdatedAt().equals(posMaster.getUpdatedAt())) {
                            posMaster.setRecId(master.getRecId());
                            posMaster.setSalesType(master.getSalesType());
                            posMaster.setComplimentaryType(master.getComplimentaryType());
                            posMaster.setEmployeeId(master.getEmployeeId());
                            posMaster.setEmployeeTitle(master.getEmployeeTitle());
                            posMaster.setCurrentAccountId(master.getCurrentAccountId());
                            posMaster.setExplanation(master.getExplanation());
                            posMaster.setReceiveExplanation(master.getReceiveExplanation());
                            posMaster.setPax(master.getPax());
                            posMaster.setReceiptDate(master.getReceiptDate());
                            posMaster.setReceiptTime(master.getReceiptTime());
                            posMaster.setReceiptDateTime(master.getReceiptDateTime());
                            posMaster.setTableId(master.getTableId());
                            posMaster.setDepartmentId(master.getDepartmentId());
                            posMaster.setSubTotal(master.getSubTotal());
                            posMaster.setVatAmount(master.getVatAmount());
                            posMaster.setGrandTotal(master.getGrandTotal());
                            posMaster.setDiscountsTotalGross(master.getDiscountsTotalGross());
                            posMaster.setServiceRate(master.getServiceRate());
                            posMaster.setServiceAmount(master.getServiceAmount());
                            posMaster.setServiceCalcType(master.getServiceCalcType());
                            posMaster.setIsPrinted(master.getIsPrinted());
                            posMaster.setUpdatedAt(master.getUpdatedAt());
                            posMaster.setIsClosed(master.getIsClosed());
                            posMaster.setClosingTime(master.getClosingTime());
                            posMaster.setIsDeleted(master.getIsDeleted());
                            posMaster.setUniqueId(master.getUniqueId().toUpperCase());
                            posMaster.setLoyalityCardId(master.getLoyalityCardId());
                            posMaster.setLoyalityCardCode(master.getLoyalityCardCode());
                            posMaster.setTableFollowCardId(master.getTableFollowCardId());
                            posMaster.setTableFollowCardCode(master.getTableFollowCardCode());
                            // save returns the row id, which is stored back on the object.
                            posMaster.setId(posMaster.save());
                        }
                    } else {
                        // For a row not yet stored, Id is cleared so that save gives it a new
                        // local row id instead of reusing the Id value the payload carried.
                        master.setId(null);
                        master.setId(master.save());
                    }

                    // Receipts are merged for every master in the response, even when the master
                    // itself was unchanged. A change to a receipt or an item is therefore applied
                    // whenever its master is sent.
                    if (master.InventoryReceipt != null) {
                        for (Erp_InventoryReceipt child : master.InventoryReceipt) {
                            Erp_InventoryReceipt childRecord = null;
                            // Same matching rule as for the master: a usable unique id compared in
                            // upper case, otherwise REC_ID.
                            if (!child.getUniqueId().isEmpty() && !child.getUniqueId().toUpperCase().equals("00000000-0000-0000-0000-000000000000")) {
                                childRecord = Select.from(Erp_InventoryReceipt.class)
                                        .where(Condition.prop("upper(UNIQUE_ID)").eq(child.getUniqueId().toUpperCase()))
                                        .first();
                            } else {
                                childRecord = Select.from(Erp_InventoryReceipt.class)
                                        .where(Condition.prop("REC_ID").eq(child.getRecId()))
                                        .first();
                            }
                            if (childRecord != null) {
                                // Only a changed UpdatedAt causes the receipt's fields to be
                                // copied and saved.
                                if (!child.getUpdatedAt().equals(childRecord.getUpdatedAt())) {
                                    childRecord.setRecId(child.getRecId());
                                    childRecord.setPosReceiptId(child.getPosReceiptId());
                                    childRecord.setReceiptNo(child.getReceiptNo());
                                    childRecord.setReceiptType(child.getReceiptType());
                                    childRecord.setReceiptDate(child.getReceiptDate());
                                    childRecord.setReceiptTime(child.getReceiptTime());
                                    childRecord.setSubTotal(child.getSubTotal());
                                    childRecord.setVatAmount(child.getVatAmount());
                                    childRecord.setGrandTotal(child.getGrandTotal());
                                    childRecord.setUpdatedAt(child.getUpdatedAt());
                                    childRecord.setUniqueId(child.getUniqueId().toUpperCase());
                                    childRecord.setId(childRecord.save());
                                }
                            } else {
                                // A receipt that is not stored yet is inserted with a new local
                                // id.
                                child.setId(null);
                                child.setId(child.save());
                            }
                            // Items inside each receipt are merged with the same lookup, compare
                            // and insert steps.
                            if (child.InventoryReceiptItem != null) {
                                for (Erp_InventoryReceiptItem childItem : child.InventoryReceiptItem) {
                                    Erp_InventoryReceiptItem childItemRecord = null;
                                    if (!childItem.getUniqueId().isEmpty() && !childItem.getUniqueId().toUpperCase().equals("00000000-0000-0000-0000-000000000000")) {
                                        childItemRecord = Select.from(Erp_InventoryReceiptItem.class)
                                                .where(Condition.prop("upper(UNIQUE_ID)").eq(childItem.getUniqueId().toUpperCase()))
                                                .first();
                                    } else {
                                        childItemRecord = Select.from(Erp_InventoryReceiptItem.class)
                                                .where(Condition.prop("REC_ID").eq(childItem.getRecId()))
                                                .first();
                                    }
                                    if (childItemRecord != null) {
                                        if (!childItem.getUpdatedAt().equals(childItemRecord.getUpdatedAt())) {
                                            childItemRecord.setRecId(childItem.getRecId());
                                            childItemRecord.setInventoryReceiptId(childItem.getInventoryReceiptId());
                                            childItemRecord.setItemType(childItem.getItemType());
                                            childItemRecord.setComplimentaryType(childItem.getComplimentaryType());
                                            childItemRecord.setParentItemId(childItem.getParentItemId());
                                            childItemRecord.setReturnReceiptItemIdP(childItem.getReturnReceiptItemIdP());
                                            childItemRecord.setItemOrderNo(childItem.getItemOrderNo());
                                            childItemRecord.setEntryCount(childItem.getEntryCount());
                                            childItemRecord.setInventoryId(childItem.getInventoryId());
                                            childItemRecord.setUnitId(childItem.getUnitId());
                                            childItemRecord.setEmployeeId(childItem.getEmployeeId());
                                            childItemRecord.setQuantity(childItem.getQuantity());
                                            childItemRecord.setOpeningQuantity(childItem.getOpeningQuantity());
                                            childItemRecord.setLotQuantity(childItem.getLotQuantity());
                                            childItemRecord.setReturnedQuantity(childItem.getReturnedQuantity());
                                            childItemRecord.setUnitPrice(childItem.getUnitPrice());
                                            childItemRecord.setVatIncluded(childItem.getVatIncluded());
                                            childItemRecord.setVatRate(childItem.getVatRate());
                                            childItemRecord.setVatAmount(childItem.getVatAmount());
                                            childItemRecord.setVatBaseAmount(childItem.getVatBaseAmount());
                                            childItemRecord.setDiscountsTotal(childItem.getDiscountsTotal());
                                            childItemRecord.setItemTotal(childItem.getItemTotal());
                                            childItemRecord.setExplanation(childItem.getExplanation());
                                            childItemRecord.setExplanationCode(childItem.getExplanationCode());
                                            childItemRecord.setIsComplimentary(childItem.getIsComplimentary());
                                            childItemRecord.setIsFree(childItem.getIsFree());
                                            childItemRecord.setIsReturned(childItem.getIsReturned());
                                            childItemRecord.setIsDestruction(childItem.getIsDestruction());
                                            childItemRecord.setUpdatedAt(childItem.getUpdatedAt());
                                            childItemRecord.setIsMerged(childItem.getIsMerged());
                                            childItemRecord.setIsTrasnfered(childItem.getIsTrasnfered());
                                            childItemRecord.setIsSetMenu(childItem.getIsSetMenu());
                                            childItemRecord.setIsChecked(childItem.getIsChecked());
                                            childItemRecord.setUniqueId(childItem.getUniqueId().toUpperCase());
                                            // The stored prepared type is read before it is
                                            // overwritten so that only a change into 2 is noticed.
                                            // A stored 1 with an incoming 2 qualifies; a stored 2
                                            // with an incoming 2 does not.
                                            int preparedType = childItemRecord.getPreparedType();
                                            childItemRecord.setPreparedType(childItem.getPreparedType());
                                            // The "ready" notification is off unless the
                                            // key_readyordertoast preference is set.
                                            if (AppState.getInstance().getPreferences().getBoolean("key_readyordertoast", false)) {
                                                // The notification is raised only for items whose
                                                // employee id equals the employee of the current
                                                // session.
                                                if (preparedType != 2 && childItem.getPreparedType() == 2 && childItem.getEmployeeId() == SessionManager.getInstance().getSession().EmployeeId) {
                                                    List<Erp_MenuItem> menuItems = SugarRecord.find(Erp_MenuItem.class, "INVENTORY_ID=?", Long.toString(childItemRecord.getInventoryId()));
                                                    // The caption defaults to the master's explanation.
                                                    // When TableId is nonzero and a table with that
                                                    // REC_ID exists, it becomes the table string
                                                    // followed by the table code.
                                                    String tableCaption = master.getExplanation();
                                                    if (master.getTableId() != 0) {
                                                        List<Erp_Table> tables = SugarRecord.find(Erp_Table.class, "REC_ID=?", Long.toString(master.getTableId()));
                                                        if (tables != null && tables.size() > 0) {
                                                            tableCaption = getString(R.string.table) + " " + tables.get(0).getTableCode();
                                                        }
                                                    }
                                                    // The message is the menu caption plus the ready
                                                    // string. If no menu item has this inventory id, no
                                                    // notification is shown.
                                                    if (menuItems != null && menuItems.size() > 0) {
                                                        showNotification(tableCaption, menuItems.get(0).getMenuCaption() + " " + getString(R.string.ready));
                                                    }
                                                }
                                            }
                                            // The updated item is saved before its linked rows are
                                            // looked up, so those lookups use its final RecId.
                                            childItemRecord.setId(childItemRecord.save());
                                            // When the item is not marked returned, the first
                                            // local row with complimentary type "100" whose
                                            // RETURN_RECEIPT_ITEM_ID_P points at this item is
                                            // deleted. Any further matches stay, and this step
                                            // runs only on the update path, not for newly inserted
                                            // items.
                                            if (!childItemRecord.getIsReturned()) {
                                                List<Erp_InventoryReceiptItem> gifts = SugarRecord.find(Erp_InventoryReceiptItem.class, "COMPLIMENTARY_TYPE = ? and RETURN_RECEIPT_ITEM_ID_P=?", "100", Long.toString(childItemRecord.getRecId()));
                                                if (gifts != null && gifts.size() > 0) {
                                                    gifts.get(0).delete();
                                                }
                                            }
                                            // The same cleanup for complimentary type "10",
                                            // applied when the item is not marked as destruction.
                                            if (!childItemRecord.getIsDestruction()) {
                                                List<Erp_InventoryReceiptItem> gifts = SugarRecord.find(Erp_InventoryReceiptItem.class, "COMPLIMENTARY_TYPE = ? and RETURN_RECEIPT_ITEM_ID_P=?", "10", Long.toString(childItemRecord.getRecId()));
                                                if (gifts != null && gifts.size() > 0) {
                                                    gifts.get(0).delete();
                                                }
                                            }
                                        }
                                    } else {
                                        // An item that is not stored yet is inserted with a new
                                        // local id.
                                        childItem.setId(null);
                                        childItem.setId(childItem.save());
                                    }
                                }
                            }
                        }
                    }

                    // Transfer details are matched only by REC_ID; their unique id plays no part
                    // here.
                    if (master.PosTransferDetail != null) {
                        for (Erp_PosTransferDetail posTransferDetail : master.PosTransferDetail) {
                            List<Erp_PosTransferDetail> child = SugarRecord.find(Erp_PosTransferDetail.class, "REC_ID=?", Long.toString(posTransferDetail.getRecId()));
                            if (child != null) {
                                if (child.size() > 0) {
                                    // The first stored row with this REC_ID is overwritten only
                                    // when UpdatedAt differs; otherwise the detail is inserted as
                                    // a new row.
                                    if (!posTransferDetail.getUpdatedAt().equals(child.get(0).getUpdatedAt())) {
                                        child.get(0).setRecId(posTransferDetail.getRecId());
                                        child.get(0).setTransferType(posTransferDetail.getTransferType());
                                        child.get(0).setTransferDate(posTransferDetail.getTransferDate());
                                        child.get(0).setOldPosReceiptId(posTransferDetail.getOldPosReceiptId());
                                        child.get(0).setOldTableId(posTransferDetail.getOldTableId());
                                        child.get(0).setOldInventoryReceiptItemId(posTransferDetail.getOldInventoryReceiptItemId());
                                        child.get(0).setOldEmployeeId(posTransferDetail.getOldEmployeeId());
                                        child.get(0).setNewPosReceiptId(posTransferDetail.getNewPosReceiptId());
                                        child.get(0).setNewTableId(posTransferDetail.getNewTableId());
                                        child.get(0).setNewInventoryReceiptItemId(posTransferDetail.getNewInventoryReceiptItemId());
                                        child.get(0).setNewEmployeeId(posTransferDetail.getNewEmployeeId());
                                        child.get(0).setExplanation(posTransferDetail.getExplanation());
                                        child.get(0).setUpdatedAt(posTransferDetail.getUpdatedAt());
                                        child.get(0).setIsSync(posTransferDetail.getIsSync());
                                        child.get(0).save();
                                    }
                                } else {
                                    posTransferDetail.setId(null);
                                    posTransferDetail.save();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    hasError = true;
                    AppState.getInstance().updateConnectionIcon(false);
                    AppState.getInstance().logError("Error Code: 01, Message: Post Service (LoadPos) Exception Error Message: " + ex.toString());
                    Log.e("Hata", "Error Code : 36, Hata: " + ex.toString());
                    ex.printStackTrace();
                }
            }
            // The date advances only when at least one master arrived and none of them threw. An
            // empty list keeps the old date, and so does a single failure among five masters.
            if (data.size() > 0 && !hasError) {
                DateCache.getInstance().put("Erp_Pos", date);
            }
        } catch (Exception ex) {
            AppState.getInstance().updateConnectionIcon(false);
            AppState.getInstance().logError("Error Code: 01, Message: Post Service (LoadPos) Exception Error Message: " + ex.toString());
            Log.e("Hata", "Error Code : 36, Hata: " + ex.toString());
            ex.printStackTrace();
        }
        busy = false;
        return 1;
    }

    /**
     * Sends every unsynced local POS master, one request each, together with its unsynced
     * receipts, items, sub-items and transfer details. Then it writes the server's reply back onto
     * those rows and marks them synced. Return values follow loadPos: 1 normally, or the HTTP code
     * for 203 or an unusable body.
     */
    public int postData() {
        if (busy) {
            return 1;
        }
        busy = true;
        try {
            // ifnull counts a NULL IS_SYNC as 0, so rows that were never flagged are sent too.
            for (Erp_Pos master : SugarRecord.find(Erp_Pos.class, "ifnull(IS_SYNC, 0)=0")) {
                try {
                    // Receipts are linked through POS_RECEIPT_ID equal to the master's RecId, not
                    // through its local Id.
                    List<Erp_InventoryReceipt> child = SugarRecord.find(Erp_InventoryReceipt.class, "POS_RECEIPT_ID=" + master.getRecId() + " and ifnull(IS_SYNC, 0)=0");
                    // Only transfer details where this master is the new receipt are sent, ordered
                    // newest REC_ID first.
                    master.PosTransferDetail = SugarRecord.find(Erp_PosTransferDetail.class, "NEW_POS_RECEIPT_ID=" + master.getRecId() + " and ifnull(IS_SYNC, 0)=0", null, null, "REC_ID Desc", null).toArray(new Erp_PosTransferDetail[0]);
                    if (child.size() > 0) {
                        master.InventoryReceipt = child.toArray(new Erp_InventoryReceipt[0]);
                        for (Erp_InventoryReceipt iRec : child) {
                            // Top-level items leave out types 12 and 13. Rows of those types are
                            // attached under their parent item in ReceiptItems below, so they
                            // travel nested under the parent rather than as siblings.
                            List<Erp_InventoryReceiptItem> childItem = SugarRecord.find(Erp_InventoryReceiptItem.class, "ITEM_TYPE <> 12 and ITEM_TYPE <> 13 and INVENTORY_RECEIPT_ID=" + iRec.getRecId() + " and ifnull(IS_SYNC, 0)=0");
                            if (childItem.size() > 0) {
                                iRec.InventoryReceiptItem = childItem.toArray(new Erp_InventoryReceiptItem[0]);
                                for (Erp_InventoryReceiptItem iRecItem : iRec.InventoryReceiptItem) {
                                    List<Erp_InventoryReceiptItem> items = SugarRecord.find(Erp_InventoryReceiptItem.class, "(ITEM_TYPE = 12 or ITEM_TYPE = 13) and PARENT_ITEM_ID=" + iRecItem.getRecId() + " and ifnull(IS_SYNC, 0)=0");
                                    if (items.size() > 0) {
                                        iRecItem.ReceiptItems = items.toArray(new Erp_InventoryReceiptItem[0]);
                                    }
                                }
                            }
                        }
                    }
                    // InventoryReceipt is never null (an entity starts with an empty array), so a
                    // master without unsynced receipts is posted too.
                    if (master.InventoryReceipt != null) {
                        // No date is passed to the client for posting. Each master gets its own
                        // request.
                        ApiClient<api.endpoints.PosService> client = new ApiClient<>(api.endpoints.PosService.class, null, 120);
                        Call<ReturnObject<PostResultModel>> call = client.getService().postPos(master);
                        Response<ReturnObject<PostResultModel>> posResponse = call.execute();
                        // A 203 code ends the whole pass; masters after this one are not sent.
                        if (posResponse != null && posResponse.code() == 203) {
                            AppState.getInstance().logError("Error Code: 01, Message: Post Service (PostData) Has Error Error Code: " + posResponse.code());
                            return posResponse.code();
                        }
                        // Without a usable reply the master keeps IS_SYNC 0 and is selected again
                        // on a later pass.
                        if (posResponse == null || posResponse.body() == null || posResponse.body().Return == null) {
                            AppState.getInstance().logError("Error Code: 01, Message: Post Service (PostData) Body Not Found Error Code: " + posResponse.code());
                            busy = false;
                            return posResponse.code();
                        }
                        AppState.getInstance().updateConnectionIcon(true);
                        // Only status 1 applies the reply. Any other status leaves every row
                        // unchanged and unsynced, so it is sent again on the next pass.
                        if (posResponse.body().Return.Status == 1) {
                            Erp_Pos pos = posResponse.body().Return.PosModel;
                            // The master takes the server's values only when the reply carries a
                            // PosModel and the master is not being deleted.
                            if (pos != null && !master.getIsDeleted()) {
                                master.setRecId(pos.getRecId());
                                master.setSalesType(pos.getSalesType());
                                master.setComplimentaryType(pos.getComplimentaryType());
                                master.setEmployeeId(pos.getEmployeeId());
                                master.setEmployeeTitle(pos.getEmployeeTitle());
                                master.setCurrentAccountId(pos.getCurrentAccountId());
                                master.setExplanation(pos.getExplanation());
                                master.setReceiveExplanation(pos.getReceiveExplanation());
                                master.setPax(pos.getPax());
                                master.setReceiptDate(pos.getReceiptDate());
                                master.setReceiptTime(pos.getReceiptTime());
                                master.setReceiptDateTime(pos.getReceiptDateTime());
                                master.setTableId(pos.getTableId());
                                master.setSubTotal(pos.getSubTotal());
                                master.setVatAmount(pos.getVatAmount());
                                master.setGrandTotal(pos.getGrandTotal());
                                master.setDiscountsTotalGross(pos.getDiscountsTotalGross());
                                master.setServiceRate(pos.getServiceRate());
                                master.setServiceAmount(pos.getServiceAmount());
                                master.setServiceCalcType(pos.getServiceCalcType());
                                // A master already printed locally stays printed. If local is
                                // false and the server says true, it becomes true; if local is
                                // true and the server says false, it stays true.
                                if (!master.getIsPrinted()) {
                                    master.setIsPrinted(pos.getIsPrinted());
                                }
                                master.setUpdatedAt(pos.getUpdatedAt());
                                master.setIsClosed(pos.getIsClosed());
                                master.setClosingTime(pos.getClosingTime());
                                master.setIsDeleted(pos.getIsDeleted());
                            }
                            // The master is marked synced here, but the unsynced-item check for a
                            // receipt further down can turn the flag back to false.
                            master.setIsSync(true);
                            if (master.InventoryReceipt != null) {
                                // Each local receipt is flagged synced first; the unsynced-item
                                // check below can clear the flag again.
                                for (Erp_InventoryReceipt mr : master.InventoryReceipt) {
                                    mr.setIsSync(true);
                                    // The reply receipt is matched by local id, as items and
                                    // transfer details are.
                                    Erp_InventoryReceipt rr = null;
                                    if (pos != null && pos.InventoryReceipt != null) {
                                        for (Erp_InventoryReceipt rec : pos.InventoryReceipt) {
                                            if (Objects.equals(mr.getId(), rec.getId())) {
                                                rr = rec;
                                                break;
                                            }
                                        }
                                    }
                                    if (mr.InventoryReceiptItem != null) {
                                        for (Erp_InventoryReceiptItem mri : mr.InventoryReceiptItem) {
                                            // Items flagged deleted, and all items of a deleted
                                            // master, are removed locally and skip reply matching.
                                            if (mri.getIsDeleted() || master.getIsDeleted()) {
                                                mri.delete();
                                                continue;
                                            }
                                            Erp_InventoryReceiptItem res = null;
                                            // Reply items are matched to local items by local id,
                                            // so the server must echo each row's Id. Only the
                                            // reply receipt matched to this local receipt is
                                            // searched.
                                            if (rr != null && rr.InventoryReceiptItem != null && rr.InventoryReceiptItem.length > 0) {
                                                for (Erp_InventoryReceiptItem rri : rr.InventoryReceiptItem) {
                                                    if (Objects.equals(mri.getId(), rri.getId())) {
                                                        res = rri;
                                                        break;
                                                    }
                                                }
                                                if (res != null) {
                                                    mri.setRecId(res.getRecId());
                                                    mri.setInventoryReceiptId(res.getInventoryReceiptId());
                                                    mri.setItemType(res.getItemType());
                                                    mri.setComplimentaryType(res.getComplimentaryType());
                                                    mri.setParentItemId(res.getParentItemId());
                                                    mri.setReturnReceiptItemIdP(res.getReturnReceiptItemIdP());
                                                    mri.setItemOrderNo(res.getItemOrderNo());
                                                    mri.setEntryCount(res.getEntryCount());
                                                    mri.setInventoryId(res.getInventoryId());
                                                    mri.setUnitId(res.getUnitId());
                                                    mri.setEmployeeId(res.getEmployeeId());
                                                    mri.setQuantity(res.getQuantity());
                                                    mri.setOpeningQuantity(res.getOpeningQuantity());
                                                    mri.setLotQuantity(res.getLotQuantity());
                                                    mri.setReturnedQuantity(res.getReturnedQuantity());
                                                    mri.setUnitPrice(res.getUnitPrice());
                                                    mri.setVatIncluded(res.getVatIncluded());
                                                    mri.setVatRate(res.getVatRate());
                                                    mri.setVatAmount(res.getVatAmount());
                                                    mri.setVatBaseAmount(res.getVatBaseAmount());
                                                    mri.setDiscountsTotal(res.getDiscountsTotal());
                                                    mri.setItemTotal(res.getItemTotal());
                                                    mri.setExplanation(res.getExplanation());
                                                    mri.setExplanationCode(res.getExplanationCode());
                                                    mri.setIsComplimentary(res.getIsComplimentary());
                                                    mri.setIsFree(res.getIsFree());
                                                    mri.setIsReturned(res.getIsReturned());
                                                    mri.setIsDestruction(res.getIsDestruction());
                                                    mri.setUpdatedAt(res.getUpdatedAt());
                                                    mri.setIsMerged(res.getIsMerged());
                                                    mri.setIsTrasnfered(res.getIsTrasnfered());
                                                    mri.setIsSetMenu(res.getIsSetMenu());
                                                    mri.setIsChecked(res.getIsChecked());
                                                    // Sub-items are matched to the reply sub-items by
                                                    // local Id as well. Only a matched sub-item is
                                                    // updated, flagged synced and saved; an unmatched
                                                    // one is not saved here.
                                                    if (mri.ReceiptItems != null && mri.ReceiptItems.length > 0) {
                                                        for (Erp_InventoryReceiptItem ip : mri.ReceiptItems) {
                                                            Erp_InventoryReceiptItem ir = null;
                                                            if (res.ReceiptItems != null && res.ReceiptItems.length > 0) {
                                                                for (Erp_InventoryReceiptItem ipi : res.ReceiptItems) {
                                                                    if (Objects.equals(ip.getId(), ipi.getId())) {
                                                                        ir = ipi;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            if (ir != null) {
                                                                ip.setRecId(ir.getRecId());
                                                                ip.setInventoryReceiptId(ir.getInventoryReceiptId());
                                                                ip.setItemType(ir.getItemType());
                                                                ip.setComplimentaryType(ir.getComplimentaryType());
                                                                ip.setParentItemId(ir.getParentItemId());
                                                                ip.setReturnReceiptItemIdP(ir.getReturnReceiptItemIdP());
                                                                ip.setItemOrderNo(ir.getItemOrderNo());
                                                                ip.setEntryCount(ir.getEntryCount());
                                                                ip.setInventoryId(ir.getInventoryId());
                                                                ip.setUnitId(ir.getUnitId());
                                                                ip.setEmployeeId(ir.getEmployeeId());
                                                                ip.setQuantity(ir.getQuantity());
                                                                ip.setOpeningQuantity(ir.getOpeningQuantity());
                                                                ip.setLotQuantity(ir.getLotQuantity());
                                                                ip.setReturnedQuantity(ir.getReturnedQuantity());
                                                                ip.setUnitPrice(ir.getUnitPrice());
                                                                ip.setVatIncluded(ir.getVatIncluded());
                                                                ip.setVatRate(ir.getVatRate());
                                                                ip.setVatAmount(ir.getVatAmount());
                                                                ip.setVatBaseAmount(ir.getVatBaseAmount());
                                                                ip.setDiscountsTotal(ir.getDiscountsTotal());
                                                                ip.setItemTotal(ir.getItemTotal());
                                                                ip.setExplanation(ir.getExplanation());
                                                                ip.setExplanationCode(ir.getExplanationCode());
                                                                ip.setIsComplimentary(ir.getIsComplimentary());
                                                                ip.setIsFree(ir.getIsFree());
                                                                ip.setIsReturned(ir.getIsReturned());
                                                                ip.setIsDestruction(ir.getIsDestruction());
                                                                ip.setUpdatedAt(ir.getUpdatedAt());
                                                                ip.setIsMerged(ir.getIsMerged());
                                                                ip.setIsTrasnfered(ir.getIsTrasnfered());
                                                                ip.setIsSetMenu(ir.getIsSetMenu());
                                                                ip.setIsChecked(ir.getIsChecked());
                                                                ip.setIsSync(true);
                                                                ip.setId(ip.save());
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // The item is flagged synced and saved whether or not
                                            // a reply item matched it.
                                            mri.setIsSync(true);
                                            mri.setId(mri.save());
                                        }
                                    }
                                    // For a deleted master, each receipt is removed after its
                                    // items have been handled.
                                    if (master.getIsDeleted()) {
                                        mr.delete();
                                        continue;
                                    }
                                    // Every local receipt takes its values from its own receipt
                                    // of the reply.
                                    if (rr != null) {
                                        mr.setRecId(rr.getRecId());
                                        mr.setPosReceiptId(rr.getPosReceiptId());
                                        mr.setReceiptNo(rr.getReceiptNo());
                                        mr.setReceiptType(rr.getReceiptType());
                                        mr.setReceiptDate(rr.getReceiptDate());
                                        mr.setReceiptTime(rr.getReceiptTime());
                                        mr.setSubTotal(rr.getSubTotal());
                                        mr.setVatAmount(rr.getVatAmount());
                                        mr.setGrandTotal(rr.getGrandTotal());
                                        mr.setUpdatedAt(rr.getUpdatedAt());
                                        // After the receipt takes its RecId from the reply,
                                        // unsynced top-level items under that RecId are looked up.
                                        // Every item in this post was already saved as synced
                                        // above, so any row found was not part of this post. The
                                        // receipt and the master are then flagged unsynced so they
                                        // go out again on the next pass.
                                        List<Erp_InventoryReceiptItem> imri = SugarRecord.find(Erp_InventoryReceiptItem.class, "ITEM_TYPE <> 12 and ITEM_TYPE <> 13 and INVENTORY_RECEIPT_ID = ? and ifnull(IS_SYNC, 0)=0", Long.toString(mr.getRecId()));
                                        if (imri != null && imri.size() > 0) {
                                            mr.setIsSync(false);
                                            master.setIsSync(false);
                                        }
                                    }
                                    mr.setId(mr.save());
                                }
                            }
                            // Transfer details are matched to the reply by local Id, in the same
                            // way as receipts.
                            if (master.PosTransferDetail != null) {
                                for (Erp_PosTransferDetail posTransferDetail : master.PosTransferDetail) {
                                    // A deleted master's transfer details are removed locally
                                    // instead of being updated.
                                    if (master.getIsDeleted()) {
                                        posTransferDetail.delete();
                                        continue;
                                    }
                                    Erp_PosTransferDetail res = null;
                                    if (pos != null && pos.PosTransferDetail != null && pos.PosTransferDetail.length > 0) {
                                        for (Erp_PosTransferDetail replyTransferDetail : pos.PosTransferDetail) {
                                            if (Objects.equals(posTransferDetail.getId(), replyTransferDetail.getId())) {
                                                res = replyTransferDetail;
                                                break;
                                            }
                                        }
                                        if (res != null) {
                                            posTransferDetail.setRecId(res.getRecId());
                                            posTransferDetail.setTransferType(res.getTransferType());
                                            posTransferDetail.setTransferDate(res.getTransferDate());
                                            posTransferDetail.setOldPosReceiptId(res.getOldPosReceiptId());
                                            posTransferDetail.setOldTableId(res.getOldTableId());
                                            posTransferDetail.setOldInventoryReceiptItemId(res.getOldInventoryReceiptItemId());
                                            posTransferDetail.setOldEmployeeId(res.getOldEmployeeId());
                                            posTransferDetail.setNewPosReceiptId(res.getNewPosReceiptId());
                                            posTransferDetail.setNewTableId(res.getNewTableId());
                                            posTransferDetail.setNewInventoryReceiptItemId(res.getNewInventoryReceiptItemId());
                                            posTransferDetail.setNewEmployeeId(res.getNewEmployeeId());
                                            posTransferDetail.setExplanation(res.getExplanation());
                                            posTransferDetail.setUpdatedAt(res.getUpdatedAt());
                                            // The reply's IsSync is copied here, but the next
                                            // statement sets it to true in every case.
                                            posTransferDetail.setIsSync(res.getIsSync());
                                        }
                                    }
                                    posTransferDetail.setIsSync(true);
                                    posTransferDetail.setId(posTransferDetail.save());
                                }
                            }
                            // A deleted master is removed after its children and is not saved.
                            if (master.getIsDeleted()) {
                                master.delete();
                                continue;
                            }
                            // After saving, the master is read back by Id and the first receipt
                            // under its RecId is checked again for unsynced top-level items. If
                            // any exist, both rows are flagged unsynced so the next pass sends
                            // them. Only the first receipt found is examined.
                            master.setId(master.save());
                            Erp_Pos posMaster = SugarRecord.findById(Erp_Pos.class, master.getId());
                            if (posMaster != null) {
                                List<Erp_InventoryReceipt> recs = SugarRecord.find(Erp_InventoryReceipt.class, "POS_RECEIPT_ID=?", Long.toString(posMaster.getRecId()));
                                if (recs != null) {
                                    if (recs.size() > 0) {
                                        List<Erp_InventoryReceiptItem> mri = SugarRecord.find(Erp_InventoryReceiptItem.class, "ITEM_TYPE <> 12 and ITEM_TYPE <> 13 and INVENTORY_RECEIPT_ID=? and ifnull(IS_SYNC, 0)=0", Long.toString(recs.get(0).getRecId()));
                                        if (mri.size() > 0) {
                                            posMaster.setIsSync(false);
                                            recs.get(0).setIsSync(false);
                                            posMaster.setId(posMaster.save());
                                            recs.get(0).setId(recs.get(0).save());
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // With no receipt array the master is flagged synced without being sent
                        // and an error is logged, so it is not selected again.
                        master.setIsSync(true);
                        master.setId(master.save());
                        AppState.getInstance().logError("Error Code: 01, Message: Erp_InventoryReceipt Not Found");
                    }
                } catch (Exception ex) {
                    // Logs the failure together with the master's RecId, and the loop moves on to
                    // the next master. Rows not yet saved keep their stored flags.
                    AppState.getInstance().updateConnectionIcon(false);
                    AppState.getInstance().logError("Error Code: 01, Message: Post Service (PostData) Exception Error Message: " + ex.toString() + " PosReceiptId: " + master.getRecId());
                    Log.e("Hata", "Code : 37, Hata: " + ex.toString() + " PosReceiptId: " + master.getRecId());
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            // Covers failures outside the per-master blocks, such as the initial query. busy is
            // cleared below, and 1 is returned.
            AppState.getInstance().updateConnectionIcon(false);
            AppState.getInstance().logError("Error Code: 01, Message: Post Service (PostData) Exception Error Message: " + ex.toString());
            Log.e("Hata", "Code : 37, Hata: " + ex.toString());
            ex.printStackTrace();
        }
        busy = false;
        return 1;
    }

    /**
     * Raises a local notification with sound, vibration and auto-cancel. A fresh id comes from
     * notificationId, and the post itself runs on the main thread through a Handler. Both branches
     * vibrate once before posting.
     */
    public void showNotification(String Title, String Message) {
        notificationId++;
        final int id = notificationId;
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Vibration pattern: wait 500 ms, then vibrate for 1000 ms.
        long[] pattern = {500, 1000};
        // Android O and later need a channel, so channel "0" is registered and the compat builder
        // is used. Older versions use the framework builder, which has no channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotificationChannel();
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "0")
                    .setSmallIcon(R.drawable.ic_notifications_black_24dp)
                    .setContentTitle(Title)
                    .setContentText(Message)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSound(soundUri)
                    .setVibrate(pattern)
                    .setAutoCancel(true);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            vibrate();
            new Handler(Looper.getMainLooper()).post(() -> postNotification(notificationManager, mBuilder, id));
        } else {
            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(Title)
                    .setContentText(Message)
                    .setSmallIcon(R.drawable.ic_notifications_black_24dp)
                    .setSound(soundUri)
                    .setVibrate(pattern)
                    .setAutoCancel(true);
            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            vibrate();
            new Handler(Looper.getMainLooper()).post(() -> notifyQuietly(notificationManager, notification, id));
        }
    }

    /**
     * Vibrates for 100 ms. Any exception is printed and swallowed, so a notification is still
     * posted after a failed vibration.
     */
    public void vibrate() {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        // Set before the worker thread can enter onHandleIntent, so the loop starts with running
        // true.
        running = true;
        Log.d(getClass().getName(), "Create");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Turns the connection icon off and clears running, which ends the loop in onHandleIntent
        // at its next check.
        AppState.getInstance().updateConnectionIcon(false);
        running = false;
        Log.d(getClass().getName(), "Destroy");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        while (running) {
            synchronized (lock) {
                if (handling) {
                    // A cycle that finds handling already set returns, ending this call, instead
                    // of starting a second loop.
                    return;
                }
                handling = true;
                try {
                    if (context == null) {
                        stopSelf();
                        Log.w("Warning", "Context Null Timer Cancel");
                        AppState.getInstance().logError("Warning Code: 01, Message: Context Null Service Stop");
                        handling = false;
                        return;
                    } else {
                        try {
                            // Posting runs before pulling. loadPos overwrites matching local rows
                            // whose UpdatedAt differs and does not look at IsSync, so pulling
                            // first could replace edits that have not been sent yet.
                            int result = postData();
                            System.gc();
                            // 203 means the session is no longer valid
                            if (result == 203) {
                                stopSelf();
                                Log.w("Warning", "Warning Session Null Timer Cancel");
                                AppState.getInstance().logError("Warning Code: 01, Message: Session Null Service Stop");
                                // The dialog and restart happen only while a local session still
                                // exists; with no session, the loop simply ends.
                                if (SessionManager.getInstance().getSession() != null) {
                                    // The dialog and its CountDownTimer need a Looper that runs.
                                    // This worker thread's Looper is busy with this call, so the
                                    // dialog is shown from the main thread.
                                    new Handler(Looper.getMainLooper()).post(this::showSessionDialog);
                                    handling = false;
                                    return;
                                } else {
                                    handling = false;
                                    return;
                                }
                            }
                            // The pull runs only after the post step did not return 203, and a 203
                            // from the pull is handled the same way.
                            result = loadPos();
                            System.gc();
                            if (result == 203) {
                                stopSelf();
                                Log.w("Warning", "Warning Session Null Pos Timer Cancel");
                                AppState.getInstance().logError("Warning Code: 01, Message: Session Null Service Stop");
                                if (SessionManager.getInstance().getSession() != null) {
                                    new Handler(Looper.getMainLooper()).post(this::showSessionDialog);
                                    handling = false;
                                    return;
                                } else {
                                    handling = false;
                                    return;
                                }
                            }
                        } catch (Exception ex) {
                            AppState.getInstance().logError("Error Code: 01, Message: Post Service Exception Error Message: " + ex.toString());
                            Log.e("Hata", "Code : 35, Hata: " + ex.toString());
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception ex) {
                    AppState.getInstance().logError("Error Code: 01, Message: Post Service TimerTask Exception Error Message: " + ex.toString());
                    Log.e("Hata", "Service TimerTask Error Message: " + ex.toString());
                }
                // Cleared before the sleep so that the next cycle is not turned away by the guard
                // above.
                handling = false;
                try {
                    // This 1 s sleep happens while the lock is still held; the 5 s sleep below
                    // runs after the lock is released.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}
