/*
 * Asks for a single whole-number pax value, optionally prefilled, and returns it to the caller. OK
 * and Enter take the same path. They parse the text with Integer.valueOf and warn and stay open on
 * failure; otherwise they hide the keyboard, pass the int to callback.onResult and dismiss. Cancel
 * hides the keyboard, calls callback.onStart and dismisses, and onDestroyView clears the view
 * fields.
 */
package app.receipt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.beltetor.liverest.R;

import app.common.ResultListener;
import app.ui.AlertDialogFragment;

import java.util.Objects;

@SuppressLint("ValidFragment")
public class PaxDialogFragment extends AlertDialogFragment {

    /**
     * Cancel Button
     */
    Button cancelButton;
    /**
     * Ok Button
     */
    Button okButton;

    /**
     * Pax Input
     */
    EditText paxInput;
    /**
     * Result Callback
     */
    public ResultListener callback;

    /**
     * Pax Value
     */
    int paxValue;

    /**
     * The value prefills the input when the view is built; 0 leaves the box empty, the same as the
     * no-argument constructor.
     */
    public PaxDialogFragment(int value) {
        super();

        this.paxValue = value;
    }

    public PaxDialogFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Recreated by the system: the caller and its data are gone, so the dialog closes.
        if (savedInstanceState != null) { dismiss(); return null; }
        View view = inflater.inflate(R.layout.fragment_pax, container, false);
        okButton = view.findViewById(R.id.btnOkey);
        okButton.setOnClickListener(v -> {
            onOkClick(v);
        });

        cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(v -> {
            onCancelClick(v);
        });

        paxInput = view.findViewById(R.id.txtPax);
        if (paxInput != null) {
            if (paxValue != 0)
                paxInput.setText(String.valueOf(paxValue));

            paxInput.setOnKeyListener((v, keyCode, event) -> {
                return onEnterKey(v, keyCode, event);
            });

            // Focuses the box and selects its text, so typing replaces a prefilled value; the
            // keyboard is then forced open.
            paxInput.requestFocus();
            paxInput.selectAll();

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Full-width window with content height, titled from paxTitle.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setTitle(getString(R.string.paxTitle));
        }
    }

    private void onOkClick(View v) {

        vibrate();

        // Empty text, or a number too large for an int, is rejected with a warning.
        try {
            // Integer.valueOf accepts only an optional sign and digits: "12" gives 12, while
            // "12.5" or " 12" throws and shows the warning.
            paxValue = Integer.valueOf(paxInput.getText().toString());
        } catch (NumberFormatException e) {
            showMessageDialog(getString(R.string.warning), getString(R.string.paxExplanation));

            return;
        }

        // Hides the keyboard while paxInput still has a window token, before dismiss() runs.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(paxInput.getWindowToken(), 0);

        try {
            // dismiss() in finally runs even if the callback throws.
            callback.onResult(paxValue);
        } finally {
            dismiss();
        }
    }

    /**
     * Reports cancel through callback.onStart; no value is sent back.
     */
    private void onCancelClick(View v) {

        vibrate();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(paxInput.getWindowToken(), 0);

        try {
            callback.onStart();
        } finally {
            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        clearViews();

        super.onDestroyView();
    }

    /**
     * Called from onDestroyView so no view outlives its window; paxValue is kept.
     */
    private void clearViews() {
        okButton = null;
        cancelButton = null;
        paxInput = null;
    }

    private boolean onEnterKey(View v, int keyCode, KeyEvent event)
    {
        // Enter repeats the OK path: the same number check, keyboard hiding and callback; only the
        // down event of a press runs it. Returning false leaves the event unconsumed.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            vibrate();

            try {
                paxValue = Integer.valueOf(paxInput.getText().toString());
            } catch (NumberFormatException e) {
                showMessageDialog(getString(R.string.warning), getString(R.string.paxExplanation));

                return false;
            }

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(paxInput.getWindowToken(), 0);

            try {
                // Same hand-off as OK: the parsed int reaches callback.onResult as an Integer,
                // then the dialog closes.
                callback.onResult(paxValue);
            } finally {
                dismiss();
            }
        }

        return false;
    }
}
