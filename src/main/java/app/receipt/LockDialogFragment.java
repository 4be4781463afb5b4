/*
 * Runs a password check inside a dialog fragment: onCreateView binds the input and the two
 * buttons, onStart sizes the window and asks for the soft keyboard, and onDestroyView drops the
 * view references. The caller must assign callback before the dialog can close, because OK, Cancel
 * and onCancel all call it directly. OK and Cancel hide the keyboard first and dismiss in a
 * finally block, so the dialog closes even when the callback throws.
 */
package app.receipt;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.beltetor.liverest.R;

import app.common.ResultListener;
import app.common.SessionManager;
import app.ui.AlertDialogFragment;

import java.util.Objects;

/**
 * Password lock in front of the settings screen. OK accepts the entry that equals the session
 * token (the password of the last successful login, "" before any login or after logout) and
 * calls callback.onResult; any other entry shows a toast and keeps the dialog open. Cancel, Back
 * or a touch outside calls callback.onStart.
 */
public class LockDialogFragment extends AlertDialogFragment {

    Button okButton;
    Button cancelButton;
    EditText passwordInput;

    /**
     * Assigned by the code that shows the dialog; onResult(true) means the entry matched, and
     * onStart means the user backed out.
     */
    public ResultListener callback;

    public LockDialogFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock, container, false);
        okButton = view.findViewById(R.id.btnOkey);
        okButton.setOnClickListener(v -> onOkClick(v));

        cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(v -> onCancelClick(v));

        passwordInput = view.findViewById(R.id.txtPassword);
        // Together with SOFT_INPUT_STATE_VISIBLE in onStart, this opens the keyboard already
        // typing into the password field.
        passwordInput.requestFocus();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the dialog to the full screen width while keeping the height of its
            // content.
            Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.setTitle(getString(R.string.settings));
        }
    }

    private void onOkClick(View v) {
        vibrate();

        // String.equals compares exactly, so case and spaces count; for example, "1234 " does not
        // match "1234".
        if (!passwordInput.getText().toString().equals(SessionManager.getInstance().getSessionToken())) {
            Toast.makeText(requireContext(), R.string.InvalidPasswordError, Toast.LENGTH_SHORT).show();
            // Selecting the rejected entry lets the next keystroke replace it instead of appending
            // to it.
            passwordInput.selectAll();
            return;
        }

        // Hidden while the input is still attached and has a window token; after dismiss that
        // token is gone.
        hideKeyboard();
        try {
            callback.onResult(true);
        } finally {
            dismiss();
        }
    }

    /**
     * dismiss() here does not trigger onCancel, so callback.onStart runs once per close.
     */
    private void onCancelClick(View v) {
        vibrate();

        hideKeyboard();
        try {
            callback.onStart();
        } finally {
            dismiss();
        }
    }

    /**
     * Back or a touch outside the dialog; dismiss() from the buttons does not come here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        callback.onStart();
    }

    private void hideKeyboard() {
        // requireActivity throws if the fragment is no longer attached, so this is called only
        // from the two click handlers, while the dialog is on screen.
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so the fragment keeps no views once its view has been destroyed.
        okButton = null;
        cancelButton = null;
        passwordInput = null;

        super.onDestroyView();
    }
}
