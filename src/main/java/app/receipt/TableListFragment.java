/*
 * Shows a list of tables or open POS receipts built from local database queries, and lets the user
 * open, move or merge receipts from it. The TableFilter mode and an optional single table id, both
 * set by a constructor, decide which rows loadReceipts builds: open receipts, the tables of a
 * chosen group, or receipts with sales type 103. onCreateView wires the views, runs loadGroups and
 * loadReceipts for the mode, and may start a timer that reloads from a background thread. The tap
 * handler reads AppState's pending transfer to move a receipt to another table, or else opens
 * PosReceiptFragment, a pax dialog or a per-table list. mergeReceipts folds the items of the
 * listed receipts into one of them.
 */
package app.receipt;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_CurrentAccount;
import com.beltetor.liverest.database.model.entities.Erp_Group;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_Parameter;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.database.model.entities.Erp_PosTransferDetail;
import com.beltetor.liverest.database.model.entities.Erp_Table;

import app.ui.NameListFragment;

import app.common.AppState;
import app.common.DiscountType;
import app.common.ResultListener;
import app.common.TableFilter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.receipt.model.TableInfo;
import app.receipt.model.TableListAdapter;

/**
 * One fragment serves every TableFilter mode: OpenReceiptList (all open receipts, or those of one
 * table when tableId is non-zero), FullTable, EmptyTable and AllTables (tables of a group), and
 * PersonReceipt (open receipts with sales type 103). A constructor must set the mode and tableId
 * before onCreateView, which reads both to pick the title, the header visibility and the first
 * load.
 */
@SuppressLint("ValidFragment")
public class TableListFragment extends NameListFragment {

    /**
     * Adapter over the rows on screen. loadReceipts swaps its tables list on the main thread. It
     * is set to null in onDestroyView, which is why the handlers test it before use.
     */
    private TableListAdapter adapter;
    /**
     * List built by the latest load pass. loadReceipts assigns a fresh list at its start, so while
     * a pass runs this list can be partly filled and differ from adapter.tables. The merge-button
     * checks read its size.
     */
    private List<TableInfo> receipts;
    /**
     * Group whose tables are shown in the table modes; its rec id is passed to loadReceipts. It
     * stays null until loadGroups finds a group, and while it is null the table reloads are
     * skipped.
     */
    private Erp_Group selectedGroup;
    /**
     * Groups offered by the picker, including the extra entry that loadGroups appends after the
     * real ones.
     */
    private List<Erp_Group> groups = new ArrayList<Erp_Group>();
    FragmentManager fragmentManager;
    /**
     * Rec ids of the real groups found by loadGroups. The table modes query all of them when the
     * group id is -1, and OpenReceiptList drops receipts whose table belongs to no group in this
     * list.
     */
    List<Long> groupIds = new ArrayList<>();
    /**
     * Non-zero when this list shows the open receipts of that one table. It enables long-tap
     * selection and the merge button and keeps the refresh timer from being started.
     */
    long tableId = 0;
    /**
     * Static, so taps and long taps on every instance of this fragment share one monitor and are
     * handled one at a time. onDestroyView replaces it with a new object.
     */
    private static Object clickLock = new Object();
    /**
     * Static monitor held for each whole load pass. Like clickLock, it is shared by all instances
     * and replaced in onDestroyView.
     */
    private static Object loadLock = new Object();
    /**
     * Set while a tap is handled. A load pass that ends while it is set keeps its list off the
     * adapter, and the timer skips its reload, so rows don't change under the handler.
     */
    boolean clickBusy = false;
    /**
     * Set in onDestroyView. loadReceipts checks it before each query and returns, and the timer
     * task stops reloading.
     */
    boolean destroyed = false;
    /**
     * True during a load pass; a call that finds it set returns without loading. The finally block
     * in loadReceipts resets it, and so does onResume.
     */
    boolean loading = false;
    /**
     * Created only when key_refreshtime is above zero and no single table is shown, and cancelled
     * in onDestroyView.
     */
    Timer refreshTimer;
    TimerTask refreshTask;
    private Button groupButton;
    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Decides which rows loadReceipts builds and what a tap does. It stays AllTables unless a
     * constructor sets it.
     */
    TableFilter mode = TableFilter.AllTables;
    long lastRefreshTime = 0;

