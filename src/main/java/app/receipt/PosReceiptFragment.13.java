package app.receipt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.n2_2;
import androidx.fragment.app.m_2;
import androidx.recyclerview.widget.RecyclerView;

import query.ColumnCondition;
import query.QueryBuilder;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.orm.SugarRecord;
import com.beltetor.liverest.R;
import com.beltetor.liverest.Api.Model.LoyalityCardModel;
import com.beltetor.liverest.database.model.entities.Erp_CurrentAccount;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_MenuItem;
import com.beltetor.liverest.database.model.entities.Erp_Parameter;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.viewmodel.FolioAccountModel;
import com.beltetor.liverest.viewmodel.RoomAccountModel;

import app.ui.NameListFragment;
import app.ui.RecyclerItemClickListener;

import app.common.AppState;
import app.common.ResultListener;

import app.receipt.model.ChargeInfo;
import app.receipt.model.MenuItemAdapter;
import app.receipt.model.OrderItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("ValidFragment")
public class PosReceiptFragment extends NameListFragment {
  private static Object lock = new Object();
  private long pendingRecId;
  private String title;
  private String explanation;
  private int mode;
  private int actionCode;
  private long folioId;
  m_2 fragmentManager3;
  private MenuItemAdapter menuAdapter;
  public View rootView;
  Erp_Pos pos;
  Erp_InventoryReceipt receipt;
  List<Erp_InventoryReceiptItem> receiptItems;
  Erp_CurrentAccount currentAccount;
  boolean hasTableFollow = false;
  byte loyaltyReadingTime = 0;
  LoyalityCardModel loyaltyCard = null;

  private ProgressDialog progressDialog;
  private ProgressDialog loadingDialog;
  private ListView listView;
  private TextView titleView;
  TabHost tabHost;
  TabHost.TabSpec tabSpec;

  TextView oldTotalView;
  private n2_2 actionMenu;
  FrameLayout contentFrame;
  LinearLayout menuPanel;
  LinearLayout footerLayout;
  LinearLayout childMenuLayout;
  RecyclerView recyclerView;
  private Button confirmButton;
  private Button acceptButton;
  private Button cancelButton;
  private Button removeButton;

  final int maxItems = 100;
  Date date;
  Date openedTime;
  long lastSyncTime = 0;
  String searchText = "";
  boolean isComplimentaryMode = false;
  boolean hasPendingChange = false;
  /**
   * SimpleDateFormat keeps parse state, so these per-instance formats belong to the UI thread
   * only.
   */
  @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
  @SuppressLint("SimpleDateFormat") SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm", Locale.US);
  boolean isBusy = false;

  public void showQuantityDialog2(Erp_MenuItem item, View clickedView) {
    final QuantityFragment2 qntFragment = new QuantityFragment2();
    qntFragment.T1(fragmentManager3, "quantityFragment");
    qntFragment.listener = new ResultListener() {
      @Override
      public void onStart() {

      }

      @Override
      public void onResult(Object newValue) {
        // The result must be a boxed Double. Zero or negative quantities are ignored.
        double value = (double)newValue;
        if(value > 0) {
          loadItemAsync(item, clickedView, value);
        }
      }
    };
  }

  @SuppressLint("ValidFragment")
  public PosReceiptFragment(long pendingRecId, String title, long folioId, int mode, int actionCode) {
    this.pendingRecId = pendingRecId;
    this.title = title;
    this.folioId = folioId;
    this.explanation = title;
    this.mode = mode;
    this.actionCode = actionCode;
  }

  boolean dateFilterEnabled = false;

