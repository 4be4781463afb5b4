/*
 * Shows table or receipt tiles from the local SugarRecord database in a RecyclerView laid out by
 * Flexbox, and acts on taps. receiptMode picks which rows loadTables builds, tableId narrows the
 * open-receipt list to one table, and the group buttons from loadGroups choose which tables are
 * shown. onCreateView sets the title and first load for each mode, wires the merge and
 * cancel-transfer buttons, and may start a Timer that reloads off the main thread. A tap toggles
 * selection, applies the pending transfer held in AppState, or opens a PosReceiptFragment or
 * nested TablePlanFragment, while mergeReceipts folds receipts into one. itemBusy, loading,
 * destroyed and two static locks coordinate the UI thread, the timer and onDestroyView.
 */
package app.receipt;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.orm.query.Condition;
import com.orm.query.Select;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.orm.SugarRecord;
import com.beltetor.liverest.database.model.entities.Erp_CurrentAccount;
import com.beltetor.liverest.database.model.entities.Erp_Group;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_Parameter;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.database.model.entities.Erp_PosTransferDetail;
import com.beltetor.liverest.database.model.entities.Erp_Table;

import app.ui.NameListFragment;
import app.ui.RecyclerItemClickListener;

import app.common.AppState;
import app.common.DiscountType;
import app.common.ResultListener;
import app.common.TableFilter;

import app.receipt.model.TableInfo;
import app.receipt.model.TablePlanAdapter;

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

/**
 * Table plan screen built on NameListFragment. vibrate, showMessageDialog, showConfirmDialog and
 * hasFragment are called here but not declared here, so they come from the base class chain. One
 * instance serves one mode and at most one table. The group buttons, the tile list, the adapter
 * and the refresh timer all belong to the instance, and onDestroyView drops every one of them.
 */
public class TablePlanFragment  extends NameListFragment
{
    /**
     * Static, so click handling and pull-to-refresh on every instance share one monitor, and item
     * clicks, long clicks and onRefresh never run at the same time. onDestroyView swaps in a new
     * object, which changes the monitor for all instances from then on.
     */
    private static Object uiLock = new Object();
    /**
     * Static monitor held for the whole body of loadTables, so loads started from the UI thread
     * and from the timer thread run one after another, across instances too. onDestroyView
     * replaces it along with uiLock.
     */
    private static Object loadLock = new Object();
    /**
     * Holds one button per group plus an "all" button. When it is GONE, loadGroups only collects
     * groupIds and builds no buttons.
     */
    LinearLayout groupLayout; // Masa Grupları için

    /**
     * Pull-to-refresh container. onRefresh reloads, and loadTables turns its spinner off once the
     * load ends, whatever mode it ran in.
     */
    SwipeRefreshLayout refreshLayout;

    /**
     * Group whose tables are on screen. onRefresh, the timer task and the reload after a transfer
     * read its recId. When it is null they load with 0 instead.
     */
    private Erp_Group selectedGroup;
    /**
     * Activity's support fragment manager, set in onCreateView. It is used for every navigation
     * transaction and for showing the pax dialog, and it is null again after onDestroyView.
     */
    FragmentManager fragmentManager = null;

    /**
     * Created only when the key_refreshtime preference is above zero and no single table is shown.
     * It is cancelled and purged in onDestroyView.
     */
    Timer refreshTimer;
    /**
     * Reload task scheduled on refreshTimer. It runs on the Timer's own background thread, not on
     * the main thread.
     */
    TimerTask refreshTask;

    /**
     * Its public tables list is what clicks, long clicks and merges index by position. loadTables
     * replaces that list on the main thread only when no click is in progress.
     */
    TablePlanAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Rebuilt as a new list at the start of every load, even when the adapter does not take it.
     * The merge-button and long-click checks use its size, so it can be ahead of adapter.tables.
     */
    private List<TableInfo> tableItems = new ArrayList<>();
    /**
     * Null until loadGroups has run. loadTables recolours these by comparing each button's
     * Erp_Group tag with the requested group, and treats the untagged "all" button as group -1.
     */
    private List<Button> groupButtons = null;
    /**
     * recIds of the groups visible to the session's company and department, in REC_ID order. The
     * "all" query builds an IN list from it, and the open-receipt list keeps only tables whose
     * group is in it.
     */
    List<Long> groupIds = new ArrayList<Long>();

    /**
     * Chooses the query in loadTables and the branch taken on a tap: OpenReceiptList,
     * PersonReceipt, or one of the table modes FullTable, EmptyTable and AllTables.
     */
    TableFilter receiptMode; // Açık Adisyonları mı, boş masaları mı, bir masayı mı, adisyon kapatma işlemini mi farklı listeleyeceğiz
    /**
     * When nonzero, the open-receipt list is limited to this table, the group bar is hidden, no
     * refresh timer starts, and long-click selection and merging become possible.
     */
    long tableId = 0; // 0'dan farklı ise tek masa açılacak

    /**
     * True while onItemClick is running. loadTables does not hand a new list to the adapter while
     * it is set, and the timer task skips its reload.
     */
    boolean itemBusy = false;
    /**
     * Re-entry guard for loadTables. It is set inside loadLock and cleared in its finally block.
     */
    boolean loading = false;
    /**
     * Set by onDestroyView. loadTables checks it between queries and returns early, and the timer
     * task checks it before loading.
     */
    boolean destroyed = false;
    long lastUpdate = 0;

    /**
     * No-argument constructor. It is the one a recreated fragment goes through, and it starts in
     * AllTables with tableId 0.
     */
    public TablePlanFragment(){
        this.receiptMode = TableFilter.AllTables;
    }

    /**
     * receiptMode is kept only in a field, not in an arguments Bundle. A fragment recreated
     * through the no-argument constructor therefore comes back as AllTables.
     */
    @SuppressLint("ValidFragment")
    public TablePlanFragment(TableFilter model){
        this.receiptMode = model;
    }

    /**
     * Used by the tap handler to open the open-receipts list of one table that has two or more
     * receipts. The tableId here turns on the single-table behaviour.
     */
    @SuppressLint("ValidFragment")
    public TablePlanFragment(TableFilter model, long tableId){
        this.receiptMode = model;
        this.tableId = tableId;
    }

