package app.receipt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import app.common.ResultListener;
import app.ui.AlertDialogFragment;

import com.beltetor.liverest.R;

import java.util.Objects;

/**
 * Single-line name dialog for a receipt, laid out like NoteFragment. OK or Enter returns the text
 * through onResult, and Cancel calls onStart.
 */
@SuppressLint("ValidFragment")
public class NameFragment extends AlertDialogFragment {

    Button okButton;
    Button cancelButton;
    EditText nameText;

    String name = "";

    public ResultListener callback;

    private void clearViews() {
        okButton = null;
        cancelButton = null;
        nameText = null;
    }

    /**
     * The name must be non-null, because onCreateView calls name.equals on it.
     */
    public NameFragment(String _name)
    {
        name = _name;
    }

    /**
     * isNamedReceipt tells whether the receipt is a named receipt (sales type 103); the dialog
     * works the same either way.
     */
    public NameFragment(String _name, boolean isNamedReceipt)
    {
        name = _name;
    }

    public NameFragment(){}

    private void onOkClick(View view)
    {
        vibrate();

        name = nameText.getText().toString();
        InputMethodManager inputMethodManager = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(nameText.getWindowToken(), 0);

        try
        {
            callback.onResult(name);

        }finally
        {
            dismiss();
        }
    }

    private void onCancelClick(View view)
    {
        vibrate();

        InputMethodManager inputMethodManager = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(nameText.getWindowToken(), 0);

        try
        {
            callback.onStart();

        }finally
        {
            dismiss();
        }
    }

    /**
     * Enter behaves like OK. Returning false leaves the event unconsumed.
     */
    private boolean onKeyPressed(View view, int i, KeyEvent ev)
    {
        switch(i)
        {
            case KeyEvent.KEYCODE_ENTER:
                vibrate();

                name = nameText.getText().toString();
                InputMethodManager inputMethodManager = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(nameText.getWindowToken(), 0);

                try
                {
                    callback.onResult(name);

                }finally
                {
                    dismiss();
                }

                break;
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setTitle(getString(R.string.nameTitle));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The name dialog has no layout of its own; it uses the note dialog's.
        View view = inflater.inflate(R.layout.fragment_note, container, false);

        okButton = view.findViewById(R.id.btnOkey);
        okButton.setOnClickListener(view1 -> onOkClick(view1));
        cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(view1 -> onCancelClick(view1));

        this.nameText = view.findViewById(R.id.txtNote);

        if (this.nameText != null) {

            if (!name.equals(""))
                this.nameText.setText(name);

            this.nameText.setOnKeyListener((view1, i, keyEvent) -> onKeyPressed(view1, i, keyEvent));

            this.nameText.requestFocus();
            this.nameText.selectAll();

            InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        return view;
    }

    @Override
    public void onDestroyView() {

        // Drops references to views that are being destroyed.
        clearViews();

        super.onDestroyView();
    }
}