  @Override
  public void m0(Bundle savedInstanceState) {
    super.m0(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_pos, container,
        false);
    this.fragmentManager3 = this.l1().y();

    progressDialog = new ProgressDialog(r());
    progressDialog.setMessage(R(R.string.printing));
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    loadingDialog = new ProgressDialog(r());
    loadingDialog.setMessage(R(R.string.Loading));
    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    this.rootView = rootView;

    AppState.getInstance().init(r());
    // getNow values are the fallback if the parsing below throws, since the exception is only
    // printed.
    date = AppState.getInstance().getNow();
    openedTime = AppState.getInstance().getNow();
    try {
      date = dateFormat.parse(Calendar.getInstance().getTime().toString());
      openedTime = timeFormat.parse(Calendar.getInstance().getTime().toString());
    } catch (Exception e) {
      e.printStackTrace();
    }

    j().setTitle(title);

    tabHost = rootView.findViewById(R.id.tabHost);
    tabHost.setup();

    // The receipt tab label shows the record id, or the new-receipt title when the id is 0.
    searchText = String.valueOf(pendingRecId);
    if (pendingRecId == 0) {
      searchText = R(R.string.newTitle);
    }

    tabSpec = tabHost.newTabSpec("TabReceipt");
    tabSpec.setContent(R.id.tabReceipt);
    View receiptIndicator = createTabIndicator(inflater, tabHost, R(R.string.receipt) + " (" + searchText + ")", R.drawable.pos_receipt_light);
    tabSpec.setIndicator(receiptIndicator);

    titleView = (TextView)receiptIndicator.findViewById(R.id.txtReceiptCount);

    tabHost.addTab(tabSpec);

    TabHost.TabSpec addTabSpec = tabHost.newTabSpec("TabAddProduct");
    addTabSpec.setContent(R.id.tabAdd);
    addTabSpec.setIndicator(createTabIndicator(inflater, tabHost, R(R.string.add), R.drawable.pos_add_light));
    tabHost.addTab(addTabSpec);

    // Index 1 is the Add tab because tabs are added receipt first. New receipts open there.
    if (pendingRecId == 0) {
      tabHost.setCurrentTab(1);
    } else {
      // Açık reçete var.
      tabHost.setCurrentTab(0);
    }

    tabHost.setOnTabChangedListener(tabId -> resetMenuView(tabId));

    listView = rootView.findViewById(R.id.lvListView);
    if(listView != null) {
      listView.setOnItemClickListener((parent, view, position, id) -> toggleItemSelected(parent, view, position, id));
    }

    acceptButton = rootView.findViewById(R.id.pos_accept);
    acceptButton.setOnClickListener(view -> onPrintButtonClick(view));

    confirmButton = rootView.findViewById(R.id.pos_limitUsage);
    confirmButton.setOnClickListener(view -> onSaveClick(view));

    cancelButton = rootView.findViewById(R.id.pos_ReceiptClose);
    cancelButton.setOnClickListener(view -> onLoyaltyClick(view));

    removeButton = rootView.findViewById(R.id.btnTransaction);
    removeButton.setOnClickListener(view -> showItemMenu(view));

    footerLayout = rootView.findViewById(R.id.linearMainMenu);
    childMenuLayout = rootView.findViewById(R.id.linearChildMenu);
    recyclerView = rootView.findViewById(R.id.flexMenuItem);
    contentFrame = rootView.findViewById(R.id.fragmentLost);
    menuPanel = rootView.findViewById(R.id.linearNewReceiptReady);
    oldTotalView = rootView.findViewById(R.id.txtOldTotalPrice);

    // Without a session the view is returned half built: no parameters, no menu adapter, no
    // receipt load.
    if(AppState.getInstance().getSession() == null || AppState.getInstance().getSession().SessionId == null)
      return rootView;

    // Each setting takes only the newest row by REC_ID, and only the exact text "True" turns it
    // on.
    List<Erp_Parameter> params = SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='IsShowInventoryPrice'", null, null, "REC_ID Desc", "1");
    if(params != null && params.size() > 0) {
      if (!params.get(0).getParameterValue().isEmpty() && params.get(0).getParameterValue().equals("True"))
        isComplimentaryMode = true;
    }

    params = SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='IsUpdateInventoryPriceChangedCurrentAccount'", null, null, "REC_ID Desc", "1");
    if(params != null && params.size() > 0) {
      if (!params.get(0).getParameterValue().isEmpty() && params.get(0).getParameterValue().equals("True"))
        hasPendingChange = true;
    }

    menuAdapter = new MenuItemAdapter(r(), new ArrayList<>(), isComplimentaryMode);
    FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(j().getApplicationContext());
    layoutManager.Z2(0);
    layoutManager.b3(2);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(menuAdapter);
    recyclerView.j(new RecyclerItemClickListener(j(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
      @Override
      public void onItemClick(View view, int position) {
        Erp_MenuItem item = menuAdapter.items.get(position);
        // A menu entry without an inventory opens its sub menu.
        if(item.getInventoryId() == 0) {
          vibrateFor(100);
          loadMenuItems(item.getRecId());
        } else
          loadItemAsync(item, view, 0d);
      }

      @Override
      public void onItemLongClick(View view, int position) {
        // Folders, meaning inventory id 0, open their sub menu on long click too.
        Erp_MenuItem item = menuAdapter.items.get(position);
        vibrateFor(100);
        if(item.getInventoryId() == 0) {
          loadMenuItems(item.getRecId());
        } else
          showQuantityDialog2(item, view);
      }
    }));

    params = SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='LoyalityCard'", null, null, "REC_ID Desc", "1");
    if(params != null && params.size() > 0) {
      if (!params.get(0).getParameterValue().isEmpty() && params.get(0).getParameterValue().equals("True")) {
        hasTableFollow = true;
        params = SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='LoyalityCardReadingTime'", null, null, "REC_ID Desc", "1");
        if (params != null && params.size() > 0 && !params.get(0).getParameterValue().isEmpty()) {
          // The value must fit a byte (-128 to 127), or Byte.parseByte throws.
          loyaltyReadingTime = Byte.parseByte(params.get(0).getParameterValue());
        }
      }
    }

    params = SugarRecord.find(Erp_Parameter.class, "PARAMETER_NAME='UpdateMenuAfterEverySale'", null, null, "REC_ID Desc", "1");
    if(params != null && params.size() > 0) {
      if (!params.get(0).getParameterValue().isEmpty() && params.get(0).getParameterValue().equals("True"))
        dateFilterEnabled = true;
    }

    // Action code 101 hides this button even when the loyalty card is enabled.
    if (hasTableFollow && (actionCode != 101))
      confirmButton.setVisibility(View.VISIBLE);
    else
      confirmButton.setVisibility(View.GONE);

    if (AppState.getInstance().getSession().HasAgile)
      cancelButton.setVisibility(View.VISIBLE);
    else
      cancelButton.setVisibility(View.GONE);

    initReceipt();
    loadMenuButtons();
    updateTotals();

    return rootView;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);
    if(requestCode==1 && resultCode==Activity.RESULT_OK)
    {
      String message=data.getStringExtra("ReturnValue");
      // ReturnValue must be a decimal account id, since Long.parseLong throws on anything else.
      // Nothing below runs when the chosen account equals the current one.
      if(pos.getCurrentAccountId() != Long.parseLong(message)) {
        // Cari hesap değişti. Eğer fiyatlar cari bazlı farklılaşıyorsa yada kur bazlı yabancı paraya bağlı fiyatlama varsa hesaplamaları yenile.
        if(this.receiptItems.size() > 0) {
          // The newest matching row decides how prices follow a customer change. "1" asks first,
          // "2" reprices at once, any other value leaves prices as they are, and a missing row
          // asks as with "1".
          Erp_Parameter parameter = QueryBuilder.from(Erp_Parameter.class).where(ColumnCondition.prop("PARAMETER_NAME").eq("UpdateInventoryPriceWhenChangeCustomer")).first();
          if (parameter != null) {
            if(parameter.getParameterValue().equals("1")) { // Onay verilir ise güncelle.
              showConfirmDialog(R(R.string.warning), R(R.string.price_update_question), (dialog, id) -> repriceItemsOnConfirm(dialog, id));
            } else if(parameter.getParameterValue().equals("2")) { // Değiştiği anda hesaplanır.
              // Repricing runs while pos still holds the previous account id, because the new id
              // is stored only after this block.
              for (Erp_InventoryReceiptItem item : this.receiptItems) {
                ChargeInfo charge = calculatePrice(item.getInventoryId(), item.getLotQuantity(), item.getInsertedAt());
                // Items whose price comes back as zero or less keep their old price and their sync
                // flag.
                if (charge.amount > 0) {
                  // A positive timestamp is kept as the item's forex id and the amount is treated
                  // as a foreign price. For example, amount 10 at rate 30 with quantity 2 gives
                  // unit price 300 and total 600. If no rate is found, unit price and total become
                  // 0 while the forex price stays 10.
                  if (charge.timestamp > 0) { // dövizli reçete
                    double kur = getForexRate(Calendar.getInstance().getTime(), charge.timestamp);
                    double salePrice = 0;
                    if(kur > 0)
                      salePrice = charge.amount * kur; // Güncel kur.
                    item.setUnitPrice(salePrice);
                    item.setForexUnitPrice(charge.amount);
                    item.setForexId(charge.timestamp);
                    item.setCalcType((short) 2);
                    item.setItemTotal(salePrice * item.getQuantity());
                  } else {
                    item.setCalcType((short) 0);
                    item.setUnitPrice(charge.amount);
                    item.setItemTotal(charge.amount * item.getQuantity());
                  }
                  // The on-screen line is updated only if one exists for this record. The stored
                  // item is repriced either way.
                  OrderItem line = findReceiptLine(item.getRecId());
                  if (line != null) {
                    line.setUnitPrice(item.getUnitPrice());
                    line.setTotal(item.getItemTotal());
                  }
                  item.setIsSync(false);
                }
              }
              updateTotals();
            }
          } else { // null ise varsayılan olarak kullanıcıya göster.
              showConfirmDialog(R(R.string.warning), R(R.string.price_update_question), (dialog, id) -> repriceItemsOnConfirmAlt(dialog, id));
          }
        }

        // Both pos and receipt are flagged unsynced so the account change is sent again.
        pos.setCurrentAccountId(Long.parseLong(message));
        pos.setIsSync(false);
        receipt.setIsSync(false);

        long currentAccountId = pos.getCurrentAccountId();
        // If no account row has this id, the previously loaded currentAccount stays in place.
        List<Erp_CurrentAccount> currentAccounts = SugarRecord.find(Erp_CurrentAccount.class, "REC_ID=" + currentAccountId, null, null, "REC_ID Desc", "1");
        if(currentAccounts != null && currentAccounts.size() > 0)
          this.currentAccount = currentAccounts.get(0);

        // The menu is rebuilt only when both parameters are on, since shown prices can then depend
        // on the account.
        if(isComplimentaryMode && hasPendingChange) {
          AppState.getInstance().clearMenuCache();
          loadMenuButtons();
        }
      }
    } else if(requestCode==2 && resultCode==Activity.RESULT_OK) {
      RoomAccountModel account = (RoomAccountModel)data.getSerializableExtra("Item");
      if(account != null) {
        // The folio account is overwritten only when a different booking item is picked.
        if(pos.getFOBookingItemId() != account.BookingItemId) {
          pos.setFOBookingItemId(account.BookingItemId);
          pos.setFOAccountId(account.FolioId);
          pos.setIsSync(false);
        }
      }
    } else if(requestCode==3 && resultCode==Activity.RESULT_OK) {
      FolioAccountModel account = (FolioAccountModel)data.getSerializableExtra("Item");
      if(account != null) {
        if(pos.getFOAccountId() != account.RecId) {
          // Picking a folio directly clears any booking item link.
          pos.setFOBookingItemId(0);
          pos.setFOAccountId(account.RecId);
          pos.setIsSync(false);
        }
      }
    }
    // This is a separate if, not part of the chain above. Request 1001 repeats the request 1
    // handling without the menu refresh.
    if(requestCode==1001 && resultCode==Activity.RESULT_OK)
    {
      String message=data.getStringExtra("ReturnValue");
      if(pos.getCurrentAccountId() != Long.parseLong(message)) {
        if(this.receiptItems.size() > 0) {
          Erp_Parameter parameter = QueryBuilder.from(Erp_Parameter.class).where(ColumnCondition.prop("PARAMETER_NAME").eq("UpdateInventoryPriceWhenChangeCustomer")).first();
          if (parameter != null) {
            if (parameter.getParameterValue().equals("1")) { // Onay verilir ise güncelle.
              showConfirmDialog(R(R.string.warning), R(R.string.price_update_question), (dialog, id) -> repriceReceiptItems(dialog, id));
            } else if (parameter.getParameterValue().equals("2")) { // Değiştiği anda hesaplanır.
              for (Erp_InventoryReceiptItem item : this.receiptItems) {
                ChargeInfo charge = calculatePrice(item.getInventoryId(), item.getLotQuantity(), item.getInsertedAt());
                if (charge.amount > 0) {
                  if (charge.timestamp > 0) { // dövizli reçete
                    double kur = getForexRate(Calendar.getInstance().getTime(), charge.timestamp);
                    double salePrice = 0;
                    if (kur > 0)
                      salePrice = charge.amount * kur; // Güncel kur.
                    item.setUnitPrice(salePrice);
                    item.setForexUnitPrice(charge.amount);
                    item.setForexId(charge.timestamp);
                    item.setCalcType((short) 2);
                    item.setItemTotal(salePrice * item.getQuantity());
                  } else {
                    item.setCalcType((short) 0);
                    item.setUnitPrice(charge.amount);
                    item.setItemTotal(charge.amount * item.getQuantity());
                  }
                  OrderItem line = findReceiptLine(item.getRecId());
                  if (line != null) {
                    line.setUnitPrice(item.getUnitPrice());
                    line.setTotal(item.getItemTotal());
                  }
                  item.setIsSync(false);
                }
              }
              updateTotals();
            }
          } else
            showConfirmDialog(R(R.string.warning), R(R.string.price_update_question), (dialog, id) -> repriceReceiptItemsCopy(dialog, id));
        }

        pos.setCurrentAccountId(Long.parseLong(message));
        pos.setIsSync(false);
        receipt.setIsSync(false);

        long currentAccountId = pos.getCurrentAccountId();
        List<Erp_CurrentAccount> currentAccounts = SugarRecord.find(Erp_CurrentAccount.class, "REC_ID=" + currentAccountId, null, null, "REC_ID Desc", "1");
        if(currentAccounts != null && currentAccounts.size() > 0)
          this.currentAccount = currentAccounts.get(0);
      }
    } else if(requestCode==1001 && pos.getCurrentAccountId() == 0) {
      // currentAccount seçmediği için kapatıyoruz.
      showMessageDialog("Uyarı", "Cari hesap kodu seçmeden devam edemezsiniz!");
      z().T0();
    }
  }

  @Override
  public void t0() {
    dispose();
    super.t0();
  }

}
