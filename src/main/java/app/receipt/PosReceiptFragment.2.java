package app.receipt;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import api.endpoints.PosService;
import app.common.ApiClient;
import app.common.AppState;
import app.receipt.model.ItemAdjustment;
import app.ui.NameListFragment;
import com.orm.SugarRecord;
import com.beltetor.liverest.Api.Model.LoyalityCardModel;
import com.beltetor.liverest.Api.Model.PostResultModel;
import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.database.model.entities.Erp_PosTransferDetail;
import http.ApiCall;
import http.ApiCallback;
import http.ApiResponse;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;

/**
 * Fragment that closes a POS account. It picks a payment code, writes the receipt, its items and
 * its transfer details to the local Sugar ORM store, posts the POS record, and then copies the
 * server's ids and values back into the local rows.
 */
@SuppressLint("ValidFragment")
public class PosReceiptFragment extends NameListFragment {

    Erp_Pos pos;
    private ProgressDialog loadingDialog;
    LoyalityCardModel loyaltyCard = null;
    private String title;
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dateFormat;
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat timeFormat;
    LinearLayout menuPanel;
    boolean hasPendingChange;
    boolean isBusy;
    TextView oldTotalView;
    private int actionCode;
    private long pendingRecId;
    private List<Erp_PosTransferDetail> transferDetails;
    Erp_InventoryReceipt receipt;
    List<Erp_InventoryReceiptItem> receiptItems;

