package app.receipt;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;
import androidx.fragment.app.m_2;

import app.database.ColumnCondition;
import app.database.QueryBuilder;
import com.beltetor.liverest.R;
import com.beltetor.liverest.Api.Model.PostResultModel;
import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.database.model.entities.Erp_CurrentAccount;
import com.beltetor.liverest.database.model.entities.Erp_Inventory;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_Parameter;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.database.model.entities.Erp_PosTransferDetail;
import api.endpoints.AccountSummaryService;

import api.params.RequestParams;

import app.common.ApiClient;
import app.common.AppState;
import app.common.DiscountType;
import app.common.ResultListener;
import app.common.SessionManager;
import app.ui.NameListFragment;
import app.ui.NotificationActivity;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import app.receipt.model.ChargeInfo;
import app.receipt.model.ItemAdjustment;
import app.receipt.model.OrderItem;
import app.receipt.model.PosItemAdapter;

import api.core.ApiCall;
import api.core.ApiCallback;
import api.core.ApiResponse;

/**
 * Screen for building a new point-of-sale receipt, or reopening a stored one, and printing it
 * through the account summary service. Records created here get negative REC_IDs until they are
 * synced.
 */
@SuppressLint("ValidFragment")
public class PosReceiptFragment extends NameListFragment {

	private ListView listView;
	PosItemAdapter adapter;
	TabHost tabHost;

	Erp_Pos pos;
	Erp_CurrentAccount currentAccount;
	Erp_InventoryReceipt receipt;
	List<Erp_InventoryReceiptItem> receiptItems;
	private List<Erp_PosTransferDetail> transferDetails;
	List<OrderItem> lines;

	long lastSyncTime;
	private long pendingRecId;
	/**
	 * -1000 means the lowest stored negative item id has not been read yet. It is loaded at most
	 * once, before the first reserveTempId call.
	 */
	long lastRecId = -1000;
	private long folioId;

	int entryCount = 0;
	private int mode;
	private int actionCode;
	private String explanation;
	private ProgressDialog progressDialog;

	boolean hasTableFollow = false;
	byte loyaltyReadingTime = 0;

	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat dateFormat;
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat timeFormat;
	m_2 fragmentManager3;
	private static Object lock = new Object();
	boolean isBusy;

