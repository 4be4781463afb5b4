/*
 * Fills the local database from the back-office REST services while a splash screen is shown, then
 * opens MainActivity. onCreate sets up the status text view and the app state and starts LoadTask,
 * whose doInBackground calls eleven loaders one after another on a worker thread; loadErpGroups
 * also calls loadTables. Each loader builds a Retrofit call through ApiClient, runs it
 * synchronously, upserts the returned rows through the com.orm entity API and marks its step in
 * the statuses array with setStatus. Most loaders pass the DateCache value for their table to
 * ApiClient and refresh that entry after a non-empty result. Progress text reaches the screen only
 * through showExplanation, which hands the update to the UI thread.
 */
package com.beltetor.liverest.activities;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.orm.query.Condition;
import com.orm.query.Select;

import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_CurrentAccount;
import com.beltetor.liverest.database.model.entities.Erp_Group;
import com.beltetor.liverest.database.model.entities.Erp_Inventory;
import com.beltetor.liverest.database.model.entities.Erp_InventoryAttribute;
import com.beltetor.liverest.database.model.entities.Erp_InventoryPriceList;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_MenuItem;
import com.beltetor.liverest.database.model.entities.Erp_Parameter;
import com.beltetor.liverest.database.model.entities.Erp_ParameterPosExp;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.database.model.entities.Erp_PosTransferDetail;
import com.beltetor.liverest.database.model.entities.Erp_RecipeItem;
import com.beltetor.liverest.database.model.entities.Erp_Table;
import com.beltetor.liverest.database.model.entities.Meta_Forex;
import com.beltetor.liverest.database.model.entities.Meta_ForexRate;

import api.endpoints.CurrentAccountService;
import api.endpoints.ForexRateService;
import api.endpoints.ForexService;
import api.endpoints.InventoryAttributeService;
import api.endpoints.InventoryPriceService;
import api.endpoints.InventoryService;
import api.endpoints.MenuService;
import api.endpoints.ParameterService;
import api.endpoints.PosExpService;
import api.endpoints.PosService;
import api.endpoints.TableGroupService;
import api.endpoints.TableService;

import app.common.ApiClient;
import app.common.AppState;
import app.common.DateCache;
import app.common.SessionManager;

import app.ui.NotificationActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimerTask;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Lives only until the first load finishes: LoadTask starts MainActivity and calls finish() from
 * its worker thread, so nothing here runs after the load sequence ends.
 */
public class SplashActivity extends NotificationActivity{
    /**
     * Read only by onKeyDown and set to null by clearAnimator; while it is null, the back key does
     * not cancel anything or finish the activity here.
     */
    ValueAnimator animator;
    TextView explanationView;
    /**
     * Index map used by the loaders: 1 groups (set after tables are loaded), 2 menu items, 3
     * inventory attributes, 4 price lists, 5 current accounts, 6 POS explanations, 7 POS receipts,
     * 8 parameters, 9 inventories, 10 forexes, 11 forex rates. Index 0 is set by none of the
     * loaders, and a loader that throws leaves its flag at 0, while a missing body still sets it
     * to 1.
     */
    public byte[] statuses = new byte[12]; // Completion flag per loading step
    /**
     * Sets each of the 12 flags to 0, the same value every element of a new byte array already
     * holds, so each step starts as not finished.
     */
    public SplashActivity() {
        for(int i=0;i<12;i++)
        {
            statuses[i] = 0;
        }
    }

    /**
     * Step 1: downloads table groups, upserts them by REC_ID, refreshes the Erp_Group sync date
     * when anything arrived, then loads tables before marking the step done. Tables are fetched
     * only from this success path, so when the group call has no body or throws, no table data is
     * loaded in this run.
     */
    private void loadErpGroups() {
        showExplanation(getString(R.string.loadingtablegroups));

        // The ApiClient gets the DateCache value stored for "Erp_Group"; the same key is refreshed
        // further down, so what is sent next time depends on this run having returned at least one
        // group.
        Call<ReturnObject<List<Erp_Group>>> getTableGroupsCall = (new ApiClient<>(TableGroupService.class, DateCache.getInstance().get("Erp_Group",Erp_Group.class),120)).getService().getTableGroups();
        try {
            // execute() blocks the calling thread until the HTTP exchange completes, which is why
            // this method is only reached from LoadTask.doInBackground and never from the UI
            // thread.
            Response<ReturnObject<List<Erp_Group>>> response = getTableGroupsCall.execute();
            // Body and its Return list must both be present; an HTTP error with an empty body
            // falls to the else branch instead of being treated as an empty list.
            if(response != null && response.body() != null && response.body().Return != null) {
                List<Erp_Group> erp_groups = response.body().Return;
                for(int i = 0; i < erp_groups.size(); i++){
                    // Looks up the local row carrying the server's REC_ID. If one exists, its
                    // fields are overwritten and it is saved under its existing local id;
                    // otherwise the downloaded object itself is inserted. Running the same
                    // response twice therefore updates rows rather than duplicating them, as long
                    // as REC_ID is unique locally.
                    List<Erp_Group> dbErp_group = Erp_Group.find(Erp_Group.class,"REC_ID=?", Long.toString(erp_groups.get(i).getRecId()));
                    if (dbErp_group != null && dbErp_group.size() > 0) {
                        //güncellenecek yerler
                        dbErp_group.get(0).setRecId(erp_groups.get(i).getRecId());
                        dbErp_group.get(0).setGroupCode(erp_groups.get(i).getGroupCode());
                        dbErp_group.get(0).setGroupName(erp_groups.get(i).getGroupName());
                        dbErp_group.get(0).setDepartmentId(erp_groups.get(i).getDepartmentId());
                        dbErp_group.get(0).setCompanyId(erp_groups.get(i).getCompanyId());
                        dbErp_group.get(0).setUpdatedAt(erp_groups.get(i).getUpdatedAt());
                        // save() returns the row id, which is written back so the in-memory entity
                        // and the database row stay linked.
                        dbErp_group.get(0).setId(dbErp_group.get(0).save());
                    } else {
                        // Clearing the id before save() makes the ORM insert a fresh row instead
                        // of writing over whatever local row an id carried in the JSON would point
                        // at.
                        erp_groups.get(i).setId(null);
                        erp_groups.get(i).setId(erp_groups.get(i).save());
                    }
                }
                // Skipped for an empty list, so a response with no new groups keeps the previous
                // Erp_Group sync date unchanged.
                if(erp_groups.size()>0)
                    DateCache.getInstance().refresh("Erp_Group",Erp_Group.class);

                // Tables are loaded here, inside the group step, so the group flag at index 1 is
                // only set after tables have been attempted. loadTables catches its own
                // exceptions, so a table failure does not prevent the flag from being set.
                loadTables();

                setStatus(1,(byte)1);
            }else {
                // No usable body: the HTTP code is logged and the step is still marked finished,
                // so a failed download counts as done for the statuses array.
                AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Erp_Group Body Not Found Error Code: " + String.valueOf(response.code()));
                setStatus(1, (byte) 1);
            }
        } catch (Exception e) {
            // On an exception the error is logged with the message, or with the exception text
            // when there is no message, and the flag at index 1 is left at 0.
            AppState.getInstance().logError("Error Code: 01, Message = " + "SplashActivity Erp_Group Exception Error Message: " + (e.getMessage() != null ? e.getMessage(): e.toString()));
            if(e.getMessage()!=null) {
                Log.e("Hata", "Code : 55, Hata: " + e.toString());
            }
            e.printStackTrace();
        }
    }

    /**
     * Loaders run on LoadTask's worker thread, but views may only be changed on the UI thread, so
     * the text is posted through runOnUiThread. TimerTask is used purely as a Runnable here; it is
     * never scheduled on a Timer. The text parameter is final so the anonymous class can capture
     * it.
     */
    private void showExplanation(final String text) {
        runOnUiThread(new TimerTask() {
            @Override
            public void run() {
                explanationView.setText(text);
            }
        });
    }
    /**
     * Called from onDestroy so that a later back-key event sees no animator and does not try to
     * cancel it.
     */
    private void clearAnimator(){
        animator = null;
    }