    /**
     * Rebuilds the rows for the current mode from the database and hands them to the adapter.
     * groupId matters only in the table modes, where -1 means every group in groupIds; the other
     * modes pass 0. The method runs on the main thread or on the refresh timer's thread, so the
     * finished list is posted to the main looper when needed. Each receipt row gets its total,
     * guest count, card codes, account title, clock times and a text giving its age.
     */
    private void loadReceipts(final long groupId) {
        synchronized (loadLock) {
            if (loading) {
                return;
            }
            loading = true;
            try {
                // A new list rather than clear(), since adapter.tables may still point at the
                // previous list while this pass fills this one.
                receipts = new ArrayList<TableInfo>();
                // writeFormat is the pattern used to parse the stored receipt time, the update
                // time and AppState's current time. writeFormatTime prints only the hour and
                // minute shown on the row.
                DateFormat writeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                DateFormat writeFormatTime = new SimpleDateFormat("hh:mm", Locale.US);

                // Open receipts with the highest rec id first; when tableId is set, only that
                // table's receipts are read.
                if (mode == TableFilter.OpenReceiptList) {
                    if (destroyed) {
                        return;
                    }

                    // Keeps receipts that are not deleted and not closed and that belong to
                    // department 0 or to the session's department. ifnull makes a null flag count
                    // as 0.
                    String where = "ifnull(IS_DELETED, 0)=0 and (DEPARTMENT_ID = 0 or DEPARTMENT_ID = " + AppState.getInstance().getSession().DepartmentId + ") and ifnull(IS_CLOSED, 0)=0";

                    if (tableId != 0) {
                        where = "ifnull(IS_DELETED, 0)=0 and ifnull(IS_CLOSED, 0)=0 and (DEPARTMENT_ID = 0 or DEPARTMENT_ID = " + AppState.getInstance().getSession().DepartmentId + ") and TABLE_ID=" + String.valueOf(tableId);
                    }

                    List<Erp_Pos> posList = Erp_Pos.find(Erp_Pos.class, where, null, null, "REC_ID DESC", null);

                    for (Erp_Pos pos : posList) {
                        TableInfo receiptInfo = new TableInfo();
                        receiptInfo.setCustomerId(pos.getId());
                        receiptInfo.setReceiptId(pos.getRecId());
                        receiptInfo.setTableId(0);
                        receiptInfo.setTotal(0);
                        receiptInfo.setSelected(false);

                        // Sales type 103 receipts have no table: the explanation goes in the table
                        // number slot, and the row keeps table id 0.
                        if (pos.getSalesType() == 103) {
                            receiptInfo.setTableNo(pos.getExplanation());
                        } else {
                            if (destroyed) {
                                return;
                            }
                            // Looks up the receipt's table for its code and group. If no table row
                            // matches, the receipt is still listed with table id 0 and no table
                            // number.
                            List<Erp_Table> tableRows = Erp_Table.find(Erp_Table.class, "REC_ID=?", Long.toString(pos.getTableId()));
                            Erp_Table table = tableRows.size() > 0 ? tableRows.get(0) : null;
                            if (table != null) {
                                receiptInfo.setTableId(table.getRecId());
                                receiptInfo.setTableNo(table.getTableCode());

                                // When the whole list is shown, a receipt whose table belongs to a
                                // group outside groupIds is skipped; the single-table list keeps
                                // every receipt. groupIds must be filled before this runs, which
                                // onCreateView does by calling loadGroups first.
                                if (pos.getSalesType() != 103 && groupIds.contains(table.getGroupId())) {

                                } else {
                                    if (tableId == 0) {
                                        continue;
                                    }
                                }
                            }
                        }

                        receiptInfo.setEmpty(false);

                        if (destroyed) {
                            return;
                        }

                        // The title is the name of the receipt's current account when a matching
                        // account row exists; otherwise no title is set.
                        List<Erp_CurrentAccount> accounts = Erp_CurrentAccount.find(Erp_CurrentAccount.class, "REC_ID=?", Long.toString(pos.getCurrentAccountId()));

                        if (accounts != null && accounts.size() > 0) {
                            receiptInfo.setTitle(accounts.get(0).getCurrentAccountName());
                        }

                        // The click handler compares the receipt's employee id with the session
                        // employee to decide whether the order may be viewed.
                        receiptInfo.setEmployeeId(pos.getEmployeeId());
                        receiptInfo.setEmployeeName(pos.getEmployeeTitle());
                        receiptInfo.setGuestCount(pos.getPax());
                        // The total was set to 0 just above, so this leaves the receipt's grand
                        // total.
                        receiptInfo.setTotal(receiptInfo.getTotal() + pos.getGrandTotal());
                        receiptInfo.setLoyaltyCode(pos.getLoyalityCardCode());
                        receiptInfo.setFollowCardCode(pos.getTableFollowCardCode());
                        receiptInfo.setExplanation(pos.getExplanation());
                        receiptInfo.setSynced(pos.getIsSync());
                        receiptInfo.setPrinted(pos.getIsPrinted());
                        receiptInfo.setEmpty(false);

                        // Defaults used when parsing fails. The three parses run in order, so a
                        // failure leaves that value and every later one at the device time read
                        // here.
                        Date created = Calendar.getInstance().getTime();
                        Date now = Calendar.getInstance().getTime();
                        Date updated = Calendar.getInstance().getTime();

                        // Example: if the receipt time cannot be parsed, created and now both keep
                        // the device time read just above, the difference is under a minute, and
                        // the row shows 0 with the minutesago text. If only the update time fails,
                        // the date slot shows the device's own hour and minute.
                        try {
                            created = writeFormat.parse(pos.getReceiptDateTime());
                            now = writeFormat.parse(AppState.getInstance().getCurrentDateTime());
                            updated = writeFormat.parse(pos.getUpdatedAt());
                        } catch (ParseException e) {
                            if (null != e.getMessage())
                                Log.e("Hata", "Code : 39, Hata: " + e.toString());

                            e.printStackTrace();
                        }

                        // The date slot gets the hour and minute of the last update, and the time
                        // slot gets the hour and minute the receipt was opened.
                        receiptInfo.setDate(writeFormatTime.format(updated));
                        receiptInfo.setTime(writeFormatTime.format(created));

                        if (created != null) {
                            // Age is measured against AppState's current time, not the device
                            // clock. A receipt time later than that gives a negative difference,
                            // which is shown as 0.
                            long diff = now.getTime() - created.getTime();

                            if (diff < 0) {
                                diff = 0;
                            }

                            long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                            long hours = TimeUnit.MILLISECONDS.toHours(diff);
                            long days = TimeUnit.MILLISECONDS.toDays(diff);

                            // The largest fitting unit is chosen: 45 minutes shows 45 with
                            // minutesago; 90 minutes gives 1 with hoursago, since the hours are
                            // truncated; 30 hours gives 1 with daysago.
                            if (minutes < 60) {
                                receiptInfo.setLastTimeText(minutes + " " + getString(R.string.minutesago));
                            } else if (hours < 24) {
                                receiptInfo.setLastTimeText(hours + " " + getString(R.string.hoursago));
                            } else {
                                receiptInfo.setLastTimeText(days + " " + getString(R.string.daysago));
                            }
                        }

                        receipts.add(receiptInfo);
                    }
                } else if (mode == TableFilter.FullTable || mode == TableFilter.EmptyTable || mode == TableFilter.AllTables) {
                    if (destroyed) {
                        return;
                    }

                    List<Erp_Table> tables;
                    // Example: groupId 7 queries GROUP_ID=7, while -1 with groupIds 3 and 5
                    // queries GROUP_ID In (3, 5).
                    String where = "GROUP_ID=" + groupId;

                    if (groupId == -1) {
                        where = "GROUP_ID In (" + TextUtils.join(", ", groupIds) + ")";
                    }

                    tables = Erp_Table.find(Erp_Table.class, where, null, null, "TABLE_CODE ASC", null);

                    // Each row starts as an empty, synced table with no receipt and changes only
                    // when an open receipt is found for it.
                    for (Erp_Table table : tables) {
                        TableInfo receiptInfo = new TableInfo();
                        receiptInfo.setTableId(table.getRecId());
                        receiptInfo.setCustomerId(0);
                        receiptInfo.setReceiptId(0);
                        receiptInfo.setTotal(0);
                        receiptInfo.setGuestCount(0);
                        receiptInfo.setTableNo(table.getTableCode());
                        receiptInfo.setSynced(true);
                        receiptInfo.setEmpty(true);
                        receiptInfo.setSelected(false);

                        if (destroyed) {
                            return;
                        }

                        // No sort order is given, so for the fields that each receipt overwrites,
                        // the value left on the row follows the query's own order.
                        List<Erp_Pos> posList = Erp_Pos.find(Erp_Pos.class, "ifnull(IS_DELETED, 0)=0 and (DEPARTMENT_ID = 0 or DEPARTMENT_ID = " + AppState.getInstance().getSession().DepartmentId + ") and ifnull(IS_CLOSED, 0)=0 and TABLE_ID=" + table.getRecId());
                        boolean hasReceipt = false;

                        for (Erp_Pos pos : posList) {
                            // EmptyTable only needs to know that a receipt exists, so it stops at
                            // the first one and leaves the row unfilled.
                            if (mode == TableFilter.EmptyTable) {
                                hasReceipt = true;
                                break;
                            }

                            // Each receipt overwrites these, so the row's receipt id is that of
                            // the last receipt seen, while addReceiptId collects them all. The tap
                            // handler uses that count to choose between opening one receipt and
                            // opening the table's receipt list.
                            receiptInfo.setCustomerId(pos.getId());
                            receiptInfo.setReceiptId(pos.getRecId());
                            receiptInfo.addReceiptId(pos.getRecId());

                            if (destroyed) {
                                return;
                            }

                            List<Erp_CurrentAccount> accounts = Erp_CurrentAccount.find(Erp_CurrentAccount.class, "REC_ID=?", Long.toString(pos.getCurrentAccountId()));

                            if (accounts != null && accounts.size() > 0) {
                                // Falls back to the account code when the account name is empty.
                                if (!accounts.get(0).getCurrentAccountName().isEmpty()) {
                                    receiptInfo.setTitle(accounts.get(0).getCurrentAccountName());
                                } else {
                                    receiptInfo.setTitle(accounts.get(0).getCurrentAccountCode());
                                }
                            }

                            receiptInfo.setEmployeeId(pos.getEmployeeId());
                            receiptInfo.setEmployeeName(pos.getEmployeeTitle());
                            // Guest counts and totals add up across the table's receipts: two
                            // receipts with 2 and 3 guests and totals of 40 and 25 give 5 guests
                            // and 65.
                            receiptInfo.setGuestCount(Integer.valueOf(receiptInfo.getGuestCount()) + pos.getPax());
                            receiptInfo.setTotal(receiptInfo.getTotal() + pos.getGrandTotal());
                            receiptInfo.setLoyaltyCode(pos.getLoyalityCardCode());
                            receiptInfo.setFollowCardCode(pos.getTableFollowCardCode());
                            receiptInfo.setExplanation(pos.getExplanation());

                            // Synced starts true and turns false at the first unsynced receipt; it
                            // is not set back to true after that.
                            if (receiptInfo.isSynced()) {
                                receiptInfo.setSynced(pos.getIsSync());
                            }

                            // Printed, once any receipt sets it true, is not set back to false.
                            if (!receiptInfo.isPrinted()) {
                                receiptInfo.setPrinted(pos.getIsPrinted());
                            }

                            receiptInfo.setEmpty(false);

                            Date created = Calendar.getInstance().getTime();
                            Date now = Calendar.getInstance().getTime();
                            Date updated = Calendar.getInstance().getTime();

                            try {
                                created = writeFormat.parse(pos.getReceiptDateTime());
                                now = writeFormat.parse(AppState.getInstance().getCurrentDateTime());
                                updated = writeFormat.parse(pos.getUpdatedAt());
                            } catch (ParseException e) {
                                if (null != e.getMessage())
                                    Log.e("Hata", "Code : 40, Hata: " + e.toString());

                                e.printStackTrace();
                            }

                            receiptInfo.setDate(writeFormatTime.format(updated));
                            receiptInfo.setTime(writeFormatTime.format(created));

                            if (created != null) {
                                long diff = now.getTime() - created.getTime();

                                if (diff < 0) {
                                    diff = 0;
                                }

                                long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                                long hours = TimeUnit.MILLISECONDS.toHours(diff);
                                long days = TimeUnit.MILLISECONDS.toDays(diff);

                                if (minutes < 60) {
                                    receiptInfo.setLastTimeText(minutes + " " + getString(R.string.minutesago));
                                } else if (hours < 24) {
                                    receiptInfo.setLastTimeText(hours + " " + getString(R.string.hoursago));
                                } else {
                                    receiptInfo.setLastTimeText(days + " " + getString(R.string.daysago));
                                }
                            }

                            // FullTable adds the row when its first receipt is seen. Later
                            // receipts keep updating the same object, which is already in the
                            // list, so its totals still add up. Tables without receipts never
                            // reach this line.
                            if (receiptInfo.getReceiptIds().size() == 1 && mode != TableFilter.AllTables)
                                receipts.add(receiptInfo);

                            hasReceipt = true;
                        }

                        // EmptyTable adds only tables with no open receipt; AllTables adds every
                        // table after its receipts have been folded in.
                        if ((mode == TableFilter.EmptyTable && !hasReceipt) || mode == TableFilter.AllTables) {
                            receipts.add(receiptInfo);
                        }
                    }
                } else if (mode == TableFilter.PersonReceipt) {
                    List<Erp_Pos> posList;

                    if (destroyed) {
                        return;
                    }

                    int currentDepartmentId = AppState.getInstance().getSession().DepartmentId;
                    posList = Erp_Pos.find(Erp_Pos.class, "ifnull(IS_DELETED, 0)=0 and (DEPARTMENT_ID = 0 or DEPARTMENT_ID = " + currentDepartmentId + ") and ifnull(IS_CLOSED, 0)=0 and SALES_TYPE=103", null, null, "REC_ID DESC", null);

                    for (Erp_Pos pos : posList) {
                        TableInfo receiptInfo = new TableInfo();
                        receiptInfo.setCustomerId(pos.getId());
                        receiptInfo.setReceiptId(pos.getRecId());
                        receiptInfo.setTableId(0);
                        receiptInfo.setTotal(0);
                        receiptInfo.setSelected(false);
                        // The explanation fills the table number slot, and the tap handler passes
                        // it as the label of the receipt screen.
                        receiptInfo.setTableNo(pos.getExplanation());
                        receiptInfo.setEmpty(false);

                        if (destroyed) {
                            return;
                        }

                        List<Erp_CurrentAccount> accounts = Erp_CurrentAccount.find(Erp_CurrentAccount.class, "REC_ID=?", Long.toString(pos.getCurrentAccountId()));

                        if (accounts != null && accounts.size() > 0) {
                            receiptInfo.setTitle(accounts.get(0).getCurrentAccountName());
                        }

                        receiptInfo.setEmployeeId(pos.getEmployeeId());
                        receiptInfo.setEmployeeName(pos.getEmployeeTitle());
                        receiptInfo.setGuestCount(pos.getPax());
                        receiptInfo.setTotal(receiptInfo.getTotal() + pos.getGrandTotal());
                        receiptInfo.setLoyaltyCode(pos.getLoyalityCardCode());
                        receiptInfo.setFollowCardCode(pos.getTableFollowCardCode());
                        receiptInfo.setExplanation(pos.getExplanation());
                        receiptInfo.setSynced(pos.getIsSync());
                        receiptInfo.setPrinted(pos.getIsPrinted());
                        receiptInfo.setEmpty(false);

                        Date created = Calendar.getInstance().getTime();
                        Date now = Calendar.getInstance().getTime();
                        Date updated = Calendar.getInstance().getTime();

                        try {
                            created = writeFormat.parse(pos.getReceiptDateTime());
                            now = writeFormat.parse(AppState.getInstance().getCurrentDateTime());
                            updated = writeFormat.parse(pos.getUpdatedAt());
                        } catch (ParseException e) {
                            if (null != e.getMessage())
                                Log.e("Hata", "Code : 41, Hata: " + e.toString());

                            e.printStackTrace();
                        }

                        receiptInfo.setDate(writeFormatTime.format(updated));
                        receiptInfo.setTime(writeFormatTime.format(created));

                        if (created != null) {
                            long diff = now.getTime() - created.getTime();

                            if (diff < 0) {
                                diff = 0;
                            }

                            long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                            long hours = TimeUnit.MILLISECONDS.toHours(diff);
                            long days = TimeUnit.MILLISECONDS.toDays(diff);

                            if (minutes < 60) {
                                receiptInfo.setLastTimeText(minutes + " " + getString(R.string.minutesago));
                            } else if (hours < 24) {
                                receiptInfo.setLastTimeText(hours + " " + getString(R.string.hoursago));
                            } else {
                                receiptInfo.setLastTimeText(days + " " + getString(R.string.daysago));
                            }
                        }

                        receipts.add(receiptInfo);
                    }
                }

                // Rows that are built but not handed over once the view has been destroyed.
                if (destroyed) {
                    return;
                }

                if (receipts != null && adapter != null) {
                    // While a tap is being handled, the new list is not handed over, and the
                    // adapter keeps its current rows until a later pass.
                    if (!clickBusy) {
                        // The ListView must see its data change on the main thread together with
                        // notifyDataSetChanged, so a timer load posts the list swap and the
                        // notification to the main looper.
                        List<TableInfo> loaded = receipts;
                        // The runnable captures the finished list in a local variable, so it hands
                        // over this pass's rows even if receipts is reassigned before it runs.
                        Runnable handOver = () -> {
                            if (adapter != null) {
                                adapter.tables = loaded;
                                refreshAdapter();
                            }
                        };

                        // On the main thread, as during onCreateView, the swap happens at once;
                        // from the timer thread it is posted instead.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            handOver.run();
                        } else {
                            new Handler(Looper.getMainLooper()).post(handOver);
                        }
                    }
                }

                // Stops the pull-to-refresh spinner after a pass that ran to the end; an early
                // return skips this step.
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            } catch (Exception ex) {
                // Any failure while building rows is printed and swallowed, and the finally block
                // still clears loading.
                ex.printStackTrace();
            } finally {
                // Also after a return above, so the next load is let through.
                loading = false;
            }

            // Only asks the runtime for a collection, and only once the pass is over.
            System.gc();
        }
    }

    /**
     * Reads the company's groups for the session department into groups and groupIds. When the
     * header is shown, it then selects a group and loads that group's tables. With no session it
     * returns without changing anything.
     */
    private void loadGroups() {
        if (AppState.getInstance().getSession() == null) {
            return;
        }

        int companyId = AppState.getInstance().getSession().CompanyId;
        int currentDepartmentId = AppState.getInstance().getSession().DepartmentId;

        // Groups of the company that belong to department 0 or to the session department, lowest
        // rec id first; the first one becomes the default selection.
        groups = Erp_Group.find(Erp_Group.class, "COMPANY_ID = " + companyId + " and (DEPARTMENT_ID = 0 or DEPARTMENT_ID=" + currentDepartmentId + ")", null, null, "REC_ID ASC", null);

        if (groups.size() > 0) {
            selectedGroup = groups.get(0);

            for (Erp_Group group : groups) {
                groupIds.add(group.getRecId());
            }

            // An extra picker entry, appended after the real groups and built with -1 as its first
            // value. loadReceipts reads a group id of -1 as every group in groupIds. The entry's
            // id is set to 0.
            Erp_Group group = new Erp_Group(-1, "Tümü", "Tümü", 0, 0, "");
            group.setId(Long.valueOf(0));

            groups.add(group);
        }

        // With the header hidden (open-receipt and person modes), this call only fills groupIds;
        // no group is chosen and nothing is loaded here. Without any group the table modes load
        // nothing, as on a refresh.
        if (headerLayout.getVisibility() != LinearLayout.GONE && selectedGroup != null) {
            // AppState's lastSyncTime holds the id of the group last chosen in the picker. A
            // stored 0 is not searched for, so after the entry with id 0 has been chosen, the next
            // view starts on the first group again; a stored id with no match also keeps the first
            // group.
            if (AppState.getInstance().getLastSyncTime() != 0) {
                for (Erp_Group group : groups) {
                    if (group.getId() == AppState.getInstance().getLastSyncTime()) {
                        selectedGroup = group;
                        break;
                    }
                }
            }

            groupButton.setText(selectedGroup.getGroupCode());
            loadReceipts(selectedGroup.getRecId());
        }
    }

    /**
     * Copies the items of other receipts into one destination receipt, then marks the sources
     * deleted and saves everything. With all false, the destination is the first selected row and
     * only the selected rows are sources. With all true, the destination is the first row and
     * every other row is a source. The fragment is then left through onBackPressed, even when no
     * destination was found.
     */
    private void mergeReceipts(boolean all) {
        Erp_Pos destinationPos = null;
        Erp_InventoryReceipt destinationReceipt = null;

        List<Erp_InventoryReceiptItem> destinationReceiptItems = new ArrayList<>();
        List<Erp_Pos> posToSave = new ArrayList<>();
        List<Erp_InventoryReceipt> receiptsToSave = new ArrayList<>();
        List<Erp_InventoryReceiptItem> itemsToSave = new ArrayList<>();
        List<Erp_PosTransferDetail> transferToSave = new ArrayList<>();

        if (!all) {
            for (TableInfo receiptInfo : adapter.tables) {
                if (receiptInfo.isSelected()) {
                    destinationPos = Erp_Pos.findById(Erp_Pos.class, receiptInfo.getCustomerId());
                    long receiptId = receiptInfo.getReceiptId();
                    // The items of a POS receipt belong to its newest inventory receipt, which is
                    // found by POS_RECEIPT_ID with a limit of one.
                    List<Erp_InventoryReceipt> destinationReceipts = Erp_InventoryReceipt.find(Erp_InventoryReceipt.class, "POS_RECEIPT_ID=" + receiptId, null, null, "REC_ID Desc", "1");
                    destinationReceipt = destinationReceipts.size() > 0 ? destinationReceipts.get(0) : null;

                    if (destinationReceipt != null) {
                        long parentId = destinationReceipt.getRecId();
                        // Loaded only so that the copies are numbered after the destination's
                        // existing items.
                        destinationReceiptItems = Erp_InventoryReceiptItem.find(Erp_InventoryReceiptItem.class, "ifnull(IS_DELETE, 0)=0 and ifnull(IS_DELETE, 0)=0 and INVENTORY_RECEIPT_ID=" + parentId, null, null, "ENTRY_COUNT Asc, ITEM_ORDER_NO Asc", null);
                    }

                    break;
                }
            }
        } else {
            // In all mode the loop breaks after one row in every case, so the first row becomes
            // the destination.
            for (TableInfo receiptInfo : adapter.tables) {
                destinationPos = Erp_Pos.findById(Erp_Pos.class, receiptInfo.getCustomerId());
                long receiptId = receiptInfo.getReceiptId();
                List<Erp_InventoryReceipt> destinationReceipts = Erp_InventoryReceipt.find(Erp_InventoryReceipt.class, "POS_RECEIPT_ID=" + receiptId, null, null, "REC_ID Desc", "1");
                destinationReceipt = destinationReceipts.size() > 0 ? destinationReceipts.get(0) : null;

                if (destinationReceipt != null) {
                    long parentId = destinationReceipt.getRecId();
                    destinationReceiptItems = Erp_InventoryReceiptItem.find(Erp_InventoryReceiptItem.class, "ifnull(IS_DELETE, 0)=0 and ifnull(IS_DELETE, 0)=0 and INVENTORY_RECEIPT_ID=" + parentId, null, null, "ENTRY_COUNT Asc, ITEM_ORDER_NO Asc", null);
                }

                break;
            }
        }

        // Both the destination POS record and its inventory receipt must exist; otherwise nothing
        // is changed or saved.
        if (destinationPos != null && destinationReceipt != null) {
            // Nothing is saved before the end, so the ids handed out run on across the sources.
            long destinationItemId = -1000;
            for (TableInfo receiptInfo : adapter.tables) {
                // Skips the destination row itself by comparing the row's receipt id with the
                // destination's rec id.
                if (receiptInfo.getReceiptId() == destinationPos.getRecId()) {
                    continue;
                }

                if (!all && !receiptInfo.isSelected()) {
                    continue;
                }

                // A source without a POS record or without an inventory receipt is left untouched,
                // and its guests are not added to the destination.
                Erp_Pos sourcePos = Erp_Pos.findById(Erp_Pos.class, receiptInfo.getCustomerId());
                long receiptId = receiptInfo.getReceiptId();
                List<Erp_InventoryReceipt> sourceReceipts = Erp_InventoryReceipt.find(Erp_InventoryReceipt.class, "POS_RECEIPT_ID=" + receiptId, null, null, "REC_ID Desc", "1");
                Erp_InventoryReceipt sourceReceipt = sourceReceipts.size() > 0 ? sourceReceipts.get(0) : null;

                if (sourcePos != null && sourceReceipt != null) {
                    List<Erp_InventoryReceiptItem> items;

                    // new local items take negative ids below the lowest one already in use
                    items = Erp_InventoryReceiptItem.find(Erp_InventoryReceiptItem.class, "REC_ID < 0", null, null, "REC_ID ASC", "1");

                    long parentId;
                    // When no negative id is in use, the first copy gets -1010. Otherwise, if the
                    // lowest id is -1040, the first copy gets -1050 and its sub items get -1060,
                    // -1070 and so on. A later source goes on below the ids of the earlier ones.
                    if (items != null && items.size() > 0) {
                        destinationItemId = Math.min(destinationItemId, items.get(0).getRecId());
                    }

                    parentId = sourceReceipt.getRecId();
                    // Only top-level items, those of ITEM_TYPE 1, are read here. Their children
                    // are fetched for each item next, so each child is copied once, under its
                    // parent.
                    items = Erp_InventoryReceiptItem.find(Erp_InventoryReceiptItem.class, "ifnull(ITEM_TYPE, 0) = 1 and ifnull(IS_DELETE, 0)=0 and ifnull(IS_DELETED, 0)=0 and INVENTORY_RECEIPT_ID=" + parentId, null, null, "ENTRY_COUNT Asc, ITEM_ORDER_NO Asc", null);

                    for (Erp_InventoryReceiptItem item : items) {
                        Erp_InventoryReceiptItem destinationItem;

                        long itemId = item.getRecId();
                        // Children are items of type 12 or 13 whose PARENT_ITEM_ID is this item,
                        // kept in entry order.
                        List<Erp_InventoryReceiptItem> childItems = Erp_InventoryReceiptItem.find(Erp_InventoryReceiptItem.class, "(ifnull(ITEM_TYPE, 0) = 12 or ifnull(ITEM_TYPE, 0) = 13) and ifnull(IS_DELETE, 0)=0 and ifnull(IS_DELETED, 0)=0 and PARENT_ITEM_ID=" + itemId, null, null, "ENTRY_COUNT Asc, ITEM_ORDER_NO Asc", null);

                        if (childItems.size() > 0) {
                            // Attached to the source item so the code below can copy them after
                            // their parent.
                            item.ReceiptItems = childItems.toArray(new Erp_InventoryReceiptItem[childItems.size()]);
                        }

                        // Each copy takes the next id, 10 lower, for parents and children alike,
                        // so from the default start a parent with two children uses -1010, -1020
                        // and -1030.
                        destinationItemId -= 10;

                        // The copy belongs to the destination inventory receipt, takes the
                        // destination's complimentary type and its three flags, is credited to the
                        // session employee, and gets destinationReceiptItems.size() + 1 as its
                        // running number: with 4 destination items the first copy gets 5.
                        // Quantities, prices, VAT, totals and texts come from the source item.
                        destinationItem = new Erp_InventoryReceiptItem(
                                destinationItemId,
                                destinationReceipt.getRecId(),
                                item.getItemType(),
                                destinationPos.getComplimentaryType(),
                                0,
                                0,
                                destinationReceiptItems.size() + 1,
                                item.getEntryCount(),
                                item.getInventoryId(),
                                item.getUnitId(),
                                AppState.getInstance().getSession().EmployeeId,
                                item.getQuantity(),
                                item.getOpeningQuantity(),
                                item.getLotQuantity(),
                                item.getReturnedQuantity(),
                                item.getCalcType(),
                                item.getUnitPrice(),
                                item.getPreviousCostPrice(),
                                item.getForexUnitPrice(),
                                item.getForexId(),
                                item.getVatIncluded(),
                                item.getVatRate(),
                                item.getVatAmount(),
                                item.getVatBaseAmount(),
                                item.getDiscountsTotal(),
                                item.getItemTotal(),
                                item.getExplanation(),
                                item.getExplanationCode(),
                                item.getIsComplimentary(),
                                destinationPos.getComplimentaryType() == DiscountType.Free.getCode(),
                                destinationPos.getComplimentaryType() == DiscountType.Return.getCode(),
                                destinationPos.getComplimentaryType() == DiscountType.Destroy.getCode(),
                                item.getInsertedAt(),
                                item.getUpdatedAt(),
                                false,
                                false,
                                item.getIsTrasnfered(),
                                true,
                                item.getIsSetMenu(),
                                item.getIsChecked());

                        // Adding the copy to destinationReceiptItems advances that running number.
                        // Only the totals of top-level items are added to the destination's grand
                        // total.
                        destinationReceiptItems.add(destinationItem);
                        itemsToSave.add(destinationItem);
                        destinationPos.setGrandTotal(destinationPos.getGrandTotal() + destinationItem.getItemTotal());

                        if (item.ReceiptItems != null && item.ReceiptItems.length > 0) {
                            List<Erp_InventoryReceiptItem> subItems = new ArrayList<>();

                            for (Erp_InventoryReceiptItem subItem : item.ReceiptItems) {
                                destinationItemId -= 10;

                                // A child copy passes its parent copy's rec id where top-level
                                // copies pass 0, and it takes the parent copy's employee. Its calc
                                // type and prices are read from the parent source item, and its
                                // quantities, VAT and total from the child itself.
                                Erp_InventoryReceiptItem destinationSubItem = new Erp_InventoryReceiptItem(
                                        destinationItemId,
                                        destinationReceipt.getRecId(),
                                        subItem.getItemType(),
                                        destinationPos.getComplimentaryType(),
                                        destinationItem.getRecId(),
                                        0,
                                        destinationReceiptItems.size() + 1,
                                        subItem.getEntryCount(),
                                        subItem.getInventoryId(),
                                        subItem.getUnitId(),
                                        destinationItem.getEmployeeId(),
                                        subItem.getQuantity(),
                                        subItem.getOpeningQuantity(),
                                        subItem.getLotQuantity(),
                                        subItem.getReturnedQuantity(),
                                        item.getCalcType(),
                                        item.getUnitPrice(),
                                        item.getPreviousCostPrice(),
                                        item.getForexUnitPrice(),
                                        item.getForexId(),
                                        subItem.getVatIncluded(),
                                        subItem.getVatRate(),
                                        subItem.getVatAmount(),
                                        subItem.getVatBaseAmount(),
                                        subItem.getDiscountsTotal(),
                                        subItem.getItemTotal(),
                                        subItem.getExplanation(),
                                        subItem.getExplanationCode(),
                                        subItem.getIsComplimentary(),
                                        destinationPos.getComplimentaryType() == DiscountType.Free.getCode(),
                                        destinationPos.getComplimentaryType() == DiscountType.Return.getCode(),
                                        destinationPos.getComplimentaryType() == DiscountType.Destroy.getCode(),
                                        subItem.getInsertedAt(),
                                        subItem.getUpdatedAt(),
                                        false,
                                        false,
                                        subItem.getIsTrasnfered(),
                                        true,
                                        false,
                                        subItem.getIsChecked());

                                destinationReceiptItems.add(destinationSubItem);
                                itemsToSave.add(destinationSubItem);
                                subItems.add(destinationSubItem);

                                // The source child is marked deleted and unsynced and is saved
                                // along with the copies, rather than removed.
                                subItem.setIsDeleted(true);
                                subItem.setIsSync(false);
                                itemsToSave.add(subItem);
                            }

                            // The copy also keeps its own children on it in memory.
                            destinationItem.ReceiptItems = subItems.toArray(new Erp_InventoryReceiptItem[subItems.size()]);
                        }

                        // The source item, like its children, is only marked deleted and unsynced.
                        item.setIsDeleted(true);
                        item.setIsSync(false);

                        itemsToSave.add(item);

                        // For an item that was transferred, its transfer history rows are found by
                        // NEW_INVENTORY_RECEIPT_ITEM_ID. They are copied to point at the
                        // destination POS record, its table and the copied item, keeping the old
                        // receipt, table and item values.
                        if (item.getIsTrasnfered()) {
                            List<Erp_PosTransferDetail> transferDetails = Erp_PosTransferDetail.find(Erp_PosTransferDetail.class, "NEW_INVENTORY_RECEIPT_ITEM_ID=" + itemId);

                            for (Erp_PosTransferDetail transferDetail : transferDetails) {
                                // The first value is destinationItemId as it stands now, the last
                                // id handed out: the copy's own id, or the id of its last child if
                                // it has children.
                                Erp_PosTransferDetail transferDetailItem = new Erp_PosTransferDetail(destinationItemId,
                                        transferDetail.getTransferType(),
                                        transferDetail.getTransferDate(),
                                        transferDetail.getOldPosReceiptId(),
                                        transferDetail.getOldTableId(),
                                        transferDetail.getOldInventoryReceiptItemId(),
                                        destinationItem.getEmployeeId(),
                                        destinationPos.getRecId(),
                                        destinationPos.getTableId(),
                                        destinationItem.getRecId(),
                                        destinationItem.getEmployeeId(),
                                        "",
                                        String.valueOf(Calendar.getInstance().getTime()),
                                        false);

                                transferToSave.add(transferDetailItem);
                            }
                        }
                    }

                    // Sources are marked unsynced, their POS records are also flagged deleted, and
                    // their guests are added to the destination.
                    sourceReceipt.setIsSync(false);
                    receiptsToSave.add(sourceReceipt);

                    sourcePos.setIsSync(false);
                    sourcePos.setIsDeleted(true);

                    destinationPos.setPax(destinationPos.getPax() + sourcePos.getPax());

                    posToSave.add(sourcePos);
                }
            }

            // The destination records are queued after the sources, with the grand total and guest
            // count built up above.
            destinationReceipt.setIsSync(false);
            destinationPos.setIsSync(false);

            receiptsToSave.add(destinationReceipt);
            posToSave.add(destinationPos);

            // Saving runs through items, inventory receipts, transfer details and then POS
            // records, each save under AppState.sharedLock with the returned id stored back.
            // Records without a unique id get a random UUID first; transfer details are saved
            // without one.
            for (Erp_InventoryReceiptItem item : itemsToSave) {
                if (null == item.getUniqueId() || item.getUniqueId().isEmpty()) {
                    item.setUniqueId(UUID.randomUUID().toString());
                }

                synchronized (AppState.sharedLock) {
                    item.setId(item.save());
                }
            }

            for (Erp_InventoryReceipt receipt : receiptsToSave) {
                if (null == receipt.getUniqueId() || receipt.getUniqueId().isEmpty()) {
                    receipt.setUniqueId(UUID.randomUUID().toString());
                }

                synchronized (AppState.sharedLock) {
                    receipt.setId(receipt.save());
                }
            }

            for (Erp_PosTransferDetail transferDetail : transferToSave) {
                synchronized (AppState.sharedLock) {
                    transferDetail.setId(transferDetail.save());
                }
            }

            for (Erp_Pos pos : posToSave) {
                if (null == pos.getUniqueId() || pos.getUniqueId().isEmpty()) {
                    pos.setUniqueId(UUID.randomUUID().toString());
                }

                synchronized (AppState.sharedLock) {
                    pos.setId(pos.save());
                }
            }
        }

        // Leaves the list after the merge attempt, whether or not anything was merged.
        requireActivity().onBackPressed();
    }

    /**
     * Shows TableGroupFragment with the current groups. The listener is attached after show and
     * runs when a group is picked.
     */
    private void setupGroupPicker() {
        TableGroupFragment groupSelector = new TableGroupFragment(groups);
        groupSelector.show(fragmentManager, "tableGroupFragment");

        groupSelector.listener = new ResultListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Object param) {
                selectedGroup = (Erp_Group) param;
                // The picked group's id is stored through setLastSyncTime, so loadGroups restores
                // it the next time the view is built.
                AppState.getInstance().setLastSyncTime(selectedGroup.getId());
                groupButton.setText(selectedGroup.getGroupCode());
                loadReceipts(selectedGroup.getRecId());
            }
        };
    }

    /**
     * Redraws the rows from adapter.tables, and does nothing once the adapter is gone.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Swipe-to-refresh handler that chooses the reload for the current mode and tableId. A table
     * mode with no selected group loads nothing.
     */
    private void reloadReceipts() {
        vibrate();

        if (mode == TableFilter.OpenReceiptList) {
            loadReceipts(0);
        }

        if (tableId != 0) {
            loadReceipts(0);
        } else {
            if (mode == TableFilter.FullTable || mode == TableFilter.EmptyTable || mode == TableFilter.AllTables) {
                if (selectedGroup != null) {
                    loadReceipts(selectedGroup.getRecId());
                }
            } else if (mode == TableFilter.PersonReceipt) {
                loadReceipts(0);
            }
        }
    }

    /**
     * Opens the group picker after the tap vibration.
     */
    private void onGroupButtonClick(View view) {
        vibrate();
        setupGroupPicker();
    }

    /**
     * Confirm-dialog callback: only the positive button starts the merge, here of the selected
     * rows only.
     */
    private void onMergeConfirm(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            mergeReceipts(false);
        }
    }

    /**
     * Confirm-dialog callback: only the positive button starts the merge of every row in the list.
     */
    private void onMergeAllConfirm(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            mergeReceipts(true);
        }
    }

    /**
     * Needs the JoinTable right. Two or more selected rows ask to merge those rows, exactly one
     * selected row shows a warning, and no selected row asks to merge every row.
     */
    private void onMergeClick(View view) {
        if (!AppState.getInstance().hasRight("JoinTable")) {
            showMessageDialog(getString(R.string.warning), getString(R.string.ProcessRightException));
            return;
        }

        vibrate();

        boolean exist = false;
        List<TableInfo> selectedTables = new ArrayList<>();

        for (TableInfo receiptInfo : adapter.tables) {
            if (receiptInfo.isSelected()) {
                selectedTables.add(receiptInfo);
                exist = true;
            }
        }

        if (exist) {
            if (selectedTables.size() < 2) {
                showMessageDialog(getContext().getString(R.string.warning), getContext().getString(R.string.margeReceiptWarning));
                return;
            }

            showConfirmDialog(getContext().getString(R.string.warning), getContext().getString(R.string.margeReceiptQuestion), (dialog, which) -> onMergeConfirm(dialog, which));
        } else {
            showConfirmDialog(getContext().getString(R.string.warning), getContext().getString(R.string.margeAllReceiptQuestion), (dialog, which) -> onMergeAllConfirm(dialog, which));
        }
    }

    /**
     * Drops the pending transfer held in AppState, hides the cancel button, and
     * shows the merge button again when the single-table conditions hold.
     */
    private void onCancelTransferClick(Button btnCancelTransferandMarge, Button btnMargeReceipt, View view) {
        vibrate();

        AppState.getInstance().setPendingTransfer(null);
        btnCancelTransferandMarge.setVisibility(Button.GONE);

        if (tableId != 0 && receipts.size() > 1 && AppState.getInstance().getPendingTransfer() == null) {
            btnMargeReceipt.setVisibility(Button.VISIBLE);
        }
    }

    /**
     * Clears all three flags on resume, so a tap or load cut off before the pause cannot block the
     * list.
     */
    @Override
    public void onResume() {
        super.onResume();

        loading = false;
        clickBusy = false;
        destroyed = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Header row with the group button. It is hidden in OpenReceiptList, PersonReceipt and
     * single-table lists, and loadGroups only selects and loads a group while it is visible.
     */
    LinearLayout headerLayout;

    /**
     * Inflates the list and wires the tap, long-tap, refresh and button handlers, then sets the
     * title and header and runs the first load for the mode. loadGroups runs before loadReceipts
     * so that groupIds is filled for the OpenReceiptList filter. The refresh timer is started
     * last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_table_list, container, false);

        destroyed = false;
        // The activity's support fragment manager hosts every screen and dialog opened from this
        // list.
        fragmentManager = requireActivity().getSupportFragmentManager();

        receipts = new ArrayList<TableInfo>();

        headerLayout = rootView.findViewById(R.id.linearListHeader);
        Button btnMargeReceipt = rootView.findViewById(R.id.btnMargeReceipt);
        Button btnCancelTransferandMarge = rootView.findViewById(R.id.btnCancelTransferandMarge);

        // Starts on an empty list. The first load runs on the main thread, so it swaps
        // adapter.tables at once.
        adapter = new TableListAdapter(getContext(), receipts);

        listView = rootView.findViewById(R.id.lvListView);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public synchronized void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Held on the shared static lock, so taps are handled one at a time.
                synchronized (clickLock) {
                    if (adapter == null || adapter.tables == null) {
                        return;
                    }

                    // adapter.tables can have been replaced by a load since the tap, so the
                    // position is checked against the current list.
                    if (adapter.tables.size() <= position || position < 0) {
                        return;
                    }

                    vibrate();
                    // Each return below clears clickBusy, and so does the end of the handler, so
                    // timer reloads and list swaps are held back while this tap decides what to
                    // open.
                    clickBusy = true;

                    TableInfo receiptInfo = adapter.getItem(position);
                    Objects.requireNonNull(receiptInfo);

                    // When the whole list is shown, a non-empty row with a table is first re-read
                    // from the database. The open receipt with the highest rec id becomes the
                    // row's receipt, and all of them are collected again, so the counts used below
                    // are current. A table with no open receipt left turns the row empty.
                    if (!receiptInfo.isEmpty() && receiptInfo.getTableId() != 0 && tableId == 0) {
                        int currentDepartmentId = AppState.getInstance().getSession().DepartmentId;
                        long currentTableId = receiptInfo.getTableId();
                        List<Erp_Pos> posList = Erp_Pos.find(Erp_Pos.class, "ifnull(IS_DELETED, 0)=0 and ifnull(IS_CLOSED, 0)=0 and (DEPARTMENT_ID = 0 or DEPARTMENT_ID = " + currentDepartmentId + ") and TABLE_ID=" + currentTableId, null, null, "REC_ID Desc", null);

                        if (posList.size() > 0) {
                            receiptInfo.setReceiptId(posList.get(0).getRecId());
                            receiptInfo.setCustomerId(posList.get(0).getId());
                            receiptInfo.clearReceiptIds();
                            receiptInfo.setEmpty(false);

                            for (Erp_Pos pos : posList) {
                                receiptInfo.addReceiptId(pos.getRecId());
                            }
                        } else {
                            receiptInfo.setReceiptId(0);
                            receiptInfo.setCustomerId(0);
                            receiptInfo.clearReceiptIds();
                            receiptInfo.setEmpty(true);
                        }

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // has right for see other person order.
                    if (!receiptInfo.isEmpty()) {
                        if (receiptInfo.getEmployeeId() != AppState.getInstance().getSession().EmployeeId && !AppState.getInstance().hasRight("SeeOtherPersonOrder")) {
                            showMessageDialog(getString(R.string.warning), getString(R.string.SeeOtherPersonOrderException));
                            clickBusy = false;
                            return;
                        }
                    }

                    // Once any row is selected, taps only change the selection: tapping a selected
                    // row clears it, and tapping another row adds it. Selection starts with a long
                    // tap.
                    if (receiptInfo.isSelected()) {
                        receiptInfo.setSelected(false);

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        clickBusy = false;
                        return;
                    } else {
                        boolean exist = false;

                        for (TableInfo receiptInfoItem : adapter.tables) {
                            if (receiptInfoItem.isSelected()) {
                                exist = true;
                                break;
                            }
                        }

                        if (exist) {
                            receiptInfo.setSelected(true);

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            clickBusy = false;
                            return;
                        }
                    }

                    // OpenReceiptList: a pending, unlocked move of type 1 puts the whole receipt
                    // on the tapped row's table; otherwise the tapped receipt opens.
                    if (mode == TableFilter.OpenReceiptList) {
                        // TRANSFER //////////////////////////////////////////////////////////////////////////////////////////////////
                        // CHECK THE RECEIPT IS TRANSFERRED.
                        if (AppState.getInstance().getPendingTransfer() != null && !AppState.getInstance().getPendingTransfer().isLocked()) {
                            // THE CURRENT RECEIPT IS TRANSFERRED.
                            if (AppState.getInstance().getPendingTransfer().getTransferType() == 1) {
                                // The target must be a table, so rows without one (table id 0) are
                                // refused.
                                if (receiptInfo.getTableId() == 0) {
                                    showMessageDialog(getString(R.string.warning), getString(R.string.transferOpenReceipt));
                                    clickBusy = false;
                                    return;
                                }

                                if (AppState.getInstance().getPendingTransfer().getPos().getTableId() == receiptInfo.getTableId()) {
                                    showMessageDialog(getString(R.string.warning), getString(R.string.transferWarning));
                                    clickBusy = false;
                                    return;
                                }

                                if (AppState.getInstance().getPendingTransfer().getPos().getTableId() != receiptInfo.getTableId()) {
                                    Erp_Pos pos = AppState.getInstance().getPendingTransfer().getPos();
                                    Erp_InventoryReceipt receipt = AppState.getInstance().getPendingTransfer().getReceipt();

                                    // If the pending transfer lacks its POS record or inventory
                                    // receipt, nothing is moved and the tapped receipt opens
                                    // instead.
                                    if (pos != null && receipt != null) {
                                        long oldTableId = pos.getTableId();
                                        long newTableId = receiptInfo.getTableId();
                                        String date = String.valueOf(Calendar.getInstance().getTime());

                                        // History record of type 1 with -1010 as its first value,
                                        // going from the old table to the new one, naming the
                                        // receipt's employee and the session employee.
                                        Erp_PosTransferDetail transferDetail = new Erp_PosTransferDetail(-1010, 1, date, pos.getRecId(), oldTableId, 0,
                                                pos.getEmployeeId(),
                                                pos.getRecId(),
                                                newTableId,
                                                0,
                                                AppState.getInstance().getSession().EmployeeId,
                                                "",
                                                String.valueOf(Calendar.getInstance().getTime()),
                                                false);

                                        // The move itself: the receipt takes the new table and
                                        // sales type 100 and is flagged unsynced. Then the POS
                                        // record, the inventory receipt and the history record are
                                        // saved, in that order, under the shared lock.
                                        pos.setTableId(receiptInfo.getTableId());
                                        pos.setSalesType(100);
                                        pos.setIsSync(false);

                                        synchronized (AppState.sharedLock) {
                                            pos.setId(pos.save());
                                        }

                                        receipt.setIsSync(false);

                                        synchronized (AppState.sharedLock) {
                                            receipt.setId(receipt.save());
                                        }

                                        synchronized (AppState.sharedLock) {
                                            transferDetail.setId(transferDetail.save());
                                        }

                                        // Clearing the pending transfer ends it, so the
                                        // cancel button is hidden and the list is reloaded to show
                                        // the move.
                                        AppState.getInstance().setPendingTransfer(null);

                                        btnCancelTransferandMarge.setVisibility(Button.GONE);
                                        clickBusy = false;

                                        // The same reload choice as reloadReceipts makes, without
                                        // the vibration.
                                        if (mode == TableFilter.OpenReceiptList) {
                                            loadReceipts(0);
                                        }

                                        if (tableId != 0) {
                                            loadReceipts(0);
                                        } else {
                                            if (mode == TableFilter.FullTable || mode == TableFilter.EmptyTable || mode == TableFilter.AllTables) {
                                                if (selectedGroup != null) {
                                                    loadReceipts(selectedGroup.getRecId());
                                                }
                                            } else if (mode == TableFilter.PersonReceipt) {
                                                loadReceipts(0);
                                            }
                                        }

                                        return;
                                    }
                                }
                            }
                        }

                        FragmentTransaction txn = fragmentManager.beginTransaction();
                        txn.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

                        // Label for the receipt screen: the explanation for rows without a table;
                        // otherwise the table string, a space and the table number, followed by
                        // the explanation in brackets when it is not empty. Example: table 12 with
                        // explanation window gives the table string, 12, then (window).
                        String explanation = receiptInfo.getTableId() == 0 ? receiptInfo.getExplanation() : getString(R.string.table) + " " + receiptInfo.getTableNo();

                        if (receiptInfo.getTableId() != 0 && !receiptInfo.getExplanation().equals("")) {
                            explanation = explanation + " (" + receiptInfo.getExplanation() + ")";
                        }

                        // An existing receipt opens with 0 as the fourth argument; new receipts
                        // get 1 or the PaxDialogFragment result.
                        txn.replace(R.id.content_frame, new PosReceiptFragment(receiptInfo.getReceiptId(), explanation, receiptInfo.getTableId(), 0, 100), "PosFragment");

                        if (!hasFragment("PosFragment")) {
                            txn.addToBackStack("PosFragment");
                        }

                        txn.commit();
                    } else if (mode == TableFilter.FullTable || mode == TableFilter.EmptyTable || mode == TableFilter.AllTables) {
                        // A table without an open receipt: a pending move lands on it, otherwise a
                        // new receipt is opened for it.
                        if (receiptInfo.getReceiptId() == 0) {
                            if (AppState.getInstance().getPendingTransfer() != null && !AppState.getInstance().getPendingTransfer().isLocked()) {
                                // A type 1 transfer to a different table moves the pending receipt
                                // here. Any other pending transfer is ignored and a new receipt
                                // opens.
                                if (AppState.getInstance().getPendingTransfer().getTransferType() == 1 && AppState.getInstance().getPendingTransfer().getPos().getTableId() != receiptInfo.getTableId()) {
                                    Erp_Pos pos = AppState.getInstance().getPendingTransfer().getPos();
                                    Erp_InventoryReceipt receipt = AppState.getInstance().getPendingTransfer().getReceipt();

                                    if (pos != null && receipt != null) {
                                        long oldTableId = pos.getTableId();
                                        long newTableId = receiptInfo.getTableId();
                                        String date = String.valueOf(Calendar.getInstance().getTime());

                                        Erp_PosTransferDetail transferDetail = new Erp_PosTransferDetail(-1010, 1, date, pos.getRecId(), oldTableId,
                                                0,
                                                pos.getEmployeeId(),
                                                pos.getRecId(),
                                                newTableId,
                                                0,
                                                AppState.getInstance().getSession().EmployeeId,
                                                "",
                                                String.valueOf(Calendar.getInstance().getTime()),
                                                false);

                                        pos.setTableId(receiptInfo.getTableId());
                                        pos.setSalesType(100);
                                        pos.setIsSync(false);

                                        synchronized (AppState.sharedLock) {
                                            pos.setId(pos.save());
                                        }

                                        receipt.setIsSync(false);

                                        synchronized (AppState.sharedLock) {
                                            receipt.setId(receipt.save());
                                        }

                                        synchronized (AppState.sharedLock) {
                                            transferDetail.setId(transferDetail.save());
                                        }

                                        AppState.getInstance().setPendingTransfer(null);

                                        btnCancelTransferandMarge.setVisibility(Button.GONE);
                                        clickBusy = false;

                                        if (mode == TableFilter.OpenReceiptList) {
                                            loadReceipts(0);
                                        }

                                        if (tableId != 0) {
                                            loadReceipts(0);
                                        } else {
                                            if (mode == TableFilter.FullTable || mode == TableFilter.EmptyTable || mode == TableFilter.AllTables) {
                                                if (selectedGroup != null) {
                                                    loadReceipts(selectedGroup.getRecId());
                                                }
                                            } else if (mode == TableFilter.PersonReceipt) {
                                                loadReceipts(0);
                                            }
                                        }

                                        return;
                                    }
                                }
                            }

                            // Only when the newest DontAskToPax value is exactly "True" is the
                            // guest prompt skipped, with 1 passed instead. Any other value,
                            // including "true" or a missing row, shows PaxDialogFragment.
                            List<Erp_Parameter> parameters = Erp_Parameter.find(Erp_Parameter.class, "PARAMETER_NAME='DontAskToPax'", null, null, "REC_ID Desc", "1");

                            if (parameters != null && parameters.size() > 0 && !parameters.get(0).getParameterValue().isEmpty() && parameters.get(0).getParameterValue().equals("True")) {
                                FragmentTransaction txn = fragmentManager.beginTransaction();
                                txn.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                                txn.replace(R.id.content_frame, new PosReceiptFragment(receiptInfo.getReceiptId(), getString(R.string.table) + " " + receiptInfo.getTableNo(), receiptInfo.getTableId(), 1, 100), "PosFragment");

                                if (!hasFragment("PosFragment")) {
                                    txn.addToBackStack("PosFragment");
                                }

                                txn.commit();
                            } else {
                                PaxDialogFragment paxForm = new PaxDialogFragment(1);
                                paxForm.show(fragmentManager, "paxFragment");

                                paxForm.callback = new ResultListener() {
                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onResult(Object param) {
                                        FragmentTransaction txn = fragmentManager.beginTransaction();
                                        txn.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                                        // The dialog's result is cast to int and passed as the
                                        // fourth argument of the new receipt screen.
                                        txn.replace(R.id.content_frame, new PosReceiptFragment(receiptInfo.getReceiptId(), getString(R.string.table) + " " + receiptInfo.getTableNo(), receiptInfo.getTableId(), (int) param, 100), "PosFragment");

                                        if (!hasFragment("PosFragment")) {
                                            txn.addToBackStack("PosFragment");
                                        }

                                        txn.commit();
                                    }
                                };
                            }
                        } else {
                            // A table with open receipts. usePax becomes true only for a pending
                            // type 2 transfer whose POS record is this row's receipt; then a new
                            // receipt opens on the same table instead of the existing one.
                            boolean usePax = false;

                            // With one receipt the table opens it directly; with two or more, the
                            // branch below shows the table's receipt list.
                            if (receiptInfo.getReceiptIds().size() < 2) {
                                if (AppState.getInstance().getPendingTransfer() != null && !AppState.getInstance().getPendingTransfer().isLocked()) {
                                    if (AppState.getInstance().getPendingTransfer().getTransferType() == 2 && AppState.getInstance().getPendingTransfer().getPos().getRecId() == receiptInfo.getReceiptId()) {
                                        usePax = true;
                                    } else {
                                        // A type 1 move onto the receipt's own table is refused.
                                        if (AppState.getInstance().getPendingTransfer().getTransferType() == 1 && AppState.getInstance().getPendingTransfer().getPos().getTableId() == receiptInfo.getTableId()) {
                                            showMessageDialog(getString(R.string.warning), getString(R.string.transferWarning));
                                            clickBusy = false;
                                            return;
                                        }

                                        if (AppState.getInstance().getPendingTransfer().getTransferType() == 1 && AppState.getInstance().getPendingTransfer().getPos().getTableId() != receiptInfo.getTableId()) {
                                            Erp_Pos pos = AppState.getInstance().getPendingTransfer().getPos();
                                            Erp_InventoryReceipt receipt = AppState.getInstance().getPendingTransfer().getReceipt();

                                            if (pos != null && receipt != null) {
                                                long oldTableId = pos.getTableId();
                                                long newTableId = receiptInfo.getTableId();
                                                String date = String.valueOf(Calendar.getInstance().getTime());

                                                Erp_PosTransferDetail transferDetail = new Erp_PosTransferDetail(-1010, 1, date, pos.getRecId(), oldTableId,
                                                        0,
                                                        pos.getEmployeeId(),
                                                        pos.getRecId(),
                                                        newTableId,
                                                        0,
                                                        AppState.getInstance().getSession().EmployeeId,
                                                        "",
                                                        String.valueOf(Calendar.getInstance().getTime()),
                                                        false);

                                                pos.setTableId(receiptInfo.getTableId());
                                                pos.setSalesType(100);
                                                pos.setIsSync(false);

                                                synchronized (AppState.sharedLock) {
                                                    pos.setId(pos.save());
                                                }

                                                receipt.setIsSync(false);

                                                synchronized (AppState.sharedLock) {
                                                    receipt.setId(receipt.save());
                                                }

                                                synchronized (AppState.sharedLock) {
                                                    transferDetail.setId(transferDetail.save());
                                                }

                                                AppState.getInstance().setPendingTransfer(null);

                                                btnCancelTransferandMarge.setVisibility(Button.GONE);
                                                clickBusy = false;

                                                if (mode == TableFilter.OpenReceiptList) {
                                                    loadReceipts(0);
                                                }

                                                if (tableId != 0) {
                                                    loadReceipts(0);
                                                } else {
                                                    if (mode == TableFilter.FullTable || mode == TableFilter.EmptyTable || mode == TableFilter.AllTables) {
                                                        if (selectedGroup != null) {
                                                            loadReceipts(selectedGroup.getRecId());
                                                        }
                                                    } else if (mode == TableFilter.PersonReceipt) {
                                                        loadReceipts(0);
                                                    }
                                                }

                                                return;
                                            }
                                        }
                                    }
                                }

                                // For the pending type 2 case, the same DontAskToPax rule decides
                                // between opening at once with 1 and asking through
                                // PaxDialogFragment.
                                if (usePax) {
                                    List<Erp_Parameter> parameters = Erp_Parameter.find(Erp_Parameter.class, "PARAMETER_NAME='DontAskToPax'", null, null, "REC_ID Desc", "1");

                                    if (parameters != null && parameters.size() > 0 && !parameters.get(0).getParameterValue().isEmpty() && parameters.get(0).getParameterValue().equals("True")) {
                                        FragmentTransaction txn = fragmentManager.beginTransaction();
                                        txn.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                                        // Receipt id 0 opens a new receipt on this table.
                                        txn.replace(R.id.content_frame, new PosReceiptFragment(0, getString(R.string.table) + " " + receiptInfo.getTableNo(), receiptInfo.getTableId(), 1, 100), "PosFragment");

                                        if (!hasFragment("PosFragment")) {
                                            txn.addToBackStack("PosFragment");
                                        }

                                        txn.commit();
                                    } else {
                                        PaxDialogFragment paxForm = new PaxDialogFragment(1);
                                        paxForm.show(fragmentManager, "paxFragment");

                                        paxForm.callback = new ResultListener() {
                                            @Override
                                            public void onStart() {
                                            }

                                            @Override
                                            public void onResult(Object param) {
                                                FragmentTransaction txn = fragmentManager.beginTransaction();
                                                txn.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                                                txn.replace(R.id.content_frame, new PosReceiptFragment(0, getString(R.string.table) + " " + receiptInfo.getTableNo(), receiptInfo.getTableId(), (int) param, 100), "PosFragment");

                                                if (!hasFragment("PosFragment")) {
                                                    txn.addToBackStack("PosFragment");
                                                }

                                                txn.commit();
                                            }
                                        };
                                    }
                                } else {
                                    // With no matching pending transfer, the table's single
                                    // receipt opens, labelled with the table and its explanation.
                                    FragmentTransaction txn = fragmentManager.beginTransaction();
                                    txn.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

                                    String explanation = getString(R.string.table) + " " + receiptInfo.getTableNo();

                                    if (!receiptInfo.getExplanation().equals("")) {
                                        explanation = explanation + " (" + receiptInfo.getExplanation() + ")";
                                    }

                                    txn.replace(R.id.content_frame, new PosReceiptFragment(receiptInfo.getReceiptId(), explanation, receiptInfo.getTableId(), 0, 100), "PosFragment");

                                    if (!hasFragment("PosFragment")) {
                                        txn.addToBackStack("PosFragment");
                                    }

                                    txn.commit();
                                }
                            } else {
                                // TRANSFER //////////////////////////////////////////////////////////////////////////////////////////////////
                                if (AppState.getInstance().getPendingTransfer() != null && !AppState.getInstance().getPendingTransfer().isLocked()) {
                                    // Two or more receipts: the same type 1 move checks apply, and
                                    // then the table's own open-receipt list is pushed.
                                    if (AppState.getInstance().getPendingTransfer().getTransferType() == 1 && AppState.getInstance().getPendingTransfer().getPos().getTableId() == receiptInfo.getTableId()) {
                                        showMessageDialog(getString(R.string.warning), getString(R.string.transferWarning));
                                        clickBusy = false;
                                        return;
                                    }

                                    if (AppState.getInstance().getPendingTransfer().getTransferType() == 1 && AppState.getInstance().getPendingTransfer().getPos().getTableId() != receiptInfo.getTableId()) {
                                        Erp_Pos pos = AppState.getInstance().getPendingTransfer().getPos();
                                        Erp_InventoryReceipt receipt = AppState.getInstance().getPendingTransfer().getReceipt();

                                        if (pos != null && receipt != null) {
                                            long oldTableId = pos.getTableId();
                                            long newTableId = receiptInfo.getTableId();
                                            String date = String.valueOf(Calendar.getInstance().getTime());

                                            Erp_PosTransferDetail transferDetail = new Erp_PosTransferDetail(-1010, 1, date, pos.getRecId(), oldTableId,
                                                    0,
                                                    pos.getEmployeeId(),
                                                    pos.getRecId(),
                                                    newTableId,
                                                    0,
                                                    AppState.getInstance().getSession().EmployeeId,
                                                    "",
                                                    String.valueOf(Calendar.getInstance().getTime()),
                                                    false);

                                            pos.setTableId(receiptInfo.getTableId());
                                            pos.setSalesType(100);
                                            pos.setIsSync(false);

                                            synchronized (AppState.sharedLock) {
                                                pos.setId(pos.save());
                                            }

                                            receipt.setIsSync(false);

                                            synchronized (AppState.sharedLock) {
                                                receipt.setId(receipt.save());
                                            }

                                            synchronized (AppState.sharedLock) {
                                                transferDetail.setId(transferDetail.save());
                                            }

                                            AppState.getInstance().setPendingTransfer(null);

                                            btnCancelTransferandMarge.setVisibility(Button.GONE);
                                            clickBusy = false;

                                            if (mode == TableFilter.OpenReceiptList) {
                                                loadReceipts(0);
                                            }

                                            if (tableId != 0) {
                                                loadReceipts(0);
                                            } else {
                                                if (mode == TableFilter.FullTable || mode == TableFilter.EmptyTable || mode == TableFilter.AllTables) {
                                                    if (selectedGroup != null) {
                                                        loadReceipts(selectedGroup.getRecId());
                                                    }
                                                } else if (mode == TableFilter.PersonReceipt) {
                                                    loadReceipts(0);
                                                }
                                            }

                                            return;
                                        }
                                    }
                                }

                                FragmentTransaction txn = fragmentManager.beginTransaction();
                                txn.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

                                SharedPreferences preferences = AppState.getInstance().getPreferences();
                                // key_tableland picks the screen for that list. The value list
                                // gives this fragment in OpenReceiptList mode for the table; any
                                // other value, card by default, gives TablePlanFragment.
                                String tableLand = preferences.getString("key_tableland", "card");

                                if (tableLand.equals("list")) {
                                    txn.replace(R.id.content_frame, new TableListFragment(TableFilter.OpenReceiptList, receiptInfo.getTableId()), "TablePlanFragment" + receiptInfo.getTableId());
                                } else {
                                    txn.replace(R.id.content_frame, new TablePlanFragment(TableFilter.OpenReceiptList, receiptInfo.getTableId()), "TablePlanFragment" + receiptInfo.getTableId());
                                }

                                // The tag includes the table id, and the back stack entry is added
                                // only when hasFragment finds no fragment with that tag.
                                if (!hasFragment("TablePlanFragment" + receiptInfo.getTableId())) {
                                    txn.addToBackStack("TablePlanFragment" + receiptInfo.getTableId());
                                }

                                txn.commit();
                            }
                        }
                    } else if (mode == TableFilter.PersonReceipt) {
                        // PersonReceipt rows open their receipt, labelled with the explanation
                        // stored as the table number.
                        FragmentTransaction txn = fragmentManager.beginTransaction();
                        txn.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                        txn.replace(R.id.content_frame, new PosReceiptFragment(receiptInfo.getReceiptId(), receiptInfo.getTableNo(), receiptInfo.getTableId(), 0, 100), "PosFragment");

                        if (!hasFragment("PosFragment")) {
                            txn.addToBackStack("PosFragment");
                        }
                        txn.commit();
                    }

                    // Reached after a fragment transaction or a pax dialog has been started; the
                    // dialog's later result is handled outside this lock.
                    clickBusy = false;
                }
            }
        });

        // A long tap selects rows for merging. It is allowed only in a single-table list with more
        // than one receipt and no pending transfer.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public synchronized boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                synchronized (clickLock) {
                    if (adapter == null || adapter.tables == null) {
                        return true;
                    }

                    if (adapter.tables.size() <= position || position < 0) {
                        return true;
                    }

                    vibrate();

                    TableInfo receiptInfo = adapter.getItem(position);

                    if (tableId != 0 && receipts.size() > 1 && AppState.getInstance().getPendingTransfer() == null) {
                        Objects.requireNonNull(receiptInfo);
                        receiptInfo.setSelected(!receiptInfo.isSelected());

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Returning false leaves the long tap unhandled, while the early exits
                        // above return true.
                        return false;
                    }

                    return true;
                }
            }
        });

        groupButton = rootView.findViewById(R.id.grpSpinner);
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh runs reloadReceipts on the main thread.
        swipeRefresh.setOnRefreshListener(() -> reloadReceipts());

        // OpenReceiptList hides the group header, so loadGroups only fills groupIds, which the
        // load right after needs for its group filter.
        if (mode == TableFilter.OpenReceiptList) {
            getActivity().setTitle(getString(R.string.openreceiptlist));
            headerLayout.setVisibility(LinearLayout.GONE);

            loadGroups();
            loadReceipts(0);
        }

        // A single-table list takes the table code as its title, or the open-receipt title when
        // the table row is missing, and loads only that table's receipts.
        if (tableId != 0) {
            List<Erp_Table> table = Erp_Table.find(Erp_Table.class, "REC_ID=?", String.valueOf(tableId));

            if (table != null && table.size() > 0) {
                getActivity().setTitle(getString(R.string.table) + " " + table.get(0).getTableCode());
            } else {
                getActivity().setTitle(getString(R.string.openreceiptlist));
            }

            headerLayout.setVisibility(LinearLayout.GONE);
            loadReceipts(0);
        } else {
            // The table modes leave the header visible, so loadGroups selects a group and loads
            // its tables. PersonReceipt hides the header and loads directly.
            if (mode == TableFilter.FullTable || mode == TableFilter.EmptyTable || mode == TableFilter.AllTables) {
                getActivity().setTitle(getString(R.string.tableselection));

                loadGroups();
            } else if (mode == TableFilter.PersonReceipt) {
                getActivity().setTitle(getString(R.string.unsealedReceipts));
                headerLayout.setVisibility(LinearLayout.GONE);

                loadGroups();
                loadReceipts(0);
            }
        }

        groupButton.setOnClickListener(view -> onGroupButtonClick(view));

        // The merge button shows in the same case as long-tap selection, and receipts already
        // holds the first load's rows at this point.
        if (btnMargeReceipt != null) {
            if (tableId != 0 && receipts.size() > 1 && AppState.getInstance().getPendingTransfer() == null) {
                btnMargeReceipt.setVisibility(Button.VISIBLE);
            } else {
                btnMargeReceipt.setVisibility(Button.GONE);
            }

            btnMargeReceipt.setOnClickListener(view -> onMergeClick(view));
        }

        // The cancel button shows whenever AppState has a pending transfer when the view is built.
        if (btnCancelTransferandMarge != null) {
            if (AppState.getInstance().getPendingTransfer() != null) {
                btnCancelTransferandMarge.setVisibility(Button.VISIBLE);
            } else {
                btnCancelTransferandMarge.setVisibility(Button.GONE);
            }

            btnCancelTransferandMarge.setOnClickListener(view -> onCancelTransferClick(btnCancelTransferandMarge, btnMargeReceipt, view));
        }

        SharedPreferences preferences = AppState.getInstance().getPreferences();
        // Refresh interval in seconds, stored as text. A value that is not a whole number makes
        // parseInt throw here.
        String value = preferences.getString("key_refreshtime", "0");
        int refreshSeconds = Integer.parseInt(value);

        // A single-table list gets no refresh timer.
        if (refreshSeconds > 0 && tableId == 0) {
            refreshTimer = new Timer();

            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread. It skips loading while a tap is
                    // handled or after the view is destroyed, and loadReceipts posts its rows to
                    // the main looper.
                    if (!clickBusy && !destroyed) {
                        if (mode == TableFilter.OpenReceiptList) {
                            loadReceipts(0);
                        }

                        if (tableId != 0) {
                            loadReceipts(0);
                        } else {
                            if (mode == TableFilter.FullTable || mode == TableFilter.EmptyTable || mode == TableFilter.AllTables) {
                                if (selectedGroup != null) {
                                    loadReceipts(selectedGroup.getRecId());
                                }
                            } else if (mode == TableFilter.PersonReceipt) {
                                loadReceipts(0);
                            }
                        }
                    }
                }
            };

            // Example: a key_refreshtime of 30 gives a first run after 30000 ms and then one every
            // 30000 ms, at a fixed rate.
            refreshTimer.scheduleAtFixedRate(refreshTask, refreshSeconds * 1000, refreshSeconds * 1000);
        }

        return rootView;
    }

    /**
     * Stops the timer and drops the view and data references, so later timer runs and load passes
     * find destroyed set or the fields null and stop.
     */
    @Override
    public void onDestroyView() {
        try {
            if (refreshTimer != null) {
                refreshTask.cancel();
                refreshTimer.cancel();
                refreshTimer.purge();

                refreshTask = null;
                refreshTimer = null;
            }

            // A load pass that is still running returns at its next destroyed check.
            destroyed = true;
            groups = null;
            groupButton = null;
            swipeRefresh = null;
            selectedGroup = null;
            listView = null;
            adapter = null;
            receipts = null;
            fragmentManager = null;

            // Both static locks get new objects, and code that synchronises after this point uses
            // the new objects rather than any monitor still held by a running pass.
            clickLock = new Object();
            loadLock = new Object();

            System.gc();
        } catch (Exception err) {
            // A failure during teardown is logged through AppState and printed, and
            // super.onDestroyView still runs after it.
            AppState.getInstance().logError("Error Code: 25, Message: Table List Fragment Dispose Exception " + (err.getMessage() != null ? err.getMessage() : err.toString()));

            if (null != err.getMessage())
                Log.e("Hata", "Code : 42, Hata: " + err.toString());

            err.printStackTrace();
        }

        super.onDestroyView();
    }

    /**
     * Leaves the defaults: AllTables mode and no single table.
     */
    public TableListFragment() {
    }

    @SuppressLint("ValidFragment")
    public TableListFragment(TableFilter mode) {
        this.mode = mode;
    }

    @SuppressLint("ValidFragment")
    public TableListFragment(TableFilter mode, long tableId) {
        this.mode = mode;
        this.tableId = tableId;
    }
}
