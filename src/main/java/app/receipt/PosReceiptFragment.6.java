package app.receipt;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.orm.SugarRecord;
import com.beltetor.liverest.Api.Model.LoyalityCardModel;
import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_MenuItem;
import com.beltetor.liverest.database.model.entities.Erp_Pos;

import api.common.ApiCall;
import api.common.ApiCallback;
import api.common.ApiResponse;
import api.endpoints.LoyalityCardInfoService;

import app.common.ApiClient;
import app.common.AppState;
import app.common.DiscountType;
import app.receipt.model.ChargeInfo;
import app.receipt.model.MenuItemAdapter;
import app.receipt.model.OrderItem;
import app.receipt.model.PosReceiptAdapter;
import app.ui.NameListFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint("ValidFragment")
public class PosReceiptFragment extends NameListFragment {

    Erp_Pos pos;

    List<Erp_InventoryReceiptItem> receiptItems;


    private ProgressDialog progressDialog;
    Erp_InventoryReceipt receipt;
    PosReceiptAdapter adapter;

    List<OrderItem> lines;

    private MenuItemAdapter menuAdapter;
    LinearLayout footerLayout;
    RecyclerView recyclerView;

    LoyalityCardModel loyaltyCard=null;
    long lastSyncTime;
    boolean isComplimentaryMode;

    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dateFormat;
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat timeFormat;
    private String title;

    private void loadLoyaltyCard() {
        // An id of 0 means no card is linked, and no request is sent.
        if(pos.getLoyalityCardId()==0) return; //Pos is not linked

        ApiClient apiClient=new ApiClient(LoyalityCardInfoService.class,null,120);
        LoyalityCardInfoService service = (LoyalityCardInfoService)apiClient.getService();
        ApiCall<ReturnObject<LoyalityCardModel>> loyalityCardCall = service.postLoyalityCardInfo(pos.getLoyalityCardId());
        loyalityCardCall.enqueue(new ApiCallback<ReturnObject<LoyalityCardModel>>() {
            @Override
            public void onFailure(ApiCall<ReturnObject<LoyalityCardModel>> call, Throwable t) {
            }

            @Override
            public void onSuccess(ApiCall<ReturnObject<LoyalityCardModel>> call, ApiResponse<ReturnObject<LoyalityCardModel>> response) {
                // The dialog is dismissed before the body is checked, so an empty reply still
                // closes it.
                progressDialog.dismiss();

                if (response.body()!=null && response.body().Return != null) {
                    loyaltyCard=response.body().Return;
                    //if it is complimentary card for the restaurant we need to apply that type of sale
                    if(loyaltyCard!=null && loyaltyCard.IsComplimentary ){
                        // Switching the POS to Free marks the POS, receipt and lines unsynced so
                        // the change is sent again.
                        pos.setComplimentaryType(DiscountType.Free.getCode());
                        pos.setIsSync(false);
                        receipt.setIsSync(false);
                        //mark all lines as free; untyped lines become complimentary
                        for (Erp_InventoryReceiptItem item : receiptItems) {
                            // Lines already typed, such as destroyed or returned ones, keep their
                            // type; only untyped lines become complimentary, and every line is
                            // marked free.
                            if(item.getComplimentaryType()== DiscountType.None.getCode())
                            {
                                item.setComplimentaryType(DiscountType.Complimentary.getCode());
                            }
                            item.setIsFree(true);
                            item.setIsComplimentary(false);
                            item.setIsDestruction(false);
                            item.setIsReturned(false);
                            item.setIsSync(false);
                        }
                        for (OrderItem item : lines) {
                            if(item.getType() ==DiscountType.None.getCode()) {
                                item.setType(DiscountType.Complimentary.getCode());
                            }
                            item.setInStock(true);
                            item.setSelected(false);
                            item.setDiscounted(false);
                            item.setCancelled(false);
                            item.refresh();
                        }
                        //update adapter items
                        adapter.items=lines;
                        // The adapter is notified on the main thread whichever thread runs the
                        // callback.
                        getActivity().runOnUiThread(()->{
                            adapter.notifyDataSetChanged();
                        });
                        updateTotals();
                    }
                    else{
                        // Reverting happens only if the POS is currently Free; otherwise a
                        // non-complimentary card changes nothing.
                        if(pos.getComplimentaryType()== DiscountType.Free.getCode()){
                            pos.setComplimentaryType(DiscountType.None.getCode());
                            pos.setIsSync(false);
                            receipt.setIsSync(false);
                            //revert free lines; complimentary lines lose their type
                            for (Erp_InventoryReceiptItem item : receiptItems) {
                                if(item.getComplimentaryType()== DiscountType.Complimentary.getCode())
                                {
                                    item.setComplimentaryType(DiscountType.None.getCode());
                                }
                                item.setIsFree(false);
                                item.setIsComplimentary(item.getComplimentaryType()== DiscountType.Complimentary.getCode());
                                item.setIsDestruction(item.getComplimentaryType()== DiscountType.Destroy.getCode());
                                item.setIsReturned(item.getComplimentaryType()== DiscountType.Return.getCode());
                                // The line total is rebuilt from quantity times unit price, for
                                // example 3 × 12.5 = 37.5.
                                item.setItemTotal(item.getQuantity()*item.getUnitPrice());
                                item.setIsSync(false);
                            }

                            for (OrderItem item : lines) {
                                if(item.getType() ==DiscountType.Complimentary.getCode()){
                                    item.setType(DiscountType.None.getCode());
                                }
                                item.setInStock(false);
                                item.setSelected(item.getType() ==DiscountType.Complimentary.getCode());
                                item.setDiscounted(item.getType() ==DiscountType.Destroy.getCode());
                                item.setCancelled(item.getType() ==DiscountType.Return.getCode());
                                item.setTotal(item.getCost()*item.getUnitPrice());
                                item.refresh();
                            }
                            //update adapter items
                            adapter.items=lines;
                            getActivity().runOnUiThread(()->{
                                adapter.notifyDataSetChanged();
                            });
                            updateTotals();
                        }
                    }

                    // The customer name is added to the title in parentheses, and only when it is
                    // non-empty.
                    if(loyaltyCard!=null && loyaltyCard.CustomerName!=null && !loyaltyCard.CustomerName.isEmpty()){
                        requireActivity().setTitle(title +" (" + loyaltyCard.CustomerName +")");
                    }
                }
            }
        });
    }

