/*
 * Shows one toggle button per inventory attribute and records which ones the user picks.
 * buildAttributeButtons creates buttons and AttributeGroup entries together, so index i in
 * toggleButtons and selectedItems refers to the same attribute, and a click flips that entry's
 * selected flag. OK hands the whole selectedItems list, picked and unpicked entries alike, to
 * callback.onResult. Cancel calls callback.onStart, and both close the dialog.
 */
package app.receipt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_InventoryAttribute;

import app.common.ResultListener;
import app.receipt.model.AttributeGroup;
import app.ui.AlertDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressLint("ValidFragment")
public class GroupMarsFragment extends AlertDialogFragment {

    /**
     * CancelButton
     */
    Button cancelButton;
    /**
     * OkButton
     */
    Button okButton;

    /**
     * Result Callback
     */
    public ResultListener callback;

    /**
     * Set only by the one-argument constructor; the no-argument one leaves it null, which yields
     * no buttons.
     */
    List<Erp_InventoryAttribute> attributes;

    LinearLayout attributeLayout;

    /**
     * Parallel to selectedItems: both grow by one entry per attribute, in the same order.
     */
    List<ToggleButton> toggleButtons = new ArrayList<>();

    List<AttributeGroup> selectedItems = new ArrayList<>();

    public GroupMarsFragment() { }

    public GroupMarsFragment(List<Erp_InventoryAttribute> attributes) {
        super();
        this.attributes = attributes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Recreated by the system: the caller and its data are gone, so the dialog closes.
        if (savedInstanceState != null) { dismiss(); return null; }
        View view = inflater.inflate(R.layout.fragment_group_mars, container, false);

        attributeLayout = view.findViewById(R.id.LayoutAttributeItem);
        if (attributeLayout != null) {
            buildAttributeButtons();
        }

        okButton = view.findViewById(R.id.btnOkey);
        okButton.setOnClickListener(v -> {
            onOkClick(v);
        });

        cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(v -> {
            onCancelClick(v);
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setTitle(getString(R.string.groupMarsTitle));
        }
    }

    private void buildAttributeButtons()
    {
        attributeLayout.removeAllViews();

        if (attributes != null && attributes.size() > 0) {

            int i = 0;
            for (Erp_InventoryAttribute item : attributes)
            {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = 5;

                ToggleButton button = new ToggleButton(getContext());
                // View ids run 0, 1, 2 and on by position; the tag holds the attribute's RecId as
                // a Long.
                button.setId(i);
                button.setText(item.getAttributeItemName());
                button.setTextOn(item.getAttributeItemName());
                button.setTextOff(item.getAttributeItemName());
                button.setChecked(false);
                button.setPadding(8, 8, 8, 8);
                button.setTag(Long.valueOf(item.getRecId()));
                button.setTextColor(getResources().getColor(R.color.white));
                button.setBackground(getResources().getDrawable(R.drawable.explanation_button_bg));

                // A fixed copy of i for the click lambda, which can't capture the changing loop
                // variable.
                int attributeIndex = i;
                button.setOnClickListener(v -> {
                    toggleAttribute(attributeIndex, button, v);
                });

                attributeLayout.addView(button, params);

                toggleButtons.add(button);

                // Each entry starts unselected and carries the attribute's RecId,
                // AttributeSetItemId and InventoryId as Longs.
                selectedItems.add(new AttributeGroup(Long.valueOf(item.getRecId()), Long.valueOf(item.getAttributeSetItemId()), Long.valueOf(item.getInventoryId()), false));

                i++;
            }
        }

    }

    /**
     * Drives the checked state from the model: a ToggleButton flips itself on click, and the code
     * then sets it to the new selected value so the two stay equal. button and
     * toggleButtons.get(item) are the same view. Example: clicking item 2 while it is unselected
     * sets selectedItems.get(2).selected to true and checks that button.
     */
    private void toggleAttribute(int item, ToggleButton button, View v)
    {
        if (selectedItems.get(item).selected) {
            selectedItems.get(item).selected = false;
            button.setChecked(false);
            toggleButtons.get(item).setChecked(false);
        } else {
            selectedItems.get(item).selected = true;
            button.setChecked(true);
            toggleButtons.get(item).setChecked(true);
        }

    }

    private void onOkClick(View v) {

        try {
            vibrate();
            // Passes the selectedItems list itself, not a copy. dismiss() in finally runs even if the
            // callback throws.
            callback.onResult(selectedItems);
        } finally {
            dismiss();
        }
    }

    /**
     * callback.onStart is the cancel signal; the selections made so far are not reported.
     */
    private void onCancelClick(View v) {

        try {
            vibrate();
            callback.onStart();
        } finally {
            dismiss();
        }
    }

}
