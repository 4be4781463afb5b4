/*
 * Lets the user choose, for each ItemAdjustment, an amount between 0 and that item's quantity
 * using minus and plus buttons, then returns the whole list through a ResultListener.
 * populateItems builds one block per item in code, and the button handlers write straight into the
 * item objects, so the list itself carries the state. OK passes the items as an array to onResult,
 * while Cancel calls onStart and the objects keep any amounts already changed. Both paths post a
 * message to the base class handler and dismiss.
 */
package app.receipt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.common.ResultListener;
import app.receipt.model.ItemAdjustment;
import app.ui.AlertDialogFragment;

import com.beltetor.liverest.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressLint("ValidFragment")
public class TransferReceiptItemFragment extends AlertDialogFragment {

    Button okButton;
    Button cancelButton;

    /**
     * These are the same objects the caller passed; the plus and minus handlers edit amount in
     * place.
     */
    private List<ItemAdjustment> items;
    private List<TextView> amountViews = new ArrayList<>();
    private LinearLayout container;

    public ResultListener listener;

    /**
     * Drops view references after the view is destroyed; items keeps the edited amounts.
     */
    private void clearViews() {

        okButton = null;
        cancelButton = null;

        container = null;
    }

    public TransferReceiptItemFragment(List<ItemAdjustment> data)
    {
        items = data;
    }

    public TransferReceiptItemFragment()
    {
    }

    /**
     * Builds one block per item: a line with the quantity caption and its value, then a 45dp row
     * with the name, minus, amount and plus, then a spacer. The LayoutParams objects are created
     * once and reused by every row.
     */
    @SuppressLint("DefaultLocale")
    private void populateItems() {

        container.removeAllViews();

        // An empty list leaves the container empty while OK and Cancel still work.
        if (items != null && items.size() > 0) {

            Typeface typeface = null;

            // Converts 5dp and 10dp to pixels for the current screen density.
            int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            int itemPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

            LinearLayout.LayoutParams fullWidthParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams marginTopParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            marginTopParams.setMargins(0, margins, 0,0);
            // Each row is 45dp tall. The minus button, amount field and plus button are 40dp
            // squares (squareParams).
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics()));
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameParams.weight = 1;
            nameParams.gravity = Gravity.CENTER;
            LinearLayout.LayoutParams squareParams = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
            squareParams.gravity = Gravity.CENTER;

            LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            LinearLayout linearLayout = new LinearLayout(getContext());


