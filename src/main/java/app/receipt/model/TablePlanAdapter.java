/*
 * Binds a list of TableInfo objects into the cells of a RecyclerView table plan. The mode given to
 * the constructor picks a large, medium or small cell layout in onCreateViewHolder.
 * onBindViewHolder then looks up each part of the cell, chooses drawables and colours from the
 * selected, empty and synced flags, and fills the banner, table and footer parts. Every view
 * lookup is null-checked, so each of the three layouts may contain only some of the views. When
 * the list uses a Flexbox layout manager, each cell is set to grow and fill its row.
 */
package app.receipt.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.beltetor.liverest.R;

import java.util.List;

public class TablePlanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * May be null, in which case the item count is 0. Otherwise its size is the count, and the
     * same list is read on each bind.
     */
    public List<TableInfo> tables;
    private int mode;
    /**
     * Controls only whether the card code text is visible. The text is still filled while it is
     * hidden.
     */
    private boolean showLoyaltyCode;

    public TablePlanAdapter(Context context, List<TableInfo> tables, int mode, boolean showLoyaltyCode){
        this.context = context;
        this.tables = tables;
        this.mode = mode;
        this.showLoyaltyCode = showLoyaltyCode;
    }

    @Override
    public int getItemCount() {
        if(this.tables == null){
            return  0;
        }

        return this.tables.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Views are looked up by id on every bind rather than cached, because the holder created
        // in onCreateViewHolder has no fields.
        final TableInfo tableInfo = tables.get(position);

        /** Banner **/
        LinearLayout linearBanner = holder.itemView.findViewById(R.id.linearBanner);
        TextView txtEmployeeFullName = holder.itemView.findViewById(R.id.txtEmployeeFullName);
        ImageView imgReceipt = holder.itemView.findViewById(R.id.imgReceipt);
        TextView txtReceiptCount = holder.itemView.findViewById(R.id.txtReceiptCount);
        ImageView imgClock = holder.itemView.findViewById(R.id.imgClock);
        TextView txtReceiptTime = holder.itemView.findViewById(R.id.txtReceiptTime);

        /** Table Info **/
        ImageView imgTable = holder.itemView.findViewById(R.id.imgTable);
        TextView txtTableTitle = holder.itemView.findViewById(R.id.txtTableTitle);
        TextView txtTableNo = holder.itemView.findViewById(R.id.txtTableNo);
        TextView txtExplanation = holder.itemView.findViewById(R.id.txtExplanation);
        TextView txtLoyalityCardCode = holder.itemView.findViewById(R.id.txtLoyalityCardCode);

        /** Footer **/
        LinearLayout linearFooter = holder.itemView.findViewById(R.id.linearFooter);
        TextView txtReceiptTotal = holder.itemView.findViewById(R.id.txtReceiptTotal);
        ImageView imgPerson = holder.itemView.findViewById(R.id.imgPerson);
        TextView txtGuestCount = holder.itemView.findViewById(R.id.txtGuestCount);
        ImageView imgPrinted  = holder.itemView.findViewById(R.id.imgPrinted);

        // Background precedence is selected first, then empty, then occupied. For example, an
        // unselected empty table gets table_plan_table_bg. The unsynced check below can still
        // replace the result.
        Drawable background = tableInfo.isSelected() ? context.getResources().getDrawable(R.drawable.table_plan_table_selected_bg) : tableInfo.isEmpty() ? context.getResources().getDrawable(R.drawable.table_plan_table_bg) : context.getResources().getDrawable(R.drawable.table_plan_table_full_bg);
        // Icons follow selection first: any selected table gets the light full-table icon, even
        // when it is empty.
        Drawable tableIcon = tableInfo.isSelected() ? context.getResources().getDrawable(R.drawable.full_table_light) : tableInfo.isEmpty() ? context.getResources().getDrawable(R.drawable.empty_table_light) : context.getResources().getDrawable(R.drawable.full_table_dark);
        Drawable clockIcon = tableInfo.isSelected() ? context.getResources().getDrawable(R.drawable.table_plan_clock_light) : context.getResources().getDrawable(R.drawable.table_plan_clock_dark);
        Drawable personIcon = tableInfo.isSelected() ? context.getResources().getDrawable(R.drawable.table_plan_person_light) : context.getResources().getDrawable(R.drawable.table_plan_person_dark);
        Drawable receiptIcon = tableInfo.isSelected() ? context.getResources().getDrawable(R.drawable.table_plan_receipts_light) : context.getResources().getDrawable(R.drawable.table_plan_receipts_dark);
        Drawable printerIcon = tableInfo.isSelected() ? context.getResources().getDrawable(R.drawable.printer_light) : context.getResources().getDrawable(R.drawable.printer_dark);

        // INVISIBLE rather than GONE keeps the space these banner and footer parts take while the
        // table is empty.
        int bannerVisibility = tableInfo.isEmpty() ? View.INVISIBLE : View.VISIBLE;
        // Same threshold as TableInfo.getSecondaryVisibility (two or more receipt ids), but hidden
        // with INVISIBLE here.
        int orderVisibility = tableInfo.getReceiptIds().size() > 1 ? View.VISIBLE : View.INVISIBLE;
        // Empty or selected cells get white text and an accent title. Occupied, unselected cells
        // use the primary colour for both.
        int textColor = tableInfo.isEmpty() || tableInfo.isSelected() ? context.getResources().getColor(R.color.white) : context.getResources().getColor(R.color.colorPrimary);
        int bannerTitleColor = tableInfo.isEmpty() || tableInfo.isSelected() ? context.getResources().getColor(R.color.colorAccent) : context.getResources().getColor(R.color.colorPrimary);

        // Occupied, unsynced tables override the background and both colours even when selected.
        // The icons keep the selection-based choice made above.
        if(!tableInfo.isEmpty() && !tableInfo.isSynced()){
            background = context.getResources().getDrawable(R.drawable.table_plan_table_notsync_bg);
            textColor = context.getResources().getColor(R.color.black);
            bannerTitleColor = context.getResources().getColor(R.color.black);
        }

        holder.itemView.setBackground(background);

        if(linearBanner != null){
            linearBanner.setVisibility(bannerVisibility);
        }
        if(imgReceipt != null){
            imgReceipt.setVisibility(orderVisibility);
            imgReceipt.setImageDrawable(receiptIcon);
        }
        if(txtReceiptCount != null){
            txtReceiptCount.setVisibility(orderVisibility);
            txtReceiptCount.setTextColor(textColor);
            txtReceiptCount.setText(String.valueOf(tableInfo.getReceiptIds().size()));
        }
        if(imgClock != null){
            imgClock.setVisibility(bannerVisibility);
            imgClock.setImageDrawable(clockIcon);
        }
        if(txtReceiptTime != null){
            txtReceiptTime.setVisibility(bannerVisibility);
            txtReceiptTime.setTextColor(textColor);
            // Joined as time, a hyphen, then date. A null part appears as the text null, because
            // that is how string concatenation writes null.
            txtReceiptTime.setText(tableInfo.getTime() +"-"+ tableInfo.getDate());
        }
        if(txtEmployeeFullName != null){
            txtEmployeeFullName.setText(tableInfo.getEmployeeName());
            txtEmployeeFullName.setTextColor(textColor);
            txtEmployeeFullName.setVisibility(bannerVisibility);
        }
        if(imgTable != null){
            imgTable.setImageDrawable(tableIcon);
        }
        if(txtTableTitle != null){
            txtTableTitle.setTextColor(bannerTitleColor);
        }
        if(txtTableNo != null){
            txtTableNo.setTextColor(textColor);
            txtTableNo.setText( tableInfo.getTableNo());
        }
        // Text is cleared first so a recycled cell drops an earlier code. Then follow card code and
        // loyalty code are applied, each only when non-empty, so loyalty code wins when both
        // exist.
        if(txtLoyalityCardCode != null){
            txtLoyalityCardCode.setTextColor(textColor);
            txtLoyalityCardCode.setText("");
            if(tableInfo.getFollowCardCode() != null && !tableInfo.getFollowCardCode().isEmpty()){
                txtLoyalityCardCode.setText(tableInfo.getFollowCardCode());
            }
            if( tableInfo.getLoyaltyCode() != null && !tableInfo.getLoyaltyCode().isEmpty()){
                txtLoyalityCardCode.setText(tableInfo.getLoyaltyCode());
            }
            txtLoyalityCardCode.setVisibility(showLoyaltyCode ? View.VISIBLE : View.GONE);
        }
        if(txtExplanation != null){
            txtExplanation.setTextColor(textColor);
            txtExplanation.setText(tableInfo.getExplanation());
            // The || stops as soon as customerId is 0, so the explanation may be null in that
            // case. With any other customerId it must be non-null for the isEmpty call.
            txtExplanation.setVisibility(tableInfo.getCustomerId() == 0 || tableInfo.getExplanation().isEmpty() ? View.GONE : View.VISIBLE);
        }
        if(linearFooter != null){
            linearFooter.setVisibility(bannerVisibility);
        }
        if(txtReceiptTotal != null){
            txtReceiptTotal.setVisibility(bannerVisibility);
            txtReceiptTotal.setTextColor(textColor);
            // Formatted with two decimals in the default locale, so 12.5 becomes 12.50, or 12,50
            // where the locale uses a decimal comma.
            txtReceiptTotal.setText(String.format("%.2f", tableInfo.getTotal()));
        }
        if(imgPerson != null){
            imgPerson.setVisibility(bannerVisibility);
            imgPerson.setImageDrawable(personIcon);
        }
        if(txtGuestCount != null){
            txtGuestCount.setVisibility(bannerVisibility);
            txtGuestCount.setTextColor(textColor);
            txtGuestCount.setText(tableInfo.getGuestCount());
        }
        if(imgPrinted != null){
            imgPrinted.setImageDrawable(printerIcon);
            imgPrinted.setVisibility(tableInfo.isPrinted() ? View.VISIBLE : View.GONE);
        }

        // The type check guards the cast, so the adapter also works under other layout managers. A
        // grow value of 1 lets the cells share any leftover space in the row.
        if(holder.itemView.getLayoutParams() instanceof FlexboxLayoutManager.LayoutParams){
            FlexboxLayoutManager.LayoutParams flexboxLayoutParams = (FlexboxLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            flexboxLayoutParams.setFlexGrow((float) 1.0);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The large layout is inflated first as the default, so mode 0 and any mode other than 1
        // or 2 use the large layout. Passing the parent with attach set to false gives the cell
        // the parent's layout params without adding it to the parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_plan_item_large, parent, false);
        switch (this.mode){
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_plan_item_large, parent, false);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_plan_item_medium, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_plan_item_small, parent, false);
                break;
        }
        // RecyclerView.ViewHolder is abstract, so an anonymous subclass is needed. It holds only
        // the view.
        return new RecyclerView.ViewHolder(view) { @Override public String toString() { return super.toString(); } };
    }
}
