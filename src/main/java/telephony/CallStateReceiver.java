/*
 * Reads the EXTRA_STATE string of each broadcast, maps it to a TelephonyManager call state and
 * ignores unknown values. It then feeds the state to a small state machine keyed on the previous
 * state. The static fields lastState, callStartTime, isIncoming and savedNumber carry one call
 * across broadcasts, so the callback at the end of a call gets the number and start time saved
 * earlier. Subclasses implement the five abstract callbacks, and which one fires depends only on
 * the previous and the new state.
 */
package telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Follows a call across PHONE_STATE broadcasts and reports it through the on...Call... methods.
 * Every broadcast reaches a new receiver instance, so the call in progress is kept in static
 * fields.
 */
public abstract class CallStateReceiver extends BroadcastReceiver {
    /**
     * Starts idle, so the first ringing or off-hook broadcast in the process counts as a change.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        String stateText = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Null when the broadcast carries no number.
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        int state;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateText)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateText)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(stateText)) {
            state = TelephonyManager.CALL_STATE_IDLE;
        } else {
            // An unknown or missing state changes nothing, not even lastState.
            return;
        }
        onCallStateChanged(context, state, number);
    }

    /**
     * Ringing then idle is a missed call; ringing then off hook is an answered incoming call;
     * off hook without ringing is an outgoing call.
     */
    private void onCallStateChanged(Context context, int state, String number) {
        if (state == lastState) {
            // From Android 9 each change can come twice, once without the number. A repeat only
            // reports a ringing call whose number was not known yet.
            if (state == TelephonyManager.CALL_STATE_RINGING && savedNumber == null && number != null) {
                savedNumber = number;
                onIncomingCallReceived(context, number, callStartTime);
            }
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                // A missed call reports this ringing time as its start.
                callStartTime = new Date();
                savedNumber = number;
                // With no number yet, the report waits for the repeated broadcast that carries it.
                if (number != null) {
                    onIncomingCallReceived(context, number, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Off hook coming from idle means an outgoing call.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                    savedNumber = number;
                } else {
                    isIncoming = true;
                    // Restarting the clock at pickup makes an answered call's start, and so its
                    // length at the end, count from the answer rather than the first ring.
                    callStartTime = new Date();
                    onIncomingCallAnswered(context, savedNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(context, savedNumber, callStartTime);
                } else if (isIncoming) {
                    // Trace: ringing, off hook, then idle calls onIncomingCallReceived,
                    // onIncomingCallAnswered and onIncomingCallEnded, with the answer time as
                    // start.
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        // Updated only after a real change, so repeated and ignored broadcasts leave it as it was.
        lastState = state;
    }

    protected abstract void onIncomingCallReceived(Context context, String number, Date start);

    protected abstract void onIncomingCallAnswered(Context context, String number, Date start);

    protected abstract void onIncomingCallEnded(Context context, String number, Date start, Date end);

    protected abstract void onOutgoingCallEnded(Context context, String number, Date start, Date end);

    protected abstract void onMissedCall(Context context, String number, Date start);
}
