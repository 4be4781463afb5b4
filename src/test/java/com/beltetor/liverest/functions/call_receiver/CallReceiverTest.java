/*
 * Fires phone state broadcasts at the call receiver and checks that it acts on a ringing call only
 * while key_callerId is on. When it acts, it shows the trimmed number in a toast and posts it to
 * the stub server's CallerId list. Each ring is bracketed by IDLE broadcasts so every ring starts
 * from a fresh call state.
 */
package com.beltetor.liverest.functions.call_receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.beltetor.liverest.AppTestBase;
import com.beltetor.liverest.R;
import com.beltetor.liverest.activities.LoginActivity;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CallReceiverTest extends AppTestBase {

    /** Sends the phone state broadcast as Android does when the call state changes. */
    private void phoneState(String state, String number) {
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // The receiver runs on the main looper, so idling lets it finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonArray callerIds() {
        synchronized (server) {
            // Copied under the server's lock so the test reads a snapshot while the server's
            // thread may be appending.
            return server.getData().getAsJsonArray("CallerId").deepCopy();
        }
    }

    @Test
    public void ringingNumberIsCutAndPostedOnlyWhenCallerIdIsOn() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("key_callerId", false).putString("key_telephone_char_length", "10").commit();
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+90 532 123 45 67");
        // Caller id is off, so the ring is ignored and no toast is shown.
        assertEquals(0, ShadowToast.shownToastCount());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_callerId", true).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+90 532 123 45 67");
        assertEquals("5321234567 " + context.getString(R.string.Calling), ShadowToast.getTextOfLatestToast());
        // The reply is not awaited: off the device Retrofit answers on its own thread, where no toast can be shown.
        waitFor(() -> callerIds().size() > 0);
        // Exactly one entry, the trimmed number, so the ignored first ring posted nothing.
        assertEquals("[\"5321234567\"]", callerIds().toString());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }
}
