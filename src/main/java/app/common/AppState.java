/*
 * Process-wide singleton holding shared runtime state: the context, default preferences, the API
 * base URL built from them, a spinner dialog, the vibration flag, a menu cache, a receipt awaiting
 * transfer and the last sync time. init must run first, because logError, loadPreferences,
 * setDbVersion and updateConnectionIcon rely on the context and preferences it stores, and because
 * it sets apiUrl, which ApiClient reads. Session data lives in SessionManager, which logout and
 * hasRight consult. No instance field is guarded by a lock.
 */
package app.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.Api.Model.UserPasswordLogin.SessionModel;
import com.beltetor.liverest.Api.Model.UserPasswordLogin.UserRightModel;
import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_MenuItem;

import api.endpoints.UserPasswordLoginService;

import app.receipt.model.PosReceiptData;
import app.ui.NotificationActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppState {
    /**
     * Rebuilt by init and loadPreferences; it is static so ApiClient can read it without going
     * through the instance.
     */
    public static String apiUrl;
    public static final Object sharedLock = new Object();

    private boolean vibrationEnabled;
    private ProgressDialog progressDialog;
    private SharedPreferences preferences;

    @SuppressLint("StaticFieldLeak")
    private static AppState instance;
    private static final Object lock = new Object();

    private PosReceiptData pendingTransfer;

    public Context context;
    private long lastSyncTime;
    public MenuItem connectionMenuItem;
    public List<Activity> activities = new ArrayList<>();

    private List<CachedMenu> menuCache = new ArrayList<>();


    public static AppState getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppState();
                }
            }
        }
        return instance;
    }

    /**
     * Appends one line per call to <external files dir>/LiveRest/<yyyyMMdd>LiveRest.txt, so each
     * calendar day gets its own file. Every exception is caught and printed, including the one
     * caused by a null context before init, so logging never throws to the caller.
     */
    public void logError(String error) {
        try {
            File generalFile = new File(context.getExternalFilesDir(null) + File.separator + "LiveRest");

            boolean directoryCreated = true;

            if (!generalFile.exists()) {
                try {
                    directoryCreated = generalFile.mkdirs();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    directoryCreated = false;
                }
            }
            if (directoryCreated) {
                String path = generalFile.getPath() + File.separator + formatNow("yyyyMMdd") + "LiveRest.txt";
                File log = new File(path);
                if (!log.exists()) {
                    try {
                        log.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // true to set append to file flag
                try (BufferedWriter buf = new BufferedWriter(new FileWriter(log, true))) {
                    buf.append("Date: " + formatNow("yyyy-MM-dd' 'HH:mm:ss") + ", " + "Error Message: " + error);
                    buf.newLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init(Context context) {
        this.context = context;
        SessionManager.getInstance().setContext(context);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        apiUrl = "http://" + preferences.getString("key_adress", "").trim().replace(" ", "") + ":" + preferences.getString("key_portno", "8080").trim().replace(" ", "") + "/api/";

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.Loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        vibrationEnabled = preferences.getBoolean("key_vibration", true);
    }

    private void setConnectionIcon(Drawable icon) {
        try {
            connectionMenuItem.setIcon(icon);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public void setPendingTransfer(PosReceiptData pendingTransfer) {
        this.pendingTransfer = pendingTransfer;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * Appends without checking for an existing entry. Caching the same id and flag twice keeps
     * both, and lookups keep returning the first.
     */
    public void cacheMenuItems(long id, boolean isDetail, List<Erp_MenuItem> items) {
        menuCache.add(new CachedMenu(id, isDetail, items));
    }

    /**
     * Returns the UserRight flag of the first right whose Name matches exactly. With no session, a
     * null or empty right list, or no matching name, it returns true, so unlisted rights count as
     * granted.
     */
    public boolean hasRight(String rightName){
        if(getSession() != null && getSession().UserRightList!=null && getInstance().getSession().UserRightList.size() > 0) {
            for(UserRightModel model : getSession().UserRightList){
                if(model.Name.equals(rightName)){
                    return model.UserRight;
                }
            }
        }
        return true;
    }

    public List<Erp_MenuItem> getCachedMenuItems(long id, boolean isDetail) {
        for (CachedMenu cached : this.menuCache) {
            if (cached.getId() == id && cached.isExpanded() == isDetail) {
                return cached.getItems();
            }
        }
        // A miss returns a fresh empty list, which callers cannot tell apart from a cached empty
        // menu.
        return new ArrayList<>();
    }

    public void clearMenuCache() {
        this.menuCache.clear();
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public PosReceiptData getPendingTransfer() {
        return pendingTransfer;
    }

    /**
     * Uses the same pattern as the Gson date format in ApiClient and DateCache.dateFormat;
     * Locale.US keeps the digits ASCII whatever the device language.
     */
    public String getCurrentDateTime() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        return df.format(c.getTime());
    }

    /**
     * Rereads preferences and rebuilds apiUrl the same way init does, without recreating the
     * dialog; clients built before this call keep the old URL.
     */
    public void loadPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        apiUrl = "http://" + preferences.getString("key_adress", "").trim().replace(" ", "") + ":" + preferences.getString("key_portno", "8080").trim().replace(" ", "") + "/api/";
    }

    public String formatNow(String format) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
        return df.format(c.getTime());
    }

    public String formatDate(String format, Date c) {
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
        return df.format(c);
    }

    /**
     * Adds the offsets to the current time one field at a time, largest unit first, and each add
     * normalises the date, so order matters. On January 30 in a non-leap year, month 1 and day -1
     * gives February 28 minus one day, which is February 27. Applying the day first would give
     * January 29 plus a month, which is February 28.
     */
    public Date getOffsetDate(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, year);
        c.add(Calendar.MONTH, month);
        c.add(Calendar.DATE, day);
        c.add(Calendar.HOUR, hour);
        c.add(Calendar.MINUTE, minute);
        return c.getTime();
    }

    public Date getNow() {
        Calendar c = Calendar.getInstance();
        return c.getTime();
    }

    public boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    /**
     * With no session or no SessionId, the callback gets onSuccess(null) at once and no request is
     * made. Otherwise a delete for the session id is queued asynchronously on a fresh ApiClient,
     * with no sync header and a 60 second timeout.
     */
    public void logout(final JsonCallback callback) {
        if (SessionManager.getInstance().getSession() != null && SessionManager.getInstance().getSession().SessionId != null) {
            UUID sessionId = SessionManager.getInstance().getSession().SessionId;
            if (sessionId == null || sessionId.equals("")) {
                callback.onSuccess(null);
            }
            UserPasswordLoginService service = new ApiClient<>(UserPasswordLoginService.class, null, 60).getService();
            Call<ReturnObject<Boolean>> call = service.deleteUserPasswordLogin(sessionId);
            call.enqueue(new Callback<ReturnObject<Boolean>>() {
                @Override
                public void onResponse(Call<ReturnObject<Boolean>> call, Response<ReturnObject<Boolean>> response) {
                    // The local session and token are cleared whatever the server answered, so the
                    // device is logged out even when onError follows. onSuccess is reached only
                    // when the body's Return is true.
                    SessionManager.getInstance().clearSession();
                    SessionManager.getInstance().setSessionToken("");
                    if (response == null || response.body() == null || response.body().Return == null) {
                        callback.onError("");
                    } else {
                        if (response.body().Return) {
                            callback.onSuccess(null);
                        } else {
                            callback.onError("");
                        }
                    }
                }

                @Override
                public void onFailure(Call<ReturnObject<Boolean>> call, Throwable error) {
                    // A network or conversion failure also clears the local session before passing
                    // on the throwable's message.
                    SessionManager.getInstance().clearSession();
                    SessionManager.getInstance().setSessionToken("");
                    callback.onError(error.getMessage());
                }
            });
        } else {
            callback.onSuccess(null);
        }
    }

    public void setDbVersion(int version) {
        // Requires init, since preferences is null before it; apply writes in the background.
        preferences.edit().putInt("DbVerison", version).apply();
    }

    /**
     * The context must be the NotificationActivity passed to init. Any other context, a null
     * context or a missing drawable lands in the catch block and leaves the icon unchanged. The
     * icon is set through runOnUiThread because menu items may only be touched on the UI thread,
     * and setConnectionIcon swallows the failure when connectionMenuItem is not yet assigned.
     */
    public void updateConnectionIcon(boolean connected) {
        final Drawable icon;
        try {
            if (connected) {
                icon = context.getResources().getDrawable(R.drawable.ic_action_connect);
            } else {
                icon = context.getResources().getDrawable(R.drawable.ic_action_disconnect);
            }
            ((NotificationActivity)context).runOnUiThread(() -> setConnectionIcon(icon));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public SessionModel getSession() {
        return SessionManager.getInstance().getSession();
    }
}
