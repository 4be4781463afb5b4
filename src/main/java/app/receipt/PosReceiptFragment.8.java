package app.receipt;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.endpoints.LoyalityCardInfoService;

import b3.a_2;

import com.orm.SugarRecord;
import com.beltetor.liverest.Api.Model.LoyalityCardModel;
import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_Parameter;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.database.model.entities.Erp_PosTransferDetail;

import app.common.ApiClient;
import app.common.AppState;
import app.common.DiscountType;
import app.common.TableFilter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.receipt.model.ItemAdjustment;
import app.receipt.model.OrderItem;
import app.receipt.model.PosItemAdapter;

import s4.b0_2;
import s4.b_2;
import s4.d_2;

import app.ui.NameListFragment;
import app.ui.NotificationActivity;

@SuppressLint("ValidFragment")
public class PosReceiptFragment extends NameListFragment {

    private static Object lock = new Object();
    private TextView title;
    private ProgressDialog progressDialog;
    private ProgressDialog loadingDialog;
    private int actionCode;
    private String screenTitle;
    LoyalityCardModel loyaltyCard = null;
    boolean isComplimentaryMode;
    boolean hasPendingChange;

    PosItemAdapter adapter;
    Erp_Pos pos;
    List<Erp_InventoryReceiptItem> receiptItems;
    Erp_InventoryReceipt receipt;
    private List<Erp_PosTransferDetail> transferDetails;
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dateFormat;
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat timeFormat;
    Date date;

    List<OrderItem> lines;
    public View rootView;
    FragmentManager fragmentManager3;
    TabHost tabHost;
    FrameLayout contentFrame;
    boolean isBusy;