            for (ItemAdjustment item: items) {

                //Stock info
                LinearLayout innerContainer = new LinearLayout(getContext());
                innerContainer.setOrientation(LinearLayout.VERTICAL);
                container.addView(innerContainer, fullWidthParams);

                linearLayout = new LinearLayout(getContext());
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                innerContainer.addView(linearLayout, fullWidthParams);

                TextView caption = new TextView(getContext());
                caption.setPadding(margins, margins, margins, margins);
                caption.setText(R.string.quantity);
                linearLayout.addView(caption, wrapParams);

                TextView value = new TextView(getContext());
                value.setPadding(margins, margins, margins, margins);

                value.setTextColor(getResources().getColor(R.color.colorAccentDark));
                // Reuses the caption's typeface, so the value shows in the bold form of the same
                // font.
                typeface = caption.getTypeface();
                value.setTypeface(typeface, Typeface.BOLD);

                // %.2f uses the device locale; for example, quantity 3 shows as 3.00 in an English
                // locale.
                value.setText(String.format("%.2f", item.quantity));
                linearLayout.addView(value, fullWidthParams);
                //Stock info ends...

                LinearLayout amountContainer = new LinearLayout(getContext());
                amountContainer.setOrientation(LinearLayout.VERTICAL);
                innerContainer.addView(amountContainer, marginTopParams);

                LinearLayout layout = new LinearLayout(getContext());
                layout.setOrientation(LinearLayout.HORIZONTAL);
                amountContainer.addView(layout, rowParams);

                TextView textView = new TextView(getContext());
                textView.setTextColor(requireContext().getResources().getColor(R.color.white));
                textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                textView.setPadding(itemPadding,itemPadding,itemPadding,itemPadding);
                typeface = textView.getTypeface();
                textView.setTypeface(typeface, Typeface.BOLD);
                textView.setText(item.name);
                textView.setBackground(getContext().getDrawable(R.color.darkGray));
                layout.addView(textView, nameParams);

                // Created before the minus button because the minus and plus lambdas capture it to
                // update its text.
                TextView amountView = new TextView(getContext());

                Button btnMinus = new Button(getContext());
                btnMinus.setText("-");
                btnMinus.setBackground(getContext().getResources().getDrawable(R.drawable.pos_main_menu_bg));
                btnMinus.setOnClickListener(view -> decrementAmount(item, amountView, view));
                layout.addView(btnMinus, squareParams);

                amountView.setInputType(InputType.TYPE_CLASS_NUMBER);
                amountView.setGravity(Gravity.CENTER);
                // The tag holds the item this field shows.
                amountView.setTag(item);
                amountView.setBackground(getContext().getDrawable(R.color.darkGray));
                // A zero amount starts blank, but once a button brings it down to zero it shows
                // 0.00.
                if (item.amount == 0)
                    amountView.setText(null);
                else
                    amountView.setText(String.format("%.2f", item.amount));

                amountViews.add(amountView);

                layout.addView(amountView, squareParams);

                Button btnPlus = new Button(getContext());
                btnPlus.setText("+");
                btnPlus.setBackground(getContext().getResources().getDrawable(R.drawable.pos_child_menu_bg));
                btnPlus.setOnClickListener(view -> incrementAmount(item, amountView, view));
                layout.addView(btnPlus, squareParams);

                TextView space = new TextView(getContext());
                // setHeight takes pixels, so this spacer is 40 pixels, unlike the other sizes,
                // which are converted from dp.
                space.setHeight(40);
                amountContainer.addView(space, spaceParams);

            }
        }
    }

    private void decrementAmount(ItemAdjustment adjustedItem, TextView txt, View view)
    {
        vibrate();

        // Floors at 0: an amount of 0.5 goes to 0 instead of -0.5, and an amount of 3 goes to 2.
        if (adjustedItem.amount - 1 >= 0)
            adjustedItem.amount -= 1;
        else
            adjustedItem.amount = 0;

        txt.setText(String.format("%.2f", adjustedItem.amount));
    }

    private void incrementAmount(ItemAdjustment adjustedItem, TextView txt, View view)
    {
        vibrate();

        // Caps at quantity: with quantity 2.5, an amount of 2 becomes 2.5 instead of 3, and an
        // amount of 1 becomes 2.
        if (adjustedItem.amount + 1 <= adjustedItem.quantity)
            adjustedItem.amount += 1;
        else
            adjustedItem.amount = adjustedItem.quantity;

        txt.setText(String.format("%.2f", adjustedItem.amount));
    }

    private void onOkClick(View view)
    {
        // dismiss sits in finally, so the dialog closes even if the listener or handler throws.
        try
        {
            vibrate();

            // The items go out as a new array of the same objects, carrying the amounts set here.
            // sendMessage queues the message for the base class handler instead of running it at
            // once.
            listener.onResult(items.toArray(new ItemAdjustment[items.size()]));
            handler.sendMessage(new Message());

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

            // Cancel reports through onStart and passes no items, but amounts already changed
            // remain on the caller's objects.
            listener.onStart();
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
            dialog.setTitle(getString(R.string.setMenu));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Recreated by the system: the caller and its data are gone, so the dialog closes.
        if (savedInstanceState != null) { dismiss(); return null; }
        View view = inflater.inflate(R.layout.fragment_transfer_receipt_item, container, false);

        this.container = view.findViewById(R.id.LayoutRecipeItem);

        // Rows are built only if the layout has the container; OK and Cancel are wired either way.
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

        clearViews();

        super.onDestroyView();
    }
}
