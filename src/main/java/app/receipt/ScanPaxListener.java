/*
 * Builds the receipt screen once the pax dialog started from a scanned table returns. The result
 * is cast to int as the pax count, and a new receipt (RecId 0) replaces the content frame. It
 * reaches the menu fragment and its FragmentManager through the TableCodeListener that created it.
 */
package app.receipt;

import androidx.fragment.app.FragmentTransaction;

import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_Table;

import app.common.ResultListener;

/**
 * Opens a new receipt on the scanned table with the pax count returned by PaxDialogFragment.
 */
class ScanPaxListener implements ResultListener {
    final TableCodeListener listener;
    final Erp_Table table;

    ScanPaxListener(TableCodeListener listener, Erp_Table table) {
        this.listener = listener;
        this.table = table;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResult(Object result) {
        // The result must be an Integer, or the unboxing cast throws.
        FragmentTransaction transaction = listener.fragment.fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, new PosReceiptFragment(0,
                listener.fragment.getString(R.string.table) + " " + table.getTableCode(),
                table.getRecId(), (int)result, 100), "PosFragment");

        // Adds a back-stack entry only when hasFragment finds no fragment tagged PosFragment.
        if (!listener.fragment.hasFragment("PosFragment")) {
            transaction.addToBackStack("PosFragment");
        }

        transaction.commit();
    }
}
