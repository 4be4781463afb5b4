/*
 * Shows a one-field note dialog that starts with a given text and returns the edited text through
 * a ResultListener. OK and the Enter key both read the field, hide the keyboard, call onResult and
 * dismiss, while Cancel calls listener.onStart instead. The keyboard is forced open when the view
 * is built, and the view references are dropped when it is destroyed.
 */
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

@SuppressLint("ValidFragment")
public class NoteFragment extends AlertDialogFragment {

    Button okButton;
    Button cancelButton;
    EditText noteText;

    /**
     * Holds the starting text; after OK or Enter it holds the text that was reported.
     */
    String note = "";

    public ResultListener listener;

    private void clearViews() {
        okButton = null;
        cancelButton = null;
        noteText = null;
    }

    /**
     * note is compared with equals in onCreateView, so it must not be null.
     */
    public NoteFragment(String _note)
    {
        note = _note;
    }

    public NoteFragment(){}

    private void onOkClick(View view)
    {
        vibrate();

        note = noteText.getText().toString();
        InputMethodManager inputMethodManager = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(noteText.getWindowToken(), 0);

        // dismiss in finally closes the dialog even if the listener throws; the exception still
        // propagates.
        try
        {
            listener.onResult(note);

        }finally
        {
            dismiss();
        }
    }

    private void onCancelClick(View view)
    {
        vibrate();

        InputMethodManager inputMethodManager = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(noteText.getWindowToken(), 0);

        try
        {
            // Reports the cancel through onStart and leaves note unchanged.
            listener.onStart();

        }finally
        {
            dismiss();
        }
    }

    /**
     * Enter behaves like OK, on the down event of a press only. Returning false leaves the event
     * unconsumed, so the EditText's own key handling still runs.
     */
    private boolean onKeyPressed(View view, int keyCode, KeyEvent event)
    {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_ENTER:
                // Only the down event acts, so a single press, which also sends an up event,
                // reports once.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    break;

                vibrate();

                note = noteText.getText().toString();
                InputMethodManager inputMethodManager = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(noteText.getWindowToken(), 0);

                try
                {
                    listener.onResult(note);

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
            dialog.setTitle(getString(R.string.noteTitle));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Recreated by the system: the caller and its data are gone, so the dialog closes.
        if (savedInstanceState != null) { dismiss(); return null; }
        View view = inflater.inflate(R.layout.fragment_note, container, false);

        okButton = view.findViewById(R.id.btnOkey);
        okButton.setOnClickListener(v -> onOkClick(v));
        cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(v -> onCancelClick(v));

        this.noteText = view.findViewById(R.id.txtNote);

        if (this.noteText != null) {

            // An empty note leaves the field as the layout defines it, instead of writing an empty
            // string into it.
            if (!note.equals(""))
                this.noteText.setText(note);

            // The key listener is set only when the field exists, so Enter-to-confirm depends on
            // txtNote being in the layout.
            this.noteText.setOnKeyListener((v, keyCode, event) -> onKeyPressed(v, keyCode, event));

            this.noteText.requestFocus();
            this.noteText.selectAll();

            InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Forces the keyboard open; each closing path hides it again using the field's window
            // token.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        return view;
    }

    @Override
    public void onDestroyView() {

        clearViews();

        super.onDestroyView();
    }
}
