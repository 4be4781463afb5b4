/*
 * Reuses NoteFragment's single-line dialog and changes only its title. The constructor installs a
 * forwarding listener that reads the public callback field each time it fires. Because of that,
 * callback may be set after construction, but it must be set before the user presses OK, Enter or
 * Cancel.
 */
package app.receipt;

import android.annotation.SuppressLint;
import android.app.Dialog;

import app.common.ResultListener;

import com.beltetor.liverest.R;

/**
 * Receipt name dialog: the single-line entry of NoteFragment under the name title. OK or Enter
 * returns the text through callback.onResult, and Cancel calls callback.onStart.
 */
@SuppressLint("ValidFragment")
public class NameFragment extends NoteFragment {

    public ResultListener callback;

    public NameFragment(String _name)
    {
        super(_name);
        // The anonymous class reads the outer callback field at call time rather than capturing a
        // value, which is what lets callers assign it later.
        listener = new ResultListener() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onResult(Object obj) {
                callback.onResult(obj);
            }
        };
    }

    /**
     * isNamedReceipt tells whether the receipt is a named one (sales type 103); the dialog is the
     * same either way.
     */
    public NameFragment(String _name, boolean isNamedReceipt)
    {
        this(_name);
    }

    public NameFragment()
    {
        // Opens with empty text.
        this("");
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            dialog.setTitle(getString(R.string.nameTitle));
        }
    }
}
