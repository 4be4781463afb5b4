/*
 * Shows a crash-report prompt with no title bar that an outside touch cannot close. The log text
 * comes from the launching intent's "logs" extra. The positive button hands that text to a mail
 * app through a send intent. Every button ends the activity, whether or not a mail was sent.
 */
package com.beltetor.liverest.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.beltetor.liverest.R;

import app.ui.NotificationActivity;

public class SendLogActivity extends NotificationActivity {

    private String crashLog;

    /**
     * Both branches finish. Only the positive button tries to send first, so any other button
     * drops the log.
     */
    private void handleDialogClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            sendLogByEmail();
            finish();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which runs a few lines below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setTheme(R.style.SettingsFragmentStyle_NoActionBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setFinishOnTouchOutside(false);

        setContentView(R.layout.activity_send_log);
        // This is null when the extra is absent, and sendLogByEmail then sends nothing.
        crashLog = getIntent().getStringExtra("logs");
        showConfirmDialog(getString(R.string.Error), getString(R.string.app_crash_mail_description),
                (dialog, which) -> handleDialogClick(dialog, which));
    }

    private void sendLogByEmail() {
        if (this.crashLog == null) {
            return;
        }

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@vendor.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_crash_mail_subject));
        // The log goes into the body as plain text after a localized lead-in line, not as an
        // attached file.
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_crash_mail_attach_file) + crashLog);

        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            // No app takes the mail; the screen still closes.
            e.printStackTrace();
        }
    }
}