    /**
     * Step 5: upserts current accounts by REC_ID in the same way as the group loader and refreshes
     * the "Erp_CurrentAccount" sync date after a non-empty result. Unlike the other loaders, the
     * body check below does not test the response itself for null before reading its body.
     */
    private void loadCurrentAccounts(){
        showExplanation(getString(R.string.loadincurrentaccount));
        Call<ReturnObject<List<Erp_CurrentAccount>>> getCurrentAccountsCall = (new ApiClient<>(CurrentAccountService.class, DateCache.getInstance().get("Erp_CurrentAccount",Erp_CurrentAccount.class),120)).getService().getCurrentAccounts();
        try {
            Response<ReturnObject<List<Erp_CurrentAccount>>> response = getCurrentAccountsCall.execute();
            if(response.body() != null && response.body().Return != null) {
                List<Erp_CurrentAccount> erp_currentAccounts = response.body().Return;
                for(int i = 0; i < erp_currentAccounts.size(); i++){
                    // The REC_ID query uses "REC_ID = ?" with the server id as the single bound
                    // argument; only the first match is updated if several local rows share it.
                    List<Erp_CurrentAccount> dbErp_CurrentAccounts = Erp_CurrentAccount.find(Erp_CurrentAccount.class,"REC_ID = ?", Long.toString(erp_currentAccounts.get(i).getRecId()));
                    if (dbErp_CurrentAccounts != null && dbErp_CurrentAccounts.size() > 0) {
                        dbErp_CurrentAccounts.get(0).setRecId(erp_currentAccounts.get(i).getRecId());
                        dbErp_CurrentAccounts.get(0).setCurrentAccountCode(erp_currentAccounts.get(i).getCurrentAccountCode());
                        dbErp_CurrentAccounts.get(0).setCurrentAccountName(erp_currentAccounts.get(i).getCurrentAccountName());
                        dbErp_CurrentAccounts.get(0).setPriceGroupCode(erp_currentAccounts.get(i).getPriceGroupCode());
                        dbErp_CurrentAccounts.get(0).setGroupId(erp_currentAccounts.get(i).getGroupId());
                        dbErp_CurrentAccounts.get(0).setGroupCode(erp_currentAccounts.get(i).getGroupCode());
                        dbErp_CurrentAccounts.get(0).setSpecialCode(erp_currentAccounts.get(i).getSpecialCode());
                        dbErp_CurrentAccounts.get(0).setDiscountGroupCode(erp_currentAccounts.get(i).getDiscountGroupCode());
                        dbErp_CurrentAccounts.get(0).setTradingGroupId(erp_currentAccounts.get(i).getTradingGroupId());
                        dbErp_CurrentAccounts.get(0).setUpdatedAt(erp_currentAccounts.get(i).getUpdatedAt());
                        dbErp_CurrentAccounts.get(0).setId(dbErp_CurrentAccounts.get(0).save());
                    } else {
                        erp_currentAccounts.get(i).setId(null);
                        erp_currentAccounts.get(i).setId(erp_currentAccounts.get(i).save());
                    }
                }
                if(erp_currentAccounts.size()>0)
                    DateCache.getInstance().refresh("Erp_CurrentAccount",Erp_CurrentAccount.class);
                // Reached only after every account has been saved; an exception part-way through
                // leaves the rows saved so far in place and the flag at 0.
                setStatus(5,(byte)1);
            }else {
                AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Erp_CurrentAccount Body Not Found Error Code: " + String.valueOf(response.code()));
                setStatus(5, (byte) 1);
            }
        } catch (Exception e) {
            AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Erp_CurrentAccount Exception Error Message: " + (e.getMessage() != null ? e.getMessage(): e.toString()));
            if(e.getMessage()!=null) {
                Log.e("Hata", "Code : 61, Hata: " + e);
            }
            e.printStackTrace();
        }

    }

    /**
     * Step 10: fetches currency definitions, updates code, sub-code, name and timestamp of rows
     * found by REC_ID, inserts the rest, and refreshes the "Meta_Forex" sync date when the list
     * was not empty.
     */
    private void loadForexes() {
        showExplanation(getString(R.string.loadingForex));
        Call<ReturnObject<List<Meta_Forex>>> getForexesCall = (new ApiClient<>(ForexService.class, DateCache.getInstance().get("Meta_Forex", Meta_Forex.class),120)).getService().getForexes();
        try {
            Response<ReturnObject<List<Meta_Forex>>> response = getForexesCall.execute();
            if (response != null && response.body() != null && response.body().Return != null) {
                List<Meta_Forex> forexes = response.body().Return;
                for (int i = 0; i < forexes.size(); i++) {
                    List<Meta_Forex> dbForexes = Meta_Forex.find(Meta_Forex.class, "REC_ID=?", Long.toString(forexes.get(i).getRecId()));
                    if (dbForexes != null && dbForexes.size() > 0) {
                        dbForexes.get(0).setRecId(forexes.get(i).getRecId());
                        dbForexes.get(0).setForexCode(forexes.get(i).getForexCode());
                        dbForexes.get(0).setForexSubCode(forexes.get(i).getForexSubCode());
                        dbForexes.get(0).setForexName(forexes.get(i).getForexName());
                        dbForexes.get(0).setUpdatedAt(forexes.get(i).getUpdatedAt());
                        dbForexes.get(0).setId(dbForexes.get(0).save());
                    } else {
                        forexes.get(i).setId(null);
                        forexes.get(i).setId(forexes.get(i).save());
                    }
                }
                if (forexes.size() > 0)
                    DateCache.getInstance().refresh("Meta_Forex", Meta_Forex.class);
                // Marks index 10; loadForexRates, which runs right after this in LoadTask, does
                // not check this flag, so rates are requested even when currencies failed.
                setStatus(10, (byte) 1);
            } else {
                AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Meta_Forex Body Not Found Error Code: " + String.valueOf(response.code()));
                setStatus(10, (byte) 1);
            }
        } catch (Exception e) {
            AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Meta_Forex Exception Error Message: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            if (e.getMessage() != null) {
                Log.e("Hata", "Code : 65, Hata: " + e.toString());
            }
            e.printStackTrace();
        }
    }

    /**
     * Step 11: same upsert pattern for exchange rates, copying rate date, currency id, price and
     * timestamp, and refreshing "Meta_ForexRate" after a non-empty result. This is the last loader
     * LoadTask runs before leaving the splash.
     */
    private void loadForexRates() {
        showExplanation(getString(R.string.loadingForexRate));
        Call<ReturnObject<List<Meta_ForexRate>>> getForexRatesCall = (new ApiClient<>(ForexRateService.class, DateCache.getInstance().get("Meta_ForexRate", Meta_ForexRate.class),120)).getService().getForexRates();
        try {
            Response<ReturnObject<List<Meta_ForexRate>>> response = getForexRatesCall.execute();
            if (response != null && response.body() != null && response.body().Return != null) {
                List<Meta_ForexRate> forexRates = response.body().Return;
                for (int i = 0; i < forexRates.size(); i++) {
                    // Rates are matched only by REC_ID, not by currency and date, so two server
                    // rows for the same currency and day stay as two local rows.
                    List<Meta_ForexRate> dbForexRates = Meta_ForexRate.find(Meta_ForexRate.class, "REC_ID=?", Long.toString(forexRates.get(i).getRecId()));
                    if (dbForexRates != null && dbForexRates.size() > 0) {
                        dbForexRates.get(0).setRecId(forexRates.get(i).getRecId());
                        dbForexRates.get(0).setRateDate(forexRates.get(i).getRateDate());
                        dbForexRates.get(0).setForexId(forexRates.get(i).getForexId());
                        dbForexRates.get(0).setPrice(forexRates.get(i).getPrice());
                        dbForexRates.get(0).setUpdatedAt(forexRates.get(i).getUpdatedAt());
                        dbForexRates.get(0).setId(dbForexRates.get(0).save());
                    } else {
                        forexRates.get(i).setId(null);
                        forexRates.get(i).setId(forexRates.get(i).save());
                    }
                }
                if (forexRates.size() > 0)
                    DateCache.getInstance().refresh("Meta_ForexRate", Meta_ForexRate.class);
                setStatus(11, (byte) 1);
            } else {
                AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Meta_ForexRate Body Not Found Error Code: " + String.valueOf(response.code()));
                setStatus(11, (byte) 1);
            }
        } catch (Exception e) {
            AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Meta_ForexRate Exception Error Message: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            if (e.getMessage() != null) {
                Log.e("Hata", "Code : 65, Hata: " + e.toString());
            }
            e.printStackTrace();
        }
    }

