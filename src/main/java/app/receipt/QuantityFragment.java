/*
 * Edits the quantities of a list of order lines in a dialog. onCreateView inflates the shared item
 * layout, and populateItems adds one row per line: name, minus, quantity and plus. Plus and minus
 * go through applyQuantity, which writes quantity, cost and total straight into the OrderItem and
 * refreshes that row's text. OK wraps those same objects in an array for callback.onResult; Cancel
 * calls callback.onStart, and both dismiss in a finally block.
 */
package app.receipt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.common.ResultListener;
import app.receipt.model.OrderItem;
import app.ui.AlertDialogFragment;

import com.beltetor.liverest.R;

import java.util.List;
import java.util.Objects;

/**
 * Lets the user change, per line, the shown quantity in steps of 1, down to 1. The lines are the
 * caller's copies and are changed in place: quantity is the shown count, cost the stored quantity
 * (count times the portion, when there is one) and total cost times unit price.
 * OK returns the same objects as an OrderItem array; Cancel calls onStart.
 */
@SuppressLint("ValidFragment")
public class QuantityFragment extends AlertDialogFragment {

    Button okButton;
    Button cancelButton;

    /**
     * Held by reference, so every plus or minus changes these objects directly.
     */
    private List<OrderItem> items;
    private LinearLayout container;

    public ResultListener callback;

    private void clearViews() {

        okButton = null;
        cancelButton = null;

        container = null;
    }

    public QuantityFragment(List<OrderItem> data)
    {
        items = data;
    }

    public QuantityFragment()
    {
    }

    @SuppressLint("DefaultLocale")
    private void populateItems() {

        // Clearing first keeps rows from piling up when the view is created again.
        container.removeAllViews();

        // A null or empty list shows no rows, only OK and Cancel.
        if (items != null && items.size() > 0) {

            // Converts dp to pixels with the screen density; at density 2.0, 10dp gives 20 px and
            // 40dp gives 80 px.
            int itemPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            int buttonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics()));
            // In pixels, unlike the dp sizes computed above.
            rowParams.topMargin = 10;
            // The name takes the width left after the three 40dp controls.
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameParams.weight = 1;
            nameParams.gravity = Gravity.CENTER;
            // One square 40dp size for minus, quantity and plus.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
            buttonParams.gravity = Gravity.CENTER;

            for (OrderItem item : items) {

                LinearLayout row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                // The row is attached first, and its children are then added left to right.
                container.addView(row, rowParams);

                TextView nameView = new TextView(getContext());
                nameView.setTextColor(requireContext().getResources().getColor(R.color.white));
                nameView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                nameView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
                nameView.setTypeface(nameView.getTypeface(), Typeface.BOLD);
                nameView.setText(item.getInventoryName());
                nameView.setBackground(getContext().getDrawable(R.color.darkGray));
                row.addView(nameView, nameParams);

                // Created before the minus button so both click lambdas can capture it; it is
                // added between them, giving the order -, quantity, +.
                TextView quantityView = new TextView(getContext());

                Button btnMinus = new Button(getContext());
                btnMinus.setText("-");
                btnMinus.setBackground(getContext().getResources().getDrawable(R.drawable.pos_main_menu_bg));
                // Captures this row's item and quantityView, so each row edits only its own line.
                btnMinus.setOnClickListener(view -> decrementQuantity(item, quantityView, view));
                row.addView(btnMinus, buttonParams);

                quantityView.setTextColor(requireContext().getResources().getColor(R.color.white));
                quantityView.setGravity(Gravity.CENTER);
                quantityView.setBackground(getContext().getDrawable(R.color.darkGray));
                // Two decimals in the default locale; for example, 2.0 shows as "2.00", or as
                // "2,00" where a comma is the decimal separator.
                quantityView.setText(String.format("%.2f", item.getQuantity()));
                row.addView(quantityView, buttonParams);

                Button btnPlus = new Button(getContext());
                btnPlus.setText("+");
                btnPlus.setBackground(getContext().getResources().getDrawable(R.drawable.pos_child_menu_bg));
                btnPlus.setOnClickListener(view -> incrementQuantity(item, quantityView, view));
                row.addView(btnPlus, buttonParams);
            }
        }
    }

    /**
     * Sets the shown quantity and derives the stored quantity and the total from it. With portion
     * 0.5 and unit price 10, quantity 3 gives cost 1.5 and total 15.
     */
    @SuppressLint("DefaultLocale")
    private void applyQuantity(OrderItem item, double quantity, TextView txt)
    {
        item.setQuantity(quantity);
        // With a portion of 0 or less, the stored quantity equals the shown one: quantity 2 at
        // unit price 10 gives cost 2 and total 20.
        item.setCost(item.getPortion() > 0 ? quantity * item.getPortion() : quantity);
        // Reads cost back through the getter, so the total always follows the cost set on the line
        // above.
        item.setTotal(item.getCost() * item.getUnitPrice());

        txt.setText(String.format("%.2f", item.getQuantity()));
    }

    /**
     * Steps down by 1 and stops at 1: 3 becomes 2, and 1 stays 1.
     */
    private void decrementQuantity(OrderItem item, TextView txt, View view)
    {
        vibrate();

        // Applies the step only if the result stays at 1 or above; for example, 1.5 would become
        // 0.5, so it stays 1.5.
        if (item.getQuantity() - 1 >= 1)
            applyQuantity(item, item.getQuantity() - 1, txt);
    }

    private void incrementQuantity(OrderItem item, TextView txt, View view)
    {
        vibrate();

        // No upper bound is applied.
        applyQuantity(item, item.getQuantity() + 1, txt);
    }

    private void onOkClick(View view)
    {
        try
        {
            vibrate();

            // The array holds the same OrderItem objects as the list, already edited.
            callback.onResult(items.toArray(new OrderItem[items.size()]));

        }finally
        {
            dismiss();
        }
    }

    private void onCancelClick(View view)
    {
        try
        {
            vibrate();

            callback.onStart();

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
            dialog.setTitle(getString(R.string.quantity));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_transfer_receipt_item, container, false);

        this.container = view.findViewById(R.id.LayoutRecipeItem);

        // Without the container, no rows are built, but the buttons are still wired.
        if (this.container != null)
            populateItems();

        okButton = view.findViewById(R.id.btnOkey);
        okButton.setOnClickListener(v -> onOkClick(v));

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
