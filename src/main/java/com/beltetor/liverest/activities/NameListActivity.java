/*
 * Shows a searchable picker of current accounts, room accounts or folio accounts, chosen by the
 * static listType that onCreate reads, and returns the picked row to its caller. Each change in
 * the search box starts an AccountSearchTask: current accounts are queried from the local Sugar
 * database with a WHERE clause built from two stored parameters, while room and folio accounts are
 * fetched once from a web service and then filtered in memory. onPostExecute installs a fresh
 * adapter and click listener over the same result list, and a click finishes with RESULT_OK, the
 * record id and a display string.
 */
package com.beltetor.liverest.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orm.SugarRecord;
import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_CurrentAccount;
import com.beltetor.liverest.database.model.entities.Erp_Parameter;
import com.beltetor.liverest.viewmodel.FolioAccountModel;
import com.beltetor.liverest.viewmodel.RoomAccountModel;

import api.endpoints.FolioAccountService;
import api.endpoints.RoomAccountService;

import app.common.ApiClient;
import app.receipt.model.CurrentAccountAdapter;
import app.receipt.model.FolioAccountAdapter;
import app.receipt.model.RoomAccountAdapter;
import app.ui.VibratingListActivity;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

public class NameListActivity extends VibratingListActivity {
    TextView titleView;
    ListView listView;
    EditText searchBox;
    /**
     * Caches of the service response, reused by later searches during this activity; an empty list
     * counts as not loaded.
     */
    List<RoomAccountModel> roomAccounts;
    List<FolioAccountModel> folioAccounts;
    /**
     * Both are static: searchText is written by refreshSearch and read by the task, and listType
     * must hold one of the three known type names before onCreate runs.
     */
    static String searchText = "", listType;
    /**
     * Set on a row click to the same values that go into the result intent.
     */
    public static String selectedValue, selectedDisplay;
    private ProgressDialog progressDialog;
    /**
     * Comma-split values of the "CustomerCodeList" and "CurAccGroupCodes" parameters; each stays
     * null when its parameter is missing or empty.
     */
    String[] excludedPrefixes, groupCodes;

    /**
     * Every text change starts a new task; AsyncTask.execute runs tasks one after another, and
     * each one replaces the adapter when it finishes.
     */
    protected void refreshSearch() {
        searchText = searchBox.getText().toString();
        AccountSearchTask accountSearchTask = new AccountSearchTask();
        accountSearchTask.execute("");
    }

    /**
     * Only the static listType matters to onCreate; the returned instance is a plain new object.
     */
    public NameListActivity withListType(String type) {
        NameListActivity activity = new NameListActivity();
        listType = type;
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_list);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        // Not cancelable, so the list cannot be touched while a search is running.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        searchBox = findViewById(R.id.txtSearchValue);
        titleView = findViewById(R.id.txtTitle);

