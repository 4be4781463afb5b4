/*
 * Lets the user enter a price, starting from the value given to the constructor, parses it as a
 * double and passes it to the caller's ResultListener.onResult, then closes. The OK button and the
 * Enter key share the same checks: empty text or text that cannot be parsed shows a warning and
 * leaves the dialog open. Cancel calls the listener's onStart instead. Both outcomes hide the soft
 * keyboard that onCreateView forced open before the listener runs, and the caller must set
 * callback before any button or key is used.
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
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beltetor.liverest.R;

import app.common.ResultListener;
import app.ui.AlertDialogFragment;

import java.util.Objects;

@SuppressLint("ValidFragment")
public class PriceDialog extends AlertDialogFragment {
    EditText priceInput;
    Button okButton;
    Button cancelButton;
    /**
     * Holds the starting price, then each successfully parsed entry; zero counts as "no starting
     * value".
     */
    double price;

    /**
     * Public and assigned by the caller; the handlers use it without a null check.
     */
    public ResultListener callback;

    /**
     * Used when the system recreates the fragment; price and callback are then unset, so the
     * dialog closes itself.
     */
    public PriceDialog() {}

    public PriceDialog(double price,  Context context){
        this.price = price;
    }

    private void onOkClicked(View v) {
        vibrate();

        if (!priceInput.getText().toString().equals("")) {
            // Text that is not a number, such as a lone ".", gets the same warning as empty text.
            // The keyboard is hidden before the callback runs.
            try {
                // Double.valueOf trims surrounding spaces and takes forms such as "12.50" (12.5),
                // "-3" or "1e3" (1000.0); no range is checked, so negative values pass through.
                price = Double.valueOf(priceInput.getText().toString());
            } catch (NumberFormatException e) {
                showMessageDialog(getString(R.string.warning), getString(R.string.priceExplanation));
                return;
            }

            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is closed while the field still has a window token, before dismiss
            // removes it.
            imm.hideSoftInputFromWindow(priceInput.getWindowToken(), 0);
            try {
                callback.onResult(price);
            }finally {
                dismiss();
            }
        } else{
            showMessageDialog(getString(R.string.warning), getString(R.string.priceExplanation));
        }
    }

    private void onCancelClicked(View v) {
        vibrate();
        InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(priceInput.getWindowToken(), 0);
        try {
            // Cancellation is signalled through onStart; the finally block closes the dialog even
            // if the listener throws.
            callback.onStart();
        }finally {
            dismiss();
        }
    }

    /**
     * Does the same as OK. Only the down event of an Enter press runs it, and returning false
     * passes the key on to the field.
     */
    private boolean onPriceKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            vibrate();

            // The checks and steps match onOkClicked one for one.
            if (!priceInput.getText().toString().equals("")) {
                try {
                    price = Double.valueOf(priceInput.getText().toString());
                } catch (NumberFormatException e) {
                    showMessageDialog(getString(R.string.warning), getString(R.string.priceExplanation));
                    return false;
                }

                InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(priceInput.getWindowToken(), 0);
                try {
                    callback.onResult(price);
                }finally {
                    dismiss();
                }
            } else{
                showMessageDialog(getString(R.string.warning), getString(R.string.priceExplanation));
            }
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            // Full width, height fitted to the content; skipped when there is no dialog window.
            Objects.requireNonNull(window).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setTitle(getString(R.string.priceTitle));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Recreated by the system: the caller and its data are gone, so the dialog closes.
        if (savedInstanceState != null) { dismiss(); return null; }
        View rootView = inflater.inflate(R.layout.fragment_price, container, false);

        okButton = rootView.findViewById(R.id.btnOkey);
        okButton.setOnClickListener(view -> onOkClicked(view));

        cancelButton = rootView.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(view -> onCancelClicked(view));

        priceInput = rootView.findViewById(R.id.txtUnitPrice);

        if (priceInput != null) {
            // A starting price of 0 leaves the field empty. Other values use Double's text form,
            // so 12.5 shows as "12.5" and 10000000.0 shows as "1.0E7", which Double.valueOf reads
            // back unchanged.
            if (price != 0){
                priceInput.setText(String.valueOf(price));
            }

            // The key listener is attached before focus so Enter works from the first keystroke.
            priceInput.setOnKeyListener((view, keyCode, event) -> onPriceKey(view, keyCode, event));
            priceInput.requestFocus();
            // Select-all makes typing replace the prefilled price instead of appending to it.
            priceInput.selectAll();

            InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
            // Forces the soft keyboard open; both exit paths hide it again.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        return rootView;
    }
}
