/*
 * Shows a dialog of toggle options built from a list of labels, a free-text note and, for an order
 * line or menu item, a quantity stepper, and reports the choices back through a ResultListener.
 * onCreateView builds the toggles, fills the note and decides whether the quantity panel shows.
 * The click handlers then change the shared checked array, note and quantity fields, and OK packs
 * those three into an ExplanationResult. Cancel reports through listener.onStart instead; both
 * paths hide the keyboard, run the base class handler and dismiss.
 */
package app.receipt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.beltetor.liverest.R;

import app.common.ResultListener;
import app.receipt.model.OrderItem;
import app.ui.AlertDialogFragment;

import java.util.ArrayList;
import java.util.Objects;

@SuppressLint("ValidFragment")
public class ExplanationFragment extends AlertDialogFragment {

    Button okButton;
    Button cancelButton;
    EditText noteText;
    LinearLayout toggleContainer;
    LinearLayout quantityLayout;
    TextView nameView;
    Button addButton;
    TextView quantityView;
    Button removeButton;

    ArrayList<String> items;
    ArrayList<ToggleButton> toggleButtons = new ArrayList<>();
    /**
     * Parallel to items by index and must be at least as long as items. Toggles write straight
     * into the array the caller passed, so its contents change even when the dialog is cancelled.
     */
    boolean[] checked;
    String note = "";
    /**
     * When true, options act as a single choice and the chosen label replaces the note text; when
     * false, each option toggles on its own.
     */
    boolean multiple = false;
    /**
     * Stays 0 unless an inventory or menu item was given; onCreateView sets the starting value.
     */
    double quantity = 0;

    com.beltetor.liverest.database.model.entities.Erp_MenuItem menuItem;
    OrderItem inventoryItem;

    public ResultListener listener;

    /**
     * Payload handed to listener.onResult on OK. It carries the same checked array reference the
     * dialog edited, not a copy.
     */
    public class ExplanationResult
    {
        boolean[] checked;
        String text;
        double quantity;

        public ExplanationResult(boolean[] _checked, String _text, double _quantity)
        {
            checked = _checked;
            text = _text;
            quantity = _quantity;
        }
    }

    /**
     * Drops view references once the view is destroyed, so the fragment instance no longer holds
     * the old view tree.
     */
    private void clearViews() {
        okButton = null;
        cancelButton = null;
        noteText = null;
        toggleContainer = null;
        items = null;
        toggleButtons = null;
        quantityLayout = null;
        nameView = null;
        addButton = null;
        quantityView = null;
        removeButton= null;
    }

    public ExplanationFragment(){}

    public ExplanationFragment(ArrayList<String> _items, boolean[] _checked, String _note, boolean _multiple)
    {
        items = _items;
        checked = _checked;
        note = _note;
        multiple = _multiple;
    }

    public ExplanationFragment(ArrayList<String> _items, boolean[] _checked, String _note, boolean _multiple, OrderItem _inventoryItem)
    {
        items = _items;
        checked = _checked;
        note = _note;
        multiple = _multiple;
        inventoryItem = _inventoryItem;
    }

    /**
     * No constructor sets both inventoryItem and menuItem; onCreateView chooses the quantity
     * panel's behaviour from whichever one is non-null.
     */
    public ExplanationFragment(ArrayList<String> _items, boolean[] _checked, String _note, boolean _multiple, com.beltetor.liverest.database.model.entities.Erp_MenuItem _menuItem)
    {
        items = _items;
        checked = _checked;
        note = _note;
        multiple = _multiple;
        menuItem = _menuItem;
    }