	/**
	 * pendingRecId 0 builds a fresh Erp_Pos and Erp_InventoryReceipt in memory. Any other value
	 * reloads that Erp_Pos and its receipt from the database. Either way, the adapter is rebuilt
	 * over lines and the totals are refreshed at the end.
	 */
	private void initReceipt() {
		lines = new ArrayList<>();
		if (pendingRecId == 0) {
			long currentAccountId = 0;

			List<Erp_Parameter> parameters1 = com.orm.SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='DefaultCustomer'", null, null, "REC_ID Desc", "1");

			if (parameters1 != null && parameters1.size() > 0) {
				// An empty DefaultCustomer value is skipped, so currentAccountId stays 0.
				if (!parameters1.get(0).getParameterValue().equals("")) {
					List<Erp_CurrentAccount> result1 = com.orm.SugarRecord.find(Erp_CurrentAccount.class, "CURRENT_ACCOUNT_CODE = ?", parameters1.get(0).getParameterValue());
					if (result1.size() > 0) {
						currentAccountId = result1.get(0).getRecId();
					}
				}
			}

			parameters1 = com.orm.SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='AskCurrentAccountOnNewReceipt'", null, null, "REC_ID Desc", "1");

			if (parameters1 != null && parameters1.size() > 0) {
				// When the account is asked for on each new receipt, a missing default customer
				// does not stop the build. Without the CurrentList right, the user only sees a
				// warning and the receipt keeps account id 0.
				if (!parameters1.get(0).getParameterValue().isEmpty() && parameters1.get(0).getParameterValue().equals("1")) {
					if (!AppState.getInstance().hasRight("CurrentList")) {
						showMessageDialog(R(R.string.warning), R(R.string.ChangeCurrentAccount));
					} else {
						openNameList("Erp_CurrentAccountCodeList", 1001);
					}
				} else {
					// Without the ask-on-new-receipt setting, a default customer is required. The
					// method leaves before any Erp_Pos is created, so pos keeps its previous
					// value.
					if (currentAccountId == 0) {
						showMessageDialog("Uyarı", "Öndeğer tanımlı cari hesap kodu bulunamadı!");
						z().T0();
						return;
					}
				}
			} else {
				if (currentAccountId == 0) {
					showMessageDialog("Uyarı", "Öndeğer tanımlı cari hesap kodu bulunamadı!");
					z().T0();
					return;
				}
			}

			Erp_Parameter isFollowTableWithCard = QueryBuilder.from(Erp_Parameter.class)
					.where(ColumnCondition.column("PARAMETER_NAME").eq("IsFollowTableWithCard"))
					.first();

			if (isFollowTableWithCard != null) {
				if (isFollowTableWithCard.getParameterValue().equals("True")) {
					showTableReader(0);
				}
			}

			if (hasTableFollow) {
				if (loyaltyReadingTime == 0) {
					showLoyaltyCardReader(0);
				}
			}

			long posId = -1000;
			// Unsynced local receipts use negative ids. The new id is 10 below the lowest open
			// one, or -1000 when there is none. For example, a lowest open id of -1030 gives
			// -1040.
			List<Erp_Pos> result = com.orm.SugarRecord.find(Erp_Pos.class, "ifnull(IS_DELETED, 0)=0 and ifnull(IS_CLOSED, 0)=0 and REC_ID < 0", null, null, "REC_ID ASC", "1");

			if (result != null && result.size() > 0) {
				posId = result.get(0).getRecId() - 10;
			}

			pos = new Erp_Pos();
			pos.setRecId(posId);

			// Only 103 stores the explanation and only 100 stores folioId as the table. Any other
			// action code leaves the sales type unset.
			if (actionCode == 103) {
				pos.setSalesType(actionCode);
				pos.setExplanation(explanation);
			} else if (actionCode == 100) {
				pos.setSalesType(actionCode);
				pos.setTableId(folioId);
			} else if (actionCode == 101) {
				pos.setSalesType(actionCode);
			}

			pos.setEmployeeId(AppState.getInstance().getSession().EmployeeId);
			pos.setEmployeeTitle(AppState.getInstance().getSession().EmployeeName);
			pos.setPax(mode);
			pos.setReceiptDate(AppState.getInstance().getCurrentDateTime());
			pos.setReceiptTime(AppState.getInstance().getCurrentDateTime());
			pos.setReceiptDateTime(AppState.getInstance().getCurrentDateTime());
			pos.setSubTotal(0);
			pos.setCurrentAccountId(currentAccountId);
			pos.setVatAmount(0);
			pos.setGrandTotal(0);
			pos.setDepartmentId(AppState.getInstance().getSession().DepartmentId);
			pos.setDiscountsTotalGross(0);
			pos.setComplimentaryType(DiscountType.None.getCode());
			pos.setIsPrinted(false);
			pos.setClosingTime("1900-01-01 00:00:00");
			pos.setUpdatedAt(AppState.getInstance().getCurrentDateTime());
			pos.setIsSync(false);

			// A zero lastSyncTime leaves the table follow card id unset.
			if (lastSyncTime != 0) {
				pos.setTableFollowCardId(lastSyncTime);
			}

			long receiptId = -1000;
			// This uses the same lowest-minus-10 rule as the Erp_Pos id, but over all receipts,
			// including deleted ones.
			List<Erp_InventoryReceipt> receiptResult = com.orm.SugarRecord.find(Erp_InventoryReceipt.class, "REC_ID < 0", null, null, "REC_ID ASC", "1");

			if (receiptResult != null && receiptResult.size() > 0) {
				receiptId = receiptResult.get(0).getRecId() - 10;
			}

			receipt = new Erp_InventoryReceipt();
			receipt.setRecId(receiptId);
			receipt.setPosReceiptId(pos.getRecId());
			receipt.setReceiptNo("");
			receipt.setReceiptType(121);
			receipt.setReceiptDate(AppState.getInstance().getCurrentDateTime());
			receipt.setReceiptTime(AppState.getInstance().getCurrentDateTime());
			receipt.setSubTotal(0);
			receipt.setVatAmount(0);
			receipt.setGrandTotal(0);
			receipt.setUpdatedAt(AppState.getInstance().getCurrentDateTime());
			receipt.setIsSync(false);

			receiptItems = new ArrayList<>();
			transferDetails = new ArrayList<>();

			List<Erp_Parameter> parameters = com.orm.SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='HouseCharge'", null, null, "REC_ID Desc", "1");

			if (parameters != null && parameters.size() > 0) {

				// HouseCharge must hold an integer, because Integer.valueOf throws on any other
				// text.
				int houseCharge = Integer.valueOf(parameters.get(0).getParameterValue());

				if (houseCharge != 0) {
					String inventoryCode = "";

					parameters = com.orm.SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='HouseChargeCode'", null, null, "REC_ID Desc", "1");

					if (parameters != null && parameters.size() > 0) {
						inventoryCode = parameters.get(0).getParameterValue();

					}
					// An empty or missing HouseChargeCode matches no inventory, so no charge line
					// is added.
					List<Erp_Inventory> inventories = com.orm.SugarRecord.find(Erp_Inventory.class, "INVENTORY_CODE=?", new String[]{inventoryCode}, null, "REC_ID Desc", "1");

					if (inventories != null && inventories.size() > 0) {
						Erp_Inventory inventory = inventories.get(0);
						if (lastRecId == -1000) {
							List<Erp_InventoryReceiptItem> itemResult = com.orm.SugarRecord.find(Erp_InventoryReceiptItem.class, "REC_ID < 0", null, null, "REC_ID ASC", "1");

							if (itemResult != null && itemResult.size() > 0) {
								lastRecId = itemResult.get(0).getRecId();
							}
						}

						// The new item takes lastRecId as it stands after this call, so the
						// reservation must come first.
						reserveTempId();

						double adiSayisi = 0;

						// 1: charged per guest, 2: charged once per receipt
						switch (houseCharge) {
							case 1:
								// Per-guest charging uses the Pax count as the quantity. For
								// example, 4 guests give quantity 4. A HouseCharge other than 1 or
								// 2 leaves the quantity at 0, and then no item is added.
								adiSayisi = 1 * pos.getPax();
								break;

							case 2:
								adiSayisi = 1;
								break;
						}

						if (adiSayisi > 0) {
							ChargeInfo chargeInfo = calculateInventoryPrice(inventory, 0, Calendar.getInstance().getTime());

							Erp_InventoryReceiptItem itemOrder = new Erp_InventoryReceiptItem(lastRecId, receipt.getRecId(), 1, pos.getComplimentaryType(), 0, 0, receiptItems.size() + 1, entryCount, inventory.getRecId(), inventory.getUnitId(), AppState.getInstance().getSession().EmployeeId, adiSayisi, 0, 1, 0, (short) 0, chargeInfo.amount, chargeInfo.amount, 0, 0, chargeInfo.settled, inventory.getVatRate(), 0, 0, 0, chargeInfo.amount != 0 ? chargeInfo.amount * adiSayisi : 0, "", 0, false, pos.getComplimentaryType() == DiscountType.Free.getCode(), pos.getComplimentaryType() == DiscountType.Return.getCode(), pos.getComplimentaryType() == DiscountType.Destroy.getCode(), Calendar.getInstance().getTime(), "", false, false, false, false, false, false);

							// A positive timestamp marks a foreign-currency price and is stored as
							// the forex id. The local unit price is the amount times the rate. For
							// example, 10 at a rate of 30 gives 300, and quantity 2 gives a total
							// of 600. A rate of 0 or less leaves the unit price at 0. Either
							// branch overwrites the item total passed to the constructor.
							if (chargeInfo.timestamp > 0) {
								double forexRate = getForexRate(Calendar.getInstance().getTime(), chargeInfo.timestamp);
								double unitPrice = 0;
								if (forexRate > 0) {
									unitPrice = chargeInfo.amount * forexRate;
								}
								itemOrder.setUnitPrice(unitPrice);
								itemOrder.setForexUnitPrice(chargeInfo.amount);
								itemOrder.setForexId(chargeInfo.timestamp);
								itemOrder.setCalcType((short) 2);
								itemOrder.setItemTotal(unitPrice * itemOrder.getQuantity());
							} else {
								itemOrder.setCalcType((short) 0);
								itemOrder.setUnitPrice(chargeInfo.amount);
								itemOrder.setItemTotal(chargeInfo.amount * itemOrder.getQuantity());
							}

							// The item goes into receiptItems for saving and through
							// addReceiptItem for display.
							receiptItems.add(itemOrder);
							addReceiptItem(itemOrder);
						}
					}
				}
			}
		} else {
			List<Erp_Pos> posList = com.orm.SugarRecord.find(Erp_Pos.class, "REC_ID=?", String.valueOf(pendingRecId));

			if (posList != null && posList.size() > 0) {
				pos = posList.get(0);
				loadLoyaltyCard();

				transferDetails = com.orm.SugarRecord.find(Erp_PosTransferDetail.class, "NEW_POS_RECEIPT_ID=" + pos.getRecId(), null, null, "REC_ID Desc", null);

				List<Erp_InventoryReceipt> receipts = com.orm.SugarRecord.find(Erp_InventoryReceipt.class, "POS_RECEIPT_ID=" + pendingRecId, null, null, "REC_ID Desc", "1");

				if (receipts != null && receipts.size() > 0) {
					receipt = receipts.get(0);

					// Only top-level lines (type 1) are loaded here. A line counts as deleted if
					// either delete flag is set. The sort order is entry count, then order number.
					receiptItems = com.orm.SugarRecord.find(Erp_InventoryReceiptItem.class, "ifnull(ITEM_TYPE, 0) = 1 and ifnull(IS_DELETE, 0)=0 and ifnull(IS_DELETED, 0)=0 and INVENTORY_RECEIPT_ID=" + receipt.getRecId(), null, null, "ENTRY_COUNT Asc, ITEM_ORDER_NO Asc", null);

					for (Erp_InventoryReceiptItem item : receiptItems) {
						List<Erp_InventoryReceiptItem> childItems;

						// Child lines (types 12 and 13) are attached to their parent through
						// ReceiptItems and are not added to receiptItems.
						childItems = com.orm.SugarRecord.find(Erp_InventoryReceiptItem.class, "(ifnull(ITEM_TYPE, 0) = 12 or ifnull(ITEM_TYPE, 0) = 13) and ifnull(IS_DELETE, 0)=0 and ifnull(IS_DELETED, 0)=0 and PARENT_ITEM_ID=" + item.getRecId(), null, null, "ENTRY_COUNT Asc, ITEM_ORDER_NO Asc", null);
						if (childItems.size() > 0) {
							item.ReceiptItems = childItems.toArray(new Erp_InventoryReceiptItem[childItems.size()]);
						}

						addReceiptItem(item);
					}
				}
			}
		}

		long custId = pos.getCurrentAccountId();

		// When no account matches, currentAccount keeps its previous value.
		List<Erp_CurrentAccount> currentAccountList = com.orm.SugarRecord.find(Erp_CurrentAccount.class, "REC_ID=" + custId, null, null, "REC_ID Desc", "1");

		if (currentAccountList != null && currentAccountList.size() > 0) {
			currentAccount = currentAccountList.get(0);
		}

		// Copy the transferred items onto this receipt and record each transfer
		if (AppState.getInstance().getCurrentUser() != null && AppState.getInstance().getCurrentUser().getTransferType() == 2) {

			if (lastRecId == -1000) {
				List<Erp_InventoryReceiptItem> lastItems = com.orm.SugarRecord.find(Erp_InventoryReceiptItem.class, "REC_ID < 0", null, null, "REC_ID ASC", "1");

				if (lastItems != null && lastItems.size() > 0) {
					lastRecId = lastItems.get(0).getRecId();
				}
			}

			for (ItemAdjustment adj : AppState.getInstance().getCurrentUser().getAdjustments()) {
				Erp_InventoryReceiptItem item = null;

				for (Erp_InventoryReceiptItem scanItem : AppState.getInstance().getCurrentUser().getItems()) {
					if (adj.itemId == scanItem.getRecId()) {
						item = scanItem;
						break;
					}
				}

				reserveTempId();

				// The copy keeps the source prices and VAT but takes the adjustment quantity, this
				// receipt's id and the current complimentary flags.
				Erp_InventoryReceiptItem newItem = new Erp_InventoryReceiptItem(lastRecId, receipt.getRecId(), item.getItemType(), pos.getComplimentaryType(), 0, 0, receiptItems.size() + 1, entryCount, item.getInventoryId(), item.getUnitId(), AppState.getInstance().getSession().EmployeeId, adj.quantity, item.getOpeningQuantity(), item.getLotQuantity(), item.getReturnedQuantity(), item.getCalcType(), item.getUnitPrice(), item.getUnitPrice(), item.getForexUnitPrice(), item.getForexId(), item.getVatIncluded(), item.getVatRate(), item.getVatAmount(), item.getVatBaseAmount(), item.getDiscountsTotal(), item.getItemTotal(), item.getExplanation(), item.getExplanationCode(), item.getIsComplimentary(),
						pos.getComplimentaryType() == DiscountType.Free.getCode(), pos.getComplimentaryType() == DiscountType.Return.getCode(), pos.getComplimentaryType() == DiscountType.Destroy.getCode(), Calendar.getInstance().getTime(), item.getUpdatedAt(), false, false, true, item.getIsMerged(), item.getIsSetMenu(), item.getIsChecked());

				receiptItems.add(newItem);

				if (item.ReceiptItems != null && item.ReceiptItems.length > 0) {
					List<Erp_InventoryReceiptItem> itemList = new ArrayList<>();

					for (Erp_InventoryReceiptItem subItem : item.ReceiptItems) {
						// Sub-lines are scaled in proportion to the moved quantity. For example, a
						// sub-line of 2 on a base of 4, with 1 moved, gives 0.5. baseQuantity must
						// not be zero.
						double calculatedQuantity = subItem.getQuantity() / adj.baseQuantity * adj.quantity;

						reserveTempId();

						// Each sub-line points to newItem as its parent. It is added flat to
						// receiptItems and also nested under newItem.
						Erp_InventoryReceiptItem newSubItem = new Erp_InventoryReceiptItem(lastRecId, receipt.getRecId(), subItem.getItemType(), pos.getComplimentaryType(), newItem.getRecId(), 0, receiptItems.size() + 1, entryCount, subItem.getInventoryId(), subItem.getUnitId(), newItem.getEmployeeId(), calculatedQuantity, subItem.getOpeningQuantity(), subItem.getLotQuantity(), subItem.getReturnedQuantity(), subItem.getCalcType(), subItem.getUnitPrice(), subItem.getPreviousCostPrice(), subItem.getForexUnitPrice(), subItem.getForexId(), subItem.getVatIncluded(), subItem.getVatRate(), subItem.getVatAmount(), subItem.getVatBaseAmount(), subItem.getDiscountsTotal(), subItem.getItemTotal(), subItem.getExplanation(), subItem.getExplanationCode(), subItem.getIsComplimentary(),
								pos.getComplimentaryType() == DiscountType.Free.getCode(), pos.getComplimentaryType() == DiscountType.Return.getCode(), pos.getComplimentaryType() == DiscountType.Destroy.getCode(), Calendar.getInstance().getTime(), subItem.getUpdatedAt(), false, false, false, subItem.getIsMerged(), subItem.getIsSetMenu(), subItem.getIsChecked());
						receiptItems.add(newSubItem);

						itemList.add(newSubItem);
					}

					newItem.ReceiptItems = itemList.toArray(new Erp_InventoryReceiptItem[itemList.size()]);
				}

				addReceiptItem(newItem);
				// Both records are marked unsynced so that the transferred lines are uploaded.
				receipt.setIsSync(false);
				pos.setIsSync(false);

				// The detail pairs the source Erp_Pos, table, item and employee with the new ones,
				// so the move can be traced.
				Erp_PosTransferDetail transferDetail = new Erp_PosTransferDetail(lastRecId, 2, AppState.getInstance().formatNow("yyyy-MM-dd'T'HH:mm:ss"), AppState.getInstance().getCurrentUser().getSourcePos().getRecId(), AppState.getInstance().getCurrentUser().getSourcePos().getTableId(), item.getRecId(), item.getEmployeeId(), pos.getRecId(), pos.getTableId(), newItem.getRecId(), newItem.getEmployeeId(), "", AppState.getInstance().formatNow("yyyy-MM-dd'T'HH:mm:ss"), false);
				transferDetails.add(transferDetail);
			}

			tabHost.setCurrentTab(0);
		}

		adapter = new PosItemAdapter(r(), lines);
		listView.setAdapter(adapter);

		updateTotals();
	}

