/*
 * Drives the login screen against the stub server and checks where each outcome leads. A right
 * password stores a session and starts the splash, and a wrong one leaves no session and shows a
 * toast. An empty server address raises an error dialog, and a reply that lands after the screen
 * is destroyed still starts the splash.
 */
package com.beltetor.liverest.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.beltetor.liverest.AppTestBase;
import com.beltetor.liverest.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.common.SessionManager;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void goodPasswordOpensSplash() {
        nextStarted(login("1234"), SplashActivity.class);
        // The session is filled from the login reply, so the employee name shows that the stub
        // server's answer reached SessionManager.
        assertEquals("Ayse Demir", SessionManager.getInstance().getSession().EmployeeName);
    }

    @Test
    public void loginThenSplashDownloadOpensMain() {
        // The ternary makes a failure report "finished" instead of a bare boolean; the assert
        // passes only while the main screen is not finishing.
        assertEquals(null, loginAndOpenMain("1234").isFinishing() ? "finished" : null);
    }

    @Test
    public void wrongPasswordShowsInvalidPasswordToast() {
        LoginActivity activity = login("0000");
        String expected = activity.getString(R.string.InvalidPasswordError);
        // The toast follows the server reply, so the test polls for it instead of checking once.
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(SessionManager.getInstance().getSession() == null);
    }

    @Test
    public void emptyServerAddressShowsTheSettingsError() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_adress", "").commit();
        LoginActivity activity = login("1234");
        // The error dialog is posted to the main looper, and idling it runs that post before the
        // dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.Error), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("AYARLAR"));
    }

    @Test
    public void replyArrivingAfterTheScreenIsDestroyedStillOpensSplash() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.txtPassword)).setText("1234");
        // The server answers only after the screen is gone, as when the device turns during the request.
        synchronized (server) {
            // The click and the teardown both run while this test holds the server's monitor, the
            // one every read of its data in these tests takes, so server work that synchronizes on
            // it waits until the activity is destroyed.
            activity.findViewById(R.id.btnLogin).performClick();
            controller.pause().stop().destroy();
        }
        // nextStarted is given the destroyed activity, so the splash start must still come through
        // it.
        nextStarted(activity, SplashActivity.class);
    }
}
