/*
 * Builds rows for a list of TableInfo objects in an Android list view, choosing each row's look
 * from the table's selected, empty, synced and printed flags. Colours and icons switch between a
 * dark set and a light set on selection. Empty tables hide the guest and time fields and show a
 * fixed empty title. Occupied, unsynced tables get a dark red background. Count and lookup read
 * the tables list passed to the constructor.
 */
package app.receipt.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltetor.liverest.R;

import java.util.List;

public class TableListAdapter extends ArrayAdapter<TableInfo> {
    LayoutInflater inflater;
    private Context context;
    public List<TableInfo> tables;

    public TableListAdapter(Context context, List<TableInfo> tables) {
        super(context, R.layout.table_list_item, tables);

        this.context = context;
        this.tables = tables;

        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public TableInfo getItem(int i) {
        return  tables.get(i);
    }
    @Override
    public int getCount(){
        return tables.size();
    }
    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TableInfo tableInfo = tables.get(position);
        ViewHolder viewHolder;

        // Selected rows get black text and dark icons on the accent background. All other rows get
        // white text and light icons.
        int textColor = tableInfo.isSelected() ? context.getResources().getColor(R.color.black) : context.getResources().getColor(R.color.white);
        int imgClockResId = tableInfo.isSelected() ? R.drawable.ic_menu_clock_dark : R.drawable.ic_menu_clock_light;
        Drawable printed = tableInfo.isSelected() ?  context.getResources().getDrawable(R.drawable.printer_dark) :  context.getResources().getDrawable(R.drawable.printer_light);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.table_list_item, null);
        }

        viewHolder = new ViewHolder();
        viewHolder.linearGuest = convertView.findViewById(R.id.linearGuest);
        viewHolder.txtGuestCount = convertView.findViewById(R.id.txtGuestCount);
        viewHolder.txtPerson = convertView.findViewById(R.id.txtPerson);
        viewHolder.txtTableNo = convertView.findViewById(R.id.txtTableNo);
        viewHolder.txtPostListSize = convertView.findViewById(R.id.txtPostListSize);
        viewHolder.txtTableTitle = convertView.findViewById(R.id.txtCustomerTitle);
        viewHolder.txtLastTime = convertView.findViewById(R.id.txtLastTimeExplanation);
        viewHolder.txtEmployeeName = convertView.findViewById(R.id.txtEmployeeName);
        viewHolder.imgPrinted = convertView.findViewById(R.id.imgPrinted);

        // Only this view is null-checked, so the row layout may leave out the printer image. Every
        // other view looked up above must exist in the layout.
        if(viewHolder.imgPrinted != null){
            viewHolder.imgPrinted.setImageDrawable(printed);
            viewHolder.imgPrinted.setVisibility(tableInfo.isPrinted() ? View.VISIBLE : View.GONE);
        }

        // The background is set in three steps, and their order decides the result: first the
        // default drawable, then accent if selected, then dark red if occupied and unsynced. The
        // last step wins, so a selected, unsynced table shows dark red, not accent.
        convertView.setBackground(context.getResources().getDrawable(R.drawable.table_list_item_background));

        if(tableInfo.isSelected()) {
            convertView.setBackground(context.getResources().getDrawable(R.color.colorAccent));
        }

        // An empty table hides the guest count, the person label and the last time text with GONE,
        // and shows the empty string resource as its title. The texts set further down are still
        // written to the hidden views.
        if(tableInfo.isEmpty()){
            viewHolder.linearGuest.setBackground(context.getResources().getDrawable(R.drawable.table_list_guest_empty_bacground));
            viewHolder.txtGuestCount.setVisibility(View.GONE);
            viewHolder.txtPerson.setVisibility(View.GONE);
            viewHolder.txtLastTime.setVisibility(View.GONE);
            viewHolder.txtTableTitle.setText(context.getString(R.string.empty));
        } else {
            viewHolder.linearGuest.setBackground(context.getResources().getDrawable(R.drawable.table_list_guest_bacground));
            viewHolder.txtGuestCount.setVisibility(View.VISIBLE);
            viewHolder.txtPerson.setVisibility(View.VISIBLE);
            viewHolder.txtLastTime.setVisibility(View.VISIBLE);
            viewHolder.txtTableTitle.setText(tableInfo.getTitle());
        }

        if(!tableInfo.isEmpty() ) {
            if(!tableInfo.isSynced()){
                convertView.setBackground(context.getResources().getDrawable(R.color.darkRed));
            }
        }

        // The item count shows only for two or more receipt ids; see getSecondaryVisibility.
        viewHolder.txtPostListSize.setVisibility(tableInfo.getSecondaryVisibility());
        viewHolder.txtGuestCount.setText(tableInfo.getGuestCount());
        viewHolder.txtTableNo.setText(tableInfo.getTableNo());
        // Shows the full list size, for example 3 for three ids. With 0 or 1 ids the text is still
        // set but stays hidden by the line above.
        viewHolder.txtPostListSize.setText(String.valueOf(tableInfo.getReceiptIds().size()));
        viewHolder.txtLastTime.setText(tableInfo.getLastTimeText());
        viewHolder.txtEmployeeName.setText(tableInfo.getEmployeeName());

        viewHolder.txtTableNo.setTextColor(textColor);
        viewHolder.txtPostListSize.setTextColor(textColor);
        viewHolder.txtTableTitle.setTextColor(textColor);
        viewHolder.txtLastTime.setTextColor(textColor);
        viewHolder.txtEmployeeName.setTextColor(textColor);

        // Passing 0 for the other three sides leaves no drawable there, so the clock sits only to
        // the left of the last time text.
        viewHolder.txtLastTime.setCompoundDrawablesWithIntrinsicBounds(imgClockResId, 0, 0, 0);

        return convertView;
    }
    private class ViewHolder {
        LinearLayout linearGuest;
        TextView txtGuestCount;
        TextView txtPerson;
        TextView txtTableNo;
        TextView txtPostListSize;
        TextView txtTableTitle;
        TextView txtLastTime;
        TextView txtEmployeeName;
        ImageView imgPrinted;
    }
}
