/*
 * Lets the user fill a set menu from allItems, which arrive grouped by category. The first item of
 * each run of equal category ids becomes a top button labelled with its barcode, and its price is
 * used as the most units that category may hold. Tapping a sub-menu item adds one unit to the
 * matching PosItem and, if the category total then exceeds that cap, takes one unit from another
 * item in the category. Items that need explanations first open ExplanationFragment, whose result
 * sets the item's bit mask, note and description. refreshSelected rebuilds the list of items with
 * a positive quantity after every change. OK returns every item to the callback and Cancel calls
 * onStart; both then post an empty message to handler and dismiss.
 */
package app.receipt;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.orm.SugarRecord;
import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_MenuItem;
import com.beltetor.liverest.database.model.entities.Erp_ParameterPosExp;

import app.common.AppState;
import app.common.ResultListener;
import app.receipt.model.MenuItemAdapter;
import app.receipt.model.PosItem;
import app.receipt.model.PosItemAdapter2;
import app.ui.AlertDialogFragment;
import app.ui.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class SetMenuDialog extends AlertDialogFragment {
    /**
     * The caller's own list; quantities, notes, group ids and descriptions are changed in place,
     * so the caller sees every change.
     */
    private List<PosItem> allItems;
    /**
     * One entry per run of equal category ids, built by buildMainMenu; findTopItem and the
     * quantity caps read from it.
     */
    private List<PosItem> topItems;
    private LinearLayout mainMenuLayout;
    private TextView titleView;
    private ListView listView;
    public ResultListener callback;
    private String title;
    private PosItemAdapter2 listAdapter;
    private MenuItemAdapter menuItemAdapter;
    /**
     * Passed unchanged to MenuItemAdapter.
     */
    private boolean selectable;
    RecyclerView menuItemsView;

    /**
     * Used when the system recreates the fragment; the item list, title, selectable flag and
     * callback are then unset, so the dialog closes itself.
     */
    public SetMenuDialog() {}

    public SetMenuDialog(List<PosItem> allItems, String title, boolean selectable) {
        this.allItems = allItems;
        this.title = title;
        this.selectable = selectable;
    }

    private void onCancelClicked(View v) {
        try {
            vibrate();
            // Cancellation is signalled through onStart, then handler's handleMessage runs at once
            // on this thread with an empty Message; the finally block closes the dialog even if
            // either throws.
            callback.onStart();
            handler.handleMessage(new Message());
        }finally {
            dismiss();
        }
    }

    private void onClearClicked(View v) {
        vibrateFor(100);

        // Only quantities are reset; notes, group ids and descriptions stay on the items.
        for(PosItem item: allItems){
            item.setQuantity(0);
        }
        refreshSelected();
    }

    private ArrayList<String> getExplanations(String inventoryCode) {
        ArrayList<String> explanations = new ArrayList<String>();
        // Reads every explanation parameter row on each call.
        List<Erp_ParameterPosExp> expItems = SugarRecord.find(Erp_ParameterPosExp.class, null);

        for (Erp_ParameterPosExp expItem : expItems) {
            String[] codes = expItem.getCodeList().split(",");
            String[] exps = expItem.getExplanationList().split(",");

            // A code matches when inventoryCode starts with it. For codeList "15,20",
            // explanationList "No salt, Extra cheese" and inventory "1501", the code "15" matches
            // and adds "No salt" and " Extra cheese" with its leading space; two matching codes in
            // one row add the row's explanations twice.
            for (String code : codes) {
                if (inventoryCode.startsWith(code)||code.equals(inventoryCode)){
                    Collections.addAll(explanations, exps);
                }
            }
        }

        return explanations;
    }

    // Decodes a bit mask into one flag per explanation.
    private boolean[] splitBits(long number, int size) {
        boolean[] bits = new boolean[size];
        int i = size;
        // Starts one place above the highest bit that fits in size flags.
        long power = (long)Math.pow(2, i);

        // Takes bits from the top down: for number 5 and size 3, 8 > 5 so i becomes 2; 4 <= 5 sets
        // bits[2] and leaves 1; 2 > 1 steps to i = 0; 1 <= 1 sets bits[0]. The result is [true,
        // false, true], so bits[k] is bit k of the mask.
        do{
            try {
                if (power <= number){
                    number = number - power;

                    // bits[size] does not exist, so the loop keeps subtracting 2^size until the
                    // number is smaller; bits above size are dropped, e.g. 10 with size 2 decodes
                    // as 2.
                    if (size <= i){
                        continue;
                    }

                    bits[i] = true;
                }
                else{
                    i--;
                    if (i < 0){
                        // Zeroing the number together with i < 0 ends the loop.
                        number = 0;
                        continue;
                    }

                    bits[i] = false;
                    power = (long)Math.pow(2, i);
                }
            } catch (Exception ex) {
                AppState.getInstance().logError("Error Code: 27, Message: PosFragment GetExplanation Exception " + ex.getMessage() != null ? ex.getMessage() : ex.toString());
                ex.printStackTrace();
            }
        }while (i >= 0);

        return bits;
    }

    // Encodes the checked flags back into a bit mask.
    private long packBits(List<String> explanations, boolean[] bits) {
        long sum = 0;
        int i = 0;

        // Explanation k contributes 2^k when checked, so [true, false, true] gives 1 + 4 = 5, the
        // inverse of splitBits for the same size; bits needs at least one entry per explanation.
        for (String exp : explanations) {
            if (bits[i]) {
                sum = sum + (long)Math.pow(2, i);
            }
            i++;
        }

        return sum;
    }

    private PosItem findTopItem(long categoryId) {
        // Returns the first top item of the category, or null when none matches.
        for (PosItem item : topItems) {
            if (item.getCategoryId() ==  categoryId) {
                return item;
            }
        }
        return null;
    }

    private PosItem findItem(long menuItemRecId) {
        // A PosItem is matched to a menu item by comparing its item id with the menu item's record
        // id; the first match wins.
        for (PosItem item : allItems) {
            if (item.getItemId() ==  menuItemRecId) {
                return item;
            }
        }
        return null;
    }

    private boolean hasChildItems(Erp_MenuItem item){
        long itemRecId = item.getRecId();

        // True when any MENU_TYPE 3 item has this item as its parent.
        List<Erp_MenuItem> items = SugarRecord.find(Erp_MenuItem.class, "MENU_TYPE=3 and PARENT_ITEM_ID=" + itemRecId, null, null, "ITEM_ORDER_NO ASC", null);
        if(items.size() > 0){
            return true;
        }

        // Otherwise true when any MENU_TYPE 3 item shares this item's parent.
        long parentItemRecId = item.getParentItemId();
        items = SugarRecord.find(Erp_MenuItem.class, "MENU_TYPE=3 and PARENT_ITEM_ID=" + parentItemRecId, null, null, "ITEM_ORDER_NO ASC", null);

        return items.size() > 0;
    }

    private boolean isMandatory(String inventoryCode) {
        List<Erp_ParameterPosExp> expItems =  SugarRecord.find(Erp_ParameterPosExp.class, null);

        for(Erp_ParameterPosExp expItem: expItems) {
            String[] codes = expItem.getCodeList().split(",");

            for (String code : codes) {
                // Uses the same prefix match as getExplanations; the first matching row flagged
                // mandatory decides.
                if (inventoryCode.startsWith(code) || code.equals(inventoryCode)) {
                    if (expItem.getIsMandatory()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Builds one top button per run of equal category ids and resets every quantity to zero.
     * categoryId starts at -1, so the first item starts a run. Categories [4, 4, 9, 4] give three
     * buttons, two of them for category 4, and findTopItem then always returns the first one.
     */
    @SuppressLint("SetTextI18n")
    private void buildMainMenu() {
        topItems = new ArrayList<>();
        int i = 0;
        long categoryId = -1;

        for(PosItem item: allItems) {
            if (categoryId != item.getCategoryId()) {
                topItems.add(item);
            }

            categoryId = item.getCategoryId();
            item.setQuantity(0);
        }

        for (PosItem item : topItems){
            i++;

            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            buttonParams.weight = 1;
            buttonParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
            buttonParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
            buttonParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

            Button newButton = new Button(getContext());
            // The category id becomes the button id and later the parent id for loadSubMenu; an id
            // outside the int range makes parseInt throw.
            newButton.setId(Integer.parseInt(String.valueOf(item.getCategoryId())));
            int newButtonId = newButton.getId();

            newButton.setText(item.getBarcode());
            newButton.setTextSize(12);
            newButton.setTag(item);
            newButton.setBackground(getResources().getDrawable(R.drawable.pos_main_menu_bg));

            // The last button gets no right margin, so the row ends flush.
            if (i == topItems.size()){
                buttonParams.rightMargin = 0;
            }

            newButton.setOnClickListener(view -> onTopButtonClicked(newButtonId, view));

            mainMenuLayout.addView(newButton, buttonParams);

            // The first category's sub-menu is shown at once, which needs menuItemAdapter and
            // menuItemsView to exist already.
            if (i == 1) {
                loadSubMenu(newButtonId);
            }
        }
    }

    private void loadSubMenu(int parentId){
        // Every menu item under this parent, in ITEM_ORDER_NO order, replaces the adapter's items.
        List<Erp_MenuItem> menuItems = SugarRecord.find(Erp_MenuItem.class, "PARENT_ITEM_ID=" + parentId, null, null, "ITEM_ORDER_NO Asc", null);

        menuItemAdapter.items = menuItems;
        menuItemAdapter.notifyDataSetChanged();

        try {
            // Scrolls back to the first item; a failure here is only printed.
            menuItemsView.getLayoutManager().smoothScrollToPosition(menuItemsView, null, 0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onItemClicked(Erp_MenuItem menuItem, View v, int position) {
        // Taps on menu items without a matching PosItem, or without a top item for their category,
        // do nothing.
        PosItem item = findItem(menuItem.getRecId());

        if (item == null) {
            return;
        }

        PosItem parentItem = findTopItem(item.getCategoryId());

        if (parentItem == null) {
            return;
        }

        // The top item's price caps this item: with price 2 and quantity 2 the tap is ignored.
        if (parentItem.getPrice() <= item.getQuantity()) {
            return;
        }

        if (isMandatory(menuItem.getInventoryCode()) || hasChildItems(menuItem) || menuItem.getIsMustExplanation()) {
            ArrayList<String> explanations = getExplanations(menuItem.getInventoryCode());
            // The starting checks and note come from the top item's group id and note, while the
            // result is stored on the clicked item.
            boolean[] bits = splitBits(parentItem.getGroupId(),explanations.size());

            ExplanationFragment explanationFragment = new ExplanationFragment(explanations, bits, parentItem.getNote(), false);

            explanationFragment.show(requireActivity().getSupportFragmentManager(), "explanationFragment");

            explanationFragment.listener = new ResultListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(Object result) {
                    ExplanationFragment.ExplanationResult explanationResult = (ExplanationFragment.ExplanationResult) result;

                    // The checked flags are stored on the item as a mask, with the same bit order
                    // splitBits used.
                    long total = packBits(explanations, explanationResult.checked);
                    String description = explanationResult.text;

                    item.setGroupId(total);
                    item.setNote(explanationResult.text);

                    int explanationIndex = 0;
                    // The description is the free text followed by each checked explanation,
                    // trimmed, one per line; empty text with both "No salt" and " Extra cheese"
                    // checked gives "No salt\nExtra cheese".
                    for(String explanation: explanations) {
                        if (explanationResult.checked[explanationIndex]) {
                            if (description.equals("")) {
                                description = explanation.trim();
                            } else {
                                description = description + "\n" + explanation.trim();
                            }
                        }
                        explanationIndex++;
                    }

                    item.setDescription(description);

                    // The cap is checked again when the result arrives.
                    if (parentItem.getPrice() > item.getQuantity()){
                        item.setQuantity(item.getQuantity() + 1);
                        double totalQuantity = item.getQuantity();
                        List <PosItem> relatedItems = new ArrayList<>();

                        for(PosItem otherItem: allItems){
                            if (otherItem.getCategoryId() ==  item.getCategoryId()){
                                if(otherItem.getItemId() != item.getItemId()){
                                    if (otherItem.getQuantity() > 0){
                                        totalQuantity += otherItem.getQuantity();
                                        relatedItems.add(otherItem);
                                    }
                                }
                            }
                        }

                        // With cap 2, A at 1 and B at 1, tapping A makes A 2 and the total 3, so B
                        // drops to 0; the first other item in allItems order gives up the unit.
                        if (totalQuantity > parentItem.getPrice() && relatedItems.size() > 0){
                            relatedItems.get(0).setQuantity(relatedItems.get(0).getQuantity() - 1);
                        }
                    }

                    refreshSelected();
                }
            };
        } else {
            // Items without explanations lose any earlier note, then follow the same add-one and
            // trim rule as above.
            item.setNote("");
            item.setQuantity(item.getQuantity() + 1);
            double totalQuantity = item.getQuantity();
            List <PosItem> relatedItems = new ArrayList<>();

            for (PosItem otherItem: allItems) {
                if (otherItem.getCategoryId() == item.getCategoryId()) {
                    if (otherItem.getItemId() != item.getItemId()) {
                        if (otherItem.getQuantity() > 0) {
                            totalQuantity += otherItem.getQuantity();
                            relatedItems.add(otherItem);
                        }
                    }
                }
            }

            if (totalQuantity > parentItem.getPrice() && relatedItems.size() > 0) {
                relatedItems.get(0).setQuantity(relatedItems.get(0).getQuantity() - 1);
            }

            refreshSelected();
        }
    }

    private void refreshSelected() {
        // The adapter's own list is cleared and refilled in allItems order, keeping only items
        // with a positive quantity.
        listAdapter.items.clear();

        for(PosItem item: allItems){
            if (item.getQuantity() > 0){
                listAdapter.items.add(item);
            }
        }

        listAdapter.notifyDataSetChanged();
    }

    private void onTopButtonClicked(int newButtonId, View view){
        vibrateFor(100);
        // The button id is the category id, used as the parent menu item id.
        loadSubMenu(newButtonId);
    }

    /**
     * Returns every item, including those left at zero. dismiss runs even if the callback
     * throws.
     */
    private void onOkClicked(View v) {
        try {
            vibrate();
            callback.onResult(allItems.toArray(new PosItem[allItems.size()]));
            // The empty message is sent only after the callback returns normally.
            handler.handleMessage(new Message());
        }finally {
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            // Fills the screen in both directions.
            Objects.requireNonNull(window).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.setTitle(getString(R.string.setMenu));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system: the caller and its data are gone, so the dialog closes.
        if (savedInstanceState != null) { dismiss(); return super.onCreateDialog(savedInstanceState); }
        // Inflated without a parent because the AlertDialog built below hosts the view.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_set_menu_p, null);

        titleView = dialogView.findViewById(R.id.txtTitle);
        if (titleView != null) {
            titleView.setText(title);
        }

        listView = dialogView.findViewById(R.id.lvListView);
        if (listView != null) {
            // Starts empty and is filled by refreshSelected.
            listAdapter = new PosItemAdapter2(getContext(), new ArrayList<>());
            listView.setAdapter(listAdapter);
        }

        menuItemsView = dialogView.findViewById(R.id.flexMenuItem);
        menuItemAdapter = new MenuItemAdapter(getContext(), new ArrayList<>(), selectable);

        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getActivity().getApplicationContext());
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);

        menuItemsView.setLayoutManager(flexboxLayoutManager);
        menuItemsView.setAdapter(menuItemAdapter);
        menuItemsView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), menuItemsView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The tapped row is taken from the adapter's current items; onItemClicked receives
                // 0 rather than the tapped position.
                Erp_MenuItem orderMenuItem = menuItemAdapter.items.get(position);
                vibrateFor(100);
                onItemClicked(orderMenuItem,  v, 0);
            }

            @Override
            public void onItemLongClick(View v, int position) {}
        }));

        mainMenuLayout = dialogView.findViewById(R.id.linearMainMenu);
        if (mainMenuLayout != null) {
            // Runs after the adapter and RecyclerView are set up, because it loads the first
            // sub-menu into them.
            buildMainMenu();
        }

        Button okButton = dialogView.findViewById(R.id.btnOkey);
        okButton.setOnClickListener(view -> onOkClicked(view));

        Button cancelButton = dialogView.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(view -> onCancelClicked(view));

        Button clearButton = dialogView.findViewById(R.id.btnClearList);
        if (clearButton != null) {
            clearButton.setOnClickListener(view -> onClearClicked(view));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog);
        builder.setView(dialogView)
                .setCancelable(false);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        // The title bar is removed before the dialog's content is shown.
        Objects.requireNonNull(alertDialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);

        return alertDialog;
    }
}