    /**
     * Builds one ToggleButton per label. The id and the tag are both the label's position, which
     * onOptionClicked reads back to index checked and toggleButtons.
     */
    private void addToggleButtons(){

        int index = 0;

        for (String s : items) {

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = 5;

            ToggleButton toggleButton = new ToggleButton(getContext());
            toggleButton.setId(index);
            toggleButton.setText(s);
            toggleButton.setTextOn(s);
            toggleButton.setTextOff(s);
            // An ArrayIndexOutOfBoundsException is thrown here if checked is shorter than items.
            toggleButton.setChecked(checked[index]);
            toggleButton.setPadding(8, 8, 8, 8);
            toggleButton.setTag(index);
            toggleButton.setTextColor(getResources().getColor(R.color.white));
            toggleButton.setBackground(getResources().getDrawable(R.drawable.explanation_button_bg));
            toggleButton.setOnClickListener(view -> onOptionClicked(toggleButton, view));

            toggleContainer.addView(toggleButton, layoutParams);

            toggleButtons.add(toggleButton);

            index++;
        }
    }

    private void onOptionClicked(ToggleButton toggleButton, View view)
    {
        // In the other mode the ToggleButton flips its own look, and the else branch only flips
        // the matching checked entry.
        if (multiple) //only one option can be selected
        {
            for (int i=0; i < checked.length; i++) {
                // The tag is an Integer; it is turned into text and parsed back to find the
                // clicked position. Clicking an option that is already selected keeps it on,
                // because the clicked index is always set true.
                if (i == Integer.valueOf(toggleButton.getTag() + "")) {
                    toggleButtons.get(i).setChecked(true);
                    checked[i] = true;
                    // Copies the chosen label into the note and selects it, so typing replaces the
                    // label instead of appending to it.
                    noteText.setText(items.get(i));
                    noteText.selectAll();
                }
                else
                {
                    toggleButtons.get(i).setChecked(false);
                    checked[i] = false;
                }
            }
        }
        else
            checked[Integer.valueOf(toggleButton.getTag() + "")] = !checked[Integer.valueOf(toggleButton.getTag() + "")];
    }

    private void onOkClick(View view)
    {
        vibrate();

        // Read while the view still exists, because clearViews later nulls noteText.
        note = noteText.getText().toString();
        InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(noteText.getWindowToken(), 0);

        // dismiss sits in finally, so the dialog closes even when the listener or handler throws;
        // the exception still propagates. handleMessage is called directly, so the base class
        // handler runs synchronously here rather than through the message queue.
        try {
            listener.onResult(new ExplanationResult(checked, note, quantity));
            handler.handleMessage(new Message());


        }finally
        {
            dismiss();
        }
    }

    private void onCancelClick(View view)
    {
        vibrate();

        InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(noteText.getWindowToken(), 0);

        try {

            // Cancel reports through onStart rather than onResult, so the listener gets no result
            // object, while checked entries that were already toggled stay changed.
            listener.onStart();
            handler.handleMessage(new Message());

        }finally
        {
            dismiss();
        }
    }

    private void onAddInventoryClick(View view)
    {
        vibrate();

        // Example: quantity 5, returnQuantity 4, portion 2 gives 5 - 4/2 = 3. If either is 0
        // or less, nothing is subtracted.
        double freeQuantity = inventoryItem.getQuantity() -
                ((inventoryItem.getReturnQuantity() > 0 && inventoryItem.getPortion() > 0) ?
                (inventoryItem.getReturnQuantity() / inventoryItem.getPortion()) : 0);
        // quantity starts at freeQuantity, so add only has an effect after remove has lowered it.
        // With free 3 and quantity 3, remove gives 2, add gives 3, and a further add leaves 3.
        if (freeQuantity > quantity) {
            quantity++;
            quantityView.setText(String.format("%.2f", quantity));
        }
    }

    private void onRemoveInventoryClick(View view)
    {
        vibrate();

        // Lowers by one only while above 1, so a whole-number quantity never drops below 1.
        if (quantity > 1)
        {
            quantity--;
            quantityView.setText(String.format("%.2f", quantity));
        }
    }

    private void onAddMenuItemClick(View view)
    {
        vibrate();

        // There is no upper bound for a menu item; only the remove handler's floor applies.
        quantity++;
        quantityView.setText(String.format("%.2f", quantity));
    }

