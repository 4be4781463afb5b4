/*
 * Binds a list of current accounts to list rows, showing each account's code and name in the
 * current_account_list_item layout. getItem, getCount and getView all read the accounts list this
 * adapter holds, the same list handed to ArrayAdapter's constructor. Changes made through the
 * public accounts field therefore show up the next time the list redraws.
 */
package app.receipt.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_CurrentAccount;

import java.util.List;

public class CurrentAccountAdapter extends ArrayAdapter<Erp_CurrentAccount> {

    private Context context;
    public List<Erp_CurrentAccount> accounts;
    LayoutInflater inflater;

    public CurrentAccountAdapter(Context context, List<Erp_CurrentAccount> accounts) {
        super(context, R.layout.current_account_list_item, accounts);
        this.context = context;
        this.accounts = accounts;
        // The inflater is fetched once here and reused by getView for every row it has to create.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Erp_CurrentAccount getItem(int position){
        return accounts.get(position);
    }

    @Override
    public int getCount()
    {
        return accounts.size();
    }


    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        Erp_CurrentAccount currentAccount = accounts.get(position);

        // A recycled row skips inflation. Both text fields are overwritten below on every call, so
        // no text from the previous account remains.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.current_account_list_item, null);

        TextView txtCurrentAccountCode = convertView.findViewById(R.id.txtCurrentAccountCode);
        TextView txtCurrentAccountName = convertView.findViewById(R.id.txtCurrentAccountName);

        txtCurrentAccountCode.setText(currentAccount.getCurrentAccountCode());
        txtCurrentAccountName.setText(currentAccount.getCurrentAccountName());


        return convertView;
    }
}
