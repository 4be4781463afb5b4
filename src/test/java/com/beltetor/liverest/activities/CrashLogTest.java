/*
 * Checks the app's crash path from both ends. A thrown exception must be written to the day's log
 * file and lead to SendLogActivity, and that screen's confirmation must pass the log to a mail app
 * or, when none is installed, just close. The first test drives the handler directly, with
 * System.exit blocked by a security manager. The second registers a fake mail activity in the
 * package manager and removes it between two runs.
 */
package com.beltetor.liverest.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.beltetor.liverest.AppTestBase;
import com.beltetor.liverest.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The crash handler that every app activity installs when it is built. */
public class CrashLogTest extends AppTestBase {

    @Test
    public void uncaughtExceptionIsWrittenToTheDaysLogAndOpensSendLog() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Building the activity installs this handler, so it is fetched only after setup.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler ends the process with System.exit(10) after the report; the guard turns that into an exception.
        System.setSecurityManager(new SecurityManager() {
            // An empty check lets every other permission through, including the later reset to
            // null; only exit is blocked.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Putting the status in the message lets the catch below check the exit code.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash in test"));
            // Reached only if the handler returns without calling exit.
            fail("the handler returned");
        } catch (SecurityException exit) {
            assertEquals("exit 10", exit.getMessage());
        } finally {
            // Removed in finally, so no later code in the run has its exit turned into an
            // exception.
            System.setSecurityManager(null);
        }

        // The log sits under the app's external files directory and is named by today's date in
        // yyyyMMdd followed by LiveRest.txt.
        File log = new File(context.getExternalFilesDir(null),
                "LiveRest/" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "LiveRest.txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("LiveException") && text.contains("crash in test"));

        // The handler's start of SendLogActivity is recorded on the activity's shadow, and the log
        // text travels in the logs extra.
        Intent sendLog = nextStarted(activity, SendLogActivity.class);
        assertTrue(sendLog.getStringExtra("logs").contains("crash in test"));
        // The prompt dialog appears only once the screen is built, and the check below reads that
        // dialog.
        Robolectric.buildActivity(SendLogActivity.class, sendLog).setup();
        assertEquals(activity.getString(R.string.app_crash_mail_description),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Yes on the crash prompt hands the log to a mail app as plain text; with no such app the screen just closes. */
    @Test
    public void confirmedCrashLogGoesToAMailAppAsPlainText() throws Exception {
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(mail, filter);
        // With activity checking on, starting an intent that no registered activity accepts throws
        // instead of being recorded, and the second run below relies on this.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent sendLog = new Intent(context, SendLogActivity.class).putExtra("logs", "crash in test");

        SendLogActivity activity = Robolectric.buildActivity(SendLogActivity.class, sendLog).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first recorded start is the hand-off to the mail app.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", sent.getType());
        // endsWith allows the app to put text in front of the log.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("crash in test"));

        // Without the mail activity, nothing matches the send intent.
        shadowOf(context.getPackageManager()).removeActivity(mail);
        activity = Robolectric.buildActivity(SendLogActivity.class, sendLog).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is recorded, and the screen finishes instead of crashing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