    /**
     * Step 9: upserts inventory cards by REC_ID, including VAT rate and quantity, and refreshes
     * the "Erp_Inventory" sync date when the server sent any rows.
     */
    private void loadInventories() {
        showExplanation(getString(R.string.loadingInventory));
        Call<ReturnObject<List<Erp_Inventory>>> getInventoriesCall = (new ApiClient<>(InventoryService.class, DateCache.getInstance().get("Erp_Inventory", Erp_Inventory.class),120)).getService().getInventories();
        try {
            Response<ReturnObject<List<Erp_Inventory>>> response = getInventoriesCall.execute();
            if (response != null && response.body() != null && response.body().Return != null) {
                List<Erp_Inventory> inventories = response.body().Return;
                for (int i = 0; i < inventories.size(); i++) {
                    List<Erp_Inventory> dbInventories = Erp_Inventory.find(Erp_Inventory.class, "REC_ID=?", Long.toString(inventories.get(i).getRecId()));
                    if (dbInventories != null && dbInventories.size() > 0) {
                        dbInventories.get(0).setRecId(inventories.get(i).getRecId());
                        dbInventories.get(0).setInventoryCode(inventories.get(i).getInventoryCode());
                        dbInventories.get(0).setInventoryName(inventories.get(i).getInventoryName());
                        dbInventories.get(0).setExplanation(inventories.get(i).getExplanation());
                        dbInventories.get(0).setSpecialCode(inventories.get(i).getSpecialCode());
                        dbInventories.get(0).setCampaignGroup(inventories.get(i).getCampaignGroup());
                        dbInventories.get(0).setGroupId(inventories.get(i).getGroupId());
                        dbInventories.get(0).setUnitId(inventories.get(i).getUnitId());
                        dbInventories.get(0).setVatRate(inventories.get(i).getVatRate());
                        // The local quantity is replaced with the server value on every update, so
                        // any change made locally to this field is lost by the next sync that
                        // returns the card.
                        dbInventories.get(0).setQuantity(inventories.get(i).getQuantity());
                        dbInventories.get(0).setUpdatedAt(inventories.get(i).getUpdatedAt());
                        dbInventories.get(0).setId(dbInventories.get(0).save());
                    } else {
                        inventories.get(i).setId(null);
                        inventories.get(i).setId(inventories.get(i).save());
                    }
                }
                if (inventories.size() > 0)
                    DateCache.getInstance().refresh("Erp_Inventory", Erp_Inventory.class);
                setStatus(9, (byte) 1);
            } else {
                AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Erp_Inventory Body Not Found Error Code: " + String.valueOf(response.code()));
                setStatus(9, (byte) 1);
            }
        } catch (Exception e) {
            AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Erp_Inventory Exception Error Message: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            if (e.getMessage() != null) {
                Log.e("Hata", "Code : 65, Hata: " + e.toString());
            }
            e.printStackTrace();
        }
    }

    /**
     * Step 3: upserts inventory attribute rows by REC_ID, copying the attribute-set link and the
     * card data held on each row, then refreshes "Erp_InventoryAttribute" after a non-empty
     * result.
     */
    private void loadInventoryAttributes() {
        showExplanation(getString(R.string.loadingInventoryAttribute));
        Call<ReturnObject<List<Erp_InventoryAttribute>>> getInventoryAttributesCall = (new ApiClient<>(InventoryAttributeService.class, DateCache.getInstance().get("Erp_InventoryAttribute",Erp_InventoryAttribute.class),120)).getService().getInventoryAttributes();
        try {
            Response<ReturnObject<List<Erp_InventoryAttribute>>> response = getInventoryAttributesCall.execute();
            if(response != null && response.body() != null && response.body().Return != null) {
                List<Erp_InventoryAttribute> inventoryAttributes = response.body().Return;
                for(int i = 0; i < inventoryAttributes.size(); i++){
                    List<Erp_InventoryAttribute> dbInventoryAttributes = Erp_InventoryAttribute.find(Erp_InventoryAttribute.class,"REC_ID=?", Long.toString(inventoryAttributes.get(i).getRecId()));
                    if (dbInventoryAttributes != null && dbInventoryAttributes.size() > 0) {
                        dbInventoryAttributes.get(0).setRecId(inventoryAttributes.get(i).getRecId());
                        dbInventoryAttributes.get(0).setInventoryId(inventoryAttributes.get(i).getInventoryId());
                        dbInventoryAttributes.get(0).setVatRate(inventoryAttributes.get(i).getVatRate());
                        dbInventoryAttributes.get(0).setAttributeSetItemId(inventoryAttributes.get(i).getAttributeSetItemId());
                        dbInventoryAttributes.get(0).setInventoryCode(inventoryAttributes.get(i).getInventoryCode());
                        dbInventoryAttributes.get(0).setInventoryName(inventoryAttributes.get(i).getInventoryName());
                        dbInventoryAttributes.get(0).setExplanation(inventoryAttributes.get(i).getExplanation());
                        dbInventoryAttributes.get(0).setSpecialCode(inventoryAttributes.get(i).getSpecialCode());
                        dbInventoryAttributes.get(0).setCampaignGroup(inventoryAttributes.get(i).getCampaignGroup());
                        dbInventoryAttributes.get(0).setGroupId(inventoryAttributes.get(i).getGroupId());
                        dbInventoryAttributes.get(0).setUnitId(inventoryAttributes.get(i).getUnitId());
                        dbInventoryAttributes.get(0).setUpdatedAt(inventoryAttributes.get(i).getUpdatedAt());
                        dbInventoryAttributes.get(0).setId(dbInventoryAttributes.get(0).save());
                    } else {
                        inventoryAttributes.get(i).setId(null);
                        inventoryAttributes.get(i).setId(inventoryAttributes.get(i).save());
                    }
                }
                if(inventoryAttributes.size()>0)
                    DateCache.getInstance().refresh("Erp_InventoryAttribute",Erp_InventoryAttribute.class);
                setStatus(3,(byte)1);
            }else {
                AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Erp_InventoryAttribute Body Not Found Error Code: " + String.valueOf(response.code()));
                setStatus(3, (byte) 1);
            }
        } catch (Exception e) {
            AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Erp_InventoryAttribute Exception Error Message: " + (e.getMessage() != null ? e.getMessage(): e.toString()));
            if (e.getMessage() != null) {
                Log.e("Hata", "Code : 60, Hata: " + e.toString());
            }
            e.printStackTrace();
        }
    }

