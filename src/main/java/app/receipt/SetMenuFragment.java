/*
 * Lets the user choose how many of each item to take in a set menu, where each category allows a
 * fixed total. Items are laid out in list order, and each run of items sharing a category id gets
 * a header showing the run's first item's price. onIncrement treats that price as the category's
 * allowed total. Counts and notes are written straight into the PosItem objects of the list passed
 * in. When a tap pushes a category's sum over its limit, onIncrement takes one from another
 * selected item. OK passes the whole list to callback.onResult, Cancel calls callback.onStart, and
 * both then post to the inherited handler and dismiss.
 */
package app.receipt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltetor.liverest.R;

import app.ui.AlertDialogFragment;

import app.common.ResultListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.receipt.model.PosItem;

@SuppressLint("ValidFragment")
public class SetMenuFragment extends AlertDialogFragment {
  Button okButton;
  Button cancelButton;
  /**
   * Must be set before OK or Cancel is pressed, since both call it without a null check.
   */
  public ResultListener callback;
  /**
   * Kept by reference and edited in place. Headers and grouping follow runs of equal category ids,
   * so items of one category are expected to sit together.
   */
  private List<PosItem> menuItems;
  private LinearLayout recipeContainer;
  /**
   * Holds every count view built, each tagged with its PosItem, so onIncrement can find and redraw
   * another item's count.
   */
  private List<TextView> quantityViews = new ArrayList<>();

  public SetMenuFragment(List<PosItem> menuItems) {
    this.menuItems = menuItems;
  }

  public SetMenuFragment() {
  }

  private void clearViews() {
    okButton = null;
    cancelButton = null;
    recipeContainer = null;
  }

  /**
   * Linear search that returns the first item in the list with this category id, or null. When
   * categories are contiguous, this is the item whose price the header shows.
   */
  private PosItem findCategoryHead(long id) {
    for (PosItem m : menuItems) {
      if (m.getCategoryId() == id) return m;
    }
    return null;
  }