    private void repriceReceiptItems(DialogInterface dialog, int which){
        // Only the positive button reprices; any other button leaves the receipt as it was.
        if(which == DialogInterface.BUTTON_POSITIVE){
            for (Erp_InventoryReceiptItem item : receiptItems) {
                //calculate history unit price
                ChargeInfo chargeInfo = calculatePrice(item.getInventoryId(), item.getLotQuantity(), item.getInsertedAt());

                // Lines without a positive price keep their price and sync flag.
                if (chargeInfo.amount > 0) {
                    // A positive timestamp means the charge is in foreign currency and is
                    // converted at the rate for now. For example, amount 10 at rate 3.2 gives a
                    // unit price of 32, and with quantity 2 a total of 64. A rate of 0 or less
                    // sets the unit price to 0 but still stores the foreign price and id.
                    if (chargeInfo.timestamp > 0) {
                        double forexRate = getForexRate(Calendar.getInstance().getTime(), chargeInfo.timestamp);
                        if (forexRate > 0)
                            item.setUnitPrice(chargeInfo.amount * forexRate);
                        else
                            item.setUnitPrice(0);

                        item.setForexUnitPrice(chargeInfo.amount);
                        item.setForexId(chargeInfo.timestamp);
                        item.setCalcType((short) 0x02);
                        item.setItemTotal(item.getUnitPrice() * item.getQuantity());
                    } else {
                        item.setCalcType((short) 0x00);
                        item.setUnitPrice(chargeInfo.amount);
                        item.setItemTotal(chargeInfo.amount * item.getQuantity());
                    }

                    //update display item
                    OrderItem displayItem = findReceiptLine(item.getRecId());
                    if (displayItem != null) {
                        displayItem.setUnitPrice(item.getUnitPrice());
                        displayItem.setTotal(item.getItemTotal());
                    }
                    item.setIsSync(false);
                }
            }

            // Totals are recomputed once, after every line has been repriced.
            updateTotals();
        }
    }

