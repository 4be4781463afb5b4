/*
 * Handles the text returned by a barcode scan of a table code. It looks the table up within the
 * menu fragment's groups, loads that table's open receipts and asks whether to start a new
 * receipt. The positive button leads to a new receipt, either directly with pax 1 or through
 * PaxDialogFragment and ScanPaxListener. Any other button reopens the table's existing receipt or
 * a filtered list of them. The TableMenuFragment passed in supplies groupIds, its dialogs and its
 * FragmentManager, which it sets in onCreateView and clears in onDestroyView.
 */
package app.receipt;

import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.orm.SugarRecord;
import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_Parameter;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.database.model.entities.Erp_Table;

import app.common.AppState;
import app.common.ResultListener;
import app.common.TableFilter;

import java.util.List;

class TableCodeListener implements ResultListener {
    final TableMenuFragment fragment;

    TableCodeListener(TableMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResult(Object result) {
        fragment.vibrate();
        String tableCode = result.toString();
        // Group ids are joined as "1, 2, 3" and spliced into the IN clause, so only tables in the
        // groups loaded for the session match. The scanned code itself is bound as a parameter.
        String groupIdList = TextUtils.join(", ", fragment.groupIds);
        List<Erp_Table> tables = SugarRecord.find(Erp_Table.class, "TABLE_CODE=? and GROUP_ID In (" + groupIdList + ")",
                tableCode);

        // When several tables share the code within these groups, the first returned row is used.
        // No match shows the invalid table number message.
        if (tables != null && tables.size() > 0) {
            Erp_Table tableEntity = tables.get(0);

            if (tableEntity != null) {
                // Determine selected table and get its open receipts
                if (AppState.getInstance().getSession() == null)
                    return;

                // Without a session the method returns above with no dialog. Open receipts are
                // those not deleted and not closed (null counts as 0), in department 0 or the
                // session's department, and on this table's RecId.
                int departmentId = AppState.getInstance().getSession().DepartmentId;
                long selectedId = tableEntity.getRecId();
                List<Erp_Pos> posList = SugarRecord.find(Erp_Pos.class,
                        "ifnull(IS_DELETED, 0)=0 and (DEPARTMENT_ID = 0 or DEPARTMENT_ID = " +
                                departmentId + ") and ifnull(IS_CLOSED, 0)=0 and TABLE_ID=" +
                                selectedId);

                // The receipt list is queried once here and captured by the lambda, so the
                // dialog's answer acts on the receipts that were open at scan time.
                DialogInterface.OnClickListener onTableDialogClick = (dialogInterface, button) -> onTableDialogResult(tableEntity, posList, dialogInterface, button);

                fragment.showConfirmDialog(fragment.getContext().getString(R.string.warning),
                        fragment.getContext().getString(R.string.newReceiptQuestion), onTableDialogClick);
            }
        } else {
            fragment.showMessageDialog(fragment.getString(R.string.warning), fragment.getString(R.string.invalidTableNumber));
        }
    }

    private void onTableDialogResult(Erp_Table tableEntity, List<Erp_Pos> posList, DialogInterface dialog, int button) {
        // Any button other than positive falls to the existing-receipt branch below.
        if (button == DialogInterface.BUTTON_POSITIVE) {
            List<Erp_Parameter> parameters = SugarRecord.find(Erp_Parameter.class,
                    "PARAMETER_NAME='DontAskToPax'");

            // The comparison is case-sensitive: only the exact value True skips the pax question.
            // A missing row or a value such as true opens PaxDialogFragment instead.
            if (parameters != null && parameters.size() > 0 && !parameters.get(0).getParameterValue().isEmpty()
                    && parameters.get(0).getParameterValue().equals("True")) {
                // Send pax 1
                FragmentTransaction transaction = fragment.fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                transaction.replace(R.id.content_frame, new PosReceiptFragment(0, fragment.getString(R.string.table) + " " + tableEntity.getTableCode(),
                        tableEntity.getRecId(), 1, 100), "PosFragment");

                if (!fragment.hasFragment("PosFragment")) {
                    transaction.addToBackStack("PosFragment");
                }

                transaction.commit();
            } else {
                // Ask pax
                PaxDialogFragment paxFragment = new PaxDialogFragment(1);
                // ScanPaxListener is given this listener and the table, and it opens the new
                // receipt with the pax that was entered.
                paxFragment.show(fragment.fragmentManager, "paxFragment");
                paxFragment.callback = new ScanPaxListener(this, tableEntity);
            }
        } else {
            // Open the table's existing receipts

            if (posList.size() > 0) {
                // With no open receipts nothing happens. With exactly one, that receipt is
                // reopened with its own RecId and stored pax; for example, RecId 42 with pax 3
                // gives PosReceiptFragment(42, title, tableId, 3, 100).
                if (posList.size() == 1) {
                    FragmentTransaction transaction = fragment.fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    transaction.replace(R.id.content_frame, new PosReceiptFragment(posList.get(0).getRecId(),
                            fragment.getString(R.string.table) + " " + tableEntity.getTableCode(),
                            tableEntity.getRecId(), posList.get(0).getPax(), 100), "PosFragment");

                    if (!fragment.hasFragment("PosFragment")) {
                        transaction.addToBackStack("PosFragment");
                    }

                    transaction.commit();
                } else {
                    FragmentTransaction transaction = fragment.fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

                    Fragment newFragment;

                    // Two or more receipts open a view filtered with OpenReceiptList and this
                    // table's RecId. A key_tableland value of list gives TableListFragment; any
                    // other value, including the default card, gives TablePlanFragment.
                    if (AppState.getInstance().getPreferences().getString("key_tableland", "card").equals("list")) {
                        newFragment = new TableListFragment(TableFilter.OpenReceiptList, tableEntity.getRecId());
                    } else {
                        newFragment = new TablePlanFragment(TableFilter.OpenReceiptList, tableEntity.getRecId());
                    }

                    transaction.replace(R.id.content_frame, newFragment, "TableListFragment" + tableEntity.getRecId());

                    // The tag includes the table's RecId, so each table gets its own back-stack
                    // entry when hasFragment finds none.
                    if (!fragment.hasFragment("TableListFragment" + tableEntity.getRecId())) {
                        transaction.addToBackStack("TableListFragment" + tableEntity.getRecId());
                    }

                    transaction.commit();
                }
            }
        }
    }
}