    /**
     * Picks a main pos and inventory receipt, then copies every live line (ITEM_TYPE 1) and its
     * type 12/13 sub-lines from the other rows into the main receipt under new negative ids. Each
     * original is flagged deleted and unsynced, and each other pos is flagged deleted, with its
     * pax and grand total added to the main one. isAll takes every row, otherwise only the
     * selected ones. Saving happens only at the end, in a fixed order, and the screen is left by
     * onBackPressed whether or not anything merged.
     */
    private void mergeReceipts(boolean isAll)
    {
        Erp_Pos mainPos=null;
        Erp_InventoryReceipt mainRec=null;

        // Live lines of the main receipt. It is used only for its size: each new copy gets
        // items.size() + 1 at the moment it is built and is then appended. With 4 lines, for
        // example, the first copy gets 5 and its first sub copy gets 6.
        List<Erp_InventoryReceiptItem> items = new ArrayList<Erp_InventoryReceiptItem>();
        List<Erp_Pos> posList = new ArrayList<Erp_Pos>();
        List<Erp_InventoryReceipt> recList = new ArrayList<Erp_InventoryReceipt>();
        // Every record the merge writes: the new copies, plus the originals flagged deleted and
        // unsynced. They are saved in the order they were added.
        List<Erp_InventoryReceiptItem> newItems = new ArrayList<Erp_InventoryReceiptItem>();
        List<Erp_PosTransferDetail> transferList = new ArrayList<Erp_PosTransferDetail>();

        // Ana adisyonu bul
        if (!isAll){
            // Without isAll, the first selected row in list order becomes the main receipt. The
            // loop breaks after that row even when no inventory receipt is found, and then nothing
            // is merged.
            for (TableInfo item : adapter.tables)
            {
                if (item.isSelected())
                {
                    // In rows built by loadTables, customerId carries the pos's local Sugar id
                    // (getId) while receiptId carries its recId. That is why the lookup uses
                    // findById here and a POS_RECEIPT_ID query below.
                    mainPos = SugarRecord.findById(Erp_Pos.class, item.getCustomerId());
                    long id = item.getReceiptId();
                    String where = "POS_RECEIPT_ID=" + id;
                    // Sorted REC_ID Desc, so when several inventory receipts point at the same pos
                    // receipt, the newest one is taken.
                    List<Erp_InventoryReceipt> contents = SugarRecord.find(Erp_InventoryReceipt.class, where, null, null, "REC_ID Desc", null);
                    if (contents != null && contents.size() > 0)
                    {
                        mainRec = contents.get(0);
                        long mainRecId = mainRec.getRecId();
                        // Lines flagged by either IS_DELETE or IS_DELETED are left out, and ifnull
                        // makes a NULL flag count as 0.
                        String receiptItemWhere = "ifnull(IS_DELETE, 0)=0 and ifnull(IS_DELETED, 0)=0 and INVENTORY_RECEIPT_ID=" + mainRecId;
                        items = SugarRecord.find(Erp_InventoryReceiptItem.class, receiptItemWhere, null, null, "ENTRY_COUNT Asc, ITEM_ORDER_NO Asc", null);
                    }
                    break;
                }
            }
        }
        else{
            // With isAll the loop always breaks after its first pass, so the first row of
            // adapter.tables is the main receipt, selected or not.
            for (TableInfo item : adapter.tables)
            {
                mainPos = SugarRecord.findById(Erp_Pos.class, item.getCustomerId());
                long id =  item.getReceiptId();
                String where = "POS_RECEIPT_ID=" + id;
                List<Erp_InventoryReceipt> contents = SugarRecord.find(Erp_InventoryReceipt.class,where,null, null, "REC_ID Desc",null);
                if(contents != null && contents.size() > 0) {
                    mainRec = contents.get(0);
                    long mainRecId = mainRec.getRecId();
                    String receiptItemWhere = "ifnull(IS_DELETE, 0)=0 and ifnull(IS_DELETED, 0)=0 and INVENTORY_RECEIPT_ID=" + mainRecId;
                    items = SugarRecord.find(Erp_InventoryReceiptItem.class, receiptItemWhere, null, null, "ENTRY_COUNT Asc, ITEM_ORDER_NO Asc", null);
                }
                break;
            }
        }

        // Birleştir
        if (mainPos != null && mainRec != null) {
            // Nothing is saved before the end, so the ids handed out run on across the receipts.
            long newId = -1000;
            for (TableInfo tableInfo : adapter.tables) {
                // Skips the main row by comparing receipt ids, which holds because receiptId is
                // filled from pos.getRecId in loadTables. Any other row counts when isAll is set
                // or the row is selected.
                if (tableInfo.getReceiptId() != mainPos.getRecId() && (isAll || tableInfo.isSelected())) {
                    // Diğer adisyonu bul
                    Erp_Pos pos = SugarRecord.findById(Erp_Pos.class, tableInfo.getCustomerId());
                    long id = tableInfo.getReceiptId();
                    String where = "POS_RECEIPT_ID=" + id;
                    Erp_InventoryReceipt rec = null;
                    List<Erp_InventoryReceipt> contents = SugarRecord.find(Erp_InventoryReceipt.class, where, null, null, "REC_ID Desc", null);
                    if (contents != null && contents.size() > 0)
                    {
                        rec = contents.get(0);
                    }

                    // A row is merged only if both its pos and its newest inventory receipt load.
                    // Otherwise it is passed over and left unchanged.
                    if (pos != null && rec != null) {
                        // New item ids are negative and are counted down from the lowest REC_ID
                        // already in use (sorted ascending, first row) or handed out to an earlier
                        // receipt, or from -1000 when there is none. Each new row takes an id 10
                        // lower. For example, if the lowest id is -1020, the first copy gets -1030
                        // and its first sub-item gets -1040.
                        String lastRecWhere = "REC_ID < 0";
                        List<Erp_InventoryReceiptItem> lastrecitems = SugarRecord.find(Erp_InventoryReceiptItem.class, lastRecWhere, null, null, "REC_ID ASC", null);

                        if (lastrecitems != null && lastrecitems.size() > 0)
                        {
                            // Math.min keeps whichever is lower, the running counter or the lowest
                            // stored negative id. For example, if the lowest stored id is -500,
                            // newId stays at -1000. If it is -1200, counting resumes below -1200.
                            newId = Math.min(newId, lastrecitems.get(0).getRecId());
                        }

                        long recId = rec.getRecId();
                        // Only top-level lines of ITEM_TYPE 1 are read here. Their children are
                        // fetched one parent at a time below, so a child never gets copied as a
                        // line of its own.
                        String receiptItemWhere = "ifnull(ITEM_TYPE, 0) = 1 and ifnull(IS_DELETE, 0)=0 and ifnull(IS_DELETED, 0)=0 and INVENTORY_RECEIPT_ID=" + recId;
                        List<Erp_InventoryReceiptItem> sourceLines = SugarRecord.find(Erp_InventoryReceiptItem.class, receiptItemWhere, null, null, "ENTRY_COUNT Asc, ITEM_ORDER_NO Asc", null);

                        for (Erp_InventoryReceiptItem item : sourceLines) {
                            // Alt elemanları bul
                            long itemRecId = item.getRecId();
                            // Children are lines of type 12 or 13 whose PARENT_ITEM_ID is the
                            // source line's recId. Deleted children are excluded the same way as
                            // lines.
                            String itemWhere = "(ifnull(ITEM_TYPE, 0) = 12 or ifnull(ITEM_TYPE, 0) = 13) and ifnull(IS_DELETE, 0)=0 and ifnull(IS_DELETED, 0)=0 and PARENT_ITEM_ID=" + itemRecId;
                            List<Erp_InventoryReceiptItem> sub = SugarRecord.find(Erp_InventoryReceiptItem.class, itemWhere, null, null, "ENTRY_COUNT Asc, ITEM_ORDER_NO Asc", null);

                            // ReceiptItems stays null when a line has no children, which the
                            // length check further down relies on.
                            if (sub.size() > 0) {
                                item.ReceiptItems = sub.toArray(new Erp_InventoryReceiptItem[sub.size()]);
                            }

                            newId -= 10;
                            // The copy keeps the source line's quantities, prices, VAT and texts.
                            // It takes the main receipt's id, the main pos's complimentary type
                            // and the session employee. The three flags after isComplimentary come
                            // from comparing that type with the DiscountType Free, Return and
                            // Destroy codes, so the copy follows the main receipt's discount state
                            // and not the source line's.
                            Erp_InventoryReceiptItem newrecitem = new Erp_InventoryReceiptItem(newId, mainRec.getRecId(), item.getItemType(), mainPos.getComplimentaryType(), 0,
                                    0, items.size() + 1, item.getEntryCount(), item.getInventoryId(),
                                    item.getUnitId(), AppState.getInstance().getSession().EmployeeId, item.getQuantity(), item.getOpeningQuantity(), item.getLotQuantity(),
                                    item.getReturnedQuantity(), item.getCalcType(), item.getUnitPrice(),
                                    item.getPreviousCostPrice(), item.getForexUnitPrice(), item.getForexId(),
                                    item.getVatIncluded(), item.getVatRate(), item.getVatAmount(), item.getVatBaseAmount(),
                                    item.getDiscountsTotal(), item.getItemTotal(), item.getExplanation(),
                                    item.getExplanationCode(), item.getIsComplimentary(), (mainPos.getComplimentaryType() == DiscountType.Free.getCode()),
                                    (mainPos.getComplimentaryType() == DiscountType.Return.getCode()), (mainPos.getComplimentaryType() == DiscountType.Destroy.getCode()), item.getInsertedAt(),
                                    item.getUpdatedAt(), false, false, item.getIsTrasnfered(), true, item.getIsSetMenu(), item.getIsChecked());

                            items.add(newrecitem);
                            newItems.add(newrecitem);

                            if (item.ReceiptItems != null && item.ReceiptItems.length > 0) {
                                List<Erp_InventoryReceiptItem> subCopies = new ArrayList<Erp_InventoryReceiptItem>();
                                for (Erp_InventoryReceiptItem subitem : item.ReceiptItems) {
                                    newId -= 10;
                                    // A sub copy points at its new parent through
                                    // newrecitem.getRecId(), which is the id just handed out, and
                                    // it takes the parent copy's employee. Its set-menu flag is
                                    // always false.
                                    Erp_InventoryReceiptItem item2 = new Erp_InventoryReceiptItem(newId, mainRec.getRecId(), subitem.getItemType(), mainPos.getComplimentaryType(), newrecitem.getRecId(),
                                            0, items.size() + 1, subitem.getEntryCount(), subitem.getInventoryId(),
                                            subitem.getUnitId(), newrecitem.getEmployeeId(), subitem.getQuantity(), subitem.getOpeningQuantity(), subitem.getLotQuantity(),
                                            subitem.getReturnedQuantity(), subitem.getCalcType(), subitem.getUnitPrice(),
                                            subitem.getPreviousCostPrice(), subitem.getForexUnitPrice(), subitem.getForexId(),
                                            subitem.getVatIncluded(), subitem.getVatRate(), subitem.getVatAmount(), subitem.getVatBaseAmount(),
                                            subitem.getDiscountsTotal(), subitem.getItemTotal(), subitem.getExplanation(),
                                            subitem.getExplanationCode(), subitem.getIsComplimentary(), (mainPos.getComplimentaryType() == DiscountType.Free.getCode()),
                                            (mainPos.getComplimentaryType() == DiscountType.Return.getCode()), (mainPos.getComplimentaryType() == DiscountType.Destroy.getCode()), subitem.getInsertedAt(),
                                            subitem.getUpdatedAt(), false, false, subitem.getIsTrasnfered(), true, false, subitem.getIsChecked());

                                    items.add(item2);
                                    newItems.add(item2);

                                    subCopies.add(item2);

                                    // The original child is written back flagged deleted and
                                    // unsynced instead of being removed, so a later sync can carry
                                    // the deletion.
                                    subitem.setIsDeleted(true);
                                    subitem.setIsSync(false);
                                    newItems.add(subitem);
                                }

                                // Links the copies to the new parent in memory only. What ties
                                // them together when saved is the parent id given to each sub
                                // copy.
                                newrecitem.ReceiptItems = subCopies.toArray(new Erp_InventoryReceiptItem[subCopies.size()]);
                            }

                            item.setIsDeleted(true);
                            item.setIsSync(false);
                            newItems.add(item);

                            // A source line that was transferred earlier has transfer details
                            // whose NEW_INVENTORY_RECEIPT_ITEM_ID is the source line's id. Each
                            // one is duplicated to point at the copy, with the main pos and its
                            // table as the new target, and keeps the old side of the original
                            // detail.
                            if (item.getIsTrasnfered()) {
                                long itemid = item.getRecId();
                                String query = "NEW_INVENTORY_RECEIPT_ITEM_ID=" + itemid;
                                List<Erp_PosTransferDetail> details = SugarRecord.find(Erp_PosTransferDetail.class, query);
                                for (Erp_PosTransferDetail detail : details) {
                                    // The new detail's own id is the current newId, and both date
                                    // fields are Date.toString() text from the moment of the
                                    // merge.
                                    Erp_PosTransferDetail transfer = new Erp_PosTransferDetail(newId, detail.getTransferType(), detail.getTransferDate(), detail.getOldPosReceiptId(),
                                            detail.getOldTableId(), detail.getOldInventoryReceiptItemId(), newrecitem.getEmployeeId(), mainPos.getRecId(),
                                            mainPos.getTableId(), newrecitem.getRecId(), newrecitem.getEmployeeId(), "", Calendar.getInstance().getTime() + "", false);
                                    transferList.add(transfer);
                                }
                            }
                        }

                        // The source inventory receipt itself is only marked unsynced. Its lines
                        // were flagged deleted one by one above.
                        rec.setIsSync(false);
                        recList.add(rec);

                        pos.setIsSync(false);
                        pos.setIsDeleted(true);

                        // Totals accumulate into the main pos. For example, a main pos with pax 2
                        // and total 40 that absorbs one with pax 3 and total 60 ends with pax 5
                        // and total 100.
                        mainPos.setPax(mainPos.getPax() + pos.getPax());
                        mainPos.setGrandTotal(mainPos.getGrandTotal() + pos.getGrandTotal());

                        posList.add(pos);
                    }
                }
            }

            // The main receipt and pos go last in their lists, so they are saved after the
            // receipts and pos they absorbed.
            mainRec.setIsSync(false);
            mainPos.setIsSync(false);
            recList.add(mainRec);
            posList.add(mainPos);

            // Saves the lines first, then the inventory receipts, then the transfer details, then
            // the pos. Any record without a unique id gets a random UUID first, and each save runs
            // under AppState.sharedLock with the returned row id stored back.
            for (Erp_InventoryReceiptItem item : newItems) {
                if (item.getUniqueId() == null || item.getUniqueId().isEmpty()) {
                    item.setUniqueId(UUID.randomUUID().toString());
                }
                synchronized (AppState.sharedLock) {
                    long id = item.save();
                    item.setId(id);
                }
            }

            for (Erp_InventoryReceipt rec : recList) {
                if (rec.getUniqueId() == null || rec.getUniqueId().isEmpty()) {
                    rec.setUniqueId(UUID.randomUUID().toString());
                }
                synchronized (AppState.sharedLock) {
                    long id = rec.save();
                    rec.setId(id);
                }
            }

            // Transfer details are saved without the unique-id step given to the other records.
            for (Erp_PosTransferDetail transfer : transferList) {
                synchronized (AppState.sharedLock) {
                    long id = transfer.save();
                    transfer.setId(id);
                }
            }

            for (Erp_Pos pos : posList) {
                if (pos.getUniqueId() == null || pos.getUniqueId().isEmpty()) {
                    pos.setUniqueId(UUID.randomUUID().toString());
                }
                synchronized (AppState.sharedLock) {
                    long id = pos.save();
                    pos.setId(id);
                }
            }
        }

        // Runs on every path, including when no main receipt was found, so the confirmation always
        // leaves this screen.
        getActivity().onBackPressed();
    }