    /**
     * Step 2: upserts menu items by REC_ID together with their nested recipe items, then refreshes
     * "Erp_MenuItem" when any items arrived. Menu captions stored here are looked up by
     * INVENTORY_ID when loadPosReceipts builds ready-order notifications, which is why LoadTask
     * runs this step before the receipts step.
     */
    private void loadMenuItems() {
        showExplanation(getString(R.string.loadingmenu));

        Call<ReturnObject<List<Erp_MenuItem>>> getMenuItemsCall = (new ApiClient<>(MenuService.class, DateCache.getInstance().get("Erp_MenuItem",Erp_MenuItem.class),120)).getService().getMenuItems();
        try {
            Response<ReturnObject<List<Erp_MenuItem>>> response = getMenuItemsCall.execute();
            if(response != null && response.body() != null && response.body().Return != null) {
                List<Erp_MenuItem> menuItems = response.body().Return;
                for(int i = 0; i < menuItems.size(); i++){
                    List<Erp_MenuItem> dbMenuItems = Erp_MenuItem.find(Erp_MenuItem.class,"REC_ID=?", Long.toString(menuItems.get(i).getRecId()));
                    if (dbMenuItems != null && dbMenuItems.size() > 0) {
                        dbMenuItems.get(0).setRecId(menuItems.get(i).getRecId());
                        // Every column the server sends is copied, including the date and time
                        // window fields further down, so the local row mirrors the latest server
                        // version after each update.
                        dbMenuItems.get(0).setMenuCaption(menuItems.get(i).getMenuCaption());
                        dbMenuItems.get(0).setParentItemId(menuItems.get(i).getParentItemId());
                        dbMenuItems.get(0).setInventoryId(menuItems.get(i).getInventoryId());
                        dbMenuItems.get(0).setInventoryCode(menuItems.get(i).getInventoryCode());
                        dbMenuItems.get(0).setExplanation(menuItems.get(i).getExplanation());
                        dbMenuItems.get(0).setSpecialCode(menuItems.get(i).getSpecialCode());
                        dbMenuItems.get(0).setCampaignGroup(menuItems.get(i).getCampaignGroup());
                        dbMenuItems.get(0).setGroupId(menuItems.get(i).getGroupId());
                        dbMenuItems.get(0).setInventoryGroupId(menuItems.get(i).getInventoryGroupId());
                        dbMenuItems.get(0).setAdditionalAttrSetItemId(menuItems.get(i).getAdditionalAttrSetItemId());
                        dbMenuItems.get(0).setItemOrderNo(menuItems.get(i).getItemOrderNo());
                        dbMenuItems.get(0).setVatRate(menuItems.get(i).getVatRate());
                        dbMenuItems.get(0).setPrinterNames(menuItems.get(i).getPrinterNames());
                        dbMenuItems.get(0).setIsSetMenu(menuItems.get(i).getIsSetMenu());
                        dbMenuItems.get(0).setIsAddMenu(menuItems.get(i).getIsAddMenu());
                        dbMenuItems.get(0).setAdditionalAttrSetItemId(menuItems.get(i).getAdditionalAttrSetItemId());
                        dbMenuItems.get(0).setItemImage(menuItems.get(i).getItemImage());
                        dbMenuItems.get(0).setDepartmentId(menuItems.get(i).getDepartmentId());
                        dbMenuItems.get(0).setIsWeightedProduct(menuItems.get(i).getIsWeightedProduct());
                        dbMenuItems.get(0).setIsWeightedUnit(menuItems.get(i).getIsWeightedUnit());
                        dbMenuItems.get(0).setCompanyId(menuItems.get(i).getCompanyId());
                        dbMenuItems.get(0).setUpdatedAt(menuItems.get(i).getUpdatedAt());
                        dbMenuItems.get(0).setStartDate(menuItems.get(i).getStartDate());
                        dbMenuItems.get(0).setEndDate(menuItems.get(i).getEndDate());
                        dbMenuItems.get(0).setStartTime(menuItems.get(i).getStartTime());
                        dbMenuItems.get(0).setEndTime(menuItems.get(i).getEndTime());
                        dbMenuItems.get(0).setId(dbMenuItems.get(0).save());
                    } else {
                        menuItems.get(i).setId(null);
                        menuItems.get(i).setId(menuItems.get(i).save());
                    }
                    // Recipe items are processed for each menu item whether that item was updated
                    // or inserted. They are matched by their own REC_ID, have no DateCache entry
                    // of their own, and a null RecipeItem list simply skips this block.
                    if (menuItems.get(i).RecipeItem != null) {
                        for (Erp_RecipeItem recipeItem : menuItems.get(i).RecipeItem) {
                            List<Erp_RecipeItem> dbRecipeItems = Erp_RecipeItem.find(Erp_RecipeItem.class, "REC_ID=?", Long.toString(recipeItem.getRecId()));
                            if (dbRecipeItems != null && dbRecipeItems.size() > 0) {
                                dbRecipeItems.get(0).setRecId(recipeItem.getRecId());
                                dbRecipeItems.get(0).setInventoryId(recipeItem.getInventoryId());
                                dbRecipeItems.get(0).setOwnerInventoryId(recipeItem.getOwnerInventoryId());
                                dbRecipeItems.get(0).setInventoryCode(recipeItem.getInventoryCode());
                                dbRecipeItems.get(0).setInventoryName(recipeItem.getInventoryName());
                                dbRecipeItems.get(0).setGroupNo(recipeItem.getGroupNo());
                                dbRecipeItems.get(0).setExplanation(recipeItem.getExplanation());
                                dbRecipeItems.get(0).setSpecialCode(recipeItem.getSpecialCode());
                                dbRecipeItems.get(0).setCampaignGroup(recipeItem.getCampaignGroup());
                                dbRecipeItems.get(0).setGroupId(recipeItem.getGroupId());
                                dbRecipeItems.get(0).setUnitId(recipeItem.getUnitId());
                                dbRecipeItems.get(0).setUnitPrice(recipeItem.getUnitPrice());
                                dbRecipeItems.get(0).setVatRate(recipeItem.getVatRate());
                                dbRecipeItems.get(0).setItemOrderNo(recipeItem.getItemOrderNo());
                                dbRecipeItems.get(0).setQuantity(recipeItem.getQuantity());
                                dbRecipeItems.get(0).setUpdatedAt(recipeItem.getUpdatedAt());
                                // As with the parent rows, the saved id is written back so the
                                // entity object refers to the stored row.
                                dbRecipeItems.get(0).setId(dbRecipeItems.get(0).save());
                            } else {
                                // A recipe item not yet stored locally is inserted with a cleared
                                // id, the same rule the parent rows follow.
                                recipeItem.setId(null);
                                recipeItem.setId(recipeItem.save());
                            }
                        }
                    }
                }
                // The sync date refresh waits until both menu items and their recipe items have
                // been written, so an exception during recipe saving leaves the old "Erp_MenuItem"
                // date in place.
                if(menuItems.size()>0)
                    DateCache.getInstance().refresh("Erp_MenuItem",Erp_MenuItem.class);
                setStatus(2,(byte)1);
            }else {
                AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Erp_MenuItem Body Not Found Error Code: " + String.valueOf(response.code()));
                setStatus(2, (byte) 1);
            }
        } catch (Exception e) {
            AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Erp_MenuItem Exception Error Message: " + (e.getMessage() != null ? e.getMessage(): e.toString()));
            if(e.getMessage()!=null) {
                Log.e("Hata", "Code : 58, Hata: " + e.toString());
            }
            e.printStackTrace();
        }
    }

    /**
     * Step 8: upserts parameter name/value pairs by REC_ID and, for the parameter named
     * "PostDate", deletes every local POS receipt dated before its value together with its
     * inventory receipts and their items. Because LoadTask runs this after loadPosReceipts,
     * receipts downloaded earlier in the same run are also subject to this purge.
     */
    private void loadParameters() {
        showExplanation(getString(R.string.loadingparameter));
        // Unlike most loaders, null is passed where a DateCache value would go, and no sync date
        // is refreshed afterwards.
        Call<ReturnObject<List<Erp_Parameter>>> getParameterCall = (new ApiClient<>(ParameterService.class, null,120)).getService().getParameters();
        try {
            Response<ReturnObject<List<Erp_Parameter>>> response = getParameterCall.execute();
            if(response != null && response.body() != null && response.body().Return != null) {
                List<Erp_Parameter> parameters = response.body().Return;
                for(int i = 0; i < parameters.size(); i++){
                    List<Erp_Parameter> dbParameters = Erp_Parameter.find(Erp_Parameter.class,"REC_ID=?", Long.toString(parameters.get(i).getRecId()));

                    if (dbParameters != null && dbParameters.size() > 0) {
                        dbParameters.get(0).setRecId(parameters.get(i).getRecId());
                        dbParameters.get(0).setParameterName(parameters.get(i).getParameterName());
                        dbParameters.get(0).setRecId(parameters.get(i).getRecId());
                        dbParameters.get(0).setParameterValue(parameters.get(i).getParameterValue());
                        // The matched row keeps its local id; only REC_ID, name and value are
                        // overwritten.
                        dbParameters.get(0).setId(dbParameters.get(0).save());
                    } else {
                        parameters.get(i).setId(null);
                        parameters.get(i).setId(parameters.get(i).save());
                    }

                    // Receipts dated before PostDate are removed locally with their items
                    if(parameters.get(i).getParameterName().equals("PostDate")){
                        // A null value skips the purge. The value is passed as a bound argument to
                        // "RECEIPT_DATE < ?", so the comparison is done by the database on
                        // whatever form the stored dates and the value take.
                        if(parameters.get(i).getParameterValue() != null){
                            // Each find call here passes no group-by and no limit and orders by
                            // REC_ID ascending, so all matching rows are returned in id order.
                            List<Erp_Pos> dbPoses = Erp_Pos.find(Erp_Pos.class,"RECEIPT_DATE < ?",new String[]{parameters.get(i).getParameterValue()},null,"REC_ID ASC",null);
                            for(Erp_Pos dbpos : dbPoses){
                                // Inventory receipts are linked to their POS receipt through
                                // POS_RECEIPT_ID holding the POS row's REC_ID, not its local id.
                                List<Erp_InventoryReceipt> dbReceipts = Erp_InventoryReceipt.find(Erp_InventoryReceipt.class,"POS_RECEIPT_ID=?",new String[]{Long.toString(dbpos.getRecId())},null,"REC_ID ASC",null);
                                for(Erp_InventoryReceipt receipt : dbReceipts){
                                    List<Erp_InventoryReceiptItem> dbItems = Erp_InventoryReceiptItem.find(Erp_InventoryReceiptItem.class,"INVENTORY_RECEIPT_ID=?",new String[]{Long.toString(receipt.getRecId())},null,"REC_ID ASC",null);
                                    // Deletion runs from the leaves upward: items first, then
                                    // their inventory receipt, then the POS receipt, so no item is
                                    // left pointing at a receipt that has already been removed.
                                    for(Erp_InventoryReceiptItem item : dbItems){
                                        item.delete();
                                    }
                                    receipt.delete();
                                }
                                dbpos.delete();
                            }
                        }
                    }
                }
                // Reached only after all parameters and any purge have finished; a null parameter
                // name makes equals() throw, which ends this step through the catch block without
                // setting the flag.
                setStatus(8,(byte)1);
            }else {
                AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Erp_Parameter Body Not Found Error Code: " + String.valueOf(response.code()));
                setStatus(8, (byte) 1);
            }
        } catch (Exception e) {
            AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Erp_Parameter Exception Error Message: " + (e.getMessage() != null ? e.getMessage(): e.toString()));
            if(e.getMessage()!=null) {
                Log.e("Hata", "Code : 64, Hata: " + e.toString());
            }
            e.printStackTrace();
        }

    }