        if (listType.equals("Erp_CurrentAccountCodeList"))
            titleView.setText(getString(R.string.currentaccountList));
        else if (listType.equals("RoomAccountList"))
            titleView.setText(getString(R.string.roomAccountList));
        else if (listType.equals("FolioAccountList"))
            titleView.setText(getString(R.string.folioAccountList));

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshSearch();
            }
        });
        listView = findViewById(android.R.id.list);
        // Reset because the static field still holds the text from any earlier picker.
        searchText = "";
        String parameterFilter = "PARAMETER_NAME=?";
        String[] params = new String[]{"CustomerCodeList"};
        // Ordering by REC_ID descending makes the newest parameter row the one used. For example,
        // "120,320" gives prefixes "120" and "320", later bound as "120%" and "320%" in NOT LIKE
        // terms.
        List<Erp_Parameter> parameterList = SugarRecord.find(Erp_Parameter.class, parameterFilter, params, null, "REC_ID Desc", null);
        if (parameterList != null && parameterList.size() > 0 && !parameterList.get(0).getParameterValue().isEmpty()) {
            excludedPrefixes = parameterList.get(0).getParameterValue().split(",");
        }
        String groupCodeFilter = "PARAMETER_NAME=?";
        String[] groupCodeParams = new String[]{"CurAccGroupCodes"};
        List<Erp_Parameter> groupCodeParameters = SugarRecord.find(Erp_Parameter.class, groupCodeFilter, groupCodeParams, null, "REC_ID Desc", null);
        if (groupCodeParameters != null && groupCodeParameters.size() > 0 && !groupCodeParameters.get(0).getParameterValue().isEmpty()) {
            groupCodes = groupCodeParameters.get(0).getParameterValue().split(",");
        }
        // The first load runs with an empty search, so every matching account is listed.
        AccountSearchTask accountSearchTask = new AccountSearchTask();
        accountSearchTask.execute("");
    }

    /**
     * Only the result field matching listType is filled; doInBackground returns an error message,
     * and an empty string means success.
     */
    @SuppressLint("StaticFieldLeak")
    public class AccountSearchTask extends AsyncTask<String, String, String> {
        String errorMessage = "";
        List<Erp_CurrentAccount> currentAccounts;
        List<RoomAccountModel> roomAccountResults;
        List<FolioAccountModel> folioAccountResults;

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            errorMessage = "";
            try {
                // Quotes, asterisks and percent signs are removed. A search for "a%b" becomes
                // "ab", which is then bound as "%ab%" and cannot inject its own LIKE wildcard.
                // A local copy: the static field may already hold a newer keystroke.
                String searchText = NameListActivity.searchText.replace("'", "").replace("*", "").replace("%", "");
                // With prefix "120", groups "A,B" and search "ab", the condition becomes
                // "CURRENT_ACCOUNT_CODE Not Like ? and  GROUP_CODE In (?,? ) and
                // (CURRENT_ACCOUNT_CODE Like ? or CURRENT_ACCOUNT_NAME Like ?)" with arguments
                // 120%, A, B, %ab%, %ab%. All values are bound as arguments, never spliced into
                // the SQL.
                if (listType.equals("Erp_CurrentAccountCodeList")) {
                    String filterCond = "";
                    List<String> filterArgs = new ArrayList<>();
                    if (excludedPrefixes != null && excludedPrefixes.length > 0) {
                        int index = 0;
                        for (String prefix : excludedPrefixes) {
                            if (index == 0) {
                                filterCond += "CURRENT_ACCOUNT_CODE Not Like ?";
                            } else {
                                filterCond += " and CURRENT_ACCOUNT_CODE Not Like ?";
                            }
                            filterArgs.add(prefix + "%");
                            index++;
                        }
                    }
                    if (groupCodes != null && groupCodes.length > 0) {
                        int index = 0;
                        if (!filterCond.isEmpty()) filterCond += " and ";
                        filterCond += " GROUP_CODE In (";
                        for (String prefix : groupCodes) {
                            if (index == 0) {
                                filterCond += "?";
                            } else {
                                filterCond += ",?";
                            }
                            filterArgs.add(prefix);
                            index++;
                        }
                        filterCond += " )";
                    }
                    if (!searchText.isEmpty()) {
                        if (filterCond.isEmpty())
                            filterCond += "(CURRENT_ACCOUNT_CODE Like ? or CURRENT_ACCOUNT_NAME Like ?)";
                        else
                            filterCond += " and (CURRENT_ACCOUNT_CODE Like ? or CURRENT_ACCOUNT_NAME Like ?)";
                        filterArgs.add("%" + searchText + "%");
                        filterArgs.add("%" + searchText + "%");
                    }
                    currentAccounts = SugarRecord.find(Erp_CurrentAccount.class, filterCond, filterArgs.toArray(new String[0]));
                } else if (listType.equals("RoomAccountList")) {
                    roomAccountResults = new ArrayList<>();

                    if (roomAccounts != null && roomAccounts.size() > 0) {
                        if (searchText.isEmpty()) {
                            roomAccountResults = roomAccounts;
                        } else {
                            for (RoomAccountModel account : roomAccounts) {
                                // Case-insensitive substring match on room number, guest name or
                                // agency name.
                                if (account.RoomNumber.toUpperCase().contains(searchText.toUpperCase())
                                        || account.FolioGuestName.toUpperCase().contains(searchText.toUpperCase())
                                        || account.AgencyName.toUpperCase().contains(searchText.toUpperCase())
                                ) {
                                    roomAccountResults.add(account);
                                }
                            }
                        }
                    } else {
                        RoomAccountService accountService = new ApiClient<>(RoomAccountService.class, null, 120).getService();
                        // A blocking Retrofit call, allowed here because doInBackground runs off
                        // the main thread.
                        Response<ReturnObject<List<RoomAccountModel>>> response = accountService.getRoomAccounts(0L).execute();
                        if (response.body() != null && response.body().Return != null) {
                            roomAccounts = response.body().Return;
                        } else {
                            // A missing body or Return yields an empty cache, which the size check
                            // above treats as not loaded, so the next search calls the service
                            // again.
                            roomAccounts = new ArrayList<>();
                        }
                        roomAccountResults = roomAccounts;
                        // A search typed before the list came runs again, now over the filled cache.
                        if (!searchText.isEmpty() && roomAccounts.size() > 0) return doInBackground(params);

                    }
                } else if (listType.equals("FolioAccountList")) {
                    folioAccountResults = new ArrayList<>();

                    if (folioAccounts != null && folioAccounts.size() > 0) {
                        if (searchText.isEmpty()) {
                            folioAccountResults = folioAccounts;
                        } else {
                            for (FolioAccountModel account : folioAccounts) {
                                // Same matching as rooms, but on folio code instead of room
                                // number.
                                if (account.FolioCode.toUpperCase().contains(searchText.toUpperCase())
                                        || account.FolioGuestName.toUpperCase().contains(searchText.toUpperCase())
                                        || account.AgencyName.toUpperCase().contains(searchText.toUpperCase())
                                ) {
                                    folioAccountResults.add(account);
                                }
                            }
                        }
                    } else {
                        FolioAccountService accountService = new ApiClient<>(FolioAccountService.class, null, 120).getService();
                        Response<ReturnObject<List<FolioAccountModel>>> response = accountService.getFolioAccounts(0L).execute();

                        if (response.body() != null && response.body().Return != null) {
                            folioAccounts = response.body().Return;
                        } else {
                            folioAccounts = new ArrayList<>();
                        }
                        folioAccountResults = folioAccounts;
                        // A search typed before the list came runs again, now over the filled cache.
                        if (!searchText.isEmpty() && folioAccounts.size() > 0) return doInBackground(params);

                    }
                }
            } catch (Exception exception) {
                // Any failure, from the query or the network, becomes the message shown in a
                // toast.
                errorMessage = exception.getMessage() == null ? "" : exception.getMessage();
            }
            return errorMessage;
        }

        @Override
        protected void onPostExecute(String Result) {
            progressDialog.dismiss();
            // This strips the shared static text, not the local copy made in doInBackground; the
            // box contents are unchanged.
            searchText = searchText.replace("'", "").replace("*", "").replace("%", "");
            if (!Result.isEmpty())
                Toast.makeText(NameListActivity.this, Result, Toast.LENGTH_SHORT).show();
            if (listType.equals("Erp_CurrentAccountCodeList")) {
                CurrentAccountAdapter adapter = new CurrentAccountAdapter(NameListActivity.this, currentAccounts);
                listView.setAdapter(adapter);
            } else if (listType.equals("RoomAccountList")) {
                RoomAccountAdapter adapter = new RoomAccountAdapter(NameListActivity.this, roomAccountResults);
                listView.setAdapter(adapter);
            } else if (listType.equals("FolioAccountList")) {
                FolioAccountAdapter adapter = new FolioAccountAdapter(NameListActivity.this, folioAccountResults);
                listView.setAdapter(adapter);
            }
            // The listener is replaced on every completion and reads this task's lists, so a
            // clicked position always indexes the list behind the adapter just installed.
            getListView().setOnItemClickListener((parent, view, position, id) -> {
                try {
                    if (listType.equals("Erp_CurrentAccountCodeList")) {
                        Erp_CurrentAccount account = currentAccounts.get(position);
                        Intent intent = new Intent();
                        // ReturnValue carries the record id as a string and ReturnDisplay the
                        // account code; room and folio rows also pass the whole model under
                        // "Item".
                        selectedValue = Long.toString(account.getRecId());
                        selectedDisplay = account.getCurrentAccountCode();
                        intent.putExtra("ReturnValue", selectedValue);
                        intent.putExtra("ReturnDisplay", selectedDisplay);
                        setResult(RESULT_OK, intent);
                        vibrate();
                        finish();
                    } else if (listType.equals("RoomAccountList")) {
                        RoomAccountModel item = roomAccountResults.get(position);
                        Intent intent = new Intent();
                        selectedValue = Long.toString(item.RecId);
                        selectedDisplay = item.RoomNumber;
                        intent.putExtra("Item", item);
                        intent.putExtra("ReturnValue", selectedValue);
                        intent.putExtra("ReturnDisplay", selectedDisplay);
                        setResult(RESULT_OK, intent);
                        vibrate();
                        finish();
                    } else if (listType.equals("FolioAccountList")) {
                        FolioAccountModel item = folioAccountResults.get(position);
                        Intent intent = new Intent();
                        selectedValue = Long.toString(item.RecId);
                        selectedDisplay = item.FolioCode;
                        intent.putExtra("Item", item);
                        intent.putExtra("ReturnValue", selectedValue);
                        intent.putExtra("ReturnDisplay", selectedDisplay);
                        setResult(RESULT_OK, intent);
                        vibrate();
                        finish();
                    }
                } catch (Exception ex) {
                    // Any failure while building the result is only printed, and the picker stays
                    // open.
                    ex.printStackTrace();
                }
            });
        }
    }
}
