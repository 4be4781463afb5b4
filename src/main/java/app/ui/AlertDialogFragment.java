package app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.common.AppState;

import com.beltetor.liverest.R;

public class AlertDialogFragment extends DialogFragment {

    Vibrator vibrator;

    /**
     * Shows the dialog and blocks in a message loop until the handler quits it
     */
    public void showAndLoop(FragmentManager manager, String tag) {
        // Set before showing, so the next handler message ends the loop.
        looping = true;
        try {
            show(manager, tag);
            // Blocks the calling thread in a message loop until handleMessage quits it.
            Looper.loop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Captured when the fragment is constructed. The looper quit later belongs to that thread.
     */
    final Looper looper = Looper.myLooper();
    boolean looping = false;

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // any message ends the loop started by showAndLoop
            if (looping) {
                // Cleared first, so a later message does not quit the looper a second time.
                looping = false;
                // quitSafely lets messages that are already due run, then stops the loop.
                looper.quitSafely();
            }
        }
    };

    /**
     * A prompt with a message and OK button.
     *
     * @param header Header of the dialog
     * @param message Message body in string format
     */
    public void showMessageDialog(String header, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(header);
        builder.setMessage(message);

        // OK only vibrates; the dialog closes on its own.
        builder.setPositiveButton(R.string.Okey, (dialogInterface, i) -> onOkClick(dialogInterface, i));
        Dialog dialog = builder.create();
        if (dialog != null) {
            dialog.show();
        }
    }

    private void onOkClick(DialogInterface dialogInterface, int i) {
        vibrate();
    }

    /**
     * Vibrate once for 100ms, Requires vibration permission
     */
    @SuppressLint("MissingPermission")
    public void vibrate() {
        // Vibration happens only when the app setting allows it.
        if(AppState.getInstance().isVibrationEnabled()) {
            try {
                if (vibrator == null)
                    vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);

                // Runs on its own thread, so a slow vibrator call does not hold up the caller.
                new Thread(
                        this::vibrateOnce
                ).start();
            } catch (Exception e) {
                AppState.getInstance().logError("Error Code: 10, Message: Vibrate Exception " + (e.getMessage() != null ? e.getMessage() : e.toString()));
                Log.e("Hata", "Code : 05, Hata: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Vibrate the device for the given milliseconds
     * @param ms millisecond
     */
    @SuppressLint("MissingPermission")
    public void vibrateFor(int ms) {
        if(AppState.getInstance().isVibrationEnabled()) {
            try {
                if (vibrator == null)
                    vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);

                new Thread(
                        () -> vibrateForMillis(ms)
                ).start();
            } catch (Exception e) {
                AppState.getInstance().logError("Error Code: 10, Message: Vibrate Exception " + (e.getMessage() != null ? e.getMessage() : e.toString()));
                Log.e("Hata", "Code : 06, Hata: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    private void vibrateOnce() {
        try {
            vibrator.vibrate(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void vibrateForMillis(int ms) {
        try {
            vibrator.vibrate(ms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