    /**
     * Step 6: upserts POS explanation definitions, their code list, explanation list, mandatory
     * flag and timestamp, by REC_ID. Its ApiClient gets the "Erp_ParameterPosExp" DateCache value,
     * but this method never refreshes that entry.
     */
    private void loadParameterPosExps() {
        showExplanation(getString(R.string.loadingexplanation));
        Call<ReturnObject<List<Erp_ParameterPosExp>>> getParameterExpsCall = (new ApiClient<>(PosExpService.class, DateCache.getInstance().get("Erp_ParameterPosExp",Erp_ParameterPosExp.class),120)).getService().getPosExps();
        try {
            Response<ReturnObject<List<Erp_ParameterPosExp>>> response = getParameterExpsCall.execute();
            if(response != null && response.body() != null && response.body().Return != null) {
                List<Erp_ParameterPosExp> posExps = response.body().Return;
                for(int i = 0; i < posExps.size(); i++){
                    List<Erp_ParameterPosExp> dbParameterPosExps = Erp_ParameterPosExp.find(Erp_ParameterPosExp.class,"REC_ID = ?", Long.toString(posExps.get(i).getRecId()));
                    if(dbParameterPosExps!= null && dbParameterPosExps.size() > 0) {
                        dbParameterPosExps.get(0).setRecId(posExps.get(i).getRecId());
                        dbParameterPosExps.get(0).setCodeList(posExps.get(i).getCodeList());
                        dbParameterPosExps.get(0).setExplanationList(posExps.get(i).getExplanationList());
                        dbParameterPosExps.get(0).setIsMandatory(posExps.get(i).getIsMandatory());
                        dbParameterPosExps.get(0).setUpdatedAt(posExps.get(i).getUpdatedAt());
                        dbParameterPosExps.get(0).setId(dbParameterPosExps.get(0).save());
                    } else {
                        posExps.get(i).setId(null);
                        posExps.get(i).setId(posExps.get(i).save());
                    }
                }
                // The flag is set even when the list is empty, because only an exception leaves a
                // step unmarked.
                setStatus(6,(byte)1);
            }else {
                AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Erp_ParameterPosExp Body Not Found Error Code: " + String.valueOf(response.code()));
                setStatus(6, (byte) 1);
            }
        } catch (Exception e) {
            AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Erp_ParameterPosExp Exception Error Message: " + (e.getMessage() != null ? e.getMessage(): e.toString()));
            if(e.getMessage()!=null) {
                Log.e("Hata", "Code : 62, Hata: " + e.toString());
            }
            e.printStackTrace();
        }

    }

