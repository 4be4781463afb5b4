/*
 * Offers three fixed portion values and a cancel button in a dialog. The picked value goes through
 * listener.onResult and a cancel goes through listener.onStart, and the dialog dismisses in both
 * cases. One onClick handles all three value buttons by view id.
 */
package app.receipt;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.common.ResultListener;
import app.ui.AlertDialogFragment;

import com.beltetor.liverest.R;

import java.util.Objects;

public class QuantityFragment2 extends AlertDialogFragment implements View.OnClickListener {

    Button littleButton;
    Button halfButton;
    Button doubleButton;
    Button cancelButton;

    /**
     * Must be set before any button is pressed, because every handler calls it without a check.
     */
    public ResultListener listener = null;

    private void onCancelClick(View view)
    {
        try
        {
            vibrate();

            listener.onStart();
        }finally
        {
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setTitle(getString(R.string.portion));
        }
    }

    @Override
    public void onClick(View view) {
        vibrate();

        // btnLittle gives 0.5, btnHalf 1.5 and btnDouble 2. Only these three buttons use this
        // listener, so the 0 default is not reached from this view.
        double clicked = 0;

        switch (view.getId())
        {
            case R.id.btnLittle:
                clicked = 0.5;
                break;
            case R.id.btnHalf:
                clicked = 1.5;
                break;
            case R.id.btnDouble:
                clicked = 2;
                break;
        }
        // dismiss in finally closes the dialog even if the listener throws.
        try {
            listener.onResult(clicked);
        }finally
        {
            dismiss();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_quantity, container, false);

        cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(v -> onCancelClick(v));

        littleButton = view.findViewById(R.id.btnLittle);
        littleButton.setOnClickListener(this);
        halfButton = view.findViewById(R.id.btnHalf);
        halfButton.setOnClickListener(this);
        doubleButton = view.findViewById(R.id.btnDouble);
        doubleButton.setOnClickListener(this);

        return view;
    }
}
