/*
 * Shows a dialog where the user types a table code, looks that code up among the tables whose
 * group id is in the list given to the constructor, and passes the first match to the caller's
 * ResultListener.onResult before closing. The OK button and the Enter key run the same lookup, and
 * empty text or no match shows a warning and leaves the dialog open. Cancel calls the listener's
 * onStart instead and closes. The view fields are filled in onCreateView and cleared in
 * onDestroyView, and the caller must set callback before any button or key is used.
 */
package app.receipt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.orm.SugarRecord;
import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_Table;

import app.common.ResultListener;
import app.ui.AlertDialogFragment;

import java.util.List;
import java.util.Objects;

@SuppressLint("ValidFragment")
public class CallTableDialog extends AlertDialogFragment {
    EditText tableCodeInput;
    /**
     * The last code the user confirmed; it is only set once the field is non-empty.
     */
    String tableCode;
    Button okButton;
    Button cancelButton;
    /**
     * Public and assigned by the caller after construction; no handler checks it for null, so it
     * must be set before OK, Cancel or Enter is used.
     */
    public ResultListener callback;

    /**
     * Joined into the IN clause of the lookup, for example [3, 7] becomes "3, 7" and the query
     * reads "GROUP_ID In (3, 7)".
     */
    List<Long> groupIds;

    /**
     * Used when the system recreates the fragment; groupIds and callback are then unset, so the
     * dialog closes itself.
     */
    public CallTableDialog() {}

    public CallTableDialog(List<Long> groupIds){
        this.groupIds = groupIds;
    }

    /**
     * Drops the view references so the fragment does not keep the destroyed view hierarchy, and
     * forgets the entered code.
     */
    private void clearViews() {
        okButton = null;
        cancelButton = null;
        tableCodeInput = null;
        tableCode = null;
    }

    private void onOkClicked(View v) {
        vibrate();

        // Only the exact empty string is rejected; text made of spaces goes to the query as typed.
        if (!tableCodeInput.getText().toString().equals("")) {
            tableCode = tableCodeInput.getText().toString();

            String groupIdList = TextUtils.join(", ", groupIds);

            // The code is bound as a query argument while the group ids are written into the SQL
            // text; no ordering is given, so "first" is whichever row the query returns first.
            List<Erp_Table> tables = SugarRecord.find(Erp_Table.class, "TABLE_CODE=? and GROUP_ID In (" + groupIdList + ")", tableCode);

            if(tables != null && tables.size() > 0) {
                try {
                    // Only the first match is returned. dismiss runs even if the callback
                    // throws.
                    callback.onResult(tables.get(0));
                } finally {
                    dismiss();
                }
            }else{
                // No matching table: the dialog stays open so the code can be corrected.
                showMessageDialog(getString(R.string.warning), getString(R.string.invalidTableNumber));
            }
        } else{
            showMessageDialog(getString(R.string.warning), getString(R.string.enterTableNumber));
        }
    }

    private void onCancelClicked(View v) {
        try {
            vibrate();
            // Cancellation is signalled through onStart; the finally block closes the dialog even
            // if the listener throws.
            callback.onStart();
        }finally {
            dismiss();
        }
    }

    /**
     * Same lookup as OK, but dismiss is not in a finally block here, so a throwing onResult leaves
     * the dialog open. Every path returns false, so the key also reaches the field's normal
     * handling.
     */
    private boolean onKeyConfirm(View v, int keyCode, KeyEvent event) {
        // Only the down event of an Enter press runs this, so one press looks up once.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            vibrate();

            if (!tableCodeInput.getText().toString().equals("")) {
                tableCode = tableCodeInput.getText().toString();
            } else{
                showMessageDialog(getString(R.string.warning), getString(R.string.enterTableNumber));
                return false;
            }

            String groupIdList = TextUtils.join(", ", groupIds);

            List<Erp_Table> tables = SugarRecord.find(Erp_Table.class, "TABLE_CODE=? and GROUP_ID In (" + groupIdList + ")", tableCode);

            if(tables != null && tables.size() > 0) {
                callback.onResult(tables.get(0));
                dismiss();
            }else{
                showMessageDialog(getString(R.string.warning), getString(R.string.invalidTableNumber));
            }
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is shown as an embedded view, so the window setup is
        // skipped then.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            // Full width, height fitted to the content.
            Objects.requireNonNull(window).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setTitle(getString(R.string.callTable));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Recreated by the system: the caller and its data are gone, so the dialog closes.
        if (savedInstanceState != null) { dismiss(); return null; }
        View rootView = inflater.inflate(R.layout.fragment_call_table, container, false);
        okButton = rootView.findViewById(R.id.btnOkey);
        okButton.setOnClickListener(view -> onOkClicked(view));

        cancelButton = rootView.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(view -> onCancelClicked(view));

        tableCodeInput = rootView.findViewById(R.id.txtTableCode);

        if (tableCodeInput != null) {
            // Focus and select-all let the first keystroke replace any text, and the soft keyboard
            // is then forced open.
            tableCodeInput.requestFocus();
            tableCodeInput.selectAll();
            tableCodeInput.setOnKeyListener((view, keyCode, event) -> onKeyConfirm(view, keyCode, event));

            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Views are released before the superclass tears the view down.
        clearViews();
        super.onDestroyView();
    }
}
