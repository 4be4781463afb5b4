/*
 * Binds folio accounts to list rows. Each row shows a FolioAccountModel's agency name, folio code,
 * bracketed folio type and guest name in folio_account_list_item. getItem, getCount and getView
 * read the folios list held here, which is the same list given to ArrayAdapter's constructor, so
 * edits to that field appear on the next redraw.
 */
package app.receipt.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.beltetor.liverest.R;
import com.beltetor.liverest.viewmodel.FolioAccountModel;

import java.util.List;

public class FolioAccountAdapter extends ArrayAdapter<FolioAccountModel> {

    private Context context;
    public List<FolioAccountModel> folios;
    LayoutInflater inflater;

    public FolioAccountAdapter(Context context, List<FolioAccountModel> folios) {
        super(context, R.layout.folio_account_list_item, folios);
        this.context = context;
        this.folios = folios;
        // Looked up once and kept, so getView only inflates when it has no row to recycle.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public FolioAccountModel getItem(int position) {
        return folios.get(position);
    }

    @Override
    public int getCount() {
        return folios.size();
    }


    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        FolioAccountModel Account = folios.get(position);

        // Inflating with a null parent means the XML root's layout attributes are not resolved
        // against the list. Recycled views skip inflation entirely.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.folio_account_list_item, null);

        TextView txtAgencyName = convertView.findViewById(R.id.txtAgencyName);
        TextView txtFolioCode = convertView.findViewById(R.id.txtFolioCode);
        TextView txtFolioType = convertView.findViewById(R.id.txtFolioType);
        TextView txtGuestExplanation = convertView.findViewById(R.id.txtGuestExplanation);

        // A null entry leaves all four texts untouched, so a recycled row keeps whatever the
        // previous folio showed.
        if (Account != null) {
            txtAgencyName.setText(Account.AgencyName);
            txtFolioCode.setText(Account.FolioCode);
            // The type is wrapped in spaced brackets, e.g. a type "X" renders as "[ X ]". The
            // SetTextI18n suppression covers this concatenation.
            txtFolioType.setText("[ " + Account.FolioType + " ]");
            txtGuestExplanation.setText(Account.FolioGuestName);
        }

        return convertView;
    }

}
