/*
 * Supplies PosItem objects to an Android list view, one row per item showing the quantity, the
 * name and an optional description line. Count and lookup read the same items list that was passed
 * to the constructor, so changes made to that list show up when the view next asks for rows.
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

import java.util.List;

public class PosItemAdapter2 extends ArrayAdapter<PosItem> {
    LayoutInflater inflater;
    private Context context;
    public List<PosItem> items;

    public PosItemAdapter2(Context context, List<PosItem> items) {
        super(context, R.layout.pos_list_item, items);

        this.context = context;
        this.items = items;

        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public PosItem getItem(int i) {
        return  items.get(i);
    }
    @Override
    public int getCount(){
        return items.size();
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // A reused row keeps its inflated layout. Its views are looked up again on each call,
            // and all three texts and the description visibility are set below, so nothing from an
            // earlier item remains.
            convertView = inflater.inflate(R.layout.set_menu_item_list_item, null);
        }
        viewHolder = new ViewHolder();
        viewHolder.txtQuantity = convertView.findViewById(R.id.txtQuantity);
        viewHolder.txtInventoryName = convertView.findViewById(R.id.txtInventoryName);
        viewHolder.txtExplanation = convertView.findViewById(R.id.txtExplanationFull);
        final PosItem item = getItem(position);
        if(item != null) {
            // Quantity is truncated to an int before display, so 3.7 shows as 3.
            viewHolder.txtQuantity.setText(Integer.toString((int)item.getQuantity()));
            viewHolder.txtInventoryName.setText(item.getName());
            viewHolder.txtExplanation.setText(item.getDescription());
            // Description must be non-null, because isEmpty is called on it directly. An empty
            // description hides the line with GONE, so the line takes no space.
            if(item.getDescription().isEmpty()){
                viewHolder.txtExplanation.setVisibility(View.GONE);
            } else {
                viewHolder.txtExplanation.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }
    private class ViewHolder {
        TextView txtQuantity;
        TextView txtInventoryName;
        TextView txtExplanation;
    }
}