    /**
     * The button's tag is the Erp_Group set in loadGroups. Its local id is stored through
     * AppState.setLastSyncTime, and loadGroups compares getLastSyncTime against group ids to
     * restore this choice the next time the buttons are built.
     */
    void onGroupClick(View v){
        vibrate();

        selectedGroup = (Erp_Group) v.getTag();
        AppState.getInstance().setLastSyncTime(selectedGroup.getId());
        loadTables(selectedGroup.getRecId(), false);
    }

    /**
     * Stores the pseudo-group's id -1, which loadGroups reads back to reselect "all", and loads
     * with -1. loadTables turns -1 into a GROUP_ID IN query over groupIds and highlights the
     * untagged button.
     */
    void onAllGroupClick(Erp_Group selectedGroup, View v){
        vibrate();

        this.selectedGroup = selectedGroup;
        AppState.getInstance().setLastSyncTime(this.selectedGroup.getId());
        loadTables(-1, false);
    }
    
    /**
     * scroll true keeps the current scroll position; false scrolls back to the first tile.
     * loadTables passes its pulse flag here, so timer reloads stay in place while user-triggered
     * loads return to the top.
     */
    void refreshList(boolean scroll)
    {
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }

        if (!scroll){
            // recyclerView or its layout manager can be null, for example after onDestroyView. The
            // exception is caught and printed so the list refresh above still counts.
            try{
                recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, 0);
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs under uiLock, so a pull cannot overlap a tap. With no group chosen it loads with 0; in
     * the receipt modes the group value is not used by the queries.
     */
    void onRefresh(){
        synchronized (uiLock){
            vibrate();

            if(selectedGroup != null){
                loadTables(selectedGroup.getRecId(), false);
            }
            else{
                loadTables(0, false);
            }
        }
    }

    void onMergeConfirmed(DialogInterface dialog, int whichbutton){
        // Only the positive button merges. Any other button just closes the dialog.
        if (whichbutton == DialogInterface.BUTTON_POSITIVE){
            mergeReceipts(false);
        }
    }

    void onMergeAllConfirmed(DialogInterface dialog, int whichbutton){
        if (whichbutton == DialogInterface.BUTTON_POSITIVE){
            mergeReceipts(true);
        }
    }

    /**
     * Requires the JoinTable right. With no rows selected it asks to merge all rows, with exactly
     * one selected it warns, and with two or more it asks to merge the selection. Rows can only be
     * selected by the long click, which has the same conditions as the button's visibility.
     */
    void onMergeClick(View v){
        if (!AppState.getInstance().hasRight("JoinTable"))
        {
            showMessageDialog(getString(com.beltetor.liverest.R.string.warning),getString(com.beltetor.liverest.R.string.ProcessRightException));
            return;
        }

        vibrate();

        List<TableInfo> selectedList = new ArrayList<TableInfo>();

        boolean selected = false;
        for (TableInfo tableInfo : adapter.tables) {
            if (tableInfo.isSelected()) {
                selected = true;
                selectedList.add(tableInfo);
            }
        }

        if(selected){
            if (selectedList.size() < 2) {
                showMessageDialog(getContext().getString(com.beltetor.liverest.R.string.warning),getContext().getString(com.beltetor.liverest.R.string.margeReceiptWarning));
                return;
            }

            showConfirmDialog(getContext().getString(com.beltetor.liverest.R.string.warning),getContext().getString(com.beltetor.liverest.R.string.margeReceiptQuestion), (dialog, which) -> onMergeConfirmed(dialog, which));
        }
        else{
            showConfirmDialog(getContext().getString(com.beltetor.liverest.R.string.warning),getContext().getString(com.beltetor.liverest.R.string.margeAllReceiptQuestion), (dialog, which) -> onMergeAllConfirmed(dialog, which));
        }
    }

    /**
     * Clearing the pending transfer cancels it. The merge button then follows the same
     * visibility rule as in onCreateView.
     */
    void onCancelTransferClick(Button btnCancel, Button btnMerge, View v){
        vibrate();
        // After this the pending-transfer check below is always true, so the merge button
        // reappears when the single-table conditions hold.
        AppState.getInstance().setPendingTransfer(null);
        btnCancel.setVisibility(View.GONE);
        if (tableId != 0 && tableItems.size() > 1 && AppState.getInstance().getPendingTransfer() == null)
            btnMerge.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        loading = false;
        itemBusy = false;
        destroyed = false;
    }

    /**
     * Rebuilds the group bar and groupIds from scratch. Without an AppState session it returns
     * with both empty and loads nothing. With the bar hidden it only fills groupIds and returns
     * before loading, so the hidden-bar modes call loadTables themselves. Otherwise it ends by
     * loading the chosen group.
     */
    public void loadGroups(){
        groupLayout.removeAllViews();
        groupButtons = new ArrayList<>();
        groupIds = new ArrayList<Long>();
        if(AppState.getInstance() == null || AppState.getInstance().getSession() == null)
            return;

        int target = AppState.getInstance().getSession().CompanyId;
        int department = AppState.getInstance().getSession().DepartmentId;

        // Groups of the session's company that belong to the session's department or to department
        // 0, ordered by REC_ID. That order fixes both the button order and the default group.
        List<Erp_Group> groups = SugarRecord.find(Erp_Group.class, "COMPANY_ID = " + target+ " and " + "(DEPARTMENT_ID = 0 or DEPARTMENT_ID="+department+")",null, null, "REC_ID ASC",null);

        // A 2 dp side margin converted to pixels. Width 0 with weight 1 makes all buttons share
        // the bar's width equally.
        final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,2,getResources().getDisplayMetrics());
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        lparams.setMargins(margin,0,margin,0);
        lparams.weight = 1;

        int count = 0;

        // Defaults to the first group, but only when the bar is visible. The remembered group
        // found in the loop below overrides this choice.
        if (groupLayout.getVisibility() != View.GONE && groups.size() > 0){
            selectedGroup = groups.get(0);
        }
        for (Erp_Group group : groups) {

            count++;
            groupIds.add(group.getRecId());

            if (groupLayout.getVisibility() == View.GONE)
                continue;

            Button button = new Button(getContext());
            button.setTag(group);
            button.setOnClickListener((view) -> onGroupClick(view));

            button.setTextColor(getContext().getResources().getColor(com.beltetor.liverest.R.color.white));
            button.setTextSize(12);
            button.setMinWidth(200);
            button.setText(group.getGroupName());
            // Only the first button starts highlighted. loadTables recolours every button at the
            // end of this method anyway, according to the group it loads.
            if (count == 1){
                button.setBackground(getContext().getResources().getDrawable(com.beltetor.liverest.R.drawable.button_tablegroup_bg_active));
            }
            else {
                button.setBackground(getContext().getResources().getDrawable(com.beltetor.liverest.R.drawable.button_tablegroup_bg));
            }

            // A stored value of 0 means nothing is remembered. Otherwise the group whose local id
            // equals the stored value becomes the selection.
            if (AppState.getInstance().getLastSyncTime()!=0 && AppState.getInstance().getLastSyncTime() == group.getId())
                selectedGroup = group;

            groupButtons.add(button);
            groupLayout.addView(button, lparams);
        }

        if (groupLayout.getVisibility() == View.GONE){
            return;
        }

        // Adds the "all" entry only when at least one real group exists. Its button carries no
        // tag, so loadTables styles it through its group == -1 branch.
        if (groups.size()>0){
            Button button = new Button(getContext());
            Erp_Group group = new Erp_Group(-1,getString(com.beltetor.liverest.R.string.all),"Tümü",0,0,"");
            group.setId((long) -1);
            button.setOnClickListener((view) -> onAllGroupClick(group, view));

            button.setTextColor(getContext().getResources().getColor(com.beltetor.liverest.R.color.white));
            button.setTextSize(12);
            button.setMinWidth(200);
            button.setText(getContext().getString(com.beltetor.liverest.R.string.all));
            button.setBackground(getContext().getResources().getDrawable(com.beltetor.liverest.R.drawable.button_tablegroup_bg));

            // A stored -1 comes from onAllGroupClick and reselects the "all" entry over any real
            // group.
            if (AppState.getInstance().getLastSyncTime() == -1)
                selectedGroup = group;

            groupButtons.add(button);
            groupLayout.addView(button, lparams);
        }

        // Loads the chosen group, or 0 when there are no groups or the bar is hidden. Hidden-bar
        // modes then load again from onCreateView.
        if (selectedGroup != null)
            loadTables(selectedGroup.getRecId(), false);
        else
            loadTables(0, false);
    }