    //region Close Account
    private void processPayment(int paymentCode) {
        // The right check comes before the busy guard. A user without the right gets the warning,
        // and no loading dialog is shown.
        if (!AppState.getInstance().hasRight("CloseCount")) {
            showMessageDialog(R(R.string.warning),
                    R(R.string.key_account_closed_exception));
            return;
        }

        // Each payment case sets isBusy and shows the loading dialog itself. An unknown code
        // returns before anything is changed or saved.
        switch (paymentCode) {
            case 0:
                // The card limit applies only to cards that are not complimentary. A grand total
                // exactly equal to LimitValue is allowed. The limit warning is checked before the
                // busy guard.
                if (pos.getGrandTotal() > loyaltyCard.LimitValue && !loyaltyCard.IsComplimentary) {
                    showMessageDialog(R(R.string.warning), R(R.string.key_card_limit_warning));
                    return;
                } else {

                    // The guard stops a second tap from posting the same POS twice. Every response
                    // path and the failure path set isBusy back to false.
                    if (isBusy) return;
                    isBusy = true;
                    loadingDialog.show();
                    vibrateFor(100);
                    pos.setPaymentCode("8");
                }
                break;

            case 1:
                if (isBusy) return;
                isBusy = true;
                loadingDialog.show();
                vibrateFor(100);
                pos.setPaymentCode("AgileRoomAccount");

                break;

            case 2:
                if (isBusy) return;
                isBusy = true;
                loadingDialog.show();
                vibrateFor(100);
                pos.setPaymentCode("AgileFolioAccount");

                break;

            default:
                return;
        }

        // A negative recId means this POS has no server id in memory. If the stored copy already
        // has one above zero, that id is adopted, along with the receipt's and items' stored
        // recIds, so the post carries the ids already held locally.
        if (pos.getRecId() < 0 && pos.getId() != null) {
            Erp_Pos updatePos = SugarRecord.findById(Erp_Pos.class, pos.getId());
            if (updatePos != null && updatePos.getRecId() > 0) {
                pos.setIsSync(true);
                pos.setIsSync(false);
                pos.setRecId(updatePos.getRecId());

                Erp_InventoryReceipt updateReceipt = SugarRecord.findById(Erp_InventoryReceipt.class, receipt.getId());
                if (updateReceipt != null) {
                    receipt.setIsSync(true);
                    receipt.setIsSync(false);
                    receipt.setPosReceiptId(updatePos.getRecId());
                    receipt.setRecId(updateReceipt.getRecId());
                    for (Erp_InventoryReceiptItem ir : receiptItems) {

                        Erp_InventoryReceiptItem updateReceiptItem = SugarRecord.findById(Erp_InventoryReceiptItem.class, ir.getId());
                        if (updateReceiptItem != null) {
                            ir.setRecId(updateReceiptItem.getRecId());
                        }

                        // Items that point at another receipt id are re-pointed to this receipt
                        // and marked unsynced, so the queries at 246 and 254 pick them up.
                        if (ir.getInventoryReceiptId() != receipt.getRecId()) {
                            ir.setIsSync(true);
                            ir.setIsSync(false);

                            ir.setInventoryReceiptId(receipt.getRecId());
                        }
                    }
                }
            }
        }
        // Unique ids are upper-case random UUIDs. They are generated only when missing, so posting
        // again sends the same id.
        if (pos.getUniqueId() == null || pos.getUniqueId().isEmpty()) {
            pos.setUniqueId(UUID.randomUUID().toString().toUpperCase());
        }

        if (receipt.getUniqueId() == null || receipt.getUniqueId().isEmpty()) {
            receipt.setUniqueId(UUID.randomUUID().toString().toUpperCase());
        }

        // Items and transfer details are saved before the queries at 234 and 236. Those queries
        // read rows back from the database, so anything not yet saved would be left out of the
        // post.
        for (Erp_InventoryReceiptItem ir : receiptItems) {
            if (ir.getUniqueId() == null || ir.getUniqueId().isEmpty()) {
                ir.setUniqueId(UUID.randomUUID().toString().toUpperCase());
            }
            ir.setId(ir.save());
        }

        for (Erp_PosTransferDetail ptd : transferDetails) {
            ptd.setId(ptd.save());
        }


        // This runs only when the current user is in state 2. Its pending adjustments, its POS and
        // its receipt are saved as unsynced, and the user is cleared at 228, so each adjustment is
        // written only once.
        if (AppState.getInstance().getCurrentUser() != null &&
                AppState.getInstance().getCurrentUser().getState() == 2) {

            Erp_Pos closedPos = AppState.getInstance().getCurrentUser().getPos();
            Erp_InventoryReceipt closedReceipt = AppState.getInstance().getCurrentUser().getReceipt();

            // Adjustments are matched to receipt items by recId. An adjustment with no matching
            // item is skipped without error.
            for (ItemAdjustment ia : AppState.getInstance().getCurrentUser().getAdjustments()) {

                Erp_InventoryReceiptItem ri = null;
                for (Erp_InventoryReceiptItem irItem : AppState.getInstance().getCurrentUser().getReceiptItems()) {
                    if (ia.receiptItemRecId == irItem.getRecId()) {
                        ri = irItem;
                        break;
                    }
                }
                if (ri != null) {

                    // The item quantity becomes oldQuantity minus newQuantity. For example, old 5
                    // and new 2 give 3. When the two are equal, the item and its children are
                    // flagged deleted instead.
                    if (ia.oldQuantity != ia.newQuantity) {
                        ri.setQuantity(ia.oldQuantity - ia.newQuantity);
                        ri.setIsSync(false);

                        if (ri.getUniqueId() == null || ri.getUniqueId().isEmpty()) {
                            ri.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                        }

                        ri.setId(ri.save());

                        if (ri.ReceiptItems != null && ri.ReceiptItems.length > 0) {
                            for (Erp_InventoryReceiptItem irec : ri.ReceiptItems) {
                                // Each child keeps its share of the parent. For example, a child
                                // of 10 under an old quantity of 5 has a coefficient of 2, so with
                                // a new parent quantity of 3 it becomes 6.
                                double coefficient = irec.getQuantity() / ia.oldQuantity;
                                irec.setQuantity(ri.getQuantity() * coefficient);
                                irec.setIsSync(false);

                                if (irec.getUniqueId() == null || irec.getUniqueId().isEmpty()) {
                                    irec.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                                }
                                irec.setId(irec.save());

                            }
                        }

                    } else {
                        ri.setIsDeleted(true);
                        ri.setIsSync(false);

                        if (ri.getUniqueId() == null || ri.getUniqueId().isEmpty()) {
                            ri.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                        }

                        ri.setId(ri.save());

                        if (ri.ReceiptItems != null && ri.ReceiptItems.length > 0) {
                            for (Erp_InventoryReceiptItem irec : ri.ReceiptItems) {
                                irec.setIsDeleted(true);
                                irec.setIsSync(false);


                                if (irec.getUniqueId() == null || irec.getUniqueId().isEmpty()) {
                                    irec.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                                }

                                irec.setId(irec.save());
                            }
                        }
                    }
                }
            }

            if (closedPos != null && closedReceipt != null) {
                closedPos.setIsSync(false);
                if (closedPos.getUniqueId() == null || closedPos.getUniqueId().isEmpty()) {
                    closedPos.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                }
                closedReceipt.setIsSync(false);
                if (closedReceipt.getUniqueId() == null || closedReceipt.getUniqueId().isEmpty()) {
                    closedReceipt.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                }

                closedPos.setId(closedPos.save());
                closedReceipt.setId(closedReceipt.save());
            }

            AppState.getInstance().setCurrentUser(null);
        }

        // The receipt must be saved before the lookup at 234, which finds receipts by
        // POS_RECEIPT_ID in the store.
        receipt.setId(receipt.save());


        List<Erp_InventoryReceipt> InventoryReceipt = SugarRecord.find(Erp_InventoryReceipt.class,
                "POS_RECEIPT_ID=" + pos.getRecId() + " and ifnull(IS_SYNC, 0)=0");
        List<Erp_PosTransferDetail> PosTransferDetail = SugarRecord.find(Erp_PosTransferDetail.class,
                "NEW_POS_RECEIPT_ID=" + pos.getRecId() + " and ifnull(IS_SYNC, 0)=0", null, null, "REC_ID Desc", null);

        // PosTransferDetail is always replaced, and may be an empty array. InventoryReceipt is
        // assigned only when the query finds rows, so otherwise it keeps whatever it held before.
        pos.PosTransferDetail = PosTransferDetail.toArray(new Erp_PosTransferDetail[PosTransferDetail.size()]);

        if (InventoryReceipt.size() > 0) {
            pos.InventoryReceipt = InventoryReceipt.toArray(new Erp_InventoryReceipt[InventoryReceipt.size()]);

            for (Erp_InventoryReceipt ir : InventoryReceipt) {

                // Top-level items exclude item types 12 and 13. Those types are attached below as
                // children of their parent, found through PARENT_ITEM_ID.
                List<Erp_InventoryReceiptItem> InventoryReceiptItem = SugarRecord.find(Erp_InventoryReceiptItem.class,
                        "ITEM_TYPE <> 12 and ITEM_TYPE <> 13 and INVENTORY_RECEIPT_ID=" + ir.getRecId()
                                + " and ifnull(IS_SYNC, 0)=0");

                if (InventoryReceiptItem.size() > 0) {
                    ir.InventoryReceiptItem = InventoryReceiptItem.toArray(new Erp_InventoryReceiptItem[InventoryReceiptItem.size()]);

                    for (Erp_InventoryReceiptItem iri : ir.InventoryReceiptItem) {
                        // Children are looked up by the parent's recId. The parent needs its recId
                        // in place here, or none of its children are found.
                        List<Erp_InventoryReceiptItem> ReceiptItems = SugarRecord.find(Erp_InventoryReceiptItem.class,
                                "(ITEM_TYPE = 12 or ITEM_TYPE = 13) and PARENT_ITEM_ID=" + iri.getRecId()
                                        + " and ifnull(IS_SYNC, 0)=0");

                        if (ReceiptItems.size() > 0) {
                            iri.ReceiptItems = ReceiptItems.toArray(new Erp_InventoryReceiptItem[ReceiptItems.size()]);
                        }
                    }
                }
            }
        }

        // A new client is built for each payment post.
        ApiClient<PosService> apiClient =
                new ApiClient<>(PosService.class,
                        null,
                        120
                );

        PosService service = apiClient.getService();
        service.postPos(pos).enqueue(new ApiCallback<ReturnObject<PostResultModel>>() {

            @Override
            public void onFailure(ApiCall<ReturnObject<PostResultModel>> call, Throwable t) {
                // The dialog is dismissed before the error is shown, and isBusy is cleared so the
                // payment can be tried again.
                loadingDialog.dismiss();
                // The error dialog is posted to run on the UI thread. It shows the throwable's
                // message, which may be null.
                j().runOnUiThread(() -> showError(t));
                isBusy = false;
            }

            @Override
            @SuppressLint("DefaultLocale")
            public void onResponse(ApiCall<ReturnObject<PostResultModel>> call, ApiResponse<ReturnObject<PostResultModel>> response) {
                loadingDialog.dismiss();

                if ((response.body() != null) && (response.body().Return != null)) {
                    if (response.body().Return.Status == 1) {
                        Erp_Pos postedPos = response.body().Return.PosModel;

                        // Server values are copied only when the local POS is not marked deleted.
                        // A deleted POS is removed locally at 531 instead.
                        if (postedPos != null && !pos.getIsDeleted()) {
                            pos.setRecId(postedPos.getRecId());
                            pos.setSalesType(postedPos.getSalesType());
                            pos.setComplimentaryType(postedPos.getComplimentaryType());
                            pos.setEmployeeId(postedPos.getEmployeeId());
                            pos.setEmployeeTitle(postedPos.getEmployeeTitle());
                            pos.setCurrentAccountId(postedPos.getCurrentAccountId());
                            pos.setExplanation(postedPos.getExplanation());
                            pos.setReceiveExplanation(postedPos.getReceiveExplanation());
                            pos.setPax(postedPos.getPax());
                            pos.setReceiptDate(postedPos.getReceiptDate());
                            pos.setReceiptTime(postedPos.getReceiptTime());
                            pos.setReceiptDateTime(postedPos.getReceiptDateTime());
                            pos.setTableId(postedPos.getTableId());
                            pos.setSubTotal(postedPos.getSubTotal());
                            pos.setVatAmount(postedPos.getVatAmount());
                            pos.setGrandTotal(postedPos.getGrandTotal());
                            pos.setDiscountsTotalGross(postedPos.getDiscountsTotalGross());
                            // The printed flag can be set by the server but never cleared by it.
                            // Once printed locally, it stays printed.
                            if (!pos.getIsPrinted()) {
                                pos.setIsPrinted(postedPos.getIsPrinted());
                            }
                            pos.setUpdatedAt(postedPos.getUpdatedAt());
                            pos.setIsClosed(postedPos.getIsClosed());
                            pos.setClosingTime(postedPos.getClosingTime());
                            pos.setIsDeleted(postedPos.getIsDeleted());

                            pos.setTableFollowCardId(postedPos.getTableFollowCardId());
                            pos.setTableFollowCardCode(postedPos.getTableFollowCardCode());
                        }

                        // The POS is marked synced here, but 481 may set it back to unsynced if
                        // items are still waiting to be sent.
                        pos.setIsSync(true);

                        if (pos.InventoryReceipt != null) {
                            for (Erp_InventoryReceipt ir : pos.InventoryReceipt) {
                                ir.setIsSync(true);

                                if (ir.InventoryReceiptItem != null) {
                                    for (Erp_InventoryReceiptItem irm : ir.InventoryReceiptItem) {

                                        // After a successful post, items flagged deleted are
                                        // removed from the local store. If the whole POS is
                                        // deleted, all of its items are removed too.
                                        if (irm.getIsDeleted() || pos.getIsDeleted()) {
                                            irm.delete();
                                        } else {
                                            Erp_InventoryReceiptItem find = null;
                                            if (postedPos != null && postedPos.InventoryReceipt != null
                                                    && postedPos.InventoryReceipt.length > 0 &&
                                                    postedPos.InventoryReceipt[0].InventoryReceiptItem != null &&
                                                    postedPos.InventoryReceipt[0].InventoryReceiptItem.length > 0
                                            ) {
                                                // Local items are matched to the server's items by
                                                // id, and only within the first receipt of the
                                                // response.
                                                for (Erp_InventoryReceiptItem df : postedPos.InventoryReceipt[0].InventoryReceiptItem) {
                                                    if (irm.getId() == df.getId()) {
                                                        find = df;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (find != null) {

                                                irm.setRecId(find.getRecId());
                                                irm.setItemType(find.getItemType());
                                                irm.setInventoryReceiptId(find.getInventoryReceiptId());
                                                irm.setItemType(find.getItemType());
                                                irm.setComplimentaryType(find.getComplimentaryType());
                                                irm.setParentItemId(find.getParentItemId());
                                                irm.setReturnReceiptItemIdP(find.getReturnReceiptItemIdP());
                                                irm.setItemOrderNo(find.getItemOrderNo());
                                                irm.setEntryCount(find.getEntryCount());

                                                irm.setInventoryId(find.getInventoryId());
                                                irm.setUnitId(find.getUnitId());
                                                irm.setEmployeeId(find.getEmployeeId());

                                                irm.setQuantity(find.getQuantity());
                                                irm.setOpeningQuantity(find.getOpeningQuantity());
                                                irm.setLotQuantity(find.getLotQuantity());
                                                irm.setReturnedQuantity(find.getReturnedQuantity());

                                                irm.setUnitPrice(find.getUnitPrice());
                                                irm.setVatIncluded(find.getVatIncluded());
                                                irm.setVatRate(find.getVatRate());
                                                irm.setVatAmount(find.getVatAmount());
                                                irm.setVatBaseAmount(find.getVatBaseAmount());
                                                irm.setDiscountsTotal(find.getDiscountsTotal());
                                                irm.setItemTotal(find.getItemTotal());

                                                irm.setExplanation(find.getExplanation());
                                                irm.setExplanationCode(find.getExplanationCode());
                                                irm.setIsComplimentary(find.getIsComplimentary());
                                                irm.setIsFree(find.getIsFree());
                                                irm.setIsReturned(find.getIsReturned());
                                                irm.setIsDestruction(find.getIsDestruction());
                                                irm.setUpdatedAt(find.getUpdatedAt());
                                                irm.setIsMerged(find.getIsMerged());
                                                irm.setIsTrasnfered(find.getIsTrasnfered());
                                                irm.setIsSetMenu(find.getIsSetMenu());
                                                irm.setIsChecked(find.getIsChecked());


                                                // Children are matched against the server item's
                                                // children by id. Only matched children get the
                                                // server's values and are saved as synced.
                                                if (irm.ReceiptItems != null && irm.ReceiptItems.length > 0) {
                                                    for (Erp_InventoryReceiptItem irmf : irm.ReceiptItems) {

                                                        Erp_InventoryReceiptItem findProduct = null;
                                                        if (find.ReceiptItems != null && find.ReceiptItems.length > 0) {
                                                            for (Erp_InventoryReceiptItem df : find.ReceiptItems) {
                                                                if (irmf.getId() == df.getId()) {
                                                                    findProduct = df;
                                                                    break;
                                                                }
                                                            }
                                                        }

                                                        if (findProduct != null) {
                                                            irmf.setRecId(findProduct.getRecId());
                                                            irmf.setItemType(findProduct.getItemType());
                                                            irmf.setInventoryReceiptId(findProduct.getInventoryReceiptId());
                                                            irmf.setItemType(findProduct.getItemType());
                                                            irmf.setComplimentaryType(findProduct.getComplimentaryType());
                                                            irmf.setParentItemId(findProduct.getParentItemId());
                                                            irmf.setReturnReceiptItemIdP(findProduct.getReturnReceiptItemIdP());
                                                            irmf.setItemOrderNo(findProduct.getItemOrderNo());
                                                            irmf.setEntryCount(findProduct.getEntryCount());

                                                            irmf.setInventoryId(findProduct.getInventoryId());
                                                            irmf.setUnitId(findProduct.getUnitId());
                                                            irmf.setEmployeeId(findProduct.getEmployeeId());

                                                            irmf.setQuantity(findProduct.getQuantity());
                                                            irmf.setOpeningQuantity(findProduct.getOpeningQuantity());
                                                            irmf.setLotQuantity(findProduct.getLotQuantity());
                                                            irmf.setReturnedQuantity(findProduct.getReturnedQuantity());

                                                            irmf.setUnitPrice(findProduct.getUnitPrice());
                                                            irmf.setVatIncluded(findProduct.getVatIncluded());
                                                            irmf.setVatRate(findProduct.getVatRate());
                                                            irmf.setVatAmount(findProduct.getVatAmount());
                                                            irmf.setVatBaseAmount(findProduct.getVatBaseAmount());
                                                            irmf.setDiscountsTotal(findProduct.getDiscountsTotal());
                                                            irmf.setItemTotal(findProduct.getItemTotal());

                                                            irmf.setExplanation(findProduct.getExplanation());
                                                            irmf.setExplanationCode(findProduct.getExplanationCode());
                                                            irmf.setIsComplimentary(findProduct.getIsComplimentary());
                                                            irmf.setIsFree(findProduct.getIsFree());
                                                            irmf.setIsReturned(findProduct.getIsReturned());
                                                            irmf.setIsDestruction(findProduct.getIsDestruction());
                                                            irmf.setUpdatedAt(findProduct.getUpdatedAt());
                                                            irmf.setIsMerged(findProduct.getIsMerged());
                                                            irmf.setIsTrasnfered(findProduct.getIsTrasnfered());
                                                            irmf.setIsSetMenu(findProduct.getIsSetMenu());
                                                            irmf.setIsChecked(findProduct.getIsChecked());

                                                            irmf.setIsSync(true);

                                                            irmf.setId(irmf.save());
                                                        }

                                                    }
                                                }
                                            }

                                            // The item is saved as synced whether or not a server
                                            // match was found.
                                            irm.setIsSync(true);
                                            irm.setId(irm.save());
                                        }
                                    }
                                }

                                // With a deleted POS, the receipt row is removed and skips the
                                // remaining update.
                                if (pos.getIsDeleted()) {
                                    ir.delete();
                                    continue;
                                }

                                if (postedPos != null && postedPos.InventoryReceipt != null
                                        && postedPos.InventoryReceipt.length > 0) {

                                    // Every local receipt takes its fields from the first receipt
                                    // in the response.
                                    ir.setRecId(postedPos.InventoryReceipt[0].getRecId());
                                    ir.setPosReceiptId(postedPos.InventoryReceipt[0].getPosReceiptId());
                                    ir.setReceiptNo(postedPos.InventoryReceipt[0].getReceiptNo());
                                    ir.setReceiptType(postedPos.InventoryReceipt[0].getReceiptType());
                                    ir.setReceiptDate(postedPos.InventoryReceipt[0].getReceiptDate());
                                    ir.setReceiptTime(postedPos.InventoryReceipt[0].getReceiptTime());
                                    ir.setSubTotal(postedPos.InventoryReceipt[0].getSubTotal());
                                    ir.setVatAmount(postedPos.InventoryReceipt[0].getVatAmount());
                                    ir.setGrandTotal(postedPos.InventoryReceipt[0].getGrandTotal());
                                    ir.setUpdatedAt(postedPos.InventoryReceipt[0].getUpdatedAt());


                                    // If top-level items for this receipt are still unsynced in
                                    // the store, the receipt and the POS are flagged unsynced
                                    // again, so they are sent on a later pass.
                                    List<Erp_InventoryReceiptItem> iris = SugarRecord.find(Erp_InventoryReceiptItem.class,
                                            "ITEM_TYPE <> 12 and ITEM_TYPE <> 13 and INVENTORY_RECEIPT_ID = ? and ifnull(IS_SYNC, 0)=0", Long.toString(ir.getRecId()));

                                    if (iris != null && iris.size() > 0) {
                                        ir.setIsSync(false);
                                        pos.setIsSync(false);
                                    }
                                }

                                ir.setId(ir.save());
                            }
                        }

                        if (pos.PosTransferDetail != null) {
                            for (Erp_PosTransferDetail ptd : pos.PosTransferDetail) {

                                if (pos.getIsDeleted()) {
                                    ptd.delete();
                                } else {

                                    Erp_PosTransferDetail find = null;

                                    if (postedPos != null && postedPos.PosTransferDetail != null && postedPos.PosTransferDetail.length > 0) {
                                        for (Erp_PosTransferDetail ptdf : postedPos.PosTransferDetail) {
                                            if (ptd.getId() == ptdf.getId()) {
                                                find = ptdf;
                                                break;
                                            }
                                        }
                                    }

                                    if (find != null) {

                                        ptd.setRecId(find.getRecId());
                                        ptd.setTransferType(find.getTransferType());
                                        ptd.setTransferDate(find.getTransferDate());
                                        ptd.setOldPosReceiptId(find.getOldPosReceiptId());
                                        ptd.setOldTableId(find.getOldTableId());
                                        ptd.setOldInventoryReceiptItemId(find.getOldInventoryReceiptItemId());
                                        ptd.setOldEmployeeId(find.getOldEmployeeId());
                                        ptd.setNewPosReceiptId(find.getNewPosReceiptId());
                                        ptd.setNewTableId(find.getNewTableId());
                                        ptd.setNewInventoryReceiptItemId(find.getNewInventoryReceiptItemId());
                                        ptd.setNewEmployeeId(find.getNewEmployeeId());
                                        ptd.setExplanation(find.getExplanation());
                                        ptd.setUpdatedAt(find.getUpdatedAt());
                                        // The value copied from the server is overwritten by 525,
                                        // so every kept transfer detail ends up synced.
                                        ptd.setIsSync(find.getIsSync());
                                    }

                                    ptd.setIsSync(true);
                                    ptd.setId(ptd.save());
                                }
                            }
                        }

                        if (pos.getIsDeleted()) {
                            pos.delete();
                        } else {
                            pos.setId(pos.save());

                            // The POS is reloaded from the store and checked again for unsynced
                            // top-level items on its first receipt. If any are found, the POS and
                            // that receipt are saved back as unsynced.
                            Erp_Pos option = SugarRecord.findById(Erp_Pos.class, pos.getId());
                            if (option != null) {
                                List<Erp_InventoryReceipt> r = SugarRecord.find(Erp_InventoryReceipt.class, "POS_RECEIPT_ID=?", Long.toString(option.getRecId()));
                                if (r != null && r.size() > 0) {
                                    List<Erp_InventoryReceiptItem> i = SugarRecord.find(Erp_InventoryReceiptItem.class,
                                            "ITEM_TYPE <> 12 and ITEM_TYPE <> 13 and INVENTORY_RECEIPT_ID=? and ifnull(IS_SYNC, 0)=0", Long.toString(r.get(0).getRecId()));

                                    if (i.size() > 0) {
                                        option.setIsSync(false);
                                        r.get(0).setIsSync(false);

                                        option.setId(option.save());
                                        r.get(0).setId(r.get(0).save());
                                    }
                                }
                            }
                        }
                    }

                    // A response with Status other than 1 leaves every local row untouched. The
                    // only change is that isBusy is cleared, and the user gets no message.
                    isBusy = false;

                    try {
                        // Action code 101 keeps this screen open. It clears the pending id and the
                        // loyalty card, shows the closed total, and starts a new receipt. Any
                        // other code leaves the screen.
                        if (actionCode == 101) {
                            pendingRecId = 0;
                            loyaltyCard = null; // clear card

                            if (menuPanel != null && oldTotalView != null && pos != null) {
                                menuPanel.setVisibility(View.VISIBLE);
                                // %.2f follows the device's default locale, so the decimal
                                // separator can differ between devices.
                                oldTotalView.setText(String.format("%.2f", pos.getGrandTotal()));
                            }
                            l1().setTitle(title);
                            initReceipt();
                            updateTotals();

                        } else {
                            l1().runOnUiThread(() -> goBack());
                        }

                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }
                } else {
                    // A missing body, a missing Return, or any failed status all land here or at
                    // 555, so isBusy is always released.
                    isBusy = false;
                }
            }

            private void goBack() {
                l1().onBackPressed();
            }

            private void showError(Throwable t) {
                showMessageDialog(R(R.string.Error), t.getMessage());
            }

        });

    }
    //endregion
}
