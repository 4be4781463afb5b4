package app.receipt;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.n2_2;
import androidx.fragment.app.m_2;
import androidx.recyclerview.widget.RecyclerView;

import com.orm.SugarRecord;
import com.beltetor.liverest.R;
import com.beltetor.liverest.Api.Model.LoyalityCardModel;
import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.database.model.entities.Erp_InventoryAttribute;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_MenuItem;
import com.beltetor.liverest.database.model.entities.Erp_Parameter;
import com.beltetor.liverest.database.model.entities.Erp_ParameterPosExp;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.database.model.entities.Erp_PosTransferDetail;
import com.beltetor.liverest.database.model.entities.Meta_ForexRate;
import com.beltetor.liverest.viewmodel.FolioAccountModel;
import com.beltetor.liverest.viewmodel.RoomAccountModel;

import api.endpoints.FolioAccountService;
import api.endpoints.RoomAccountService;

import app.common.ApiClient;
import app.common.AppState;
import app.common.ResultListener;

import app.ui.NameListFragment;
import app.ui.NotificationActivity;

import app.receipt.model.AccountSettings;
import app.receipt.model.ChargeInfo;
import app.receipt.model.MenuItemAdapter;
import app.receipt.model.OrderItem;
import app.receipt.model.PosItem;
import app.receipt.model.PosItemAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import s4.b0_2;
import s4.b_2;
import s4.d_2;

// This file holds part of the PosReceiptFragment class: the room and folio account linking,
// the helpers that reserve temporary ids and encode or decode explanation flags, the menu item
// attribute and explanation builders, and the forex rate lookup. Members used here but declared
// in other parts of the class:
//   private void processPayment(int type)
//   final ChargeInfo calculatePrice(long inventoryId, double quantity, Date date)
//   final Erp_InventoryReceiptItem findReceiptItem(long recId)
//   private OrderItem findReceiptLine(long recId)
//   private boolean isMandatoryCode(String code)
@SuppressLint("ValidFragment")
public class PosReceiptFragment extends NameListFragment {

    private static Object lock = new Object();

    private Button acceptButton;
    private Button removeButton;
    public View rootView;
    private n2_2 actionMenu;
    private TextView titleView;
    private ListView listView;
    m_2 fragmentManager3;
    PosItemAdapter adapter;
    List<OrderItem> lines;
    FrameLayout contentFrame;
    TabHost tabHost;

    /**
     * Last temporary RecId handed out; reserveTempId only ever lowers it.
     */
    long lastRecId = -1000;
    int entryCount = 0;
    Erp_Pos pos;
    Erp_InventoryReceipt receipt;
    List<Erp_InventoryReceiptItem> receiptItems;
    private List<Erp_PosTransferDetail> transferDetails;
    Date date;
    private ProgressDialog progressDialog;
    private MenuItemAdapter menuAdapter;
    RecyclerView recyclerView;
    TabHost.TabSpec tabSpec;
    LoyalityCardModel loyaltyCard2 = null;
    LinearLayout childMenuLayout;
    LinearLayout footerLayout;
    List<OrderItem> selectedLines = new ArrayList<>();

    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dateFormat;

    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat timeFormat;

