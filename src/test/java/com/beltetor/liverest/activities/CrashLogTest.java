package com.beltetor.liverest.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.beltetor.liverest.AppTestBase;
import com.beltetor.liverest.R;

import org.junit.Test;
import org.robolectric.Robolectric;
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
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler ends the process with System.exit(10) after the report; the guard turns that into an exception.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash in test"));
            fail("the handler returned");
        } catch (SecurityException exit) {
            assertEquals("exit 10", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }

        File log = new File(context.getExternalFilesDir(null),
                "LiveRest/" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "LiveRest.txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("LiveException") && text.contains("crash in test"));

        Intent sendLog = nextStarted(activity, SendLogActivity.class);
        assertTrue(sendLog.getStringExtra("logs").contains("crash in test"));
        Robolectric.buildActivity(SendLogActivity.class, sendLog).setup();
        assertEquals(activity.getString(R.string.app_crash_mail_description),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