    /**
     * Step 7: downloads POS receipts with their inventory receipts, receipt items and transfer
     * details and merges them into the local tables. Rows are matched by unique id when one is
     * given, otherwise by REC_ID, and existing rows are only rewritten when UpdatedAt differs.
     * While items are merged it can raise a ready-order notification and delete linked items of
     * complimentary type 100 or 10.
     */
    private void loadPosReceipts() {
        showExplanation(getString(R.string.loadingreceipt));
        // Stored as the Erp_Pos sync date after a successful load
        Calendar cal = Calendar.getInstance();
        // Example: a load started at 12:00 yields 11:30. The time is taken before the request is
        // sent, and the request itself is built from the previously stored Erp_Pos date.
        cal.add(Calendar.MINUTE, -30);
        Date now = cal.getTime();
        Call<ReturnObject<List<Erp_Pos>>> getPosCall = (new ApiClient<>(PosService.class, DateCache.getInstance().get("Erp_Pos", Erp_Pos.class),120)).getService().getPos();
        try {
            Response<ReturnObject<List<Erp_Pos>>> response = getPosCall.execute();
            // HTTP 203 is handled before the body is read: the step is logged as having no body,
            // marked finished, and nothing is merged.
            if (response != null && response.code() == 203) {
                AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Erp_Pos Body Not Found Error Code: " + String.valueOf(response.code()));
                setStatus(7, (byte) 1);
                return;
            }
            if (response != null && response.body() != null && response.body().Return != null) {
                List<Erp_Pos> posReceipts = response.body().Return;
                for (int i = 0; i < posReceipts.size(); i++) {
                    Erp_Pos pos = posReceipts.get(i);
                    // Match by unique id unless it is empty or the empty GUID, otherwise by REC_ID
                    Erp_Pos dbPos;
                    // The incoming id is upper-cased and compared with upper(UNIQUE_ID), so
                    // "ab12..." from the server matches a stored "AB12...". A null unique id makes
                    // isEmpty() throw and ends the whole step through the catch block.
                    if (!pos.getUniqueId().isEmpty() && !pos.getUniqueId().toUpperCase().equals("00000000-0000-0000-0000-000000000000")) {
                        dbPos = Select.from(Erp_Pos.class).where(Condition.prop("upper(UNIQUE_ID)").eq(pos.getUniqueId().toUpperCase())).first();
                    } else {
                        // Fallback lookup by server REC_ID, used when the unique id is empty or
                        // the all-zero GUID.
                        dbPos = Select.from(Erp_Pos.class).where(Condition.prop("REC_ID").eq(pos.getRecId())).first();
                    }

                    if (dbPos != null) {
                        // An identical UpdatedAt skips the copy entirely, so a POS row that has
                        // not changed on the server is not rewritten locally; a null UpdatedAt
                        // from the server would throw here.
                        if (!pos.getUpdatedAt().equals(dbPos.getUpdatedAt())) {
                            dbPos.setRecId(pos.getRecId());
                            dbPos.setSalesType(pos.getSalesType());
                            dbPos.setComplimentaryType(pos.getComplimentaryType());
                            dbPos.setEmployeeId(pos.getEmployeeId());
                            dbPos.setEmployeeTitle(pos.getEmployeeTitle());
                            dbPos.setCurrentAccountId(pos.getCurrentAccountId());
                            dbPos.setExplanation(pos.getExplanation());
                            dbPos.setReceiveExplanation(pos.getReceiveExplanation());
                            dbPos.setPax(pos.getPax());
                            dbPos.setReceiptDate(pos.getReceiptDate());
                            dbPos.setReceiptTime(pos.getReceiptTime());
                            dbPos.setReceiptDateTime(pos.getReceiptDateTime());
                            dbPos.setTableId(pos.getTableId());
                            dbPos.setDepartmentId(pos.getDepartmentId());
                            dbPos.setSubTotal(pos.getSubTotal());
                            dbPos.setVatAmount(pos.getVatAmount());
                            dbPos.setGrandTotal(pos.getGrandTotal());
                            dbPos.setDiscountsTotalGross(pos.getDiscountsTotalGross());
                            dbPos.setServiceRate(pos.getServiceRate());
                            dbPos.setServiceAmount(pos.getServiceAmount());
                            dbPos.setServiceCalcType(pos.getServiceCalcType());
                            dbPos.setIsPrinted(pos.getIsPrinted());
                            dbPos.setUpdatedAt(pos.getUpdatedAt());
                            dbPos.setIsClosed(pos.getIsClosed());
                            dbPos.setClosingTime(pos.getClosingTime());
                            dbPos.setIsDeleted(pos.getIsDeleted());
                            // Stored upper-cased on update. The insert path below keeps the
                            // server's casing, but later lookups still match because the query
                            // applies upper() to the column.
                            dbPos.setUniqueId(pos.getUniqueId().toUpperCase());
                            dbPos.setId(dbPos.save());
                        }
                    } else {
                        //kayıt yok ise eklenir
                        pos.setId(null);
                        // Insert path: the downloaded object is saved as a new row with a cleared
                        // id, including all the fields the server sent.
                        pos.setId(pos.save());
                    }

                    // Children are merged whether the POS row was updated, skipped as unchanged or
                    // inserted, so changed receipts or items are applied even when the parent's
                    // UpdatedAt did not change.
                    if (pos.InventoryReceipt != null) {
                        for (Erp_InventoryReceipt receipt : pos.InventoryReceipt) {
                            Erp_InventoryReceipt dbReceipt;
                            // Same matching rule as the POS row: upper-cased unique id unless it
                            // is empty or the all-zero GUID, else REC_ID.
                            if (!receipt.getUniqueId().isEmpty() && !receipt.getUniqueId().toUpperCase().equals("00000000-0000-0000-0000-000000000000")) {
                                dbReceipt = Select.from(Erp_InventoryReceipt.class).where(Condition.prop("upper(UNIQUE_ID)").eq(receipt.getUniqueId().toUpperCase())).first();
                            } else {
                                dbReceipt = Select.from(Erp_InventoryReceipt.class).where(Condition.prop("REC_ID").eq(receipt.getRecId())).first();
                            }
                            if (dbReceipt != null) {
                                // Receipt fields are rewritten only when the server timestamp
                                // differs from the stored one.
                                if (!receipt.getUpdatedAt().equals(dbReceipt.getUpdatedAt())) {
                                    dbReceipt.setRecId(receipt.getRecId());
                                    dbReceipt.setPosReceiptId(receipt.getPosReceiptId());
                                    dbReceipt.setReceiptNo(receipt.getReceiptNo());
                                    dbReceipt.setReceiptType(receipt.getReceiptType());
                                    dbReceipt.setReceiptDate(receipt.getReceiptDate());
                                    dbReceipt.setReceiptTime(receipt.getReceiptTime());
                                    dbReceipt.setSubTotal(receipt.getSubTotal());
                                    dbReceipt.setVatAmount(receipt.getVatAmount());
                                    dbReceipt.setGrandTotal(receipt.getGrandTotal());
                                    dbReceipt.setUpdatedAt(receipt.getUpdatedAt());
                                    dbReceipt.setUniqueId(receipt.getUniqueId().toUpperCase());
                                    dbReceipt.setId(dbReceipt.save());
                                }
                            } else {
                                //kayıt yok ise eklenir
                                receipt.setId(null);
                                // New inventory receipts are inserted as received, with the POS
                                // link taken from the server's PosReceiptId.
                                receipt.setId(receipt.save());
                            }

                            if (receipt.InventoryReceiptItem != null) {
                                for (Erp_InventoryReceiptItem receiptItem : receipt.InventoryReceiptItem) {
                                    Erp_InventoryReceiptItem dbReceiptItem;
                                    // Items follow the same unique-id-or-REC_ID matching as their
                                    // parents.
                                    if (!receiptItem.getUniqueId().isEmpty() && !receiptItem.getUniqueId().toUpperCase().equals("00000000-0000-0000-0000-000000000000")) {
                                        dbReceiptItem = Select.from(Erp_InventoryReceiptItem.class).where(Condition.prop("upper(UNIQUE_ID)").eq(receiptItem.getUniqueId().toUpperCase())).first();
                                    } else {
                                        dbReceiptItem = Select.from(Erp_InventoryReceiptItem.class).where(Condition.prop("REC_ID").eq(receiptItem.getRecId())).first();
                                    }

                                    if (dbReceiptItem != null) {
                                        // Everything below up to the saved id, including the
                                        // notification and the deletions of linked rows, happens
                                        // only for an existing item whose UpdatedAt changed; newly
                                        // inserted items trigger none of it.
                                        if (!receiptItem.getUpdatedAt().equals(dbReceiptItem.getUpdatedAt())) {
                                            dbReceiptItem.setRecId(receiptItem.getRecId());
                                            dbReceiptItem.setInventoryReceiptId(receiptItem.getInventoryReceiptId());
                                            dbReceiptItem.setItemType(receiptItem.getItemType());
                                            dbReceiptItem.setComplimentaryType(receiptItem.getComplimentaryType());
                                            dbReceiptItem.setParentItemId(receiptItem.getParentItemId());
                                            dbReceiptItem.setReturnReceiptItemIdP(receiptItem.getReturnReceiptItemIdP());
                                            dbReceiptItem.setItemOrderNo(receiptItem.getItemOrderNo());
                                            dbReceiptItem.setEntryCount(receiptItem.getEntryCount());

                                            dbReceiptItem.setInventoryId(receiptItem.getInventoryId());
                                            dbReceiptItem.setUnitId(receiptItem.getUnitId());
                                            dbReceiptItem.setEmployeeId(receiptItem.getEmployeeId());
                                            dbReceiptItem.setQuantity(receiptItem.getQuantity());
                                            dbReceiptItem.setOpeningQuantity(receiptItem.getOpeningQuantity());
                                            dbReceiptItem.setLotQuantity(receiptItem.getLotQuantity());
                                            dbReceiptItem.setReturnedQuantity(receiptItem.getReturnedQuantity());
                                            dbReceiptItem.setPreviousCostPrice(receiptItem.getPreviousCostPrice());
                                            dbReceiptItem.setUnitPrice(receiptItem.getUnitPrice());
                                            dbReceiptItem.setVatIncluded(receiptItem.getVatIncluded());
                                            dbReceiptItem.setVatRate(receiptItem.getVatRate());
                                            dbReceiptItem.setVatAmount(receiptItem.getVatAmount());
                                            dbReceiptItem.setVatBaseAmount(receiptItem.getVatBaseAmount());
                                            dbReceiptItem.setDiscountsTotal(receiptItem.getDiscountsTotal());
                                            dbReceiptItem.setItemTotal(receiptItem.getItemTotal());
                                            dbReceiptItem.setExplanation(receiptItem.getExplanation());
                                            dbReceiptItem.setExplanationCode(receiptItem.getExplanationCode());
                                            dbReceiptItem.setIsComplimentary(receiptItem.getIsComplimentary());
                                            dbReceiptItem.setIsFree(receiptItem.getIsFree());

                                            dbReceiptItem.setIsReturned(receiptItem.getIsReturned());
                                            dbReceiptItem.setIsDestruction(receiptItem.getIsDestruction());
                                            dbReceiptItem.setUpdatedAt(receiptItem.getUpdatedAt());
                                            dbReceiptItem.setIsMerged(receiptItem.getIsMerged());
                                            dbReceiptItem.setIsDeleted(receiptItem.getIsDeleted());
                                            dbReceiptItem.setIsTrasnfered(receiptItem.getIsTrasnfered());
                                            dbReceiptItem.setIsSetMenu(receiptItem.getIsSetMenu());
                                            dbReceiptItem.setIsChecked(receiptItem.getIsChecked());
                                            dbReceiptItem.setUniqueId(receiptItem.getUniqueId().toUpperCase());
                                            // The previous prepared state must be read before it
                                            // is overwritten so that the change into state 2 can
                                            // be detected below.
                                            int old = dbReceiptItem.getPreparedType();
                                            dbReceiptItem.setPreparedType(receiptItem.getPreparedType());
                                            // Notify the waiter when one of their items has just become ready
                                            if (AppState.getInstance().getPreferences().getBoolean("key_readyordertoast", false) && old != 2 && receiptItem.getPreparedType() == 2 && receiptItem.getEmployeeId()==SessionManager.getInstance().getSession().EmployeeId) {
                                                // The caption comes from a menu item with the same
                                                // INVENTORY_ID; if none exists locally, the title is
                                                // built but no notification is sent.
                                                List<Erp_MenuItem> dbMenuItems = Erp_MenuItem.find(Erp_MenuItem.class, "INVENTORY_ID=?", Long.toString(dbReceiptItem.getInventoryId()));
                                                String title = pos.getExplanation();
                                                // The title defaults to the POS explanation. A
                                                // nonzero table id whose table is found locally
                                                // replaces it with the table label and code, so
                                                // tables must already be loaded for that label to
                                                // appear.
                                                if (pos.getTableId() != 0) {
                                                    List<Erp_Table> tbls = Erp_Table.find(Erp_Table.class, "REC_ID=?", Long.toString(pos.getTableId()));
                                                    if (tbls != null && tbls.size() > 0)
                                                        title = getString(R.string.table) + " " + tbls.get(0).getTableCode();
                                                }
                                                if (dbMenuItems != null && dbMenuItems.size() > 0) {
                                                    sendNotification(title, dbMenuItems.get(0).getMenuCaption() + " " + getString(R.string.ready));
                                                }
                                            }
                                            // The item is saved before the linked rows are looked
                                            // up, so the stored row already carries the new
                                            // returned and destruction flags.
                                            dbReceiptItem.setId(dbReceiptItem.save());
                                            if (!dbReceiptItem.getIsReturned()) {
                                                // When the item is not marked returned, the first
                                                // item with COMPLIMENTARY_TYPE 100 whose
                                                // RETURN_RECEIPT_ITEM_ID_P holds this item's REC_ID
                                                // is deleted. Only that first match is removed; any
                                                // further matches stay.
                                                List<Erp_InventoryReceiptItem> complimentaryItems = Erp_InventoryReceiptItem.find(Erp_InventoryReceiptItem.class, "COMPLIMENTARY_TYPE = ? and RETURN_RECEIPT_ITEM_ID_P=?", "100", Long.toString(dbReceiptItem.getRecId()));
                                                if(complimentaryItems!= null && complimentaryItems.size()>0)
                                                    complimentaryItems.get(0).delete();
                                            }

                                            if (!dbReceiptItem.getIsDestruction()) {
                                                // The same pattern for COMPLIMENTARY_TYPE 10 keyed
                                                // on the destruction flag: when the item is not
                                                // marked as destruction, the first linked type-10
                                                // row is deleted.
                                                List<Erp_InventoryReceiptItem> freeItems = Erp_InventoryReceiptItem.find(Erp_InventoryReceiptItem.class, "COMPLIMENTARY_TYPE = ? and RETURN_RECEIPT_ITEM_ID_P=?", "10", Long.toString(dbReceiptItem.getRecId()));
                                                if(freeItems!= null && freeItems.size()>0)
                                                    freeItems.get(0).delete();
                                            }
                                        }
                                    } else {
                                        //kayıt yok ise eklenir
                                        receiptItem.setId(null);
                                        // New items are inserted with a cleared id; their prepared
                                        // state is stored as sent and never compared with an
                                        // earlier value.
                                        receiptItem.setId(receiptItem.save());
                                    }

                                }
                            }
                        }
                    }

                    // Transfer details are matched only by REC_ID, with no unique-id lookup, and
                    // are rewritten only when UpdatedAt differs.
                    if (pos.PosTransferDetail != null) {
                        for (Erp_PosTransferDetail posTransferDetail : pos.PosTransferDetail) {
                            List<Erp_PosTransferDetail> dbPosTransferDetails = Erp_PosTransferDetail.find(Erp_PosTransferDetail.class, "REC_ID=?", Long.toString(posTransferDetail.getRecId()));
                            // A null result skips the detail; an empty list means it is not stored
                            // yet and it is inserted in the else branch.
                            if (dbPosTransferDetails != null) {

                                if (dbPosTransferDetails.size() > 0) {
                                    if (!posTransferDetail.getUpdatedAt().equals(dbPosTransferDetails.get(0).getUpdatedAt())) {
                                        //güncelleyecek yerler
                                        dbPosTransferDetails.get(0).setRecId(posTransferDetail.getRecId());
                                        dbPosTransferDetails.get(0).setTransferType(posTransferDetail.getTransferType());
                                        dbPosTransferDetails.get(0).setTransferDate(posTransferDetail.getTransferDate());
                                        dbPosTransferDetails.get(0).setOldPosReceiptId(posTransferDetail.getOldPosReceiptId());
                                        dbPosTransferDetails.get(0).setOldTableId(posTransferDetail.getOldTableId());
                                        dbPosTransferDetails.get(0).setOldInventoryReceiptItemId(posTransferDetail.getOldInventoryReceiptItemId());
                                        dbPosTransferDetails.get(0).setOldEmployeeId(posTransferDetail.getOldEmployeeId());
                                        dbPosTransferDetails.get(0).setNewPosReceiptId(posTransferDetail.getNewPosReceiptId());
                                        dbPosTransferDetails.get(0).setNewTableId(posTransferDetail.getNewTableId());
                                        dbPosTransferDetails.get(0).setNewInventoryReceiptItemId(posTransferDetail.getNewInventoryReceiptItemId());
                                        dbPosTransferDetails.get(0).setNewEmployeeId(posTransferDetail.getNewEmployeeId());
                                        dbPosTransferDetails.get(0).setExplanation(posTransferDetail.getExplanation());
                                        dbPosTransferDetails.get(0).setUpdatedAt(posTransferDetail.getUpdatedAt());
                                        dbPosTransferDetails.get(0).setIsSync(posTransferDetail.getIsSync());
                                        dbPosTransferDetails.get(0).setId(dbPosTransferDetails.get(0).save());
                                    }
                                } else {
                                    posTransferDetail.setId(null);
                                    posTransferDetail.setId(posTransferDetail.save());
                                }
                            }
                        }
                    }
                }
                // Skipped for an empty list, so the next run uses the same Erp_Pos date again. The
                // stored value is the time taken before the request minus 30 minutes, not the time
                // of the last downloaded row.
                if (posReceipts.size() > 0)
                    DateCache.getInstance().put("Erp_Pos", now);
                // Set only after all POS rows and their children were merged; an exception
                // part-way leaves earlier rows saved and index 7 at 0.
                setStatus(7, (byte) 1);
            } else {
                AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Erp_Pos Body Not Found Error Code: " + String.valueOf(response.code()));
                setStatus(7, (byte) 1);
            }
        } catch (Exception e) {
            AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Erp_Pos Exception Error Message: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            if (e.getMessage() != null) {
                Log.e("Hata", "Code : 63, Hata: " + e.toString());
            }
            e.printStackTrace();
        }
    }