    private void linkAccount() {
        // At least one of the booking item and folio account ids must be set. The booking item
        // takes precedence when both are.
        if (pos.getFOBookingItemId() == 0 && pos.getFOAccountId() == 0) {
            showMessageDialog(R(R.string.warning), R(R.string.not_selected_agile_account));
            return;
        }

        NotificationActivity activity = (NotificationActivity) this.j();

        if (pos.getFOBookingItemId() != 0) {
            ApiClient<RoomAccountService> client = new ApiClient<>(RoomAccountService.class, null, 120);

            client.getService().getRoomAccounts(pos.getFOBookingItemId()).C(new d_2<ReturnObject<List<RoomAccountModel>>>() {
                @Override
                public void a(b_2<ReturnObject<List<RoomAccountModel>>> apiCall, Throwable th) {
                    // The error dialog is posted to the UI thread.
                    PosReceiptFragment.this.j().runOnUiThread(() -> showError(th));
                }

                @Override
                public void b(b_2<ReturnObject<List<RoomAccountModel>>> apiCall, b0_2<ReturnObject<List<RoomAccountModel>>> apiResponse) {
                    progressDialog.dismiss();

                    // Only the first returned account is used. A null or empty result shows a
                    // toast and leaves pos unchanged.
                    if (apiResponse.a() != null && apiResponse.a().Return != null && apiResponse.a().Return.size() != 0) {
                        RoomAccountModel roomAccount = apiResponse.a().Return.get(0);

                        if (roomAccount != null) {
                            // Both ids are taken from the room account before payment type 1 runs.
                            pos.setFOBookingItemId(roomAccount.BookingItemId);
                            pos.setFOAccountId(roomAccount.FolioId);

                            processPayment(1);
                        }
                    } else {
                        activity.showToastOnUiThread(activity.getString(R.string.invalid_room_account));
                    }
                }

                private void showError(Throwable th) {
                    showMessageDialog(R(R.string.Error), th.getMessage());
                }

            });
        } else if (pos.getFOAccountId() != 0) {
            ApiClient<FolioAccountService> client = new ApiClient<>(FolioAccountService.class, null, 120);

            client.getService().getFolioAccounts(pos.getFOAccountId()).C(new d_2<ReturnObject<List<FolioAccountModel>>>() {
                @Override
                public void a(b_2<ReturnObject<List<FolioAccountModel>>> apiCall, Throwable th) {
                    PosReceiptFragment.this.j().runOnUiThread(() -> showError(th));
                }

                @Override
                public void b(b_2<ReturnObject<List<FolioAccountModel>>> apiCall, b0_2<ReturnObject<List<FolioAccountModel>>> apiResponse) {
                    progressDialog.dismiss();

                    if (apiResponse.a() != null && apiResponse.a().Return != null && apiResponse.a().Return.size() != 0) {
                        FolioAccountModel account = apiResponse.a().Return.get(0);

                        if (account != null) {
                            // Only the folio id is replaced before payment type 2 runs.
                            pos.setFOAccountId(account.RecId);

                            processPayment(2);
                        }
                    } else {
                        activity.showToastOnUiThread(activity.getString(R.string.invalid_folio_account));
                    }
                }

                private void showError(Throwable th) {
                    showMessageDialog(R(R.string.Error), th.getMessage());
                }

            });
        }
    }

    private void dispose() {
        // Any exception, such as a second call finding menuAdapter already null, stops the
        // remaining clears; it is logged and swallowed.
        try {
            listView = null;
            fragmentManager3 = null;
            adapter = null;
            lines = null;
            menuAdapter.items = null;
            menuAdapter = null;
            childMenuLayout.removeAllViews();
            childMenuLayout = null;
            footerLayout.removeAllViews();
            footerLayout = null;
            contentFrame.removeAllViews();
            contentFrame = null;
            recyclerView.removeAllViews();
            recyclerView = null;
            acceptButton = null;
            removeButton = null;
            actionMenu = null;
            tabHost.removeAllViews();
            tabHost = null;
            rootView = null;
            titleView = null;
            pos = null;
            transferDetails = null;
            receipt = null;
            receiptItems = null;
            loyaltyCard2 = null;
            tabSpec = null;
            selectedLines = null;
            // The shared static lock is replaced with a new object rather than nulled.
            lock = new Object();
        } catch (Exception ex) {
            AppState.getInstance().logError("Error Code: 28, Message: PosFragment Dispose Exception " + (ex.getMessage() != null ? ex.getMessage() : ex));

            if (ex.getMessage() != null)
                Log.e("Hata", "Code : 48, Hata: " + ex);

            ex.printStackTrace();
        }
    }