  private void buildItemViews() {
    recipeContainer.removeAllViews();

    // A null or empty list leaves the container empty.
    if (menuItems == null || menuItems.size() <= 0) {
      return;
    }

    // 5 dp in pixels for the current density, e.g. 10 px at density 2.0, used for padding and the
    // margin between items.
    int px5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

    LinearLayout.LayoutParams lpFW = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams lpWW = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams lpFWMarginTop = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lpFWMarginTop.setMargins(0, px5, 0, 0);

    LinearLayout.LayoutParams lpRecipeButtonHeight = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics()));
    LinearLayout.LayoutParams lpRecipeNameWidth = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
    lpRecipeNameWidth.weight = 1;
    lpRecipeNameWidth.gravity = Gravity.CENTER;
    LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
    lpButton.gravity = Gravity.CENTER;
    lpButton.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()), 0, 0, 0);
    LinearLayout.LayoutParams lpNoteEditText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    // lastId starts at -1, so the first item opens a header unless its category id is -1. From
    // then on, recipeItem points at the current category's block.
    long lastId = -1;
    LinearLayout recipeItem = new LinearLayout(getContext());
    for (final PosItem recipe : menuItems) {
      // A change of category id starts a new block with a header row; for example, ids 4, 4, 7
      // give two headers, with both 4 items under the first.
      if (lastId != recipe.getCategoryId()) {
        recipeItem = new LinearLayout(getContext());
        recipeItem.setOrientation(LinearLayout.VERTICAL);
        recipeContainer.addView(recipeItem, lpFW);

        LinearLayout layRow = new LinearLayout(getContext());
        layRow.setOrientation(LinearLayout.HORIZONTAL);
        recipeItem.addView(layRow, lpFW);

        TextView requiredAmountLabel = new TextView(getContext());
        requiredAmountLabel.setPadding(px5, px5, px5, px5);
        requiredAmountLabel.setText("Olması Gereken Miktar");
        layRow.addView(requiredAmountLabel, lpWW);

        TextView requiredAmountView = new TextView(getContext());
        requiredAmountView.setPadding(px5, px5, px5, px5);
        requiredAmountView.setTextColor(getResources().getColor(R.color.colorAccentDark));
        requiredAmountView.setTypeface(requiredAmountLabel.getTypeface(), Typeface.BOLD);
        // The run's first item's price is shown as the category's required amount, printed as a
        // double such as "3.0".
        requiredAmountView.setText(String.valueOf(recipe.getPrice()));
        layRow.addView(requiredAmountView, lpFW);
      }

      // Each item gets its own block inside the category block, with a 5 dp top margin, holding a
      // 45 dp row and a note field below.
      LinearLayout itemRecipe = new LinearLayout(getContext());
      itemRecipe.setOrientation(LinearLayout.VERTICAL);
      recipeItem.addView(itemRecipe, lpFWMarginTop);

      LinearLayout layRow = new LinearLayout(getContext());
      layRow.setOrientation(LinearLayout.HORIZONTAL);
      itemRecipe.addView(layRow, lpRecipeButtonHeight);

      final TextView nameLabel = new TextView(getContext());
      nameLabel.setTextColor(requireActivity().getResources().getColor(R.color.white));
      nameLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      nameLabel.setPadding(px5, px5, px5, px5);
      nameLabel.setTypeface(nameLabel.getTypeface(), Typeface.BOLD);
      nameLabel.setText(recipe.getName());
      layRow.addView(nameLabel, lpRecipeNameWidth);

      final TextView displayQuantity = new TextView(getContext());
      displayQuantity.setInputType(InputType.TYPE_CLASS_NUMBER);
      displayQuantity.setGravity(Gravity.CENTER);
      displayQuantity.setTag(recipe);
      // Zero shows blank; any other quantity is cut to an int for display.
      if (recipe.getQuantity() == 0) {
        displayQuantity.setText("");
      } else {
        displayQuantity.setText(String.valueOf((int) recipe.getQuantity()));
      }
      // Registered so that onIncrement can later redraw this count when it takes one from this
      // item.
      quantityViews.add(displayQuantity);
      layRow.addView(displayQuantity, lpButton);

      Button btnIncrement = new Button(getContext());
      btnIncrement.setText("+");
      btnIncrement.setBackground(getContext().getResources().getDrawable(R.drawable.pos_child_menu_bg));
      // Each listener captures this row's item and count view.
      btnIncrement.setOnClickListener(v -> SetMenuFragment.this.onIncrement(recipe, displayQuantity, v));
      layRow.addView(btnIncrement, lpButton);

      Button btnDecrement = new Button(getContext());
      btnDecrement.setText("-");
      btnDecrement.setBackground(getContext().getResources().getDrawable(R.drawable.pos_child_menu_bg));
      btnDecrement.setOnClickListener(v -> SetMenuFragment.this.onDecrement(recipe, displayQuantity, v));
      layRow.addView(btnDecrement, lpButton);

      final EditText noteInput = new EditText(getContext());
      noteInput.setInputType(InputType.TYPE_CLASS_TEXT);
      noteInput.setText(String.valueOf(recipe.getNote()));
      noteInput.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
          // Every edit writes the full current text back to the item's note.
          recipe.setNote(s.toString());
        }
      });
      itemRecipe.addView(noteInput, lpNoteEditText);

      // Remembered so the next item joins this block when its category matches.
      lastId = recipe.getCategoryId();
    }
  }

  /**
   * Adds one only while the tapped item's own quantity is below the category limit. It then sums
   * the tapped item with every other item in the category that has a positive quantity. If the sum
   * exceeds the limit, the first such other item in list order loses one, and its count view is
   * found by item id in quantityViews and redrawn. For example, with limit 3, A=1 and B=2, tapping
   * A makes A=2 and the sum 4, so B drops to 1 and the sum is back to 3.
   */
  private void onIncrement(PosItem tappedItem, TextView countView, View view) {
    vibrate();
    PosItem categoryHead = findCategoryHead(tappedItem.getCategoryId());
    if (categoryHead == null) {
      return;
    }
    if (categoryHead.getPrice() > tappedItem.getQuantity()) {
      tappedItem.setQuantity(tappedItem.getQuantity() + 1);
      countView.setText(String.valueOf((int) tappedItem.getQuantity()));

      double totalQuantity = tappedItem.getQuantity();
      List<PosItem> selectedItems = new ArrayList<>();
      for (PosItem menuItem : menuItems) {
        if (menuItem.getCategoryId() == tappedItem.getCategoryId()) {
          // Items are compared by item id, so the tapped item counts once, through totalQuantity's
          // starting value.
          if (menuItem.getItemId() != tappedItem.getItemId()) {
            if (menuItem.getQuantity() > 0) {
              totalQuantity += menuItem.getQuantity();
              selectedItems.add(menuItem);
            }
          }
        }
      }
      if (totalQuantity > categoryHead.getPrice()) {
        // Over the category's amount: take one from another selected item
        if (selectedItems.size() > 0) {
          PosItem item = selectedItems.get(0);

          item.setQuantity(item.getQuantity() - 1);
          for (TextView otherCountView : quantityViews) {
            PosItem taggedItem = (PosItem) otherCountView.getTag();
            // The first view tagged with the same item id is updated, and zero shows blank, as in
            // buildItemViews.
            if (taggedItem.getItemId() == item.getItemId()) {
              if (item.getQuantity() == 0) {
                otherCountView.setText("");
              } else {
                otherCountView.setText(String.valueOf((int) item.getQuantity()));
              }
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Lowers by one, down to zero, with no category check, since a decrease cannot push the sum over
   * the limit.
   */
  private void onDecrement(PosItem tappedItem, TextView countView, View view) {
    vibrate();
    if (tappedItem.getQuantity() > 0) {
      tappedItem.setQuantity(tappedItem.getQuantity() - 1);
    }
    if (tappedItem.getQuantity() < 1) {
      countView.setText("");
    } else {
      countView.setText(String.valueOf((int) tappedItem.getQuantity()));
    }
  }

  private void onSaveClick(View view) {
    try {
      vibrate();
      // Passes every item in list order, including those left at zero.
      callback.onResult(menuItems.toArray(new PosItem[menuItems.size()]));
      handler.sendMessage(new Message());
    } finally {
      // The finally block closes the dialog even if the callback or handler throws.
      dismiss();
    }
  }

  private void onCancelClick(View view) {
    try {
      vibrate();
      // Reports through onStart; quantities and notes already written into the items remain.
      callback.onStart();
      handler.sendMessage(new Message());
    } finally {
      dismiss();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    Dialog dialog = getDialog();
    if (dialog != null) {
      Window window = dialog.getWindow();
      // Fills the screen width and wraps the height once the dialog exists.
      Objects.requireNonNull(window).setLayout(
              android.view.WindowManager.LayoutParams.MATCH_PARENT,
              android.view.WindowManager.LayoutParams.WRAP_CONTENT
      );
      dialog.setTitle(getString(R.string.setMenu));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    // Recreated by the system: the caller and its data are gone, so the dialog closes.
    if (savedInstanceState != null) { dismiss(); return null; }
    View rootView = inflater.inflate(R.layout.fragment_set_menu, container, false);
    recipeContainer = rootView.findViewById(R.id.LayoutRecipeItem);
    // Without the container no rows are built, but OK and Cancel are still wired.
    if (recipeContainer != null) {
      buildItemViews(); // Dynamically add views to recipeContainer
    }

    okButton = rootView.findViewById(R.id.btnOkey);
    okButton.setOnClickListener(this::onSaveClick);

    cancelButton = rootView.findViewById(R.id.btnCancel);
    cancelButton.setOnClickListener(this::onCancelClick);
    return rootView;
  }

  @Override
  public void onDestroyView() {
    // Drops the button and container references once the view tree is destroyed.
    clearViews();
    super.onDestroyView();
  }
}