    private void onRemoveMenuItemClick(View view)
    {
        vibrate();

        if (quantity > 1)
        {
            quantity--;
            quantityView.setText(String.format("%.2f", quantity));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Runs on every start and widens the dialog window to full width, with the height
            // fitting the content.
            Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setTitle(getString(R.string.explanation));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Recreated by the system: the caller and its data are gone, so the dialog closes.
        if (savedInstanceState != null) { dismiss(); return null; }
        View view = inflater.inflate(R.layout.fragment_explanation, container, false);

        okButton = view.findViewById(R.id.btnOkey);
        okButton.setOnClickListener(v -> onOkClick(v));
        cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(v -> onCancelClick(v));

        this.toggleContainer = view.findViewById(R.id.linearExplanation);

        if (this.toggleContainer != null) {
            this.toggleContainer.removeAllViews();
            this.addToggleButtons();
        }

        this.noteText = view.findViewById(R.id.txtExplanation);

        if (this.noteText != null) {

            this.noteText.setText(note);

            this.noteText.requestFocus();
            this.noteText.selectAll();

            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Forces the soft keyboard open so the note can be typed at once; OK and Cancel hide
            // it again.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        quantityLayout = view.findViewById(R.id.linearQuantity);

        // The panel needs multiple mode, an inventoryItem with quantity above 1, and a line that
        // is not free or complimentary. quantityLayout must exist in the layout, because it is
        // used without a null check.
        if (multiple && inventoryItem != null && inventoryItem.getQuantity() > 1 && !inventoryItem.isFreeOrComplimentary())
            quantityLayout.setVisibility(View.VISIBLE);
        else
            quantityLayout.setVisibility(View.GONE);

        // Set whenever an inventory item exists, even with the panel hidden, so OK reports the
        // free quantity. It uses the same formula as onAddInventoryClick.
        if (inventoryItem != null)
            quantity = (inventoryItem.getQuantity() -
                    ((inventoryItem.getReturnQuantity() > 0 && inventoryItem.getPortion() > 0) ?
                    (inventoryItem.getReturnQuantity() / inventoryItem.getPortion()) : 0));

        if (multiple && inventoryItem != null && inventoryItem.getQuantity() > 1 && !inventoryItem.isFreeOrComplimentary()) { //multiple and inventory and quantity > 1

            nameView = view.findViewById(R.id.txtInventoryName);
            quantityView = view.findViewById(R.id.txtQuantity);
            addButton = view.findViewById(R.id.btnAdd);
            removeButton = view.findViewById(R.id.btnRemove);

            nameView.setText(inventoryItem.getInventoryName());

            addButton.setOnClickListener(v -> onAddInventoryClick(v));
            removeButton.setOnClickListener(v -> onRemoveInventoryClick(v));

            // %.2f follows the device locale, as the DefaultLocale suppression allows; for
            // example, 3 shows as 3.00 in an English locale.
            quantityView.setText(String.format("%.2f", quantity));
        }

        // Runs after the inventory branch and overrides it: quantity resets to 1 and the panel is
        // forced visible regardless of multiple.
        if (menuItem != null) {
            quantity = 1;
            quantityLayout.setVisibility(View.VISIBLE);
            nameView = view.findViewById(R.id.txtInventoryName);
            quantityView = view.findViewById(R.id.txtQuantity);
            addButton = view.findViewById(R.id.btnAdd);
            removeButton = view.findViewById(R.id.btnRemove);

            nameView.setText(menuItem.getMenuCaption());

            addButton.setOnClickListener(v -> onAddMenuItemClick(v));
            removeButton.setOnClickListener(v -> onRemoveMenuItemClick(v));

            quantityView.setText(String.format("%.2f", quantity));
        }

        return view;
    }

    @Override
    public void onDestroyView() {

        // Clears the references before the base class tears the view down.
        clearViews();

        super.onDestroyView();
    }
}
