/*
 * Login screen that applies the saved language, asks for any ungranted permissions, and sends the
 * typed password to the server on Enter or the login button. A reply with a usable session id is
 * stored in SessionManager, with the password as token, and opens SplashActivity; other replies
 * and failures show a toast or a dialog. The settings button opens SettingsActivity only from the
 * result of a LockDialogFragment. Two flags block repeated requests and stacked lock dialogs, and
 * AppState is re-initialized with this activity on create, on start and after unlock.
 */
package com.beltetor.liverest.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.Api.Model.UserPasswordLogin.PasswordLogin;
import com.beltetor.liverest.Api.Model.UserPasswordLogin.SessionModel;
import com.beltetor.liverest.R;

import api.endpoints.UserPasswordLoginService;

import app.common.ApiClient;
import app.common.AppState;
import app.common.ResultListener;
import app.common.SessionManager;
import app.receipt.LockDialogFragment;
import app.ui.NotificationActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class LoginActivity extends NotificationActivity {
    EditText passwordField;
    Button loginButton;
    Button settingsButton;
    /**
     * True from dispatch until the reply or failure is handled; onLogin_Click ignores taps while
     * it is set.
     */
    boolean loginInProgress = false;
    /**
     * Set while a lock dialog is up so that a second tap opens no other; the dialog callback
     * clears it.
     */
    boolean settingsLocked = false;
    SharedPreferences preferences;
    /**
     * Shared spinner for the login request; it cannot be cancelled, so the screen stays blocked
     * until a reply or failure dismisses it.
     */
    private ProgressDialog progressDialog;

    private void disposeProgressDialog() {
        try {
            // Dismissed, not dropped: a login reply that arrives after destroy still dismisses it.
            progressDialog.dismiss();
        } catch (Exception ex) {
            AppState.getInstance().logError("Error Code: 29, Message: Login Dispose Exception " + ex.getMessage() != null ? ex.getMessage() : ex.toString());
            if (ex.getMessage() != null) {
                Log.e("Hata", "Code : 57, Hata: " + ex.toString());
            }
            ex.printStackTrace();
        }
    }

    /**
     * Copies in list order; an empty list gives an empty array, which onCreate never passes,
     * because it calls this only when something is missing.
     */
    public static String[] listToArray(ArrayList<String> list) {
        String[] array = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * Enter starts a login, and returning false leaves the event unconsumed. The listener sees
     * both key down and key up, so one press can call onLogin_Click twice; the loginInProgress
     * check drops the second call once a request is out.
     */
    private boolean handleKeyEvent(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            onLogin_Click(view);
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        // The language comes from preferences, with tr as default, and is applied before
        // setContentView so the layout inflates in that language.
        String mLangForLocale = preferences.getString("key_language", "tr");
        this.applyLocale(mLangForLocale);
        setContentView(R.layout.activity_login);
        Objects.requireNonNull(getSupportActionBar()).hide();

        // AppState is initialized with this activity before the buttons that call into it are
        // wired.
        AppState.getInstance().init(this);

        // visual spinner progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.Loading));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        this.passwordField = findViewById(R.id.txtPassword);
        if (this.passwordField != null) {
            this.passwordField.setOnKeyListener((view, keyCode, keyEvent) -> this.handleKeyEvent(view, keyCode, keyEvent));
        }

        // login button
        this.loginButton = findViewById(R.id.btnLogin);
        if (this.loginButton != null) {
            this.loginButton.setOnClickListener(this::onLogin_Click);
        }

        // settings button
        this.settingsButton = findViewById(R.id.btnSettings);
        if (this.settingsButton != null) {
            this.settingsButton.setOnClickListener(this::onSettings_Click);
        }

        // Collects only the permissions not yet granted and asks for them in one request, skipped
        // when all are held.
        ArrayList<String> missingPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.INTERNET);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.VIBRATE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.CAMERA);
        }
        if (missingPermissions.size() > 0) {
            String[] requestPermissions = listToArray(missingPermissions);
            ActivityCompat.requestPermissions(
                    this, requestPermissions, 1339);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a showing dialog from leaking its window when the activity is
        // destroyed mid-request.
        disposeProgressDialog();
        super.onDestroy();
    }

    // service interface call
    public void onLogin_Click(View view) {
        // A second tap or Enter while a request is out returns at once, before it vibrates or
        // shows the dialog again.
        if (this.loginInProgress) {
            return;
        }
        prepareForAction();
        progressDialog.show();
        AppState.getInstance().loadPreferences();
        if (AppState.getInstance().apiUrl == null || AppState.getInstance().apiUrl.equals("") || AppState.getInstance().apiUrl.replaceAll("\\s+", "").startsWith("http://:")) {
            showMessageDialog(getString(R.string.Error), "Lütfen Bağlantı bilgilerini AYARLAR Sekmesinden ayarlayınız.");
            // loginInProgress is still false here, so the user can fix the settings and try again.
            progressDialog.dismiss();
            return;
        }
        // The menu cache is cleared only after the URL has passed, so a rejected attempt leaves it
        // in place.
        AppState.getInstance().clearMenuCache();
        this.loginInProgress = true;
        PasswordLogin user = new PasswordLogin();
        user.Password = passwordField.getText().toString();
        UserPasswordLoginService service = new ApiClient<>(UserPasswordLoginService.class, null, 60).getService();
        service.postUserPasswordLogin(user).enqueue(new Callback<ReturnObject<SessionModel>>() {
            @Override
            public void onResponse(Call<ReturnObject<SessionModel>> apiCall, Response<ReturnObject<SessionModel>> response) {
                progressDialog.dismiss();
                // Any earlier session is cleared before the reply is judged, so only a successful
                // reply leaves a session set.
                SessionManager.getInstance().clearSession();

                // Any non-200 status shows its code and reason, for example "500 Internal Server
                // Error".
                if (response.code() != 200) {
                    showToastOnUiThread(response.code() + " " + response.message());
                } else if (response.body() != null && response.body().Return != null && response.body().Return.SessionId != null && !String.valueOf(response.body().Return.SessionId).equals(getString(R.string.guid_empty))) {
                    SessionManager.getInstance().setSession(response.body().Return);
                    // The token is the password captured in the request object, not reread from
                    // the field, which is cleared below.
                    SessionManager.getInstance().setSessionToken(user.Password);
                    Intent splashIntent = new Intent(LoginActivity.this, SplashActivity.class);
                    startActivity(splashIntent);
                } else {
                    showToastOnUiThread(getString(R.string.InvalidPasswordError));
                }
                // Reached on every branch, so the field is emptied and login re-enabled whatever
                // the outcome.
                passwordField.setText("");
                loginInProgress = false;
            }

            @Override
            public void onFailure(Call<ReturnObject<SessionModel>> apiCall, Throwable throwable) {
                SessionManager.getInstance().clearSession();
                // The message dialog goes through runOnUiThread; the session is cleared first, as
                // in onResponse.
                runOnUiThread(() -> handleFailure(throwable));
                loginInProgress = false;
                progressDialog.dismiss();
            }

            private void handleFailure(Throwable throwable) {
                showMessageDialog(getString(R.string.Error), throwable.getMessage());
            }
        });
    }

    /**
     * Runs before login and before the lock: a short vibration (only when key_vibration is on)
     * and the soft keyboard hidden.
     */
    private void prepareForAction() {
        vibrate();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    public void onSettings_Click(View view) {
        // Vibrates and hides the keyboard even when the lock flag then drops the tap.
        prepareForAction();
        if (this.settingsLocked) {
            return;
        }
        this.settingsLocked = true;
        LockDialogFragment lockDialogFragment = new LockDialogFragment();
        lockDialogFragment.show(getSupportFragmentManager(), "lockFragment");
        // The callback is assigned after show; both onStart and onResult clear settingsLocked, so
        // the next tap can open a lock dialog again.
        lockDialogFragment.callback = new ResultListener() {
            @Override
            public void onStart() {
                settingsLocked = false;
            }

            @Override
            public void onResult(Object obj) {
                Intent settingsIntent = new Intent(LoginActivity.this, SettingsActivity.class);
                startActivity(settingsIntent);
                // If another screen re-initialized AppState, it is pointed back at this activity.
                if (AppState.getInstance().context != LoginActivity.this) {
                    AppState.getInstance().init(LoginActivity.this);
                }
                settingsLocked = false;
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so AppState points at this activity again after a return from
        // another screen.
        AppState.getInstance().init(this);
    }

    public void applyLocale(String language) {
        Locale locale = new Locale(language);
        // setDefault changes the process-wide default, so later locale-dependent formatting
        // follows the chosen language too.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // The base context resources are updated in place, so strings loaded afterwards come from
        // the chosen language.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }
}
