package app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.common.AppState;

import com.beltetor.liverest.R;
import com.beltetor.liverest.activities.NameListActivity;

/**
 * Base fragment with dialog, vibration and navigation helpers
 */
public class NameListFragment extends Fragment {

    Vibrator vibrator;
    FragmentManager fragmentManager;

    /**
     * Yes and No call the same listener; `which` tells them apart.
     */
    private void onConfirmYes(DialogInterface.OnClickListener dialogInterface, DialogInterface dialog, int which) {
        vibrate();
        dialogInterface.onClick(dialog, which);
    }

    private void onConfirmNo(DialogInterface.OnClickListener dialogInterface, DialogInterface dialog, int which) {
        vibrate();
        dialogInterface.onClick(dialog, which);
    }

    private void onOkClick(DialogInterface dialogInterface, int i) {
        vibrate();
    }

    /**
     * Vibrate once for 100ms, Requires vibration permission
     */
    @SuppressLint("MissingPermission")
    public void vibrate() {
        // Vibration happens only when the app setting allows it. The service is looked up once,
        // then reused.
        if(AppState.getInstance().isVibrationEnabled()) {
            try {
                if (vibrator == null)
                    vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);

                // Runs on its own thread so the caller is not held up. This catch covers only the
                // lookup and thread start.
                new Thread(
                        this::vibrateOnce
                ).start();
            } catch (Exception e) {
                AppState.getInstance().logError("Error Code: 10, Message: Vibrate Exception " + (e.getMessage() != null ? e.getMessage() : e.toString()));
                Log.e("Hata", "Code : 01, Hata: " + e.toString());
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
                Log.e("Hata", "Code : 02, Hata: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Helper method for [vibrate]
     */
    private void vibrateOnce() {
        try {
            // Fixed 100 ms pulse. Errors are printed and dropped.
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

    /**
     * Check if the back stack has an entry with the given name
     * @param tag Name of a back stack entry
     * @return  Return true if such an entry exists
     */
    public boolean hasFragment(String tag) {
        // Looked up on first use and cached afterwards.
        if(fragmentManager == null) fragmentManager = requireActivity().getSupportFragmentManager();

        // Exact, case-sensitive match on back stack entry names.
        for(int i = 0 ; i < fragmentManager.getBackStackEntryCount() ; i++) {
            if(fragmentManager.getBackStackEntryAt(i).getName().equals(tag)) {
                return true;
            }
        }

        return false;
    }

    public void openNameList(String listType, int requestCode){

        // The intent carries only the activity class, with no extras. The result comes back to
        // this fragment under requestCode.
        NameListActivity nameListActivity = new NameListActivity().withListType(listType);
        Intent intent = new Intent(getActivity(), nameListActivity.getClass());
        startActivityForResult(intent, requestCode);

    }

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
        builder.setPositiveButton(R.string.Okey, (dialogInterface, i) -> onOkClick(dialogInterface, i));
        // The header is compared with the localized strings; any other header gets no icon.
        if (header.equals(getContext().getString(R.string.warning))) {
            builder.setIcon(R.drawable.warning_red);
        } else if (header.equals(getContext().getString(R.string.Error))) {
            builder.setIcon(R.drawable.error_red);
        } else if (header.equals(getContext().getString(R.string.Success))) {
            builder.setIcon(R.drawable.check_green);
        }
        Dialog dialog = builder.create();
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * A dialog with YES and NO buttons.
     * Executes the listener when the user clicks a button
     *
     * @param header Header of the dialog
     * @param message Message body of the dialog
     * @param dialogInterface A listener which has the onClick method
     */
    public void showConfirmDialog(String header, String message, DialogInterface.OnClickListener dialogInterface) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(header);
        // Back and outside taps do not close it, so the user must press Yes or No.
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(getContext().getString(R.string.Yes), (dialog, which) -> onConfirmYes(dialogInterface, dialog, which));
        builder.setNegativeButton(getContext().getString(R.string.No), (dialog, which) -> onConfirmNo(dialogInterface, dialog, which));
        if (header.equals(getContext().getString(R.string.warning))) {
            builder.setIcon(R.drawable.warning_red);
        } else if (header.equals(getContext().getString(R.string.Error))) {
            builder.setIcon(R.drawable.error_red);
        } else if (header.equals(getContext().getString(R.string.Success))) {
            builder.setIcon(R.drawable.check_green);
        }
        Dialog dialog = builder.create();
        if (dialog != null) {
            dialog.show();
        }
    }

}
