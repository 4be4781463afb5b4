/*
 * Builds a printer picker: onCreateView inflates a shared layout, fills its item container with
 * one button per printer in list order, and hides OK. Every exit path vibrates, calls the public
 * callback, posts an empty Message to the base class's handler and dismisses in a finally block,
 * so the dialog closes even if the callback throws. The printer list comes only from the
 * one-argument constructor, and the view references are released in onDestroyView.
 */
package app.receipt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.common.ResultListener;
import app.ui.AlertDialogFragment;

import com.beltetor.liverest.Api.Model.UserPasswordLogin.PrinterModel;
import com.beltetor.liverest.R;

import java.util.List;
import java.util.Objects;

/**
 * Dialog with one button per printer. A tap returns that printer's name through onResult, and
 * Cancel calls onStart. Both send a message to the handler, which ends the loop of showAndLoop.
 */
@SuppressLint("ValidFragment")
public class PrinterDialog extends AlertDialogFragment {

    Button okButton;
    Button cancelButton;

    /**
     * Null when the dialog is built with the no-argument constructor.
     */
    private List<PrinterModel> printers;
    private LinearLayout container;

    public ResultListener callback;

    private void clearViews() {

        okButton = null;
        cancelButton = null;

        container = null;
    }

    /**
     * Not cancelable: only a printer button or Cancel may close the dialog, because only they end
     * the loop the caller waits in.
     */
    public PrinterDialog(List<PrinterModel> data)
    {
        printers = data;
        setCancelable(false);
    }

    public PrinterDialog()
    {
    }

    private void addPrinterButtons() {
        for (PrinterModel printer : printers) {
            // Each button gets its own params; the topMargin of 10 is in pixels, not dp.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = 10;

            Button button = new Button(getContext());
            button.setText(printer.PrinterName);
            button.setPadding(10, 10, 10, 10);
            button.setTextColor(getResources().getColor(R.color.white));
            button.setBackground(getResources().getDrawable(R.drawable.pos_child_menu_bg));
            // Each lambda captures the printer of its own iteration, so a tap reports the name
            // shown on that button.
            button.setOnClickListener(view -> onPrinterClick(printer, view));

            container.addView(button, layoutParams);
        }
    }

    private void onPrinterClick(PrinterModel printer, View view)
    {
        try
        {
            vibrate();

            // The name goes out before the message, so it has been delivered by the time the
            // waiting loop ends.
            callback.onResult(printer.PrinterName);
            handler.sendMessage(new Message());

        }finally
        {
            // Runs even if the callback throws; with setCancelable(false) in the constructor,
            // these two handlers are what close the dialog.
            dismiss();
        }
    }

    private void onCancelClick(View view)
    {
        try
        {
            vibrate();

            callback.onStart();
            // Sends the same message as a printer tap, so the loop ends either way, and the
            // callback tells the caller which case happened.
            handler.sendMessage(new Message());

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
            dialog.setTitle(getString(R.string.bankstatement));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_transfer_receipt_item, container, false);

        this.container = view.findViewById(R.id.LayoutRecipeItem);

        // Without the container, no buttons are added and only Cancel is shown.
        if (this.container != null) {
            // Removes whatever the layout itself puts in the container, so only the printer
            // buttons remain.
            this.container.removeAllViews();
            addPrinterButtons();
        }

        // A printer button both chooses and confirms, so OK is not shown.
        okButton = view.findViewById(R.id.btnOkey);
        okButton.setVisibility(View.GONE);

        cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(v -> onCancelClick(v));

        return view;
    }

    @Override
    public void onDestroyView() {

        // Drops references to views that are being destroyed, before the base class tears down.
        clearViews();

        super.onDestroyView();
    }
}