    /**
     * group is a group recId, or -1 for every group in groupIds. pulse marks a timer reload: the
     * buttons are not recoloured and the scroll position is kept. The rows are built into a new
     * tableItems list, one branch per receiptMode, then handed to the adapter.
     */
    public void loadTables(long group, boolean pulse)
    {
        synchronized (loadLock){
            // Since the body holds loadLock and finally clears loading, a call from another thread
            // waits for the lock and then runs a full load. The flag only turns back a call made
            // on the same thread while a load is running.
            if(loading){
                return;
            }

            loading = true;

            try {
                // User loads recolour the bar so that the requested group's button is active.
                // Buttons tagged with another group, and the untagged "all" button when group is
                // not -1, get the normal background.
                if(groupButtons != null && !pulse){
                    for (Button item : groupButtons) {
                        if (item.getTag() != null){
                            if(((Erp_Group) item.getTag()).getRecId() == group){
                                item.setBackground(getContext().getResources().getDrawable(com.beltetor.liverest.R.drawable.button_tablegroup_bg_active));
                            }
                            else{
                                item.setBackground(getContext().getResources().getDrawable(com.beltetor.liverest.R.drawable.button_tablegroup_bg));
                            }
                        }
                        else{
                            if (group == -1){
                                item.setBackground(getContext().getResources().getDrawable(com.beltetor.liverest.R.drawable.button_tablegroup_bg_active));
                            }
                            else{
                                item.setBackground(getContext().getResources().getDrawable(com.beltetor.liverest.R.drawable.button_tablegroup_bg));
                            }
                        }
                    }
                }

                // A fresh list, so the list the adapter is showing is never changed while it is
                // being rebuilt.
                tableItems = new ArrayList<>();

                // df parses the stored date-time strings and dfTime prints HH:mm for the tile.
                // Locale.US keeps digits and parsing independent of the device locale.
                java.text.DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                java.text.DateFormat dfTime = new SimpleDateFormat("HH:mm", Locale.US);

                if(receiptMode == TableFilter.OpenReceiptList ){
                    if(destroyed)
                        return;

                    // Open receipts are those neither deleted nor closed and belonging to the
                    // session's department or to department 0. They are shown newest first by
                    // REC_ID.
                    String where = "ifnull(IS_DELETED, 0)=0 and (DEPARTMENT_ID = 0 or DEPARTMENT_ID = " + AppState.getInstance().getSession().DepartmentId + ") and ifnull(IS_CLOSED, 0)=0";

                    if (tableId != 0){
                        where += " and TABLE_ID=" + tableId;
                    }

                    List<Erp_Pos> receipts = SugarRecord.find(Erp_Pos.class,
                            where,
                            null, null,
                            "REC_ID DESC", null);

                    for (Erp_Pos pos : receipts) {
                        TableInfo newTable = new TableInfo();
                        newTable.setCustomerId(pos.getId());
                        newTable.setReceiptId(pos.getRecId());
                        newTable.setTableId(0);
                        newTable.setTotal(0);
                        newTable.setSelected(false);

                        // Receipts with sales type 103 are labelled by their explanation and keep
                        // tableId 0, without any table lookup.
                        if (pos.getSalesType() == 103){
                            newTable.setTableNo(pos.getExplanation());
                        }
                        else{
                            if(destroyed)
                                return;

                            //Table Item Control
                            String tablecondition = "REC_ID=?";
                            List<Erp_Table> tableitems = SugarRecord.find(Erp_Table.class, tablecondition, Long.toString(pos.getTableId()));
                            if (tableitems != null && tableitems.size() > 0){
                                // A receipt on a table is kept only if the table's group is in
                                // groupIds or a single table is shown, which is why loadGroups
                                // runs before this in the open-receipt mode. If the table row is
                                // missing, the receipt is still listed, with tableId 0 and no
                                // label.
                                if (pos.getSalesType() == 103 || groupIds.indexOf(tableitems.get(0).getGroupId()) >= 0 || tableId != 0){
                                    newTable.setTableId(tableitems.get(0).getRecId());
                                    newTable.setTableNo(tableitems.get(0).getTableCode());
                                }
                                else
                                    continue;
                            }
                        }

                        newTable.setEmpty(false);

                        if(destroyed)
                            return;

                        String accountWhere = "REC_ID=?";
                        // The title is the linked current account's name. When no account matches,
                        // the title is left as TableInfo has it.
                        List<Erp_CurrentAccount> customers = SugarRecord.find(Erp_CurrentAccount.class,accountWhere, Long.toString(pos.getCurrentAccountId()));

                        if(customers!=null && customers.size()>0){
                            newTable.setTitle(customers.get(0).getCurrentAccountName());
                        }

                        // onItemClick compares the receipt's employee id with the session employee
                        // to decide whether SeeOtherPersonOrder is required.
                        newTable.setEmployeeId(pos.getEmployeeId());
                        newTable.setEmployeeName(pos.getEmployeeTitle());
                        newTable.setGuestCount(pos.getPax());
                        newTable.setTotal(newTable.getTotal() + pos.getGrandTotal());
                        newTable.setLoyaltyCode(pos.getLoyalityCardCode());
                        newTable.setFollowCardCode(pos.getTableFollowCardCode());
                        newTable.setExplanation(pos.getExplanation());
                        newTable.setSynced(pos.getIsSync());
                        newTable.setPrinted(pos.getIsPrinted());

                        newTable.setEmpty(false);

                        // Defaults to the current time, so any value whose parse fails still has
                        // something to format. The exception is logged and the row is kept.
                        Date first = Calendar.getInstance().getTime();
                        Date second = Calendar.getInstance().getTime();
                        Date fourth = Calendar.getInstance().getTime();

                        try {
                            first = df.parse(pos.getReceiptDateTime());
                            second = df.parse(AppState.getInstance().getCurrentDateTime());
                            fourth = df.parse(pos.getUpdatedAt());
                        } catch (ParseException e) {
                            if (e.getMessage() != null) {
                                Log.e("Hata", "Code : 43, Hata: " + e.toString());
                            }
                            e.printStackTrace();
                        }

                        // The date field shows the receipt's last update time and the time field
                        // shows when the receipt was opened, both as HH:mm.
                        newTable.setDate(dfTime.format(fourth));
                        newTable.setTime(dfTime.format(first));

                        if (first != null) {
                            // Age is AppState's current date-time minus the receipt time, floored
                            // at 0. Under 60 minutes it is shown in minutes, under 24 hours in
                            // hours, otherwise in days. For example, 90 minutes gives 1 hour, and
                            // 30 hours gives 1 day.
                            long diff = second.getTime() - first.getTime();
                            if (diff < 0){
                                diff = 0;
                            }

                            long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                            long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
                            long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
                            if(diffMinutes < 60){
                                newTable.setLastTimeText(diffMinutes + " " + getString(com.beltetor.liverest.R.string.minutesago));
                            }
                            else if(diffHours < 24){
                                newTable.setLastTimeText(diffHours + " " + getString(com.beltetor.liverest.R.string.hoursago));
                            }
                            else{
                                newTable.setLastTimeText(diffDays + " " + getString(com.beltetor.liverest.R.string.daysago));
                            }
                        }

                        tableItems.add(newTable);
                    }
                }
                else if(receiptMode == TableFilter.FullTable || receiptMode == TableFilter.EmptyTable || receiptMode == TableFilter.AllTables){
                    if(destroyed)
                        return;

                    String tablecondition = "";
                    if (group == -1){
                        // For -1 the condition lists every id in groupIds, for example "GROUP_ID
                        // In (3, 5)"; any other value selects one group.
                        tablecondition = "GROUP_ID In (" + TextUtils.join(", ", groupIds) + ")";
                    }
                    else {
                        tablecondition = "GROUP_ID=" + group;
                    }

                    List<Erp_Table> tables = SugarRecord.find(Erp_Table.class, tablecondition, null, null, "TABLE_CODE ASC", null);

                    for (Erp_Table table : tables) {

                        TableInfo newTable = new TableInfo();
                        newTable.setTableId(table.getRecId());
                        newTable.setCustomerId(0);
                        newTable.setReceiptId(0);
                        newTable.setTotal(0);
                        newTable.setGuestCount(0);

                        newTable.setTableNo(table.getTableCode());

                        // The row starts as synced and empty, so the fold below can AND the synced
                        // state and OR the printed state.
                        newTable.setSynced(true);
                        newTable.setEmpty(true);
                        newTable.setSelected(false);

                        if(destroyed)
                            return;

                        boolean isEmpty = true;

                        //Table Item Control
                        String where = "ifnull(IS_DELETED, 0)=0 and (DEPARTMENT_ID = 0 or DEPARTMENT_ID = " + AppState.getInstance().getSession().DepartmentId + ") and ifnull(IS_CLOSED, 0)=0 and TABLE_ID=" + table.getRecId();

                        // Open receipts of this table in the session's department or department 0,
                        // with no ORDER BY, so "last receipt wins" follows the database's row
                        // order.
                        List<Erp_Pos> posList = SugarRecord.find(Erp_Pos.class, where);

                        // In EmptyTable mode one open receipt is enough to drop the table. In the
                        // other modes every open receipt of the table is folded into one row. The
                        // customer and receipt ids of the last receipt win, pax and totals are
                        // summed, and each receipt id is added to receiptIds. For example, two
                        // receipts with pax 2 and 3 and totals 50 and 70 give 5 guests, 120 total
                        // and two receipt ids.
                        for (Erp_Pos pos : posList)
                        {
                            if (receiptMode == TableFilter.EmptyTable)
                            {
                                isEmpty = false;
                                break;
                            }
                            else
                            {
                                newTable.setCustomerId(pos.getId());
                                newTable.setReceiptId(pos.getRecId());
                                newTable.addReceiptId(pos.getRecId());

                                if(destroyed)
                                    return;

                                String accountWhere = "REC_ID=?";
                                List<Erp_CurrentAccount> customers = SugarRecord.find(Erp_CurrentAccount.class,accountWhere, Long.toString(pos.getCurrentAccountId()));
                                if(customers!=null && customers.size()>0){
                                    newTable.setTitle(customers.get(0).getCurrentAccountName());
                                }

                                newTable.setEmployeeId(pos.getEmployeeId());
                                newTable.setEmployeeName(pos.getEmployeeTitle());
                                newTable.setGuestCount(Integer.valueOf(newTable.getGuestCount()) + pos.getPax());
                                newTable.setTotal(newTable.getTotal() + pos.getGrandTotal());
                                newTable.setLoyaltyCode(pos.getLoyalityCardCode());
                                newTable.setFollowCardCode(pos.getTableFollowCardCode());

                                newTable.setFollowCardCode(pos.getTableFollowCardCode());
                                newTable.setExplanation(pos.getExplanation());

                                // Synced ends up false if any receipt is unsynced, and printed
                                // ends up true if any receipt is printed. For example, receipts
                                // with synced true and false give an unsynced row.
                                if (newTable.isSynced())
                                    newTable.setSynced(pos.getIsSync());
                                if (!newTable.isPrinted())
                                    newTable.setPrinted(pos.getIsPrinted());

                                newTable.setEmpty(false);

                                Date first = Calendar.getInstance().getTime();
                                Date second = Calendar.getInstance().getTime();
                                Date fourth = Calendar.getInstance().getTime();

                                try {
                                    first = df.parse(pos.getReceiptDateTime());
                                    second = df.parse(AppState.getInstance().getCurrentDateTime());

                                    fourth = df.parse(pos.getUpdatedAt());
                                } catch (ParseException e) {
                                    if (e.getMessage() != null) {
                                        Log.e("Hata", "Code : 44, Hata: " + e.toString());
                                    }
                                    e.printStackTrace();
                                }

                                newTable.setDate(dfTime.format(fourth));
                                newTable.setTime(dfTime.format(first));

                                if (first != null) {
                                    long diff = second.getTime() - first.getTime();
                                    if (diff < 0){
                                        diff = 0;
                                    }

                                    long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                                    long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
                                    long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
                                    if(diffMinutes < 60){
                                        newTable.setLastTimeText(diffMinutes + " " + getString(com.beltetor.liverest.R.string.minutesago));
                                    }
                                    else if(diffHours < 24){
                                        newTable.setLastTimeText(diffHours + " " + getString(com.beltetor.liverest.R.string.hoursago));
                                    }
                                    else{
                                        newTable.setLastTimeText(diffDays + " " + getString(com.beltetor.liverest.R.string.daysago));
                                    }
                                }

                                // In FullTable mode the row is added once, while receiptIds holds
                                // exactly one id. Later receipts change the same object already in
                                // the list, and tables with no receipt never appear.
                                if (newTable.getReceiptIds().size() == 1 && receiptMode != TableFilter.AllTables)
                                {
                                    tableItems.add(newTable);
                                }

                                isEmpty = false;
                            }
                        }

                        // && binds tighter than ||, so EmptyTable adds only tables with no open
                        // receipt, while AllTables adds every table once, empty or not.
                        if(receiptMode == TableFilter.EmptyTable && isEmpty || receiptMode == TableFilter.AllTables){
                            tableItems.add(newTable);
                        }
                    }
                }
                else if(receiptMode == TableFilter.PersonReceipt ){
                    if(destroyed)
                        return;

                    int target = AppState.getInstance().getSession().DepartmentId;

                    // Only open receipts of sales type 103 in the department are read here. Each
                    // is labelled by its explanation and has tableId 0, so a tap on one opens it
                    // directly.
                    String where = "ifnull(IS_DELETED, 0)=0 and (DEPARTMENT_ID = 0 or DEPARTMENT_ID = " + target+ ") and ifnull(IS_CLOSED, 0)=0 and SALES_TYPE=103";

                    List<Erp_Pos> receipts = SugarRecord.find(Erp_Pos.class,
                            where,
                            null, null,
                            "REC_ID DESC", null);

                    for (Erp_Pos pos : receipts)
                    {
                        if(pos.getSalesType() == 103 || groupIds.indexOf(pos.getTableId()) >= 0 ){
                            TableInfo newTable = new TableInfo();
                            newTable.setCustomerId(pos.getId());
                            newTable.setReceiptId(pos.getRecId());
                            newTable.setTableId(0);
                            newTable.setTotal(0);
                            newTable.setSelected(false);

                            newTable.setTableNo(pos.getExplanation());
                            newTable.setSynced(pos.getIsSync());
                            newTable.setPrinted(pos.getIsPrinted());
                            newTable.setEmpty(false);

                            if(destroyed)
                                return;

                            String accountWhere = "REC_ID=?";
                            List<Erp_CurrentAccount> customers = SugarRecord.find(Erp_CurrentAccount.class,accountWhere, Long.toString(pos.getCurrentAccountId()));
                            if(customers != null && customers.size()>0){
                                newTable.setTitle(customers.get(0).getCurrentAccountName());
                            }

                            newTable.setEmployeeId(pos.getEmployeeId());
                            newTable.setEmployeeName(pos.getEmployeeTitle());
                            newTable.setGuestCount(pos.getPax());
                            newTable.setTotal(newTable.getTotal() + pos.getGrandTotal());
                            newTable.setLoyaltyCode(pos.getLoyalityCardCode());
                            newTable.setExplanation(pos.getExplanation());

                            newTable.setEmpty(false);

                            Date first = Calendar.getInstance().getTime();
                            Date second = Calendar.getInstance().getTime();
                            Date fourth = Calendar.getInstance().getTime();

                            try {
                                first = df.parse(pos.getReceiptDateTime());
                                second = df.parse(AppState.getInstance().getCurrentDateTime());
                                fourth = df.parse(pos.getUpdatedAt());
                            } catch (ParseException e) {
                                if (e.getMessage() != null) {
                                    Log.e("Hata", "Code : 45, Hata: " + e.toString());
                                }
                                e.printStackTrace();
                            }

                            newTable.setDate(dfTime.format(fourth));
                            newTable.setTime(dfTime.format(first));

                            if (first != null) {
                                long diff = second.getTime() - first.getTime();
                                if (diff < 0){
                                    diff = 0;
                                }

                                long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                                long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
                                long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
                                if(diffMinutes < 60){
                                    newTable.setLastTimeText(diffMinutes + " " + getString(com.beltetor.liverest.R.string.minutesago));
                                }
                                else if(diffHours < 24){
                                    newTable.setLastTimeText(diffHours + " " + getString(com.beltetor.liverest.R.string.hoursago));
                                }
                                else{
                                    newTable.setLastTimeText(diffDays + " " + getString(com.beltetor.liverest.R.string.daysago));
                                }
                            }

                            tableItems.add(newTable);
                        }
                    }
                }

                // Checked once more before handing over, so a view torn down during the queries
                // gets no update.
                if(destroyed)
                    return;

                // The new list is not handed over while a click is in progress (itemBusy), so a
                // click handler reading adapter.tables by position keeps working on the list it
                // started with. The list is assigned together with the refresh on the main thread;
                // timer calls arrive on a background thread and post both to the main looper.
                if(tableItems != null && adapter != null && !itemBusy){
                    List<TableInfo> loaded = tableItems;
                    Runnable handOver = () -> {
                        if(adapter != null){
                            adapter.tables = loaded;
                        }
                        refreshList(pulse);
                    };
                    if(Looper.myLooper() == Looper.getMainLooper())
                        handOver.run();
                    else
                        new Handler(Looper.getMainLooper()).post(handOver);
                }


                // Ends a pull-to-refresh spinner; timer loads also pass through here.
                if(refreshLayout != null){
                    refreshLayout.setRefreshing(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // This reset also runs after a throw or a return above, so the next call gets
                // through.
                loading = false;
            }
            // Runs after every load attempt, still inside loadLock, so the next load starts only
            // after it returns.
            System.gc();
        }
    }

    /**
     * Builds the view, reads display settings and parameters, sets up the adapter and tap
     * handling, then runs the mode-specific first load. Only after that does it set the buttons'
     * visibility, because the merge rule depends on the rows just loaded. It also starts the
     * optional refresh timer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(com.beltetor.liverest.R.layout.fragment_table_plan, container, false);

        String colNum = AppState.getInstance().getPreferences().getString("key_tableplansize", "0");
        // The key_tableplansize preference must hold an integer string; it defaults to "0" and is
        // passed to the adapter as its size setting.
        int flexSize = Integer.parseInt(Objects.requireNonNull(colNum));

        // Only a placeholder title. Each mode below sets its own title.
        requireActivity().setTitle("Masa Planı");

        AppState.getInstance().init(getContext());

        // Check Loyality Program & FollowCard
        boolean isLoyaltyCard = false;
        // Loyalty cards count as enabled only when the newest LoyalityCard parameter is exactly
        // "True".
        List<Erp_Parameter> paramList = SugarRecord.find(Erp_Parameter.class,"PARAMETER_NAME='LoyalityCard'",null,null,"REC_ID Desc","1");
        if(paramList != null && paramList.size() > 0 && !paramList.get(0).getParameterValue().isEmpty() && paramList.get(0).getParameterValue().equals("True"))
        {
            isLoyaltyCard = true;
        }

        boolean isFollowCard = false;

        Erp_Parameter p = Select.from(Erp_Parameter.class).where(Condition.prop("PARAMETER_NAME").eq("IsFollowTableWithCard")).first();
        // IsFollowTableWithCard set to "True" turns follow cards on. In every other case the
        // loyalty-card setting decides, so either parameter being "True" enables them.
        if(p != null && p.getParameterValue().equals("True"))
        {
            isFollowCard = true;
        }
        else
        {
            isFollowCard = isLoyaltyCard;
        }

        fragmentManager = getActivity().getSupportFragmentManager();

        groupLayout = v.findViewById(com.beltetor.liverest.R.id.linearHall);
        recyclerView = v.findViewById(com.beltetor.liverest.R.id.flex_box);
        // The adapter starts on the current tableItems. loadTables later replaces adapter.tables
        // with each new list.
        adapter = new TablePlanAdapter(getContext(), tableItems, flexSize, isFollowCard);

        final Button btnMerge = v.findViewById(com.beltetor.liverest.R.id.btnMargeReceipt);
        final Button btnCancel = v.findViewById(com.beltetor.liverest.R.id.btnCancelTransferandMarge);

        // Reset because onDestroyView set it, and the same instance can create a view again later.
        destroyed = false;

        // Rows that wrap with tiles centred, so the number of tiles per line follows the screen
        // width.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getActivity().getApplicationContext());
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.CENTER);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView ,new RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public synchronized void onItemClick(View view, int position) {
                synchronized (uiLock){
                    if (adapter != null && adapter.tables != null && adapter.tables.size() > position && position >= 0) {
                        vibrate();

                        itemBusy = true;

                        TableInfo selectedTable = adapter.tables.get(position);
                        // For table rows outside the single-table view, the open receipts of the
                        // table are re-read before acting, so a change since the last load is
                        // seen. The newest receipt (REC_ID Desc) becomes the row's receipt, and
                        // all of them go into receiptIds. With none left, the row becomes empty.
                        if (!selectedTable.isEmpty() && selectedTable.getTableId() != 0 && tableId == 0){
                            int target = AppState.getInstance().getSession().DepartmentId;

                            long id = selectedTable.getTableId();

                            List<Erp_Pos> tableitems = SugarRecord.find(Erp_Pos.class, "ifnull(IS_DELETED, 0)=0 and (DEPARTMENT_ID = 0 or DEPARTMENT_ID = " + target+ ") and ifnull(IS_CLOSED, 0)=0 and TABLE_ID=" + id, null, null, "REC_ID Desc", null);

                            if(tableitems.size() > 0){
                                selectedTable.setReceiptId(tableitems.get(0).getRecId());
                                selectedTable.setCustomerId(tableitems.get(0).getId());
                                selectedTable.clearReceiptIds();
                                selectedTable.setEmpty(false);

                                for (Erp_Pos pos : tableitems) {
                                    selectedTable.addReceiptId(pos.getRecId());
                                }
                            }
                            else{
                                selectedTable.setReceiptId(0);
                                selectedTable.setCustomerId(0);
                                selectedTable.clearReceiptIds();
                                selectedTable.setEmpty(true);
                            }

                            if(adapter != null){
                                adapter.notifyDataSetChanged();
                            }
                        }

                        // Only rows with a receipt are checked. Opening another employee's receipt
                        // is refused without the SeeOtherPersonOrder right, while an empty table
                        // can be opened by anyone.
                        if (!selectedTable.isEmpty() && selectedTable.getEmployeeId() != AppState.getInstance().getSession().EmployeeId){
                            if (!AppState.getInstance().hasRight("SeeOtherPersonOrder"))
                            {
                                showMessageDialog(getString(com.beltetor.liverest.R.string.warning),getString(com.beltetor.liverest.R.string.SeeOtherPersonOrderException));
                                itemBusy = false;
                                return;
                            }
                        }

                        // Tapping a selected row deselects it. While any row is selected, tapping
                        // another adds it to the selection instead of opening it, so a selection
                        // started by a long click grows by taps.
                        if (selectedTable.isSelected()){
                            selectedTable.setSelected(false);
                            if(adapter != null){
                                adapter.notifyDataSetChanged();
                            }
                            itemBusy = false;
                            return;
                        }

                        boolean selected = false;
                        for (TableInfo item : adapter.tables) {
                            if (item.isSelected()) {
                                selected = true;
                                break;
                            }
                        }

                        if(selected){
                            selectedTable.setSelected(true);

                            if(adapter != null){
                                adapter.notifyDataSetChanged();
                            }
                            itemBusy = false;
                            return;
                        }

                        // İşlemler
                        if (receiptMode == TableFilter.OpenReceiptList)
                        {
                            // A pending transfer that is not done is still to be applied.
                            // Transfer type 1 moves a whole pos to the tapped table. The target
                            // may not be a receipt without a table (tableId 0), and it may not be
                            // the table the pos is already on.
                            if (AppState.getInstance().getPendingTransfer() != null && !AppState.getInstance().getPendingTransfer().isLocked())
                            {
                                if (AppState.getInstance().getPendingTransfer().getTransferType() == 1 && selectedTable.getTableId() == 0)
                                {
                                    //Paket adisyon açamaz uyarısı
                                    showMessageDialog(getString(com.beltetor.liverest.R.string.warning),getString(com.beltetor.liverest.R.string.transferOpenReceipt));
                                    itemBusy = false;
                                    return;
                                }

                                if (AppState.getInstance().getPendingTransfer().getTransferType() == 1 && AppState.getInstance().getPendingTransfer().getPos().getTableId() == selectedTable.getTableId())
                                {
                                    //Paket adisyona aktarım uyarısı
                                    showMessageDialog(getString(com.beltetor.liverest.R.string.warning),getString(com.beltetor.liverest.R.string.transferWarning));
                                    itemBusy = false;
                                    return;
                                }

                                //Transferler yapılacak.
                                if (AppState.getInstance().getPendingTransfer().getTransferType() == 1 && AppState.getInstance().getPendingTransfer().getPos().getTableId() != selectedTable.getTableId())
                                {
                                    //Paket adisyondan Masaya Aktarım
                                    //Paket adisyondan Paket adisyona aktarım
                                    Erp_Pos movedPos = AppState.getInstance().getPendingTransfer().getPos();
                                    Erp_InventoryReceipt movedReceipt = AppState.getInstance().getPendingTransfer().getReceipt();

                                    if (movedPos != null && movedReceipt != null)
                                    {
                                        //DETAYLARI HAZIRLA (KULLANICI, TARIH INSERTING, EMPLOYEE ID) (DIGER DETAILLAR AYNI KALACAK)
                                        Erp_PosTransferDetail trdetail = new Erp_PosTransferDetail(-1010, 1, Calendar.getInstance().getTime() + "", movedPos.getRecId(), movedPos.getTableId(), 0, movedPos.getEmployeeId(), movedPos.getRecId(), selectedTable.getTableId(), 0, AppState.getInstance().getSession().EmployeeId, "", Calendar.getInstance().getTime() + "", false);

                                        // The transfer detail above is built before the table id
                                        // changes, so it records the pos's old table. Built
                                        // afterwards, it would record the new table as the old
                                        // one.
                                        movedPos.setTableId(selectedTable.getTableId());
                                        // Sales type 100 is the value passed to PosReceiptFragment
                                        // for table receipts. The moved pos is marked unsynced so
                                        // the change is sent on.
                                        movedPos.setSalesType(100);
                                        movedPos.setIsSync(false);

                                        // The pos, receipt and transfer detail are saved in this
                                        // order, each under AppState.sharedLock. Clearing the
                                        // pending transfer afterwards ends it.
                                        synchronized (AppState.sharedLock){
                                            long id = movedPos.save();
                                            movedPos.setId(id);
                                        }

                                        movedReceipt.setIsSync(false);
                                        synchronized (AppState.sharedLock){
                                            long id = movedReceipt.save();
                                            movedReceipt.setId(id);
                                        }

                                        synchronized (AppState.sharedLock){
                                            long id = trdetail.save();
                                            trdetail.setId(id);
                                        }

                                        AppState.getInstance().setPendingTransfer(null);

                                        // The pending transfer is over, so its cancel button is
                                        // hidden.
                                        btnCancel.setVisibility(View.GONE);
                                        itemBusy = false;

                                        // receiptMode is OpenReceiptList in this branch, so the
                                        // list reloads with group 0, and once more when tableId is
                                        // set. The table-mode and PersonReceipt branches that
                                        // follow do not apply here.
                                        if (receiptMode == TableFilter.OpenReceiptList)
                                            loadTables(0, false);

                                        if (tableId != 0)
                                            loadTables(0, false);
                                        else if (receiptMode == TableFilter.FullTable || receiptMode == TableFilter.EmptyTable || receiptMode == TableFilter.AllTables)
                                        {
                                            if (selectedGroup != null)
                                                loadTables(selectedGroup.getRecId(), false);
                                        }
                                        else if (receiptMode == TableFilter.PersonReceipt)
                                            loadTables(0, false);
                                        return;
                                    }
                                }
                            }

                            // Reached with no pending transfer, a locked one, a type other than 1,
                            // or missing pos or receipt data. The tapped receipt opens as it is.
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.setCustomAnimations(com.beltetor.liverest.R.anim.slide_in_right, com.beltetor.liverest.R.anim.slide_out_left, com.beltetor.liverest.R.anim.slide_in_left, com.beltetor.liverest.R.anim.slide_out_right);

                            String posTitle = "";
                            // A receipt without a table is titled by its explanation; a table
                            // receipt is titled "table N", with the explanation in brackets when
                            // one is set.
                            if (selectedTable.getTableId() == 0){
                                posTitle = selectedTable.getExplanation();
                            }
                            else{
                                posTitle = getString(com.beltetor.liverest.R.string.table) + " " + selectedTable.getTableNo();

                                if (!selectedTable.getExplanation().equals(""))
                                    posTitle += " (" + selectedTable.getExplanation() + ")";
                            }

                            // The fourth argument carries the pax value. It is 0 for an existing
                            // receipt, 1 when DontAskToPax is "True", and the PaxDialogFragment result
                            // otherwise.
                            ft.replace(com.beltetor.liverest.R.id.content_frame, new PosReceiptFragment(selectedTable.getReceiptId(), posTitle, selectedTable.getTableId(), 0, 100), "PosFragment");

                            if (!hasFragment("PosFragment"))
                                ft.addToBackStack("PosFragment");

                            ft.commit();
                        }
                        else if (receiptMode == TableFilter.FullTable || receiptMode == TableFilter.EmptyTable || receiptMode == TableFilter.AllTables)
                        {
                            // receiptId 0 means a table with no open receipt. A pending type 1
                            // transfer from another table moves its pos here; otherwise a new
                            // receipt is started on this table.
                            if (selectedTable.getReceiptId() == 0)
                            {
                                if (AppState.getInstance().getPendingTransfer() != null && !AppState.getInstance().getPendingTransfer().isLocked())
                                {
                                    //Transferler yapılacak.
                                    if (AppState.getInstance().getPendingTransfer().getTransferType() == 1 && AppState.getInstance().getPendingTransfer().getPos().getTableId() != selectedTable.getTableId())
                                    {
                                        //Paket adisyondan Masaya Aktarım
                                        //Paket adisyondan Paket adisyona aktarım
                                        Erp_Pos movedPos = AppState.getInstance().getPendingTransfer().getPos();
                                        Erp_InventoryReceipt movedReceipt = AppState.getInstance().getPendingTransfer().getReceipt();

                                        if (movedPos != null && movedReceipt != null)
                                        {
                                            //DETAYLARI HAZIRLA (KULLANICI, TARIH INSERTING, EMPLOYEE ID) (DIGER DETAILLAR AYNI KALACAK)
                                            Erp_PosTransferDetail trdetail = new Erp_PosTransferDetail(-1010, 1, Calendar.getInstance().getTime() + "", movedPos.getRecId(), movedPos.getTableId(), 0, movedPos.getEmployeeId(), movedPos.getRecId(), selectedTable.getTableId(), 0, AppState.getInstance().getSession().EmployeeId, "", Calendar.getInstance().getTime() + "", false);

                                            // Same move as in the open-receipt list: the old table
                                            // is recorded first, then the pos, receipt and detail
                                            // are saved and the pending transfer is cleared.
                                            movedPos.setTableId(selectedTable.getTableId());
                                            movedPos.setSalesType(100);
                                            movedPos.setIsSync(false);

                                            synchronized (AppState.sharedLock){
                                                long id = movedPos.save();
                                                movedPos.setId(id);
                                            }

                                            movedReceipt.setIsSync(false);
                                            synchronized (AppState.sharedLock){
                                                long id = movedReceipt.save();
                                                movedReceipt.setId(id);
                                            }

                                            synchronized (AppState.sharedLock){
                                                long id = trdetail.save();
                                                trdetail.setId(id);
                                            }

                                            AppState.getInstance().setPendingTransfer(null);

                                            btnCancel.setVisibility(View.GONE);
                                            itemBusy = false;

                                            // Here receiptMode is a table mode, so the first check
                                            // is false and the selected group reloads when tableId
                                            // is 0. With no selected group nothing reloads.
                                            if (receiptMode == TableFilter.OpenReceiptList)
                                                loadTables(0, false);

                                            if (tableId != 0)
                                                loadTables(0, false);
                                            else if (receiptMode == TableFilter.FullTable || receiptMode == TableFilter.EmptyTable || receiptMode == TableFilter.AllTables)
                                            {
                                                if (selectedGroup != null)
                                                    loadTables(selectedGroup.getRecId(), false);
                                            }
                                            else if (receiptMode == TableFilter.PersonReceipt)
                                                loadTables(0, false);
                                            return;
                                        }
                                    }
                                }

                                // With DontAskToPax set to "True", the receipt opens at once with
                                // pax 1. Otherwise the pax dialog is shown first. The row's
                                // receiptId is 0 here, so PosReceiptFragment gets no existing
                                // receipt.
                                List<Erp_Parameter> p = SugarRecord.find(Erp_Parameter.class,"PARAMETER_NAME='DontAskToPax'",null,null,"REC_ID Desc","1");
                                if(p != null && p.size() > 0 && !p.get(0).getParameterValue().isEmpty() && p.get(0).getParameterValue().equals("True"))
                                {
                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                    ft.setCustomAnimations(com.beltetor.liverest.R.anim.slide_in_right, com.beltetor.liverest.R.anim.slide_out_left, com.beltetor.liverest.R.anim.slide_in_left, com.beltetor.liverest.R.anim.slide_out_right);
                                    ft.replace(com.beltetor.liverest.R.id.content_frame, new PosReceiptFragment(selectedTable.getReceiptId(), getString(com.beltetor.liverest.R.string.table) + " " + selectedTable.getTableNo(), selectedTable.getTableId(), 1, 100), "PosFragment");
                                    if (!hasFragment("PosFragment"))
                                        ft.addToBackStack("PosFragment");

                                    ft.commit();
                                }
                                else
                                {
                                    // Shown with 1 as its argument. The callback is set after
                                    // show() and builds the navigation when a result comes.
                                    // itemBusy is cleared when onItemClick returns, before any
                                    // result.
                                    PaxDialogFragment paxfragment = new PaxDialogFragment(1);
                                    paxfragment.show(fragmentManager, "paxFragment");

                                    paxfragment.callback = new ResultListener() {
                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onResult(Object result) {
                                            FragmentTransaction ft = fragmentManager.beginTransaction();
                                            ft.setCustomAnimations(com.beltetor.liverest.R.anim.slide_in_right, com.beltetor.liverest.R.anim.slide_out_left, com.beltetor.liverest.R.anim.slide_in_left, com.beltetor.liverest.R.anim.slide_out_right);
                                            // result is cast to int, so the PaxDialogFragment callback
                                            // has to deliver an Integer.
                                            ft.replace(com.beltetor.liverest.R.id.content_frame, new PosReceiptFragment(selectedTable.getReceiptId(), getString(com.beltetor.liverest.R.string.table) + " " + selectedTable.getTableNo(), selectedTable.getTableId(), (int)result, 100), "PosFragment");
                                            if (!hasFragment("PosFragment"))
                                                ft.addToBackStack("PosFragment");

                                            ft.commit();
                                        }
                                    };
                                }
                            }
                            else
                            {
                                // A table with one receipt opens that receipt, unless a pending
                                // transfer applies. A type 2 transfer whose pos is this receipt
                                // starts a new receipt on the same table, and a type 1 transfer is
                                // moved here or refused as elsewhere.
                                if (selectedTable.getReceiptIds().size() < 2)
                                {
                                    boolean newReceipt = false;

                                    if (AppState.getInstance().getPendingTransfer() != null && !AppState.getInstance().getPendingTransfer().isLocked())
                                    {
                                        //Transferler yapılacak.
                                        if (AppState.getInstance().getPendingTransfer().getTransferType() == 2 && AppState.getInstance().getPendingTransfer().getPos().getRecId() == selectedTable.getReceiptId())
                                        {
                                            //Adisyon içinde ürün açma
                                            newReceipt = true;
                                        }
                                        else if (AppState.getInstance().getPendingTransfer().getTransferType() == 1 && AppState.getInstance().getPendingTransfer().getPos().getTableId() == selectedTable.getTableId())
                                        {
                                            //Paket adisyona aktarım uyarısı
                                            showMessageDialog(getString(com.beltetor.liverest.R.string.warning),getString(com.beltetor.liverest.R.string.transferWarning));
                                            itemBusy = false;
                                            return;
                                        }
                                        else if (AppState.getInstance().getPendingTransfer().getTransferType() == 1 && AppState.getInstance().getPendingTransfer().getPos().getTableId() != selectedTable.getTableId())
                                        {
                                            //Paket adisyondan Masaya Aktarım
                                            //Paket adisyondan Paket adisyona aktarım
                                            Erp_Pos movedPos = AppState.getInstance().getPendingTransfer().getPos();
                                            Erp_InventoryReceipt movedReceipt = AppState.getInstance().getPendingTransfer().getReceipt();

                                            if (movedPos != null && movedReceipt != null)
                                            {
                                                //DETAYLARI HAZIRLA (KULLANICI, TARIH INSERTING, EMPLOYEE ID) (DIGER DETAILLAR AYNI KALACAK)
                                                Erp_PosTransferDetail trdetail = new Erp_PosTransferDetail(-1010, 1, Calendar.getInstance().getTime() + "", movedPos.getRecId(), movedPos.getTableId(), 0, movedPos.getEmployeeId(), movedPos.getRecId(), selectedTable.getTableId(), 0, AppState.getInstance().getSession().EmployeeId, "", Calendar.getInstance().getTime() + "", false);

                                                movedPos.setTableId(selectedTable.getTableId());
                                                movedPos.setSalesType(100);
                                                movedPos.setIsSync(false);

                                                synchronized (AppState.sharedLock){
                                                    long id = movedPos.save();
                                                    movedPos.setId(id);
                                                }

                                                movedReceipt.setIsSync(false);
                                                synchronized (AppState.sharedLock){
                                                    long id = movedReceipt.save();
                                                    movedReceipt.setId(id);
                                                }

                                                synchronized (AppState.sharedLock){
                                                    long id = trdetail.save();
                                                    trdetail.setId(id);
                                                }

                                                AppState.getInstance().setPendingTransfer(null);

                                                btnCancel.setVisibility(View.GONE);
                                                itemBusy = false;

                                                if (receiptMode == TableFilter.OpenReceiptList)
                                                    loadTables(0, false);

                                                if (tableId != 0)
                                                    loadTables(0, false);
                                                else if (receiptMode == TableFilter.FullTable || receiptMode == TableFilter.EmptyTable || receiptMode == TableFilter.AllTables)
                                                {
                                                    if (selectedGroup != null)
                                                        loadTables(selectedGroup.getRecId(), false);
                                                }
                                                else if (receiptMode == TableFilter.PersonReceipt)
                                                    loadTables(0, false);
                                                return;
                                            }
                                        }
                                    }

                                    // A new receipt is opened with receipt id 0 on this table,
                                    // with pax 1 or the dialog's value. The pending transfer is
                                    // left in AppState.
                                    if (newReceipt){
                                        List<Erp_Parameter> p = SugarRecord.find(Erp_Parameter.class,"PARAMETER_NAME='DontAskToPax'",null,null,"REC_ID Desc","1");
                                        if(p != null && p.size() > 0 && !p.get(0).getParameterValue().isEmpty() && p.get(0).getParameterValue().equals("True"))
                                        {
                                            FragmentTransaction ft = fragmentManager.beginTransaction();
                                            ft.setCustomAnimations(com.beltetor.liverest.R.anim.slide_in_right, com.beltetor.liverest.R.anim.slide_out_left, com.beltetor.liverest.R.anim.slide_in_left, com.beltetor.liverest.R.anim.slide_out_right);
                                            ft.replace(com.beltetor.liverest.R.id.content_frame, new PosReceiptFragment(0, getString(com.beltetor.liverest.R.string.table) + " " + selectedTable.getTableNo(), selectedTable.getTableId(), 1, 100), "PosFragment");
                                            if (!hasFragment("PosFragment"))
                                                ft.addToBackStack("PosFragment");

                                            ft.commit();
                                        }
                                        else
                                        {
                                            PaxDialogFragment paxfragment = new PaxDialogFragment(1);
                                            paxfragment.show(fragmentManager, "paxFragment");

                                            paxfragment.callback = new ResultListener() {
                                                @Override
                                                public void onStart() {

                                                }

                                                @Override
                                                public void onResult(Object result) {
                                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                                    ft.setCustomAnimations(com.beltetor.liverest.R.anim.slide_in_right, com.beltetor.liverest.R.anim.slide_out_left, com.beltetor.liverest.R.anim.slide_in_left, com.beltetor.liverest.R.anim.slide_out_right);

                                                    ft.replace(com.beltetor.liverest.R.id.content_frame, new PosReceiptFragment(0, getString(com.beltetor.liverest.R.string.table) + " " + selectedTable.getTableNo(), selectedTable.getTableId(), (int)result, 100), "PosFragment");

                                                    if (!hasFragment("PosFragment"))
                                                        ft.addToBackStack("PosFragment");

                                                    ft.commit();
                                                }
                                            };
                                        }
                                    }
                                    else{
                                        // The existing receipt opens with pax 0 and is titled like
                                        // in the open-receipt list.
                                        FragmentTransaction ft = fragmentManager.beginTransaction();
                                        ft.setCustomAnimations(com.beltetor.liverest.R.anim.slide_in_right, com.beltetor.liverest.R.anim.slide_out_left, com.beltetor.liverest.R.anim.slide_in_left, com.beltetor.liverest.R.anim.slide_out_right);

                                        String posTitle = getString(com.beltetor.liverest.R.string.table) + " " + selectedTable.getTableNo();
                                        if (!selectedTable.getExplanation().equals(""))
                                            posTitle += " (" + selectedTable.getExplanation() + ")";

                                        ft.replace(com.beltetor.liverest.R.id.content_frame, new PosReceiptFragment(selectedTable.getReceiptId(), posTitle, selectedTable.getTableId(), 0, 100), "PosFragment");
                                        if (!hasFragment("PosFragment"))
                                            ft.addToBackStack("PosFragment");

                                        ft.commit();
                                    }
                                }
                                else
                                {
                                    // Two or more receipts on the table: a pending type 1 transfer
                                    // is moved here or refused. Anything else opens the table's
                                    // open-receipt list, where a single receipt can be chosen or
                                    // receipts merged.
                                    if (AppState.getInstance().getPendingTransfer() != null && !AppState.getInstance().getPendingTransfer().isLocked())
                                    {
                                        //Transferler yapılacak.
                                        if (AppState.getInstance().getPendingTransfer().getTransferType() == 1 && AppState.getInstance().getPendingTransfer().getPos().getTableId() != selectedTable.getTableId())
                                        {
                                            //Paket adisyondan Masaya Aktarım
                                            //Paket adisyondan Paket adisyona aktarım
                                            Erp_Pos movedPos = AppState.getInstance().getPendingTransfer().getPos();
                                            Erp_InventoryReceipt movedReceipt = AppState.getInstance().getPendingTransfer().getReceipt();
                                            if (movedPos != null && movedReceipt != null)
                                            {
                                                //DETAYLARI HAZIRLA (KULLANICI, TARIH INSERTING, EMPLOYEE ID) (DIGER DETAILLAR AYNI KALACAK)
                                                Erp_PosTransferDetail trdetail = new Erp_PosTransferDetail(-1010, 1, Calendar.getInstance().getTime() + "", movedPos.getRecId(), movedPos.getTableId(), 0, movedPos.getEmployeeId(), movedPos.getRecId(), selectedTable.getTableId(), 0, AppState.getInstance().getSession().EmployeeId, "", Calendar.getInstance().getTime() + "", false);

                                                movedPos.setTableId(selectedTable.getTableId());
                                                movedPos.setSalesType(100);
                                                movedPos.setIsSync(false);

                                                synchronized (AppState.sharedLock){
                                                    long id = movedPos.save();
                                                    movedPos.setId(id);
                                                }

                                                movedReceipt.setIsSync(false);

                                                synchronized (AppState.sharedLock){
                                                    long id = movedReceipt.save();
                                                    movedReceipt.setId(id);
                                                }

                                                synchronized (AppState.sharedLock){
                                                    long id = trdetail.save();
                                                    trdetail.setId(id);
                                                }

                                                AppState.getInstance().setPendingTransfer(null);

                                                btnCancel.setVisibility(View.GONE);
                                                itemBusy = false;

                                                if (receiptMode == TableFilter.OpenReceiptList)
                                                    loadTables(0, false);

                                                if (tableId != 0)
                                                    loadTables(0, false);
                                                else if (receiptMode == TableFilter.FullTable || receiptMode == TableFilter.EmptyTable || receiptMode == TableFilter.AllTables)
                                                {
                                                    if (selectedGroup != null)
                                                        loadTables(selectedGroup.getRecId(), false);
                                                }
                                                else if (receiptMode == TableFilter.PersonReceipt)
                                                    loadTables(0, false);
                                                return;
                                            }
                                        }
                                        else if (AppState.getInstance().getPendingTransfer().getTransferType() == 1 && AppState.getInstance().getPendingTransfer().getPos().getTableId() == selectedTable.getTableId())
                                        {
                                            //Paket adisyona aktarım uyarısı
                                            showMessageDialog(getString(com.beltetor.liverest.R.string.warning),getString(com.beltetor.liverest.R.string.transferWarning));
                                            itemBusy = false;
                                            return;
                                        }
                                    }

                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                    ft.setCustomAnimations(com.beltetor.liverest.R.anim.slide_in_right, com.beltetor.liverest.R.anim.slide_out_left, com.beltetor.liverest.R.anim.slide_in_left, com.beltetor.liverest.R.anim.slide_out_right);

                                    // The nested fragment shows only this table's open receipts.
                                    // Its back stack name carries the table id, so entries for
                                    // different tables stay apart.
                                    ft.replace(com.beltetor.liverest.R.id.content_frame, new TablePlanFragment(TableFilter.OpenReceiptList, selectedTable.getTableId()), "TablePlanFragment" + selectedTable.getTableId());
                                    if (!hasFragment("TablePlanFragment" + selectedTable.getTableId()))
                                        ft.addToBackStack("TablePlanFragment" + selectedTable.getTableId());

                                    ft.commit();
                                }
                            }
                        }
                        else if (receiptMode == TableFilter.PersonReceipt)
                        {
                            // Receipts of sales type 103 open with their explanation as the title
                            // and 103 as the sales type.
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.setCustomAnimations(com.beltetor.liverest.R.anim.slide_in_right, com.beltetor.liverest.R.anim.slide_out_left, com.beltetor.liverest.R.anim.slide_in_left, com.beltetor.liverest.R.anim.slide_out_right);

                            ft.replace(com.beltetor.liverest.R.id.content_frame, new PosReceiptFragment(selectedTable.getReceiptId(), selectedTable.getTableNo(), selectedTable.getTableId(), 0, 103), "PosFragment");
                            if (!hasFragment("PosFragment"))
                                ft.addToBackStack("PosFragment");

                            ft.commit();
                        }

                        // Single exit for the paths that did not return early, so the flag never
                        // stays set after a tap that navigates.
                        itemBusy = false;
                        return;

                    }
                }
            }

            @Override
            public synchronized void onItemLongClick(View view, int position) {
                synchronized (uiLock){
                    vibrate();

                    if (adapter != null && adapter.tables != null && adapter.tables.size() > position && position >= 0) {
                        TableInfo selectedTable = adapter.tables.get(position);
                        // Selection is allowed only in a single-table view with more than one row
                        // and no pending transfer, the same rule that shows the merge button.
                        if (tableId != 0 && tableItems.size() > 1 && AppState.getInstance().getPendingTransfer() == null)
                        {
                            selectedTable.setSelected(!selectedTable.isSelected());

                            if(adapter != null){
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }));

        refreshLayout = v.findViewById(com.beltetor.liverest.R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(() -> onRefresh());

        // The group bar is hidden before loadGroups, so it only fills groupIds for the table-group
        // filter in loadTables, and then the list loads.
        if (receiptMode == TableFilter.OpenReceiptList)
        {
            getActivity().setTitle(getString(com.beltetor.liverest.R.string.openreceiptlist));
            groupLayout.setVisibility(View.GONE);
            loadGroups();
            loadTables(0, false);
        }

        // With a single table, the title is its table code, falling back to the open-receipt title
        // when the table is missing. Because of the else-if, a nonzero tableId skips the mode
        // branches below.
        if (tableId != 0)
        {
            String tablecondition = "REC_ID=?";
            List<Erp_Table> tableitems = SugarRecord.find(Erp_Table.class, tablecondition, Long.toString(tableId));

            if (tableitems != null && tableitems.size() > 0)
                getActivity().setTitle(getString(com.beltetor.liverest.R.string.table)+" "+tableitems.get(0).getTableCode());
            else
                getActivity().setTitle(getString(com.beltetor.liverest.R.string.openreceiptlist));

            groupLayout.setVisibility(View.GONE);
            loadTables(0, false);
        }
        else if (receiptMode == TableFilter.FullTable || receiptMode == TableFilter.EmptyTable || receiptMode == TableFilter.AllTables)
        {
            // Table modes keep the group bar visible. loadGroups builds it and loads the chosen
            // group by itself.
            getActivity().setTitle(getString(com.beltetor.liverest.R.string.tableselection));
            loadGroups();
        }
        else if (receiptMode == TableFilter.PersonReceipt)
        {
            getActivity().setTitle(getString(com.beltetor.liverest.R.string.unsealedReceipts));
            groupLayout.setVisibility(View.GONE);
            loadGroups();
            loadTables(0, false);
        }

        if (btnMerge != null){
            // tableItems here is the list just built by the loads above, so the button shows only
            // when the single table has at least two open receipts and no transfer is pending.
            if (tableId != 0 && tableItems.size() > 1 && AppState.getInstance().getPendingTransfer() == null)
                btnMerge.setVisibility(View.VISIBLE);
            else
                btnMerge.setVisibility(View.GONE);

            btnMerge.setOnClickListener((view) -> onMergeClick(view));
        }

        if (btnCancel != null){
            // The cancel button is visible for as long as a transfer is pending in AppState,
            // whatever the mode.
            if (AppState.getInstance().getPendingTransfer() != null)
                btnCancel.setVisibility(View.VISIBLE);
            else
                btnCancel.setVisibility(View.GONE);

            btnCancel.setOnClickListener((view) -> onCancelTransferClick(btnCancel, btnMerge, view));
        }

        // key_refreshtime is in seconds and must be an integer string. 0 turns periodic reloads
        // off, and single-table views never get them.
        int refreshPeriod = Integer.parseInt(AppState.getInstance().getPreferences().getString("key_refreshtime", "0"));

        if (refreshPeriod > 0 && tableId == 0)
        {
            refreshTimer = new Timer();

            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread. It skips a pass while a tap is being handled or
                    // after teardown, and reloads as a pulse so the scroll position is kept.
                    if(!itemBusy && !destroyed)
                    {
                        if(selectedGroup != null){
                            loadTables(selectedGroup.getRecId(), true);
                        }
                        else{
                            loadTables(0, true);
                        }
                    }
                }
            };
            // The first run and the period both use the same interval. For example, "30" gives a
            // run every 30000 ms, at a fixed rate.
            refreshTimer.scheduleAtFixedRate(refreshTask, refreshPeriod * 1000, refreshPeriod * 1000);
        }

        return v;
    }

    @Override
    public void onDestroyView(){
        try {
            if(refreshTimer != null)
            {
                // refreshTask is set together with refreshTimer in onCreateView, so it is non-null
                // here.
                refreshTask.cancel();
                refreshTimer.cancel();
                refreshTimer.purge();

                refreshTask = null;
                refreshTimer = null;
            }

            destroyed = true;

            groupLayout = null;
            refreshLayout = null;

            groupButtons = null;
            selectedGroup = null;
            recyclerView = null;
            adapter = null;
            tableItems = null;
            fragmentManager = null;

            // Both locks are static, so new monitors apply to every instance. Code still inside a
            // synchronized block keeps the old monitor, and later calls use the new ones.
            uiLock = new Object();
            loadLock = new Object();

            System.gc();
        } catch (Exception exception) {
            AppState.getInstance().logError("Error Code: 26, Message: Table Plan Dispose Exception " + (exception.getMessage() != null ? exception.getMessage() : exception.toString()));

            if (exception.getMessage() != null) {
                Log.e("Hata", "Code : 46, Hata: " + exception.toString());
            }

            exception.printStackTrace();
        }

        super.onDestroyView();
    }
}