    private boolean containsAttribute(List<Erp_InventoryAttribute> list, long aId) {
        boolean b = false;
        for (Erp_InventoryAttribute item : list) {
            // This matches on attribute set item id, not RecId. An empty list gives false.
            if (item.getAttributeSetItemId() == aId) {
                b = true;
                break;
            }
        }

        return b;
    }

    /**
     * Temporary ids start at -1000 and move down by 10, skipping any id a receipt item already
     * has. So -1000 becomes -1010, or -1020 if -1010 is taken. The new id is left in lastRecId for
     * the caller to read.
     */
    final void reserveTempId() {
        this.lastRecId -= 10;
        while (findReceiptItem(lastRecId) != null) {
            this.lastRecId -= 10;
        }
    }

    private boolean addMenuItemAttributes(Erp_MenuItem menuItem, Erp_InventoryReceiptItem receiptItem, List<Erp_MenuItem> subMenuItems) {
        // A one-element array lets the callback set the flag. The method returns whatever the
        // array holds at the moment it returns.
        final boolean[] overrideQuantity = { false };

        // Nothing is shown unless the item is an add menu or has sub menu items. Attributes are
        // read in RecId order.
        if (menuItem.getIsAddMenu() || subMenuItems.size() > 0) {
            List<Erp_InventoryAttribute> attributes;
            long attributeSetId = menuItem.getAdditionalAttrSetItemId();
            attributes = SugarRecord.find(Erp_InventoryAttribute.class, "ATTRIBUTE_SET_ITEM_ID=" + attributeSetId, null, null, "REC_ID ASC", null);

            List<PosItem> attributeList = new ArrayList<>();

            for (Erp_InventoryAttribute attribute : attributes) {
                attributeList.add(new PosItem(attribute.getRecId(), attribute.getInventoryId(), attribute.getUnitId(), attribute.getVatRate(), (long) 0, "", attribute.getInventoryName(), 0.0, 0.0, "", 0, "", 0.0, 0, 0));
            }

            for (Erp_MenuItem item : subMenuItems) {
                // Sub menu items keep their own unit price and pass their RecId and ParentItemId
                // as the last two arguments. The attribute rows above pass a zero amount and 0 for
                // both.
                attributeList.add(new PosItem(item.getRecId(), item.getInventoryId(), item.getUnitId(), item.getVatRate(), (long) 0, "", item.getInventoryName(), 0.0, 0.0, "", 0, "", item.getUnitPrice(), item.getRecId(), item.getParentItemId()));
            }

            // The dialog is only shown when there is at least one row.
            if (attributeList.size() > 0) {
                AttributeFragment attributeFragment = new AttributeFragment(attributeList);
                attributeFragment.callback = new ResultListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onResult(Object obj) {
                        PosItem[] menuItems = (PosItem[]) obj;

                        if (menuItems != null) {
                            OrderItem orderItem = findReceiptLine(receiptItem.getRecId());

                            // Existing children are copied first so the new ones are appended, and
                            // the array is rebuilt from this list afterwards.
                            List<Erp_InventoryReceiptItem> receiptItems2 = new ArrayList<>();

                            for (Erp_InventoryReceiptItem item : receiptItem.ReceiptItems) {
                                receiptItems2.add(item);
                            }

                            double totalAmount = 0;

                            for (PosItem attributePosItem : menuItems) {
                                // Only choices with a positive quantity become child lines. Each
                                // gets a fresh temporary id, item type 13 and the parent's RecId
                                // as its parent.
                                if (attributePosItem.getQuantity() > 0) {
                                    reserveTempId();

                                    Erp_InventoryReceiptItem receiptItem2 = new Erp_InventoryReceiptItem(lastRecId, receipt.getRecId(), 13, pos.getComplimentaryType(), receiptItem.getRecId(), 0, receiptItems.size() + 1, entryCount, attributePosItem.getSaleId(), attributePosItem.getSerial(), AppState.getInstance().getSession().EmployeeId, attributePosItem.getQuantity(), attributePosItem.getQuantity(), 0, 0, (short) 0, attributePosItem.getAmount(), attributePosItem.getAmount(), 0, 0, false, attributePosItem.getDiscount(), 0, 0, 0, attributePosItem.getAmount() * attributePosItem.getQuantity(), attributePosItem.getNote(), 0, false, false, false, false, Calendar.getInstance().getTime(), AppState.getInstance().formatNow("yyyy-MM-dd'T'HH:mm:ss"), false, false, false, false, false, false);

                                    receiptItem2.setPosMenuItemRecId(attributePosItem.getPosition());
                                    receiptItem2.setPosMenuItemParentItemId(attributePosItem.getSequence());

                                    Erp_InventoryAttribute attribute = null;

                                    for (Erp_InventoryAttribute item : attributes) {
                                        if (item.getRecId() == attributePosItem.getItemId()) {
                                            attribute = item;
                                            break;
                                        }
                                    }

                                    // Only zero-priced choices are repriced, using the price for
                                    // one unit at the line's insert time. If that charge is not
                                    // positive, the line keeps a zero price.
                                    if (attributePosItem.getAmount() == 0) {
                                        ChargeInfo chargeInfo = calculatePrice(receiptItem2.getInventoryId(), 1, receiptItem2.getInsertedAt());

                                        if (chargeInfo.amount > 0) {
                                            // A positive timestamp is used as the forex id. With
                                            // amount 5 and rate 30 the unit price is 150. A
                                            // missing rate (0) gives a unit price of 0 while the
                                            // forex price stays 5.
                                            if (chargeInfo.timestamp > 0) {
                                                double rate = getForexRate(Calendar.getInstance().getTime(), chargeInfo.timestamp);

                                                double unitPrice = 0;

                                                if (rate > 0) {
                                                    unitPrice = chargeInfo.amount * rate;
                                                }

                                                receiptItem2.setUnitPrice(unitPrice);
                                                receiptItem2.setForexUnitPrice(chargeInfo.amount);
                                                receiptItem2.setForexId(chargeInfo.timestamp);
                                                receiptItem2.setCalcType((short) 2);
                                                receiptItem2.setItemTotal(receiptItem2.getQuantity() * unitPrice);
                                            } else {
                                                receiptItem2.setCalcType((short) 0);
                                                receiptItem2.setUnitPrice(chargeInfo.amount);
                                                receiptItem2.setItemTotal(receiptItem2.getQuantity() * chargeInfo.amount);
                                            }

                                            receiptItem2.setVatIncluded(chargeInfo.settled);
                                        }
                                    }

                                    totalAmount += receiptItem2.getItemTotal();

                                    receiptItems.add(receiptItem2);
                                    receiptItems2.add(receiptItem2);

                                    OrderItem orderItem2 = new OrderItem(receiptItem2.getId() != null ? receiptItem2.getId() : 0, receiptItem2.getRecId(), receiptItem2.getItemType(), receiptItem2.getInventoryReceiptId(), receiptItem2.getParentItemId(), 0, receiptItem2.getInventoryId(), receiptItem2.getIsComplimentary(), receiptItem2.getIsFree(), receiptItem2.getIsReturned(), receiptItem2.getIsDestruction(), receiptItem2.getComplimentaryType(), attributePosItem.getName(), receiptItem2.getExplanation(), 0, receiptItem2.getExplanation(), receiptItem2.getQuantity(), receiptItem2.getOpeningQuantity(), receiptItem2.getQuantity(), receiptItem2.getLotQuantity(), 0, receiptItem2.getVatIncluded(), receiptItem2.getVatRate(), receiptItem2.getUnitPrice(), receiptItem2.getPreviousCostPrice(), receiptItem2.getItemTotal(), receiptItem2.getIsTrasnfered(), receiptItem2.getIsMerged(), false, receiptItem2.getIsChecked(), receiptItem2.getPreparedType());

                                    if (orderItem != null) {
                                        orderItem.subItems.add(orderItem2);
                                    }
                                }
                            }

                            receiptItem.ReceiptItems = receiptItems2.toArray(new Erp_InventoryReceiptItem[receiptItems2.size()]);

                            // Child totals are added to the parent's unit price, and then the
                            // parent total is recomputed. For example, unit 10, quantity 2 and
                            // children totalling 5 give unit 15 and total 30.
                            receiptItem.setUnitPrice(receiptItem.getUnitPrice() + totalAmount);
                            receiptItem.setItemTotal(receiptItem.getQuantity() * receiptItem.getUnitPrice());

                            orderItem.setUnitPrice(receiptItem.getUnitPrice());
                            orderItem.setTotal(receiptItem.getItemTotal());
                        }

                        // This is set even when the result is null and no lines were added.
                        overrideQuantity[0] = true;
                    }
                };
                attributeFragment.X1(z(), "attributeFragment");
            }
        }

