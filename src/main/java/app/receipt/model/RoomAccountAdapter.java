/*
 * Supplies RoomAccountModel entries to an Android list view. Each row shows the agency name, the
 * room number, the hostel in brackets, the total guest count and the folio guest name. Count and
 * lookup use the roomAccounts list given to the constructor.
 */
package app.receipt.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beltetor.liverest.R;
import com.beltetor.liverest.viewmodel.RoomAccountModel;

import java.util.List;

public class RoomAccountAdapter extends ArrayAdapter<RoomAccountModel> {
    LayoutInflater inflater;
    private Context context;
    public List<RoomAccountModel> roomAccounts;

    public RoomAccountAdapter(Context context, List<RoomAccountModel> roomAccounts) {
        super(context, R.layout.room_account_list_item, roomAccounts);

        this.context = context;
        this.roomAccounts = roomAccounts;

        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public RoomAccountModel getItem(int i) {
        return  roomAccounts.get(i);
    }
    @Override
    public int getCount(){
        return this.roomAccounts.size();
    }
    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RoomAccountModel roomAccount = roomAccounts.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            // A reused row keeps its layout. Every text is set again below only for a non-null
            // entry, so a null entry would leave the earlier row's text in place.
            convertView = inflater.inflate(R.layout.room_account_list_item, null);
        }
        viewHolder = new ViewHolder();
        viewHolder.txtAgencyName = convertView.findViewById(R.id.txtAgencyName);
        viewHolder.txtRoomNumber = convertView.findViewById(R.id.txtRoomNumber);
        viewHolder.txtHostel = convertView.findViewById(R.id.txtHostel);
        viewHolder.txtTotalGuest = convertView.findViewById(R.id.txtTotalGuest);
        viewHolder.txtGuestExplanation = convertView.findViewById(R.id.txtGuestExplanation);

        if(roomAccount != null) {
            viewHolder.txtAgencyName.setText(roomAccount.AgencyName);
            viewHolder.txtRoomNumber.setText(roomAccount.RoomNumber);
            // The hostel is wrapped in spaced brackets, so a value A appears as [ A ]. A null
            // field appears as [ null ].
            viewHolder.txtHostel.setText("[ " + roomAccount.Hostel + " ]");
            // TotalGuest is converted to text first. Passing the int straight to setText would
            // make Android read it as a string resource id.
            viewHolder.txtTotalGuest.setText(Integer.toString(roomAccount.TotalGuest));
            viewHolder.txtGuestExplanation.setText(roomAccount.FolioGuestName);
        }
        return convertView;
    }
    private class ViewHolder {
        TextView txtAgencyName;
        TextView txtRoomNumber;
        TextView txtHostel;
        TextView txtTotalGuest;
        TextView txtGuestExplanation;
    }
}