    /**
     * Step 4: upserts price list rows by REC_ID, copying price, discount, VAT, currency, customer
     * and department scope and validity window, then refreshes "Erp_InventoryPriceList" after a
     * non-empty result.
     */
    private void loadInventoryPriceLists() {
        showExplanation(getString(R.string.loadingprice));

        Call<ReturnObject<List<Erp_InventoryPriceList>>> getPriceCall = (new ApiClient<>(InventoryPriceService.class, DateCache.getInstance().get("Erp_InventoryPriceList",Erp_InventoryPriceList.class),120)).getService().getInventoryPrices();
        try {
            Response<ReturnObject<List<Erp_InventoryPriceList>>> response = getPriceCall.execute();
            if(response != null && response.body() != null && response.body().Return != null) {
                List<Erp_InventoryPriceList> priceLists = response.body().Return;
                for(int i = 0; i < priceLists.size(); i++){
                    List<Erp_InventoryPriceList> dbPriceLists = Erp_InventoryPriceList.find(Erp_InventoryPriceList.class,"REC_ID=?", Long.toString(priceLists.get(i).getRecId()));
                    if (dbPriceLists != null && dbPriceLists.size() > 0) {
                        dbPriceLists.get(0).setRecId(priceLists.get(i).getRecId());
                        dbPriceLists.get(0).setInventoryId(priceLists.get(i).getInventoryId());
                        // The price and its VAT-included flag are stored as the server sends them,
                        // with no recalculation here.
                        dbPriceLists.get(0).setPrice(priceLists.get(i).getPrice());
                        dbPriceLists.get(0).setDiscount(priceLists.get(i).getDiscount());
                        dbPriceLists.get(0).setVatIncluded(priceLists.get(i).getVatIncluded());
                        dbPriceLists.get(0).setVatRate(priceLists.get(i).getVatRate());
                        dbPriceLists.get(0).setForexId(priceLists.get(i).getForexId());
                        dbPriceLists.get(0).setInventorySpecial(priceLists.get(i).getInventorySpecial());
                        dbPriceLists.get(0).setInventoryCampaignCode(priceLists.get(i).getInventoryCampaignCode());
                        dbPriceLists.get(0).setInventoryGroupId(priceLists.get(i).getInventoryGroupId());
                        dbPriceLists.get(0).setPriceType(priceLists.get(i).getPriceType());
                        dbPriceLists.get(0).setItemType(priceLists.get(i).getItemType());
                        dbPriceLists.get(0).setIsPriceDiscount(priceLists.get(i).getIsPriceDiscount());
                        dbPriceLists.get(0).setUnitSetItemId(priceLists.get(i).getUnitSetItemId());
                        dbPriceLists.get(0).setCurrAccId(priceLists.get(i).getCurrAccId());
                        dbPriceLists.get(0).setCurrAccGroupId(priceLists.get(i).getCurrAccGroupId());
                        dbPriceLists.get(0).setCurrAccSpecial(priceLists.get(i).getCurrAccSpecial());
                        dbPriceLists.get(0).setPriceCode(priceLists.get(i).getPriceCode());
                        dbPriceLists.get(0).setCustomerId(priceLists.get(i).getCustomerId());
                        dbPriceLists.get(0).setDepartmentId(priceLists.get(i).getDepartmentId());
                        dbPriceLists.get(0).setStartDate(priceLists.get(i).getStartDate());
                        dbPriceLists.get(0).setStartTime(priceLists.get(i).getStartTime());
                        dbPriceLists.get(0).setEndDate(priceLists.get(i).getEndDate());
                        dbPriceLists.get(0).setEndTime(priceLists.get(i).getEndTime());
                        dbPriceLists.get(0).setUpdatedAt(priceLists.get(i).getUpdatedAt());
                        dbPriceLists.get(0).setCompanyId(priceLists.get(i).getCompanyId());
                        dbPriceLists.get(0).setId(dbPriceLists.get(0).save());
                    } else {
                        priceLists.get(i).setId(null);
                        priceLists.get(i).setId(priceLists.get(i).save());
                    }
                }
                if(priceLists.size()>0)
                    DateCache.getInstance().refresh("Erp_InventoryPriceList",Erp_InventoryPriceList.class);
                setStatus(4,(byte)1);
            }else {
                AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Erp_InventoryPriceList Body Not Found Error Code: " + String.valueOf(response.code()));
                setStatus(4, (byte) 1);
            }
        } catch (Exception e) {
            AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Erp_InventoryPriceList Exception Error Message: " + (e.getMessage() != null ? e.getMessage(): e.toString()));
            if(e.getMessage()!=null) {
                Log.e("Hata", "Code : 59, Hata: " + e.toString());
            }
            e.printStackTrace();
        }
    }

