/*
 * Renders order lines as rows of a point-of-sale list, one OrderItem per pos_list_item row, with
 * nested sub-item rows built in code. For each row, getView first picks a background, three text
 * colors and icon drawables from the item's dark flag, serverId and DiscountType code. It then
 * fills quantity, name, explanation, prices and flag icons, each only if the layout contains that
 * view. Sub-items are sorted by rank and rebuilt as new views on every call, so a recycled row
 * never keeps another item's children. Like the other list adapters, it reads the items list it
 * holds directly.
 */
package app.receipt.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import app.common.DiscountType;

import com.beltetor.liverest.R;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class PosItemAdapter extends ArrayAdapter<OrderItem> {

    private Context context;
    public List<OrderItem> items;
    LayoutInflater inflater;

    public PosItemAdapter(Context context, List<OrderItem> items) {
        super(context, R.layout.pos_list_item, items);
        this.context = context;
        this.items = items;
        // Fetched once and reused whenever getView has no recycled row to work with.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public OrderItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @SuppressLint("DefaultLocale")
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        View view;
        // Every visible property below is set on both the inflated and the recycled path, because
        // a recycled row still carries the previous item's background, colors, strikes and icon
        // visibility.
        if (convertView == null) {
            view = inflater.inflate(R.layout.pos_list_item, null);
        } else
            view = convertView;

        OrderItem posItem = getItem(position);

        // The default background is applied first, so a recycled row loses an earlier dark or
        // new-item background unless a check below applies it again.
        view.setBackground(context.getResources().getDrawable(R.drawable.pos_list_item_background));
        // A null entry throws here, before any view is touched.
        Objects.requireNonNull(posItem);
        // Dark takes priority. A negative serverId only gets the new-item background on a light
        // row.
        if (posItem.isDark())
            view.setBackground(context.getResources().getDrawable(R.color.colorAccentLight));
        else if (posItem.getServerId() < 0)
            view.setBackground(context.getResources().getDrawable(R.drawable.pos_list_new_item_background));

        int fontColor, explanationColor, secondColorDark;
        boolean strikeout = false;

        // Dark rows use black text, black explanation and darkBlue secondary color. Light rows use
        // white, colorAccent and blue. Destroy and Return lines replace all three with red just
        // below.
        fontColor = posItem.isDark() ? context.getResources().getColor(R.color.black) : context.getResources().getColor(R.color.white);
        explanationColor = posItem.isDark() ? context.getResources().getColor(R.color.black) : context.getResources().getColor(R.color.colorAccent);
        secondColorDark = posItem.isDark() ? context.getResources().getColor(R.color.darkBlue) : context.getResources().getColor(R.color.blue);

        // Destroy, Return, Free and Complimentary lines get struck-through prices. Only Destroy
        // and Return also turn red, so a Free line keeps the normal colors but shows a strike.
        if (posItem.getType() == DiscountType.Destroy.getCode() || posItem.getType() == DiscountType.Return.getCode() || posItem.isFreeOrComplimentary() || posItem.getType() == DiscountType.Complimentary.getCode()) {
            strikeout = true;
            if (posItem.getType() == DiscountType.Destroy.getCode() || posItem.getType() == DiscountType.Return.getCode()) {
                fontColor = context.getResources().getColor(R.color.red);
                explanationColor = context.getResources().getColor(R.color.red);
                secondColorDark = context.getResources().getColor(R.color.red);
            }
        }

        // Each icon comes in a dark and a light variant chosen by the dark flag. All are loaded
        // even when their icon ends up hidden.
        Drawable margeDrawable = posItem.isDark() ? context.getResources().getDrawable(R.drawable.marged_dark) : context.getResources().getDrawable(R.drawable.marged_light);
        Drawable transferedDrawable = posItem.isDark() ? context.getResources().getDrawable(R.drawable.transfered_dark) : context.getResources().getDrawable(R.drawable.transfered_light);
        Drawable marsDrawable = posItem.isDark() ? context.getResources().getDrawable(R.drawable.mars_dark) : context.getResources().getDrawable(R.drawable.mars_light);
        Drawable readyDrawable = posItem.isDark() ? context.getResources().getDrawable(R.drawable.ready_order_dark) : context.getResources().getDrawable(R.drawable.ready_order_light);
        Drawable giftDrawable = posItem.isDark() ? context.getResources().getDrawable(R.drawable.pos_gift_dark) : context.getResources().getDrawable(R.drawable.pos_gift_light);

        // giftDrawable starts as the gift icon and is swapped by type. For example, a Return line
        // on a light row gets pos_return_light. A type outside these four keeps the gift icon, but
        // imgGift is then hidden.
        if (posItem.getType() == DiscountType.Free.getCode()) {
            giftDrawable = posItem.isDark() ? context.getResources().getDrawable(R.drawable.pos_free_dark) : context.getResources().getDrawable(R.drawable.pos_free_light);
        } else if (posItem.getType() == DiscountType.Complimentary.getCode()) {
            giftDrawable = posItem.isDark() ? context.getResources().getDrawable(R.drawable.pos_gift_dark) : context.getResources().getDrawable(R.drawable.pos_gift_light);
        } else if (posItem.getType() == DiscountType.Return.getCode()) {
            giftDrawable = posItem.isDark() ? context.getResources().getDrawable(R.drawable.pos_return_dark) : context.getResources().getDrawable(R.drawable.pos_return_light);
        } else if (posItem.getType() == DiscountType.Destroy.getCode()) {
            giftDrawable = posItem.isDark() ? context.getResources().getDrawable(R.drawable.pos_delete_dark) : context.getResources().getDrawable(R.drawable.pos_delete_light);
        }

        TextView txtQuantity = view.findViewById(R.id.txtQuantity);
        // Each lookup is null-checked, so a row layout that omits a view just skips that field.
        if (txtQuantity != null) {
            // String.valueOf on a double always shows a fraction, e.g. quantity 2 appears as
            // "2.0", unlike the two-decimal prices.
            txtQuantity.setText(String.valueOf(posItem.getQuantity()));
            txtQuantity.setTextColor(fontColor);
        }

        TextView txtInventoryName = view.findViewById(R.id.txtInventoryName);
        if (txtInventoryName != null) {
            txtInventoryName.setText(posItem.getInventoryName());
            txtInventoryName.setTextColor(fontColor);
        }

        TextView txtExplanation = view.findViewById(R.id.txtExplanation);
        if (txtExplanation != null) {
            txtExplanation.setText(posItem.getExplanation());
            txtExplanation.setTextColor(explanationColor);
            // An empty explanation hides the line so it takes no space. equals needs the item to
            // carry a non-null explanation.
            txtExplanation.setVisibility(posItem.getExplanation().equals("") ? View.GONE : View.VISIBLE);
        }

        TextView txtUnitPrice = view.findViewById(R.id.txtUnitPrice);
        if (txtUnitPrice != null) {
            txtUnitPrice.setText(String.format("%.2f", posItem.getUnitPrice()));
            txtUnitPrice.setTextColor(fontColor);
            // Clearing only the strike flag removes a strike left by the previous item on this
            // view and keeps the other paint flags.
            if (strikeout)
                txtUnitPrice.setPaintFlags(txtUnitPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            else
                txtUnitPrice.setPaintFlags(txtUnitPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            // The unit price is filled, colored and struck, then hidden on every row, so only the
            // total is visible.
            txtUnitPrice.setVisibility(View.GONE);
        }

        ImageView imgMarge = view.findViewById(R.id.imgMarge);
        if (imgMarge != null) {
            // Each flag icon's visibility is set on every call, so a recycled row cannot keep the
            // previous item's icon.
            imgMarge.setVisibility(posItem.isMarged() ? View.VISIBLE : View.GONE);
            imgMarge.setImageDrawable(margeDrawable);
        }

        ImageView imgTransfered = view.findViewById(R.id.imgTransfered);
        if (imgTransfered != null) {
            imgTransfered.setVisibility(posItem.isTransfered() ? View.VISIBLE : View.GONE);
            imgTransfered.setImageDrawable(transferedDrawable);
        }

        ImageView imgGift = view.findViewById(R.id.imgGift);
        if (imgGift != null) {
            // The gift icon shows for exactly the four types that picked a specific drawable
            // above.
            imgGift.setVisibility(posItem.getType() == DiscountType.Free.getCode() || posItem.getType() == DiscountType.Complimentary.getCode() || posItem.getType() == DiscountType.Destroy.getCode() || posItem.getType() == DiscountType.Return.getCode() ? View.VISIBLE : View.GONE);
            imgGift.setImageDrawable(giftDrawable);

        }

        ImageView imgMars = view.findViewById(R.id.imgMars);
        if (imgMars != null) {
            imgMars.setVisibility(posItem.isMars() ? View.VISIBLE : View.GONE);
            imgMars.setImageDrawable(marsDrawable);
        }

        ImageView imgReady = view.findViewById(R.id.imgReady);
        if (imgReady != null) {
            // Follows status == 2, not the item's ready flag.
            imgReady.setVisibility((posItem.getStatus() == 2) ? View.VISIBLE : View.GONE);
            imgReady.setImageDrawable(readyDrawable);

        }

        TextView txtItemTotal = view.findViewById(R.id.txtItemTotal);
        if (txtItemTotal != null) {
            // Two decimals in the default locale, e.g. a total of 7.5 shows as "7.50".
            txtItemTotal.setText(String.format("%.2f", posItem.getTotal()));
            txtItemTotal.setTextColor(fontColor);
            if (strikeout)
                txtItemTotal.setPaintFlags(txtItemTotal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            else
                txtItemTotal.setPaintFlags(txtItemTotal.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        LinearLayout layoutReceiptItems = view.findViewById(R.id.layoutReceiptItems);
        if (layoutReceiptItems != null) {
            // Old sub rows are removed first because this layout is rebuilt on every bind. Without
            // this, a recycled row would stack another item's sub rows under the new ones.
            layoutReceiptItems.removeAllViews();
            layoutReceiptItems.setVisibility(View.GONE);
            // Items with no sub-items leave the layout hidden, which was already set just above.
            if (posItem.subItems.size() > 0) {
                layoutReceiptItems.setVisibility(View.VISIBLE);

                Typeface tf = ResourcesCompat.getFont(context, R.font.opensans_regular);

                int paddingPixel = 5;
                float paddingDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingPixel,
                        context.getResources().getDisplayMetrics());
                // 5 dp becomes pixels through display density, and the cast truncates. At density
                // 2.0 that is 10 px; at 1.5 it is 7.5, cut to 7.
                paddingPixel = (int) paddingDp;

                int width = ViewGroup.LayoutParams.MATCH_PARENT;

                LinearLayout.LayoutParams row_params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);

                // The three weighted columns split the width left after the fixed price column, in
                // weights 0.2 : 1 : 0.3 out of 1.5. That gives quantity about 13%, name about 67%
                // and total 20% of the remainder.
                LinearLayout.LayoutParams itemQuantity_params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                itemQuantity_params.weight = 0.2f;
                itemQuantity_params.gravity = Gravity.CENTER;

                LinearLayout.LayoutParams itemName_params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                itemName_params.weight = 1f;

                LinearLayout.LayoutParams itemTotal_params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                itemTotal_params.weight = 0.3f;
                itemTotal_params.gravity = Gravity.CENTER;

                // 75 dp converted to pixels and truncated. This column keeps a fixed width instead
                // of taking a share by weight.
                LinearLayout.LayoutParams itemPrice_params = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, context.getResources().getDisplayMetrics()), ViewGroup.LayoutParams.MATCH_PARENT);

                // Higher rank first
                Collections.sort(posItem.subItems, (lhs, rhs) -> {
                    // Returning 1 when lhs has the lower rank puts higher ranks first, e.g. ranks
                    // 1, 13, 5 become 13, 5, 1. Ties return 0, and Collections.sort is stable, so
                    // equal ranks keep their list order.
                    if (lhs.getRank() < rhs.getRank()) {
                        return 1;
                    } else if (lhs.getRank() > rhs.getRank()) {
                        return -1;
                    } else {
                        return 0;
                    }
                });

                for (OrderItem subReceiptItem : posItem.subItems) {

                    // Sub rows use blue, or darkBlue on dark rows. Rank 13 rows use green instead.
                    // Neither color turns red under a Destroy or Return parent.
                    int receiptColor = (posItem.isDark()) ? context.getResources().getColor(R.color.darkBlue) : context.getResources().getColor(R.color.blue);
                    if (subReceiptItem.getRank() == 13)
                        receiptColor = (posItem.isDark()) ? context.getResources().getColor(R.color.greenDark) : context.getResources().getColor(R.color.green2);

                    LinearLayout rowLayout = new LinearLayout(context);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);

                    // One row_params instance is shared by every row and by both texts in
                    // nameLayout.
                    layoutReceiptItems.addView(rowLayout, row_params);

                    TextView txtSubQuantity = new TextView(context);
                    txtSubQuantity.setTextSize(10);
                    txtSubQuantity.setTypeface(tf);
                    txtSubQuantity.setInputType(InputType.TYPE_CLASS_NUMBER);
                    txtSubQuantity.setGravity(Gravity.CENTER);
                    txtSubQuantity.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
                    // Same String.valueOf formatting as the parent quantity, so 1 shows as "1.0".
                    txtSubQuantity.setText(String.valueOf(subReceiptItem.getQuantity()));
                    // Builds a bold variant of the opensans typeface just set.
                    txtSubQuantity.setTypeface(txtSubQuantity.getTypeface(), Typeface.BOLD);
                    txtSubQuantity.setTextColor(receiptColor);
                    rowLayout.addView(txtSubQuantity, itemQuantity_params);

                    LinearLayout nameLayout = new LinearLayout(context);
                    nameLayout.setOrientation(LinearLayout.VERTICAL);

                    rowLayout.addView(nameLayout, itemName_params);

                    TextView txtSubInventoryName = new TextView(context);
                    txtSubInventoryName.setTextSize(10);
                    txtSubInventoryName.setTypeface(tf);
                    txtSubInventoryName.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
                    txtSubInventoryName.setMaxLines(2);
                    txtSubInventoryName.setHorizontallyScrolling(false);
                    // The bold variant is taken from the parent row's txtInventoryName typeface,
                    // which replaces the opensans face set on the line before.
                    txtSubInventoryName.setTypeface(txtInventoryName.getTypeface(), Typeface.BOLD);
                    txtSubInventoryName.setTextColor(receiptColor);
                    txtSubInventoryName.setText(subReceiptItem.getInventoryName());
                    nameLayout.addView(txtSubInventoryName, row_params);

                    TextView txtSubNote = new TextView(context);
                    txtSubNote.setTextSize(10);
                    txtSubNote.setTypeface(tf);
                    txtSubNote.setPadding(paddingPixel, 0, paddingPixel, 0);
                    txtSubNote.setMaxLines(2);
                    txtSubNote.setHorizontallyScrolling(false);
                    txtSubNote.setTypeface(txtInventoryName.getTypeface(), Typeface.BOLD);
                    // The note takes the parent's fontColor, not the sub-row color, so it turns
                    // red under Destroy and Return lines and stays white on light rows.
                    txtSubNote.setTextColor(fontColor);
                    txtSubNote.setText(subReceiptItem.getNote());
                    // An empty note is hidden so the name keeps the column to itself. equals needs
                    // a non-null note.
                    if (subReceiptItem.getNote().equals(""))
                        txtSubNote.setVisibility(View.GONE);
                    else
                        txtSubNote.setVisibility(View.VISIBLE);
                    nameLayout.addView(txtSubNote, row_params);

                    LinearLayout priceLayout = new LinearLayout(context);
                    priceLayout.setOrientation(LinearLayout.VERTICAL);
                    // Added between the name column and the total, so the total cell is pushed
                    // past the 75 dp column.
                    rowLayout.addView(priceLayout, itemPrice_params);

                    TextView txtSubTotal = new TextView(context);
                    txtSubTotal.setTextSize(10);
                    txtSubTotal.setTypeface(tf);
                    txtSubTotal.setInputType(InputType.TYPE_CLASS_NUMBER);
                    txtSubTotal.setGravity(Gravity.CENTER);
                    txtSubTotal.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
                    // Unlike the parent's two-decimal total, String.valueOf prints the raw double,
                    // e.g. 7.5 shows as "7.5" and 3 shows as "3.0".
                    txtSubTotal.setText(String.valueOf(subReceiptItem.getTotal()));
                    txtSubTotal.setTypeface(txtSubQuantity.getTypeface(), Typeface.BOLD);
                    txtSubTotal.setTextColor(receiptColor);
                    // Added last, so the sub-item total is the rightmost cell of its row.
                    rowLayout.addView(txtSubTotal, itemTotal_params);

                }

            }
        }

        // The same view object goes back to the list, so it can be recycled for a later position.
        return view;
    }

}
