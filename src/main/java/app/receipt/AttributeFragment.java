/*
 * Shows a dialog that lists the given PosItems, one block each, where the user steps a
 * whole-number quantity up or down and types a note. onCreateView inflates the layout and calls
 * buildItemViews to fill the container. Each row's + and - buttons and its note field write
 * straight into that row's PosItem, so the list passed to the constructor holds the edits as they
 * happen. OK hands the whole list to callback.onResult and Cancel calls callback.onStart. Both
 * then post a message to the inherited handler and dismiss the dialog, and onDestroyView drops the
 * view references.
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

import java.util.List;
import java.util.Objects;

import app.receipt.model.PosItem;

@SuppressLint("ValidFragment")
public class AttributeFragment extends AlertDialogFragment {
  private Button okButton;
  private Button cancelButton;
  /**
   * Must be set before the user presses OK or Cancel, since both buttons call it without a null
   * check.
   */
  public ResultListener callback;
  /**
   * Kept by reference, not copied: the dialog edits these PosItems in place, and a null or empty
   * list yields a dialog with no rows.
   */
  private List<PosItem> items;
  private LinearLayout recipeContainer;

  public AttributeFragment(List<PosItem> items) {
    this.items = items;
  }

  /**
   * Leaves items null, so buildItemViews adds no rows.
   */
  public AttributeFragment() {
  }

  private void clearViews() {
    okButton = null;
    cancelButton = null;
    recipeContainer = null;
  }

  private void buildItemViews() {
    // Clearing first means a second call rebuilds the rows rather than appending to them.
    recipeContainer.removeAllViews();

    if (items == null || items.size() <= 0) {
      return;
    }

    // Converts 5 dp to pixels for the current screen density; at density 2.0 this is 10 px, used
    // for padding and for the top margin between item blocks.
    int px5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

    LinearLayout.LayoutParams lpFWMarginTop = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lpFWMarginTop.setMargins(0, px5, 0, 0);

    // Each item row is 45 dp high. The name takes the leftover width (width 0, weight 1), and the
    // count and both buttons are 40 dp squares with a 2 dp left margin.
    LinearLayout.LayoutParams lpRecipeButtonHeight = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics()));
    LinearLayout.LayoutParams lpRecipeNameWidth = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
    lpRecipeNameWidth.weight = 1;
    lpRecipeNameWidth.gravity = Gravity.CENTER;
    LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
    lpButton.gravity = Gravity.CENTER;
    lpButton.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()), 0, 0, 0);
    LinearLayout.LayoutParams lpNoteEditText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    // The loop variable is final so that the lambdas and the text watcher below each capture this
    // row's own item.
    for (final PosItem recipe : items) {
      LinearLayout recipeItem = new LinearLayout(getContext());
      recipeItem.setOrientation(LinearLayout.VERTICAL);
      recipeContainer.addView(recipeItem, lpFWMarginTop);

      LinearLayout layRow = new LinearLayout(getContext());
      layRow.setOrientation(LinearLayout.HORIZONTAL);
      recipeItem.addView(layRow, lpRecipeButtonHeight);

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
      // A zero quantity shows as blank; otherwise the value is cut to an int, so 2.0 shows "2".
      if (recipe.getQuantity() == 0) {
        displayQuantity.setText("");
      } else {
        displayQuantity.setText(String.valueOf((int) recipe.getQuantity()));
      }
      layRow.addView(displayQuantity, lpButton);

      Button btnIncrement = new Button(getContext());
      btnIncrement.setText("+");
      btnIncrement.setBackground(getContext().getResources().getDrawable(R.drawable.pos_child_menu_bg));
      // Each listener captures this row's item and count view, so a tap changes only that row.
      btnIncrement.setOnClickListener(v -> AttributeFragment.this.onIncrement(recipe, displayQuantity, v));
      layRow.addView(btnIncrement, lpButton);

      Button btnDecrement = new Button(getContext());
      btnDecrement.setText("-");
      btnDecrement.setBackground(getContext().getResources().getDrawable(R.drawable.pos_child_menu_bg));
      btnDecrement.setOnClickListener(v -> AttributeFragment.this.onDecrement(recipe, displayQuantity, v));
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
      recipeItem.addView(noteInput, lpNoteEditText);
    }
  }

  /**
   * Adds one with no upper bound and redraws the count; for example, 0 becomes 1 and shows "1".
   */
  private void onIncrement(PosItem parent, TextView countView, View view) {
    vibrate();
    parent.setQuantity(parent.getQuantity() + 1);
    countView.setText(String.valueOf((int) parent.getQuantity()));
  }

  private void onDecrement(PosItem parent, TextView countView, View view) {
    vibrate();
    // The quantity never goes below zero, and at zero the count shows blank, matching how
    // buildItemViews draws a zero quantity. For example, 1 becomes 0 and the view clears; a
    // further tap leaves it at 0.
    if (parent.getQuantity() > 0) {
      parent.setQuantity(parent.getQuantity() - 1);
    }
    if (parent.getQuantity() < 1) {
      countView.setText("");
    } else {
      countView.setText(String.valueOf((int) parent.getQuantity()));
    }
  }

  private void onSaveClick(View view) {
    try {
      vibrate();
      // Passes every item in list order, including those left at zero.
      callback.onResult(items.toArray(new PosItem[items.size()]));
      handler.sendMessage(new Message());
    } finally {
      // The finally block closes the dialog even if the callback or handler throws; the exception
      // still propagates.
      dismiss();
    }
  }

  private void onCancelClick(View view) {
    try {
      vibrate();
      // Reports through onStart instead of onResult; quantities and notes already written into the
      // items stay on them.
      callback.onStart();
      handler.sendMessage(new Message());
    } finally {
      dismiss();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Sizing is done here, after super.onStart, so the window spans the full width and is as tall
    // as its content. It is skipped when there is no dialog.
    Dialog dialog = getDialog();
    if (dialog != null) {
      Window window = dialog.getWindow();
      Objects.requireNonNull(window).setLayout(
              android.view.WindowManager.LayoutParams.MATCH_PARENT,
              android.view.WindowManager.LayoutParams.WRAP_CONTENT
      );
      dialog.setTitle(getString(R.string.additionInventory));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_attribute, container, false);
    recipeContainer = rootView.findViewById(R.id.LayoutRecipeItem);
    // If the layout has no such container, no rows are built, but the buttons are still wired.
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
    // Drops the view references so the fragment does not hold the old view tree once it is
    // destroyed.
    clearViews();
    super.onDestroyView();
  }
}