    /**
     * Loads tables with the same REC_ID upsert and refreshes "Erp_Table" after a non-empty result.
     * It has no status flag of its own and runs only from loadErpGroups after a successful group
     * download. Failures are only logged; the caller marks index 1 regardless.
     */
    private void loadTables() {
        showExplanation(getString(R.string.loadingtables));

        Call<ReturnObject<List<Erp_Table>>> getTablesCall = (new ApiClient<>(TableService.class, DateCache.getInstance().get("Erp_Table",Erp_Table.class),120)).getService().getTables();
        try {
            Response<ReturnObject<List<Erp_Table>>> response = getTablesCall.execute();
            if(response != null && response.body() != null && response.body().Return != null) {
                List<Erp_Table> tables = response.body().Return;
                for(int i = 0; i < tables.size(); i++){
                    // Matched by REC_ID only; the group id is copied, so a table moved to another
                    // group on the server follows that move locally.
                    List<Erp_Table> dbTables = Erp_Table.find(Erp_Table.class,"REC_ID=?", Long.toString(tables.get(i).getRecId()));
                    if (dbTables != null && dbTables.size() > 0) {
                        dbTables.get(0).setRecId(tables.get(i).getRecId());
                        dbTables.get(0).setTableCode(tables.get(i).getTableCode());
                        dbTables.get(0).setGroupId(tables.get(i).getGroupId());
                        dbTables.get(0).setUpdatedAt(tables.get(i).getUpdatedAt());
                        dbTables.get(0).setId(dbTables.get(0).save());
                    } else {
                        tables.get(i).setId(null);
                        tables.get(i).setId(tables.get(i).save());
                    }
                }
                if (tables.size() > 0)
                DateCache.getInstance().refresh("Erp_Table",Erp_Table.class);
            }else {
                AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Erp_Table Body Not Found Error Code: " + String.valueOf(response.code()));
            }
        } catch (Exception e) {
            AppState.getInstance().logError("Error Code: 02, Message = " + "SplashActivity Erp_Table Exception Error Message: " + (e.getMessage() != null ? e.getMessage(): e.toString()));
            if(e.getMessage()!=null) {
                Log.e("Hata", "Code : 56, Hata: " + e.toString());
            }
            e.printStackTrace();
        }
    }

    /**
     * Writes a step flag. Indexes at or beyond the array length are ignored without an error, for
     * example setStatus(12, 1) does nothing, while a negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setStatus(int index,byte value){
        if(statuses.length <= index)return;
        statuses[index] = value;
    }
    /**
     * Setup order matters: DateCache gets this activity as its context and AppState is initialised
     * before LoadTask starts, because every loader reads DateCache and logs through AppState.
     * explanationView must be assigned before the task runs, since showExplanation writes to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DateCache.getInstance().context = this;

        setContentView(R.layout.activity_splash);
        // Keeps the display on for as long as this window is showing, so the screen does not turn
        // off during a long first load.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Throws NullPointerException if the theme provides no support action bar, instead of
        // silently skipping the hide.
        Objects.requireNonNull(getSupportActionBar()).hide();
        explanationView=  findViewById(R.id.txtProcessExplanation);

        AppState.getInstance().init(this);

        // The loaders make blocking network calls, so they are started on AsyncTask's background
        // thread; onCreate returns immediately and the splash stays responsive.
        new LoadTask().execute();
    }
    /**
     * Drops the animator reference before the activity is torn down, so onKeyDown no longer finds
     * one to cancel.
     */
    @Override
    protected void onDestroy() {
        clearAnimator();
        super.onDestroy();
    }
    /**
     * Back cancels the animator and finishes the splash only while an animator is set. The event
     * is always passed on to the superclass afterwards, whatever key was pressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(animator!=null){
                    animator.cancel();
                    finish();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Runs the whole load sequence off the UI thread and moves to MainActivity when it ends. The
     * order carries dependencies: groups (and tables) and menu items come before POS receipts,
     * whose notifications look up table codes and menu captions, and parameters come after POS
     * receipts, so the PostDate purge also sees receipts downloaded in this run.
     */
    public class LoadTask extends AsyncTask<String, String, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... args) {
            // Each loader catches exceptions raised while the request runs and its rows are
            // stored, so one failing endpoint does not stop the later ones. Building the call
            // itself happens outside those try blocks.
            loadErpGroups();
            loadMenuItems();
            loadInventoryAttributes();
            loadInventoryPriceLists();
            loadCurrentAccounts();
            loadParameterPosExps();
            loadPosReceipts();
            loadParameters();
            loadInventories();
            loadForexes();
            loadForexRates();
            // Shown after the last loader, just before MainActivity is started, whether or not
            // individual steps succeeded.
            showExplanation(getString(R.string.pleasewaiting));
            // MainActivity is started from the worker thread once every loader has returned.
            // Nothing checks the statuses array first, so the app continues even when some steps
            // failed.
            Intent i = new Intent(SplashActivity.this,MainActivity.class);
            startActivity(i);
            // Removing the splash after starting MainActivity means pressing back there does not
            // return to this screen or rerun the load.
            finish();
            return null;
        }

        /**
         * Left empty because starting MainActivity and finishing the splash both happen at the end
         * of doInBackground; the null result is not used.
         */
        @Override
        protected void onPostExecute(JSONObject result) {

        }
    }
}
