/*
 * Main table menu. It shows counts of full tables, empty tables, receipts without a table and all
 * open receipts, and opens the matching list or plan screen when a tile is tapped. onCreateView
 * wires the tiles and loads the session's group ids. It also starts a Timer that recounts every 5
 * seconds on a background thread and posts the numbers to the UI thread through setCountText. The
 * call-table tile hands control to TableCodeListener or TableSelectListener, which reuse groupIds
 * and fragmentManager from here. onDestroyView stops the timer and clears the manager.
 */
package app.receipt;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.orm.SugarRecord;
import com.beltetor.liverest.R;
import com.beltetor.liverest.activities.MainActivity;
import com.beltetor.liverest.activities.PortraitCaptureActivity;
import com.beltetor.liverest.database.model.entities.Erp_Group;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.database.model.entities.Erp_Table;

import app.ui.NameListFragment;

import app.common.AppState;
import app.common.ResultListener;
import app.common.TableFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.google.zxing.integration.android.IntentIntegrator;

public class TableMenuFragment extends NameListFragment {
    /**
     * The timer and its task run the periodic recount; both are cancelled and nulled in
     * onDestroyView.
     */
    Timer refreshTimer;
    TimerTask refreshTask;
    /**
     * The activity's support FragmentManager, set in onCreateView and nulled in onDestroyView. The
     * listeners in this package navigate through it.
     */
    FragmentManager fragmentManager;
    LinearLayout fullTableLayout;
    TextView fullTableCount;
    LinearLayout emptyTableLayout;
    TextView emptyTableCount;
    LinearLayout personReceiptLayout;
    TextView personReceiptCount;
    LinearLayout openReceiptLayout;
    TextView openReceiptCount;
    LinearLayout newReceiptLayout;
    LinearLayout callTableLayout;
    /**
     * RecIds of the Erp_Group rows visible to the session. The recount, the table-code lookup and
     * CallTableDialog all use them to restrict tables.
     */
    List<Long> groupIds = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        fullTableLayout = view.findViewById(R.id.lytFullTable);

        // Each tile is optional in the layout: a missing view stays null and gets no click
        // handler, and setCountText skips null count views.
        if (fullTableLayout != null) {
            fullTableLayout.setOnClickListener(this::onFullTableClick);
        }

        fullTableCount = view.findViewById(R.id.txtFullTableCount);

        emptyTableLayout = view.findViewById(R.id.lytEmptyTable);

        if (emptyTableLayout != null) {
            emptyTableLayout.setOnClickListener(this::onEmptyTableClick);
        }

        emptyTableCount = view.findViewById(R.id.txtEmptyTableCount);

        personReceiptLayout = view.findViewById(R.id.lytReceiptPerson);

        if (personReceiptLayout != null) {
            personReceiptLayout.setOnClickListener(this::onPersonReceiptClick);
        }

        personReceiptCount = view.findViewById(R.id.txtPersonReceiptCount);

        openReceiptLayout = view.findViewById(R.id.lytOpenReceiptList);

        if (openReceiptLayout != null) {
            openReceiptLayout.setOnClickListener(this::onOpenReceiptClick);
        }

        openReceiptCount = view.findViewById(R.id.txtOpenReceiptCount);

        newReceiptLayout = view.findViewById(R.id.lytNewReceiptPerson);

        if (newReceiptLayout != null) {
            newReceiptLayout.setOnClickListener(this::onNewReceiptClick);
        }

        callTableLayout = view.findViewById(R.id.lytCallTable);

        if (callTableLayout != null) {
            callTableLayout.setOnClickListener(this::onCallTableClick);
        }

        // AppState is initialised before the session and preferences are read below and in the
        // click handlers.
        AppState.getInstance().init(getActivity());
        fragmentManager = requireActivity().getSupportFragmentManager();
        getActivity().setTitle("Live Rest");

        if (AppState.getInstance().getSession() != null) {
            // Loads groups of the session's company whose department is 0 or the session's
            // department, ordered by RecId. Without a session, groupIds stays empty.
            List<Erp_Group> groups = SugarRecord.find(Erp_Group.class, "COMPANY_ID = ? and (DEPARTMENT_ID = 0 or DEPARTMENT_ID=?)",
                    new String[]{Integer.toString(AppState.getInstance().getSession().CompanyId),
                            Integer.toString(AppState.getInstance().getSession().DepartmentId)},
                    null, "REC_ID ASC", null);

            if (groups.size() > 0) {
                for (Erp_Group group : groups) {
                    groupIds.add(group.getRecId());
                }
            }
        }

        refreshTimer = new Timer();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer thread, not the UI thread. Without a session the tick is
                // skipped and the counts keep their last values.
                if (AppState.getInstance().getSession() == null)
                    return;