    private void saveOrder() {
        if (!AppState.getInstance().hasRight("OrderProcessing")) {
            showMessageDialog(R(R.string.warning), R(R.string.key_order_processing_user_rigth));
            return;
        }
        // Everything below runs under a static lock that every instance of this fragment shares,
        // so two saves never interleave their database writes. isBusy also drops a repeated tap
        // while a save is still running.
        synchronized (lock) {
            // With this action code, saving goes through the loyalty check and returns before
            // anything is written.
            if (actionCode == 101) {
                checkLoyalty();
                return;
            }
            if (isBusy)
                return;
            isBusy = true;
            loadingDialog.show();
            vibrateFor(100);

            // Take over the record ids already stored in the database for this receipt
            if (pos.getRecId() < 0L && pos.getId() != null) {
                Erp_Pos existingPos = SugarRecord.findById(Erp_Pos.class, pos.getId());
                if (existingPos != null && existingPos.getRecId() > 0L) {
                    pos.setIsSync(true);
                    pos.setIsSync(false);
                    pos.setRecId(existingPos.getRecId());
                    Erp_InventoryReceipt existingReceipt = SugarRecord.findById(Erp_InventoryReceipt.class, receipt.getId());
                    if (existingReceipt != null) {
                        receipt.setIsSync(true);
                        receipt.setIsSync(false);
                        receipt.setPosReceiptId(existingPos.getRecId());
                        receipt.setRecId(existingReceipt.getRecId());
                        for (Erp_InventoryReceiptItem item : receiptItems) {
                            Erp_InventoryReceiptItem existingItem = SugarRecord.findById(Erp_InventoryReceiptItem.class, item.getId());
                            if (existingItem != null) {
                                item.setRecId(existingItem.getRecId());
                            }
                            // A line whose receipt link differs from the receipt's RecId is
                            // repointed to it, so the line stays attached after the receipt takes
                            // over the stored id.
                            if (item.getInventoryReceiptId() != receipt.getRecId()) {
                                item.setIsSync(true);
                                item.setIsSync(false);
                                item.setInventoryReceiptId(receipt.getRecId());
                            }
                        }
                    }
                }
            }

            // Generate unique IDs for records that have none
            if (pos.getUniqueId() == null || pos.getUniqueId().isEmpty())
                pos.setUniqueId(UUID.randomUUID().toString().toUpperCase());
            if (receipt.getUniqueId() == null || receipt.getUniqueId().isEmpty())
                receipt.setUniqueId(UUID.randomUUID().toString().toUpperCase());

            // Save line items
            for (Erp_InventoryReceiptItem item : receiptItems) {
                // A line gets an upper-case UUID only if it has none, so existing unique ids are
                // kept.
                if (item.getUniqueId() == null || item.getUniqueId().isEmpty())
                    item.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                // save() returns the row id. Storing it makes the next save update this row and
                // not insert a second one.
                item.setId(item.save());
            }

            // Save transfer details
            for (Erp_PosTransferDetail transfer : transferDetails) {
                // Same as for lines: keep the returned row id so later saves update the row.
                transfer.setId(transfer.save());
            }

            // Apply the quantity adjustments to the items of the previous receipt
            if (AppState.getInstance().getCurrentUser() != null && AppState.getInstance().getCurrentUser().getMode() == 2) {
                // In mode 2 the current user carries an earlier receipt's pos, receipt and items,
                // plus the quantity adjustments made against them. They are applied and saved
                // before the new receipt.
                Erp_Pos prevPos = AppState.getInstance().getCurrentUser().getPos();
                Erp_InventoryReceipt prevReceipt = AppState.getInstance().getCurrentUser().getReceipt();

                for (ItemAdjustment adjustment : AppState.getInstance().getCurrentUser().getAdjustments()) {
                    Erp_InventoryReceiptItem oldItem = null;
                    for (Erp_InventoryReceiptItem item : AppState.getInstance().getCurrentUser().getItems()) {
                        // Adjustments are matched to items by RecId. An adjustment with no
                        // matching item is skipped.
                        if (adjustment.itemRecId == item.getRecId()) {
                            oldItem = item;
                            break;
                        }
                    }
                    if (oldItem != null) {
                        // Removing the full quantity flags the item and its kit components as
                        // deleted, and the rows stay, so the deletion can still be synced.
                        if (adjustment.originalQuantity == adjustment.removedQuantity) {
                            oldItem.setIsDeleted(true);
                            oldItem.setIsSync(false);
                            if (oldItem.getUniqueId() == null || oldItem.getUniqueId().isEmpty())
                                oldItem.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                            oldItem.setId(oldItem.save());
                            Erp_InventoryReceiptItem[] oldKits = oldItem.ReceiptItems;
                            if (oldKits != null && oldKits.length > 0) {
                                for (Erp_InventoryReceiptItem kit : oldKits) {
                                    kit.setIsDeleted(true);
                                    kit.setIsSync(false);
                                    if (kit.getUniqueId() == null || kit.getUniqueId().isEmpty())
                                        kit.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                                    kit.setId(kit.save());
                                }
                            }
                        } else {
                            // A partial removal keeps the rest. For example, original 5 with 2
                            // removed leaves 3.
                            oldItem.setQuantity(adjustment.originalQuantity - adjustment.removedQuantity);
                            oldItem.setIsSync(false);
                            if (oldItem.getUniqueId() == null || oldItem.getUniqueId().isEmpty())
                                oldItem.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                            oldItem.setId(oldItem.save());
                            Erp_InventoryReceiptItem[] oldKits = oldItem.ReceiptItems;
                            if (oldKits != null && oldKits.length > 0) {
                                for (Erp_InventoryReceiptItem kit : oldKits) {
                                    // Kit quantities are rescaled to the new item quantity:
                                    // quantity per original unit times the remaining units. For
                                    // example, 10 for an item of 5 units becomes 2 × 3 = 6 once 3
                                    // units remain.
                                    kit.setQuantity((kit.getQuantity() / adjustment.originalQuantity) * oldItem.getQuantity());
                                    kit.setIsSync(false);
                                    if (kit.getUniqueId() == null || kit.getUniqueId().isEmpty())
                                        kit.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                                    kit.setId(kit.save());
                                }
                            }
                        }
                    }
                }
                if (prevPos != null && prevReceipt != null) {
                    long receiptId = prevReceipt.getRecId();
                    // Only lines with ITEM_TYPE 1 count here, and only if neither deletion flag is
                    // set. A null in these columns counts as 0.
                    List<Erp_InventoryReceiptItem> prevItems = SugarRecord.find(Erp_InventoryReceiptItem.class, "ifnull(ITEM_TYPE, 0) = 1 and ifnull(IS_DELETE, 0)=0 and ifnull(IS_DELETED, 0)=0 and INVENTORY_RECEIPT_ID=" + receiptId, null, null, "ENTRY_COUNT Asc, ITEM_ORDER_NO Asc", null);
                    double discounts = prevPos.getDiscountsTotalGross();
                    float totalGross = 0.0f;
                    for (Erp_InventoryReceiptItem item : prevItems) {
                        // Destroy and Return lines subtract their total and all other lines add
                        // it. For example, 40 + 15 with a returned 10 gives 45.
                        totalGross += item.getComplimentaryType() == DiscountType.Destroy.getCode() || item.getComplimentaryType() == DiscountType.Return.getCode() ? -item.getItemTotal() : item.getItemTotal();
                    }
                    prevPos.setIsSync(false);
                    // The grand total is the line sum minus the pos discount total, e.g. 45 − 5 =
                    // 40. The result passes through float, so it carries float precision.
                    double posGrandTotal = (float) (totalGross - discounts);
                    prevPos.setGrandTotal(posGrandTotal);
                    // If the earlier receipt has no lines left, its pos is marked deleted.
                    if (prevItems.size() == 0)
                        prevPos.setIsDeleted(true);
                    if (prevPos.getUniqueId() == null || prevPos.getUniqueId().isEmpty())
                        prevPos.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                    prevReceipt.setIsSync(false);
                    prevReceipt.setGrandTotal(posGrandTotal);
                    if (prevReceipt.getUniqueId() == null || prevReceipt.getUniqueId().isEmpty())
                        prevReceipt.setUniqueId(UUID.randomUUID().toString().toUpperCase());
                    prevPos.setId(prevPos.save());
                    prevReceipt.setId(prevReceipt.save());
                }
                // Clearing the current user ends mode 2, so the next save does not apply the same
                // adjustments again.
                AppState.getInstance().setCurrentUser(null);
            }

            // The receipt and the pos are saved after their lines and transfers.
            receipt.setId(receipt.save());
            pos.setId(pos.save());
            loadingDialog.dismiss();
            isBusy = false;
            // The table plan with all tables opens only when the IsFollowTableWithCard parameter
            // equals exactly "True". Otherwise the screen goes back.
            Erp_Parameter isFollowTableWithCard = (Erp_Parameter) b3.b_2.b(Erp_Parameter.class).e(a_2.g("PARAMETER_NAME").a("IsFollowTableWithCard")).first();
            if (isFollowTableWithCard != null && isFollowTableWithCard.getParameterValue().equals("True")) {
                FragmentTransaction ft2 = fragmentManager3.l();
                ft2.n(R.id.content_frame, new TablePlanFragment(TableFilter.AllTables));
                ft2.g();
            } else
                l1().onBackPressed();
        }
    }

