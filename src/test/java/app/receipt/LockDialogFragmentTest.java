/*
 * Drives the lock dialog through the login screen under Robolectric. typeIntoLock logs in with
 * 1234, passes the SplashActivity start through nextStarted, presses the settings button, types an
 * entry and presses OK. It idles the main looper after each click so the fragment transaction and
 * posted work run. The tests then expect either SettingsActivity with the lock gone, or an error
 * toast with the dialog still shown and no further activity start.
 */
package app.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.beltetor.liverest.AppTestBase;
import com.beltetor.liverest.R;
import com.beltetor.liverest.activities.LoginActivity;
import com.beltetor.liverest.activities.SettingsActivity;
import com.beltetor.liverest.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The lock in front of the settings, opened from the login screen after a login with "1234". */
public class LockDialogFragmentTest extends AppTestBase {
    private LoginActivity activity;

    private LockDialogFragment typeIntoLock(String entry) {
        activity = login("1234");
        nextStarted(activity, SplashActivity.class);
        activity.findViewById(R.id.btnSettings).performClick();
        // Runs the pending fragment transaction so the lock dialog exists before it is looked up
        // by tag.
        shadowOf(Looper.getMainLooper()).idle();
        LockDialogFragment lock = (LockDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("lockFragment");
        ((EditText) lock.getDialog().findViewById(R.id.txtPassword)).setText(entry);
        lock.getDialog().findViewById(R.id.btnOkey).performClick();
        // Lets the effects of the OK click, a toast or an activity start, happen before the tests
        // check for them.
        shadowOf(Looper.getMainLooper()).idle();
        return lock;
    }

    @Test
    public void lockAcceptsThePasswordOfTheLastLoginAndOpensSettings() {
        typeIntoLock("1234");
        nextStarted(activity, SettingsActivity.class);
        // After a matching entry, the fragment has been dismissed and removed.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("lockFragment"));
    }

    @Test
    public void lockRefusesAnotherEntryAndStaysOpen() {
        LockDialogFragment lock = typeIntoLock("0000");
        assertEquals(activity.getString(R.string.InvalidPasswordError), ShadowToast.getTextOfLatestToast());
        assertTrue(lock.getDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