                int departmentId = AppState.getInstance().getSession().DepartmentId;
                // All open receipts: not deleted and not closed (null counts as 0), in department
                // 0 or the session's department.
                List<Erp_Pos> posList = SugarRecord.find(Erp_Pos.class,
                        "ifnull(IS_DELETED, 0)=0 and (DEPARTMENT_ID = 0 or DEPARTMENT_ID = " +
                                departmentId + ") and ifnull(IS_CLOSED, 0)=0");
                List<Erp_Pos> orderPosList = new ArrayList<>();
                List<Erp_Table> fullTables = new ArrayList<>();

                String groupIdList = TextUtils.join(", ", groupIds);
                // This list starts as every table in the menu's groups. Tables with an open
                // receipt are removed below, leaving the empty ones.
                List<Erp_Table> emptyTables = SugarRecord.find(Erp_Table.class, "GROUP_ID In (" + groupIdList + ")");
                int orderCount = 0;
                List<Erp_Table> tables;
                boolean found;

                // Example: one receipt on no table and two on table 7 (in a listed group) give
                // open 3, person 1, full 1, and empty one less than the groups' table total.
                for (Erp_Pos pos : posList) {
                    orderCount++;

                    // TableId 0 marks a receipt not bound to a table; these receipts make up the
                    // person-receipt count.
                    if (pos.getTableId() == 0) {
                        orderPosList.add(pos);
                    } else {
                        tables = SugarRecord.find(Erp_Table.class, "REC_ID=?", Long.toString(pos.getTableId()));

                        // A table counts as full if its row exists and either the receipt's
                        // getSalesType() is 103 or the table's group is in groupIds. With 103, a
                        // table from another group also counts.
                        if (tables != null && tables.size() > 0 &&
                                (pos.getSalesType() == 103 || groupIds.contains(tables.get(0).getGroupId()))) {
                            // Scans every full table without breaking, clearing found on a RecId
                            // match, so each table is added only once.
                            found = true;

                            for (Erp_Table t : fullTables) {
                                if (t.getRecId() == tables.get(0).getRecId()) {
                                    found = false;
                                }
                            }

                            if (found) {
                                fullTables.add(tables.get(0));
                            }

                            // Removes at most one entry per receipt; a second receipt on the same
                            // table finds nothing left to remove.
                            for (int i = 0; i < emptyTables.size(); i++) {
                                if (emptyTables.get(i).getRecId() == tables.get(0).getRecId()) {
                                    emptyTables.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                }

                setCountText(emptyTableCount, emptyTables.size());
                setCountText(fullTableCount, fullTables.size());
                setCountText(personReceiptCount, orderPosList.size());
                setCountText(openReceiptCount, orderCount);

                posList.clear();
                orderPosList.clear();
                fullTables.clear();
                emptyTables.clear();

                System.gc();
            }
        };
        // The first run is immediate; after that it repeats every 5000 ms at a fixed rate until
        // onDestroyView cancels it.
        refreshTimer.scheduleAtFixedRate(refreshTask, 0, 5000);
        return view;
    }

    /**
     * Each tile handler follows the same pattern. A key_tableland value of list picks
     * TableListFragment, and any other value (default card) picks TablePlanFragment, each with the
     * tile's TableFilter. The tag TableListFragment plus the filter is pushed to the back stack
     * only when hasFragment finds none.
     */
    public void onFullTableClick(View view) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        Fragment newFragment;

        if (AppState.getInstance().getPreferences().getString("key_tableland", "card").equals("list")) {
            newFragment = new TableListFragment(TableFilter.FullTable);
        } else {
            newFragment = new TablePlanFragment(TableFilter.FullTable);
        }

        transaction.replace(R.id.content_frame, newFragment, "TableListFragment" + TableFilter.FullTable);

        if (!hasFragment("TableListFragment" + TableFilter.FullTable)) {
            transaction.addToBackStack("TableListFragment" + TableFilter.FullTable);
        }

        transaction.commit();
    }

    /**
     * Opens the tables left without an open receipt, through TableFilter.EmptyTable.
     */
    public void onEmptyTableClick(View view) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        Fragment newFragment;

        if (AppState.getInstance().getPreferences().getString("key_tableland", "card").equals("list")) {
            newFragment = new TableListFragment(TableFilter.EmptyTable);
        } else {
            newFragment = new TablePlanFragment(TableFilter.EmptyTable);
        }

        transaction.replace(R.id.content_frame, newFragment, "TableListFragment" + TableFilter.EmptyTable);

        if (!hasFragment("TableListFragment" + TableFilter.EmptyTable)) {
            transaction.addToBackStack("TableListFragment" + TableFilter.EmptyTable);
        }