    private void onSaveClick(View v) {
        checkLoyalty();
    }

    private void loadLoyaltyCard2() {
        b_2<ReturnObject<LoyalityCardModel>> call;
        final NotificationActivity activity = (NotificationActivity) j();
        ApiClient<LoyalityCardInfoService> methodHelper = new ApiClient<>(LoyalityCardInfoService.class, null, 120);
        // A card already loaded is queried by its ProxyNo, and otherwise by the card id stored on
        // the pos. With neither, no request is made.
        if (loyaltyCard != null) {
            call = methodHelper.getService().postLoyalityCardInfo(loyaltyCard.ProxyNo);
        } else if (pos.getLoyalityCardId() != 0) {
            call = methodHelper.getService().postLoyalityCardInfo(pos.getLoyalityCardId());
        } else
            return;
        call.C(new d_2<ReturnObject<LoyalityCardModel>>() {
            @Override
            public void a(b_2<ReturnObject<LoyalityCardModel>> call, final Throwable t) {
                // The failure callback shows its message on the UI thread.
                j().runOnUiThread(() -> showError(t));
            }

            private void showError(final Throwable t) {
                showMessageDialog(R(R.string.Error), t.getMessage());
            }

            @Override
            public void b(final b_2<ReturnObject<LoyalityCardModel>> call, final b0_2<ReturnObject<LoyalityCardModel>> response) {
                progressDialog.dismiss();
                if (response.a() != null && response.a().Return != null) {
                    loyaltyCard = response.a().Return;
                    // A complimentary card makes the pos Free. Untyped lines become Complimentary.
                    // Lines with another code keep it, but all of them get only the free flag.
                    if (loyaltyCard != null && loyaltyCard.IsComplimentary) {
                        pos.setComplimentaryType(DiscountType.Free.getCode());
                        pos.setIsSync(false);
                        receipt.setIsSync(false);
                        for (Erp_InventoryReceiptItem item : receiptItems) {
                            if (item.getComplimentaryType() == DiscountType.None.getCode())
                                item.setComplimentaryType(DiscountType.Complimentary.getCode());
                            item.setIsFree(true);
                            item.setIsComplimentary(false);
                            item.setIsDestruction(false);
                            item.setIsReturned(false);
                            item.setIsSync(false);
                        }
                        for (OrderItem line : lines) {
                            if (line.getType() == DiscountType.None.getCode())
                                line.setType(DiscountType.Complimentary.getCode());
                            line.setInStock(true);
                            line.setSelected(false);
                            line.setDiscounted(false);
                            line.setCancelled(false);
                            line.recalculate();
                        }
                        adapter.items = lines;
                        j().runOnUiThread(() -> refreshAdapterAfterComplimentary());
                        updateTotals();
                    } else if (pos.getComplimentaryType() == DiscountType.Free.getCode()) {
                        pos.setComplimentaryType(DiscountType.None.getCode());
                        pos.setIsSync(false);
                        receipt.setIsSync(false);
                        for (Erp_InventoryReceiptItem item : receiptItems) {
                            if (item.getComplimentaryType() == DiscountType.Complimentary.getCode())
                                item.setComplimentaryType(DiscountType.None.getCode());
                            item.setIsFree(false);
                            item.setIsComplimentary(item.getComplimentaryType() == DiscountType.Complimentary.getCode());
                            item.setIsDestruction(item.getComplimentaryType() == DiscountType.Destroy.getCode());
                            item.setIsReturned(item.getComplimentaryType() == DiscountType.Return.getCode());
                            item.setItemTotal(item.getQuantity() * item.getUnitPrice());
                            item.setIsSync(false);
                        }
                        for (OrderItem line : lines) {
                            if (line.getType() == DiscountType.Complimentary.getCode())
                                line.setType(DiscountType.None.getCode());
                            line.setInStock(false);
                            line.setSelected(line.getType() == DiscountType.Complimentary.getCode());
                            line.setDiscounted(line.getType() == DiscountType.Destroy.getCode());
                            line.setCancelled(line.getType() == DiscountType.Return.getCode());
                            line.setTotal(line.getCost() * line.getUnitPrice());
                            line.recalculate();
                        }
                        adapter.items = lines;
                        j().runOnUiThread(() -> refreshAdapterAfterFree());
                        updateTotals();
                    }
                    if (loyaltyCard != null) {
                        if (loyaltyCard.CustomerName != null
                                && !loyaltyCard.CustomerName.isEmpty())
                            l1().setTitle(screenTitle + " (" + loyaltyCard.CustomerName + ")");
                    }
                    // Payment starts whenever the response carries a card, whether or not the card
                    // changed the receipt.
                    processPayment(0);
                } else {
                    // An empty body or a null Return shows the invalid-card message, and payment
                    // does not start.
                    activity.showToastOnUiThread(activity.getString(R.string.invalid_customer_card));
                }
            }

            private void refreshAdapterAfterFree() {
                adapter.notifyDataSetChanged();
            }

            private void refreshAdapterAfterComplimentary() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void onLoyaltyClick(View v) {
        linkAccount();
    }

    private void animateToTab(View view) {
        DisplayMetrics metrics = new DisplayMetrics();
        j().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The status bar height is taken as the screen height minus the measured height of the
        // root view.
        int statusBarHeight = metrics.heightPixels - rootView.getMeasuredHeight();
        int[] cl = new int[2];
        int[] tl = new int[2];
        view.getLocationInWindow(cl);
        title.getLocationInWindow(tl);
        // The target is raised by the status bar height and a further 30 pixels, because window
        // coordinates include the status bar.
        cl[1] = cl[1] - statusBarHeight - 30;
        // The moving image is sized like the first tab.
        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(tabHost
                .getTabWidget().getChildTabViewAt(0).getWidth(), tabHost
                .getTabWidget().getChildTabViewAt(0).getHeight());
        ImageView animatedView = new ImageView(r());
        animatedView.setImageDrawable(L().getDrawable(R.drawable.pos_receipt_light));
        animatedView.setVisibility(View.GONE);
        contentFrame.addView(animatedView, newParams);
        float distanceX = cl[0];
        float distanceY = cl[1];
        animatedView
                .animate()
                .scaleXBy(1)
                .scaleYBy(1)
                .translationX(distanceX)
                .translationY(distanceY)
                .setDuration(0)
                .setListener(new TabHintAnimator(this, animatedView))
                .start();

    }

    private void refreshReceiptList() {
        adapter.notifyDataSetChanged();
    }

    private void onComplimentaryConfirmed(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Only the positive button acts. The pos becomes Complimentary, untyped lines take
                // that code, and every line gets only the complimentary flag.
                pos.setComplimentaryType(DiscountType.Complimentary.getCode());
                pos.setIsSync(false);
                receipt.setIsSync(false);
                for (int i = 0; i < receiptItems.size(); i++) {
                    Erp_InventoryReceiptItem item = receiptItems.get(i);
                    if (item.getComplimentaryType() == DiscountType.None.getCode())
                        item.setComplimentaryType(DiscountType.Complimentary.getCode());
                    item.setIsComplimentary(true);
                    item.setIsFree(false);
                    item.setIsDestruction(false);
                    item.setIsReturned(false);
                    item.setIsSync(false);
                }
                for (int i = 0; i < lines.size(); i++) {
                    OrderItem line = lines.get(i);
                    if (line.getType() == DiscountType.None.getCode())
                        line.setType(DiscountType.Complimentary.getCode());
                    line.setSelected(true);
                    line.setInStock(false);
                    line.setDiscounted(false);
                    line.setCancelled(false);
                    line.recalculate();
                }
                adapter.items = lines;
                j().runOnUiThread(() -> refreshReceiptList());
                updateTotals();
                break;
        }
    }

    /**
     * The card dialog opens only when a card has been loaded. Otherwise the invalid-card warning
     * is shown.
     */
    private void showLoyaltyCardDialog() {
        if (loyaltyCard != null) {
            LoyaltyCardFragment cardFragment = new LoyaltyCardFragment(loyaltyCard);
            cardFragment.T1(fragmentManager3, "LoyalityCardFragment");
        } else
            showMessageDialog(R(R.string.warning), R(R.string.invalid_customer_card));
    }

    private void refreshItemList() {
        adapter.notifyDataSetChanged();
    }
}
