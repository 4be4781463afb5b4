/*
 * Checks logout from the main screen end to end. The session id is captured while logged in, and
 * each warning is answered through a helper that first checks its message. A raw HTTP request with
 * that id then shows whether the stub server still honours the session. Logout counts as done only
 * when main finishes, SessionManager holds no session and the server answers 203 instead of 200.
 */
package com.beltetor.liverest.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.beltetor.liverest.AppTestBase;
import com.beltetor.liverest.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.common.SessionManager;

/** Logout from the main screen: warning, DELETE UserPasswordLogin/{id} on the server, back to login. */
public class LogoutTest extends AppTestBase {
    private MainActivity main;
    private String sessionId;

    @Before
    public void openMain() {
        main = loginAndOpenMain("1234");
        // Kept as text because the session is gone once logout runs, yet the server check still
        // needs its id.
        sessionId = SessionManager.getInstance().getSession().SessionId.toString();
    }

    /** The HTTP code the server gives a request made with the logged-in session's id. */
    private int serverCodeForSession() throws IOException {
        // Goes straight to the stub server through HttpURLConnection, not through the app's
        // client, so only the SessionId header decides the answer.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/api/Pos").openConnection();
        connection.setRequestProperty("SessionId", sessionId);
        return connection.getResponseCode();
    }

    private void answerLogoutWarning(int button) {
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.logoutwarning), shadowOf(warning).getMessage().toString());
        warning.getButton(button).performClick();
    }

    private void assertLoggedOut() throws IOException {
        // Finishing follows the server's reply to the logout request, which arrives
        // asynchronously, so the test polls for it.
        waitFor(main::isFinishing);
        assertNull(SessionManager.getInstance().getSession());
        assertEquals(203, serverCodeForSession());
    }

    @Test
    public void drawerLogoutEndsTheSessionOnTheServerAndClosesMain() throws IOException {
        // This baseline shows the same request succeeds before logout, so the later 203 comes from
        // logout alone.
        assertEquals(200, serverCodeForSession());
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        answerLogoutWarning(DialogInterface.BUTTON_POSITIVE);
        assertLoggedOut();
    }

    @Test
    public void backOnTheFirstScreenAsksFirstAndNoKeepsTheSession() throws IOException {
        main.onBackPressed();
        answerLogoutWarning(DialogInterface.BUTTON_NEGATIVE);
        // Runs anything the negative answer posted, so a late finish would still be caught by the
        // next assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        assertNotNull(SessionManager.getInstance().getSession());

        // A refused warning is not remembered: the second back press shows it again, and this time
        // yes logs out.
        main.onBackPressed();
        answerLogoutWarning(DialogInterface.BUTTON_POSITIVE);
        assertLoggedOut();
    }
}