    private void loadMenuButtons() {
        // Clears old buttons so repeated calls don't stack duplicates.
        footerLayout.removeAllViews();

        List<Erp_MenuItem> menuItems = AppState.getInstance().getCachedMenuItems(0,true);
        boolean saveGroupItems=false;
        // An empty cache falls back to a database query.
        if (menuItems.size()==0) {
            //check if there are header items. if so display them, otherwise display all sale items
            List<Erp_MenuItem> allMenuHeaderItems = SugarRecord.find(Erp_MenuItem.class, "COMPANY_ID = " + AppState.getInstance().getSession().CompanyId + " and (DEPARTMENT_ID = 0 or DEPARTMENT_ID = " + AppState.getInstance().getSession().DepartmentId + ") and (PARENT_ITEM_ID=0 or PARENT_ITEM_ID isnull) AND IS_MENU_HEADER=1", null, null, "ITEM_ORDER_NO Asc", "1");
            String extraWhere = AppState.getInstance().getSession().CompanyId + " and (DEPARTMENT_ID = 0 or DEPARTMENT_ID = " + AppState.getInstance().getSession().DepartmentId + ") and (PARENT_ITEM_ID=0 or PARENT_ITEM_ID isnull) ";
            // When at least one top-level header exists, only headers and items with no header
            // flag are shown; otherwise every top-level item becomes a button.
            if (allMenuHeaderItems.size() > 0)
                extraWhere += "AND (IS_MENU_HEADER isnull or IS_MENU_HEADER=1)";

            menuItems = SugarRecord.find(Erp_MenuItem.class, "COMPANY_ID = " + extraWhere, null, null, "ITEM_ORDER_NO Asc", null);
            saveGroupItems=true;
        }

        //populate
        LinearLayout.LayoutParams layoutParams;
        int i=0;
        for (Erp_MenuItem item : menuItems) {
            // Skipped items are not counted in i.
            if(!isItemInDateRange(item)) continue;
            i++;
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, // width
                    LinearLayout.LayoutParams.MATCH_PARENT); // height
            // Equal weights split the footer width evenly between buttons.
            layoutParams.weight = 1.0f;
            layoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    getResources().getDisplayMetrics());
            layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    getResources().getDisplayMetrics());
            layoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    getResources().getDisplayMetrics());

            Button button = new Button(getContext());
            // The record id goes through a string into an int, so an id above the int range throws
            // NumberFormatException here.
            button.setId(Integer.valueOf(String.valueOf(item.getRecId())));
            // Copied into a local so the click lambda keeps this button's id.
            int id = button.getId();
            button.setText(item.getMenuCaption());
            button.setTextSize(12);
            button.setTag(item);
            button.setBackground(getResources().getDrawable(R.drawable.pos_main_menu_bg));
            // The last button gets no right margin, so the row ends flush.
            if(i==menuItems.size())
                layoutParams.rightMargin=0;
            button.setOnClickListener(view -> PosReceiptFragment.this.onGroupButtonClick(id, view));
            footerLayout.addView(button, layoutParams);
        }

        if(menuItems.size()>0)
            showMenuItems(menuItems.get(0).getRecId());

        // The list is cached only when it came from the database, and it includes items outside
        // their date range, because date filtering runs on every call.
        if(saveGroupItems) AppState.getInstance().cacheMenuItems(0, true,menuItems);
    }

    /**
     * Runs the same steps as repriceReceiptItems.
     */
    private void repriceReceiptItemsCopy(DialogInterface dialog, int which){
        if(which == DialogInterface.BUTTON_POSITIVE){
            for (Erp_InventoryReceiptItem item : receiptItems) {
                //calculate history unit price
                ChargeInfo chargeInfo = calculatePrice(item.getInventoryId(), item.getLotQuantity(), item.getInsertedAt());

                if (chargeInfo.amount > 0) {
                    if (chargeInfo.timestamp > 0) {
                        double forexRate = getForexRate(Calendar.getInstance().getTime(), chargeInfo.timestamp);
                        if (forexRate > 0)
                            item.setUnitPrice(chargeInfo.amount * forexRate);
                        else
                            item.setUnitPrice(0);

                        item.setForexUnitPrice(chargeInfo.amount);
                        item.setForexId(chargeInfo.timestamp);
                        item.setCalcType((short) 0x02);
                        item.setItemTotal(item.getUnitPrice() * item.getQuantity());
                    } else {
                        item.setCalcType((short) 0x00);
                        item.setUnitPrice(chargeInfo.amount);
                        item.setItemTotal(chargeInfo.amount * item.getQuantity());
                    }

                    //update display item
                    OrderItem displayItem = findReceiptLine(item.getRecId());
                    if (displayItem != null) {
                        displayItem.setUnitPrice(item.getUnitPrice());
                        displayItem.setTotal(item.getItemTotal());
                    }

                    item.setIsSync(false);
                }
            }

            updateTotals();

        }
    }

    private void loadMenuItems(long parentId){
        boolean saveMenu=false;
        // The cache is keyed by parent id, separate from the group buttons' cache.
        List<Erp_MenuItem> items = AppState.getInstance().getCachedMenuItems(parentId,false);

        if (items.size() == 0) {
            int companyId = AppState.getInstance().getSession().CompanyId;
            int departmentId = AppState.getInstance().getSession().DepartmentId;
            // A null MENU_TYPE counts as 0, so only types 0 and 1 are listed.
            String extraWhere = "COMPANY_ID = " + companyId + " and (DEPARTMENT_ID = 0 or DEPARTMENT_ID = " + departmentId + ") and (ifnull(MENU_TYPE,0)=0 or ifnull(MENU_TYPE,0)=1) and PARENT_ITEM_ID=" + parentId;
            items = SugarRecord.find(Erp_MenuItem.class, extraWhere, null, null, "ITEM_ORDER_NO Asc", null);
            saveMenu=true;
        }

        if( saveMenu) {
            // Prices are set only on a fresh database load in complimentary mode; lists taken from
            // the cache keep the prices they had when cached. A null charge gives a price of 0.
            if (isComplimentaryMode) {
                for (Erp_MenuItem item : items) {
                    ChargeInfo chargeInfo = calculateMenuItemPrice(item, 0.0, Calendar.getInstance().getTime());
                    if(chargeInfo!=null){
                        item.setUnitPrice(chargeInfo.amount);
                    }
                    else {
                        item.setUnitPrice(0.0);
                    }
                }
            }
            AppState.getInstance().cacheMenuItems(parentId,false,items);
        }

        //filter for date range
        List<Erp_MenuItem> goodItems = new ArrayList<>(items);

        // Walks backwards so a removal never shifts the indexes still to be visited.
        for (int i = goodItems.size()-1; i >=0 ; i--) {
            if(!isItemInDateRange(goodItems.get(i))){
                goodItems.remove(goodItems.get(i));
            }
            else if(((Erp_MenuItem)goodItems.get(i)).getInventoryId()==0){
                goodItems.remove(goodItems.get(i));
            }
        }

        menuAdapter.items=goodItems;
        menuAdapter.refresh();
        // A failed scroll, for example when there is no layout manager, is logged and ignored.
        try {
            recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, 0);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void resetMenuView(String successText) {
        vibrateFor(100);
        clearItemFlags();
    }


}
