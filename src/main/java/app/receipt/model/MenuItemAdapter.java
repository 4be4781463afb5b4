/*
 * Feeds menu items into a RecyclerView. Each row shows an image decoded from a Base64 string, a
 * caption and, when showPrice is set, a unit price with two decimals. onCreateViewHolder inflates
 * menu_item into a bare anonymous ViewHolder. onBindViewHolder looks up the child views on every
 * bind and fills them from the item at that position. When the RecyclerView uses a
 * FlexboxLayoutManager, each bound row is also set to grow into the spare space on its line.
 */
package app.receipt.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_MenuItem;

import java.util.List;

public class MenuItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    public List<Erp_MenuItem> items;
    public boolean showPrice;

    public MenuItemAdapter(Context context, List<Erp_MenuItem> items, boolean showPrice) {
        this.context = context;
        this.items = items;
        this.showPrice = showPrice;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items, so the RecyclerView binds nothing instead of failing
        // in size().
        if (items == null)
            return 0;
        return items.size();
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Erp_MenuItem menuItem = items.get(position);
        View view = holder.itemView;

        ImageView imageView = view.findViewById(R.id.imgMenu);
        TextView txtInventoryName = view.findViewById(R.id.txtInventoryName);
        TextView txtUnitPrice = view.findViewById(R.id.txtUnitPrice);

        // An empty image string clears the picture with resource id 0, so a recycled holder does
        // not keep the previous item's image.
        if (menuItem.getItemImage().isEmpty()) {
            imageView.setImageResource(0);
        } else {
            // The Base64 text becomes raw bytes and then a bitmap. If the bytes are not a readable
            // image, BitmapFactory returns null and the view shows nothing.
            byte[] decodedString = Base64.decode(menuItem.getItemImage(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            imageView.setImageBitmap(decodedByte);
        }


        // Only Flexbox layout params carry a flex-grow value. Under any other layout manager this
        // step is skipped and the row keeps its inflated size.
        if (view.getLayoutParams() instanceof FlexboxLayoutManager.LayoutParams) {
            FlexboxLayoutManager.LayoutParams flexboxLp =
                    (FlexboxLayoutManager.LayoutParams) view.getLayoutParams();
            flexboxLp.setFlexGrow(1.0f);
        }

        txtInventoryName.setText(menuItem.getMenuCaption());
        if (showPrice) {
            // "%.2f" rounds to two decimals, e.g. 12.5 shows as "12.50". With no explicit locale,
            // the device locale picks the decimal separator, as the DefaultLocale suppression
            // allows.
            txtUnitPrice.setText(String.format("%.2f", menuItem.getUnitPrice()));
            txtUnitPrice.setVisibility(View.VISIBLE);
        } else
            txtUnitPrice.setVisibility(View.GONE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View viewItem;

        viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item, parent, false);

        // RecyclerView.ViewHolder is abstract, so an anonymous subclass is needed even though it
        // adds nothing. toString just defers to the base class.
        RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(viewItem) {
            @NonNull
            @Override
            public String toString() {
                return super.toString();
            }
        };

        return viewHolder;

    }

}