        return overrideQuantity[0];
    }

    private ArrayList<String> getExplanations(String inventoryCode) {
        ArrayList<String> codeList = new ArrayList<>();

        List<Erp_ParameterPosExp> mandatoryCodes = SugarRecord.find(Erp_ParameterPosExp.class, null);

        for (Erp_ParameterPosExp mandatoryCode : mandatoryCodes) {
            String[] parts = mandatoryCode.getCodeList().split(",");
            String[] explanations = mandatoryCode.getExplanationList().split(",");

            // Every matching code in a row adds that row's explanations again, so the list can
            // hold duplicates. Its order fixes which bit each explanation owns in the encoded
            // value.
            for (String code : parts) {
                if (inventoryCode.startsWith(code) || code.equals(inventoryCode)) {
                    Collections.addAll(codeList, explanations);
                }
            }
        }

        return codeList;
    }

    // Splits value into one flag per power of two, walking from the highest power down.
    private boolean[] decodeBits(long value, int explanationCount) {
        boolean[] explanationValues = new boolean[explanationCount];

        long _power = (long) Math.pow(2, explanationCount);
        int qIndex = explanationCount;

        // Example with 3 flags and value 5: 8 is skipped, 4 is taken (flag 2), 2 is skipped and 1
        // is taken (flag 0), giving true, false, true. Any part of value at or above
        // 2^explanationCount is subtracted without setting a flag. A negative value leaves every
        // flag false.
        do {
            try {
                if (_power <= value) {
                    value -= _power;

                    // The first pass starts at 2^explanationCount, one past the last index, so
                    // this guard keeps that power from writing outside the array.
                    if (explanationCount > qIndex) {
                        explanationValues[qIndex] = true;
                    }
                } else {
                    qIndex--;

                    // continue jumps to the while test, which ends the loop now that qIndex is -1.
                    if (qIndex < 0) {
                        value = 0;
                        continue;
                    }

                    explanationValues[qIndex] = false;
                    _power = (long) Math.pow(2, qIndex);
                }
            } catch (Exception ex) {
                AppState.getInstance().logError("Error Code: 27, Message: PosFragment GetExplanation Exception " + (ex.getMessage() != null ? ex.getMessage() : ex));
                ex.printStackTrace();
            }
        } while (qIndex >= 0);

        return explanationValues;
    }

    // Packs the flags into a number, the flag at index i adding 2^i.
    private long encodeBits(List<String> explanations, boolean[] values) {
        long bits = 0;
        int Index = 0;

        for (String explanation : explanations) {
            // values needs at least as many entries as explanations. Flags true, false, true give
            // 1 + 4 = 5, which decodeBits turns back into the same flags.
            if (values[Index]) {
                long bit = (long) Math.pow(2, Index);
                bits += bit;
            }

            Index++;
        }

        return bits;
    }

    private AccountSettings buildExplanation(Erp_MenuItem menuItem) {
        AccountSettings account = new AccountSettings();

        // The account is returned at once. Its fields are filled only when the dialog reports a
        // result, and they stay at their defaults otherwise.
        if (isMandatoryCode(menuItem.getInventoryCode())) {
            ArrayList<String> explanations = getExplanations(menuItem.getInventoryCode());
            // Decoding 0 opens the dialog with every explanation unchecked.
            boolean[] explanationValues = decodeBits(0, explanations.size());

            ExplanationFragment fragment = new ExplanationFragment(explanations, explanationValues, "", false, menuItem);
            fragment.callback = new ResultListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onResult(Object obj) {
                    ExplanationFragment.ExplanationResult result = (ExplanationFragment.ExplanationResult) obj;

                    long codeValue = encodeBits(explanations, result.checked);

                    // The typed text starts the code list, and each checked explanation is added
                    // trimmed on its own line. With empty text, the first checked explanation
                    // starts the list.
                    StringBuilder codeList = new StringBuilder(result.text);
                    int Index = 0;

                    double balance = 0;

                    for (String explanation : explanations) {
                        if (result.checked[Index]) {
                            // An explanation may carry an extra amount in square brackets.
                            if (explanation.contains("[")) {
                                String[] pamounts = explanation.split("\\[");

                                if (pamounts.length > 1 && pamounts[1].contains("]")) {
                                    pamounts = pamounts[1].split("]");

                                    if (pamounts.length > 0) {
                                        double amount = 0;

                                        try {
                                            amount = Double.parseDouble(pamounts[0]);
                                        } catch (Exception ex) {
                                        }

                                        // Unparsable or non-positive amounts are skipped. Checked
                                        // "Soup [2.5]" and "Bread [1]" give a balance of 3.5.
                                        if (amount > 0) {
                                            balance += amount;
                                        }
                                    }
                                }
                            }

                            if (codeList.toString().equals("")) {
                                codeList = new StringBuilder(explanation.trim());
                            } else {
                                codeList.append("\n").append(explanation.trim());
                            }
                        }

                        Index++;
                    }

                    account.active = true;
                    account.label = result.text;
                    account.updatedAt = codeValue;
                    account.code = codeList.toString();
                    account.rate = result.quantity;
                    account.balance = balance;
                }
            };

            fragment.X1(fragmentManager3, "explanationFragment");
        }

        return account;
    }

    final double getForexRate(Date date, long forexId) {
        List<Erp_Parameter> items;

        // The FDetermine row with the highest RecId decides the mode. No row means mode 0, and a
        // non-numeric value makes parseByte throw.
        items = SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='FDetermine'", null, null, "REC_ID Desc", null);

        final byte option0 = (byte) ((items != null && items.size() > 0) ? Byte.parseByte(items.get(0).getParameterValue()) : Byte.valueOf("0"));
        String strForexWhere = "FOREX_ID=" + forexId;

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // Mode 1 needs a rate for exactly that day; any other mode takes the latest rate on or
        // before it. Only the day part of date is compared. With rates on day 1 and day 3, asking
        // for day 4 gives 0 in mode 1 and the day 3 rate otherwise.
        if (option0 == 1) {
            strForexWhere += " and RATE_DATE='" + dateFormat.format(date) + "'";
        } else {
            strForexWhere += " and RATE_DATE <= '" + dateFormat.format(date) + "'";
        }

        List<Meta_ForexRate> forexRates = SugarRecord.find(Meta_ForexRate.class, strForexWhere, null, null, "RATE_DATE Desc", null);

        // With no rate found the result is 0.
        return (forexRates != null && forexRates.size() > 0 ? forexRates.get(0).getPrice() : 0);
    }
}
