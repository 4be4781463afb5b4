/*
 * Lets the user set a service charge either as a percentage of a base amount or as a fixed amount,
 * keeping the two fields in step. Each field's watcher parses its own text, records in editSource
 * which field was edited, computes the other value from baseAmount and writes it into the other
 * field. A shared flag stops that write from firing the other watcher in turn. The values sit in
 * static fields shared by every instance, and OK passes ratePercent, serviceAmount and editSource
 * to callback.onResult.
 */
package app.receipt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.beltetor.liverest.R;

import app.common.MathUtils;
import app.common.ResultListener;
import app.receipt.model.ServiceRateResult;
import app.ui.AlertDialogFragment;

import java.util.Objects;

public class ServiceRateFragment extends AlertDialogFragment {

    /**
     * Static like the other values, so it survives between instances and only the four-argument
     * constructor replaces it.
     */
    public static double baseAmount;
    /**
     * Service Rate input
     */
    public static double ratePercent;
    /**
     * Service amount input
     */
    public static double serviceAmount;
    /**
     * 0 -> Rate, 1 -> Amount
     */
    public static int editSource;
    /**
     * Cancel Button
     */
    Button cancelButton;
    /**
     * Ok Button
     */
    Button okButton;
    /**
     * Service Rate View
     */
    EditText rateInput;
    /**
     * Service Amount View
     */
    EditText amountInput;
    /**
     * Result Callback
     */
    public ResultListener callback;

    public ServiceRateFragment() {
        super();
    }

    /**
     * Overwrites all four static values; the no-argument constructor keeps whatever the last
     * instance stored.
     */
    public ServiceRateFragment(double baseAmount, double ratePercent, double amount, int editSource) {
        super();

        ServiceRateFragment.baseAmount = baseAmount;
        ServiceRateFragment.ratePercent = ratePercent;
        ServiceRateFragment.serviceAmount = amount;
        ServiceRateFragment.editSource = editSource;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the system: the caller and its data are gone, so the dialog closes.
        if (savedInstanceState != null) { dismiss(); return null; }
        View view = inflater.inflate(R.layout.fragment_service_rate, container, false);
        okButton = view.findViewById(R.id.btnOkey);
        okButton.setOnClickListener(v -> {
            onOkClick(v);
        });

        cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(v -> {
            onCancelClick(v);
        });

        // A one-element array lets both anonymous watchers share a mutable flag, since a captured
        // local must be effectively final. It is raised while a watcher writes into the other
        // field, so that field's watcher returns at once instead of recomputing back.
        boolean[] updating = new boolean[]{false};

        // rate -> amount updating
        rateInput = view.findViewById(R.id.txtServiceRate);
        if (rateInput != null) {
            // Set before the watcher is attached, so the starting rate does not recompute the
            // amount. %.2f follows the default locale, which may write a comma; both watchers
            // therefore turn commas into dots before parsing.
            rateInput.setText(String.format("%.2f", ratePercent));
            rateInput.requestFocus();
            rateInput.selectAll();

            rateInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if (updating[0]) return;
                    updating[0] = true;
                    try {
                        String text = rateInput.getText().toString().replace(",", ".");

                        if (!text.isEmpty())
                            ratePercent = Float.parseFloat(text);
                        else ratePercent = 0;

                        editSource = 0;

                        // Rounding step: the rate times 10^4 = 10000 goes through
                        // MathUtils.roundToWhole and is divided back by 10000.
                        float factor = (float) Math.pow(10, 4);
                        if (factor <= 0) factor = 1f;
                        ratePercent = MathUtils.roundToWhole(ratePercent * factor) / factor;

                        // Amount from rate: a base of 200.00 at 15% gives (200 / 100) * 15 =
                        // 30.00. The field shows two decimals, so a base of 99.99 at 12.5%
                        // computes 12.49875 before rounding but displays 12.50.
                        serviceAmount = (baseAmount / 100.00) * ratePercent;
                        serviceAmount = MathUtils.roundToWhole(serviceAmount * (float) Math.pow(10, 4))
                                / (float) Math.pow(10, 4);

                        if (amountInput != null)
                            amountInput.setText(String.format("%.2f", serviceAmount));

                    } catch (Exception e) {
                        // Text that is not a number, such as a lone "-" or ".", makes parseFloat
                        // throw; both values fall back to 0 and the amount field shows 0 with two
                        // decimals.
                        ratePercent = 0;
                        serviceAmount = 0;

                        if (amountInput != null)
                            amountInput.setText(String.format("%.2f", serviceAmount));
                    } finally {
                        updating[0] = false;
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        // amount -> rate updating

        amountInput = view.findViewById(R.id.txtServiceAmount);
        if (amountInput != null) {
            // Set before this watcher exists, so nothing recomputes; the rate watcher listens on
            // the other field.
            amountInput.setText(String.format("%.2f", serviceAmount));
            amountInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if (updating[0]) return;
                    updating[0] = true;

                    try {
                        String text = amountInput.getText().toString().replace(",", ".");

                        if (!text.isEmpty())
                            serviceAmount = Float.parseFloat(text);
                        else serviceAmount = 0;

                        // Marks the amount as the value the user entered; the rate is now derived
                        // from it.
                        editSource = 1;

                        float factor = (float) Math.pow(10, 4);
                        if (factor <= 0) factor = 1f;
                        serviceAmount = MathUtils.roundToWhole(serviceAmount * factor) / factor;

                        // Rate from amount: 25.00 on a base of 250.00 gives 25 / (250 / 100) =
                        // 10%. A base of 0 gives no rate, so it stays 0.
                        ratePercent = baseAmount != 0 ? serviceAmount / (baseAmount / 100.00) : 0;
                        ratePercent = MathUtils.roundToWhole(ratePercent * (float) Math.pow(10, 4))
                                / (float) Math.pow(10, 4);


                        if (rateInput != null)
                            rateInput.setText(String.format("%.2f", ratePercent));

                    } catch (Exception e) {
                        // Same fallback as the rate watcher: invalid text zeroes both values and
                        // the rate field shows 0 with two decimals.
                        ratePercent = 0;
                        serviceAmount = 0;

                        if (rateInput != null)
                            rateInput.setText(String.format("%.2f", ratePercent));
                    } finally {
                        updating[0] = false;
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setTitle(getString(R.string.serviceamount));
        }
    }

    private void onOkClick(View v) {

        // Nothing is parsed here; unparsable text has already zeroed both values in its watcher.
        vibrate();

        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using rateInput's window token before dismiss() runs.
        imm.hideSoftInputFromWindow(rateInput.getWindowToken(), 0);

        try {
            // Returns the values last computed by the watchers. dismiss() in finally runs even if the
            // callback throws.
            callback.onResult(new ServiceRateResult(ratePercent, serviceAmount, editSource));
        } finally {
            dismiss();
        }
    }

    /**
     * Signals cancel through callback.onStart; the static values keep what the watchers last
     * wrote.
     */
    private void onCancelClick(View v) {

        vibrate();

        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rateInput.getWindowToken(), 0);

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
     * Releases both inputs; before writing, each watcher checks that the other field is not null.
     */
    private void clearViews() {
        okButton = null;
        cancelButton = null;
        rateInput = null;
        amountInput = null;
    }
}