        transaction.commit();
    }

    /**
     * Opens the receipts not tied to a table, through TableFilter.PersonReceipt.
     */
    public void onPersonReceiptClick(View view) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        Fragment newFragment;

        if (AppState.getInstance().getPreferences().getString("key_tableland", "card").equals("list")) {
            newFragment = new TableListFragment(TableFilter.PersonReceipt);
        } else {
            newFragment = new TablePlanFragment(TableFilter.PersonReceipt);
        }

        transaction.replace(R.id.content_frame, newFragment, "TableListFragment" + TableFilter.PersonReceipt);

        if (!hasFragment("TableListFragment" + TableFilter.PersonReceipt)) {
            transaction.addToBackStack("TableListFragment" + TableFilter.PersonReceipt);
        }

        transaction.commit();
    }

    public void onOpenReceiptClick(View view) {
        // Requires the OrderList right; without it a warning dialog is shown and nothing opens.
        if (!AppState.getInstance().hasRight("OrderList")) {
            showMessageDialog(getString(R.string.warning), getString(R.string.ProcessRightException));
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        Fragment newFragment;

        if (AppState.getInstance().getPreferences().getString("key_tableland", "card").equals("list")) {
            newFragment = new TableListFragment(TableFilter.OpenReceiptList);
        } else {
            newFragment = new TablePlanFragment(TableFilter.OpenReceiptList);
        }

        transaction.replace(R.id.content_frame, newFragment, "TableListFragment" + TableFilter.OpenReceiptList);

        if (!hasFragment("TableListFragment" + TableFilter.OpenReceiptList)) {
            transaction.addToBackStack("TableListFragment" + TableFilter.OpenReceiptList);
        }

        transaction.commit();
    }

    public void onNewReceiptClick(View view) {
        // Requires the NamePosReceipt right before asking for a name.
        if (!AppState.getInstance().hasRight("NamePosReceipt")) {
            showMessageDialog(getString(R.string.warning), getString(R.string.ProcessRightException));
            return;
        }

        NameFragment nameFragment = new NameFragment("");
        nameFragment.show(fragmentManager, "nameFragment");
        // The name entered in NameFragment becomes the receipt title. The receipt gets RecId 0,
        // table 0, pax 1, and 103 as the last argument, the value the recount compares
        // getSalesType() against.
        nameFragment.callback = new ResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(Object res) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                transaction.replace(R.id.content_frame, new PosReceiptFragment(0, (String) res, 0, 1, 103), "PosFragment");

                if (!hasFragment("PosFragment")) {
                    transaction.addToBackStack("PosFragment");
                }

                transaction.commit();
            }
        };
    }

    /**
     * Can be called from the Timer thread, because the text and visibility change is posted with
     * runOnUiThread and views are changed only on the UI thread. A count of 0 hides the view
     * (GONE); 4 shows "4" and makes it visible.
     */
    public void setCountText(TextView textView, int count)
    {
        if (textView == null) {
            return;
        }

        requireActivity().runOnUiThread(new TimerTask() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                textView.setText(Integer.toString(count));

                if (count > 0) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        });
    }

    public void onCallTableClick(final View view) {
        // The key_call_table_qr_barcode preference, off by default, chooses camera scanning over
        // the CallTableDialog picker.
        boolean scanQrBarcodes = AppState.getInstance().getPreferences().getBoolean("key_call_table_qr_barcode",
                false);

        if (scanQrBarcodes) {
            try {
                MainActivity activity = (MainActivity) requireActivity();
                // The listener is stored on MainActivity before the scan starts. The cast throws
                // inside the try if the host is a different activity.
                activity.resultListener = new TableCodeListener(this);

                // The scan accepts all code types, uses camera id 0, an empty prompt, a beep and
                // PortraitCaptureActivity with orientation locked.
                IntentIntegrator options = new IntentIntegrator(getActivity());
                options.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                options.setPrompt("");
                options.setCameraId(0);
                options.setOrientationLocked(true);
                options.setBeepEnabled(true);
                options.setCaptureActivity(PortraitCaptureActivity.class);
                options.initiateScan();
            } catch (Exception ex) {
                // Any failure, including the cast above, is only printed; no scan starts and no
                // picker is shown instead.
                ex.printStackTrace();
            }
        } else {
            // The picker receives groupIds. Its callback, TableSelectListener, receives the chosen
            // Erp_Table.
            CallTableDialog dialog = new CallTableDialog(groupIds);
            dialog.show(fragmentManager, "callTableFragment");
            dialog.callback = new TableSelectListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels the task and the timer and purges the queue, so no further recount runs against
        // the destroyed views. The null check makes a second call do nothing.
        if (refreshTimer != null) {
            refreshTask.cancel();
            refreshTimer.cancel();
            refreshTimer.purge();

            refreshTask = null;
            refreshTimer = null;
        }

        // Cleared together with the view, so listeners that navigate after this point have no
        // manager to use.
        fragmentManager = null;
        super.onDestroyView();
    }
}