	private void notifyAdapterChanged() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Looper.prepare throws if the thread already has a Looper. That exception is only logged
	 * here.
	 */
	private void prepareLooper() {
		try {
			Looper.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void toggleItemSelected(AdapterView<?> parent, View view, int position, long id) {
		view.setSelected(true);

		OrderItem item = adapter.getItem(position);

		// A position without an item throws here before any state changes.
		Objects.requireNonNull(item);
		if (item.isDark()) {
			item.setDark(false);
		} else {
			item.setDark(true);
		}

		// The adapter is only notified on the UI thread.
		j().runOnUiThread(() -> notifyAdapterChanged());
	}

	private void printReceipt() {
		boolean askPrinter = AppState.getInstance().getPreferences().getBoolean("key_bank_statement_ask_printer", false);
		// Single-element arrays let the anonymous callback write back values that the method then
		// reads.
		final String[] selectedPrinter = {""};

		// The printer is only asked for when the preference is on and printers are listed.
		// Otherwise PrinterName is sent empty.
		if (SessionManager.getInstance().getSession().PrinterList.size() > 0 && askPrinter) {
			PrinterDialog printerDialog = new PrinterDialog(SessionManager.getInstance().getSession().PrinterList);
			final boolean[] dialogCancelled = {false};

			printerDialog.callback = new ResultListener() {
				@Override
				public void onStart() {
					dialogCancelled[0] = true;
				}

				@Override
				public void onResult(Object printerName) {
					selectedPrinter[0] = printerName.toString();
					dialogCancelled[0] = false;
				}
			};
			printerDialog.X1(fragmentManager3, "");

			if (dialogCancelled[0]) {
				return;
			}
		}

		progressDialog.show();

		NotificationActivity activity = (NotificationActivity) j();

		RequestParams params = new RequestParams();

		params.putNumber("PosId", pos.getRecId());
		params.putString("PrinterName", selectedPrinter[0]);

		ApiCall<ReturnObject<PostResultModel>> apiCall = new ApiClient<>(AccountSummaryService.class, null, 60).getService().postAccountSummary(params);

		try {
			// Errors raised by the call itself arrive in onFailure. Only exceptions thrown
			// synchronously by enqueue reach the catch below.
			apiCall.enqueue(new ApiCallback<ReturnObject<PostResultModel>>() {
				@Override
				public void onFailure(ApiCall<ReturnObject<PostResultModel>> call, final Throwable t) {
					progressDialog.dismiss();

					j().runOnUiThread(() -> showError(t));
				}

				private void showError(final Throwable t) {
					showMessageDialog(R(R.string.Error), t.getMessage());
				}

				@Override
				public void onResponse(ApiCall<ReturnObject<PostResultModel>> call, ApiResponse<ReturnObject<PostResultModel>> apiResponse) {
					progressDialog.dismiss();

					// Status 203 is reported with its own message before the body is read.
					if (apiResponse != null && apiResponse.code() == 203) {
						activity.showMessageDialog(r().getString(R.string.warning), r().getString(R.string.Error203));
						return;
					}

					if (apiResponse != null && apiResponse.body() != null && apiResponse.body().Return != null) {
						PostResultModel returnObject = apiResponse.body().Return;
						// Any Status other than 1 counts as a failure and shows the server's
						// ErrorMessage.
						if (returnObject.Status != 1) {
							activity.showMessageDialog(r().getString(R.string.Error), returnObject.ErrorMessage);
						} else {
							pos.setIsPrinted(true);
							// The printed flag is saved at once, and the id returned by save is
							// kept on the entity.
							pos.setId(pos.save());
							Toast.makeText(activity, r().getString(R.string.Success), Toast.LENGTH_SHORT).show();
						}
					} else {
						activity.showMessageDialog(r().getString(R.string.warning), r().getString(R.string.Exception) + apiResponse.code());
					}
				}
			});

		} catch (Exception e) {
			progressDialog.dismiss();

			if (e.getMessage() != null) {
				Log.e("Hata", "Code : 47, Hata: " + e);
			}
			e.printStackTrace();
			activity.showMessageDialog(r().getString(R.string.Error), e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private void onPrintButtonClick(View view) {
		saveOrder();
	}
}
