/*
 * Tests the set-menu detail operation on a receipt line. A menu row in the fake server's data is
 * changed before login. A set menu is then added through its choice dialog, and the choice is
 * swapped afterwards through the line's operation menu. The approve button caption, which carries
 * the receipt total, is polled as the sign that each update has been applied. The last check
 * builds the line's row view and inspects the paint flags of its total text.
 */
package app.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_MenuItem;
import com.google.gson.JsonElement;

import org.junit.Test;

import app.common.ReceiptOperation;
import app.receipt.model.MenuItemAdapter;

/** Set-menu detail (ReceiptItemUpdateTask) and the receipt lines (PosItemAdapter). */
public class ReceiptItemTasksTest extends ReceiptJobBase {
    /**
     * The receipt screen under test. The test assigns it after navigating, and tapItem and total
     * read it.
     */
    PosReceiptFragment prf;

    /**
     * Keeps the last grid position whose caption matches. If nothing matches, touch is called with
     * -1.
     */
    void tapItem(String caption) {
        RecyclerView grid = prf.getView().findViewById(R.id.flexMenuItem);
        int index = -1;
        for (int i = 0; i < ((MenuItemAdapter) grid.getAdapter()).items.size(); i++) {
            Erp_MenuItem item = ((MenuItemAdapter) grid.getAdapter()).items.get(i);
            if (caption.equals(item.getMenuCaption())) index = i;
        }
        touch(grid, index, 0);
    }

    void total(double total) {
        // Expected caption is approve followed by the total with two decimals, formatted in the
        // default locale. For example, 305 gives " (305.00)".
        String shown = main.getString(R.string.approve) + " (" + String.format("%.2f", total) + ")";
        // Polls, advancing the looper 100 ms per round, because the caption changes only after
        // queued work has run.
        waitFor(() -> {
            settle(100);
            return ((Button) prf.getView().findViewById(R.id.pos_accept)).getText().toString().equals(shown);
        });
    }

    /** The + button of that row of the set-menu dialog, then OK. */
    void pick(String tag, int row) {
        DialogFragment menu = dialog(tag);
        // withText returns every "+" view in layout order, so row picks the row-th choice of the
        // dialog.
        withText(menu.getDialog().findViewById(R.id.LayoutRecipeItem), "+").get(row).performClick();
        settle(0);
        menu.getDialog().findViewById(R.id.btnOkey).performClick();
        settle(0);
    }

    @Test
    public void setMenuDetailSwappingAPricedChoiceForAFreeOneTakesThePriceOffTheLine() {
        for (JsonElement menu : server.getData().getAsJsonArray("Menu")) {
            // Sets up to 5 on the third entry of the ri array of menu row 13. This must happen
            // before loginAndOpenMain, which downloads the server data.
            if (menu.getAsJsonObject().get("r").getAsLong() == 13) menu.getAsJsonObject().getAsJsonArray("ri").get(2).getAsJsonObject().addProperty("up", 5);
        }
        main = loginAndOpenMain("1234");
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                new PosReceiptFragment(0, "Table 2", 102, 2, 100), "PosFragment").addToBackStack("PosFragment").commit();
        settle(0);
        prf = (PosReceiptFragment) screen();
        // Adding a set menu opens its choice dialog under the tag setMenuFragment, which pick then
        // drives.
        tapItem("Lunch Menu");
        pick("setMenuFragment", 2);
        // 305 here and 300 after the swap: the 5 added above appears in the total only while that
        // choice is picked.
        total(305);

        // selectLine first waits for the adding work to end, since that work clears the selection
        // when it finishes.
        selectLine(prf, 0);
        menu(prf, ReceiptOperation.SetMenuDetail);
        pick("setMenuFragment", 1);
        total(300);
        // The unit price and the line total are both 300, so the line holds one portion and only
        // the price changed.
        assertEquals(300, prf.lines.get(0).getUnitPrice(), 0.001);
        assertEquals(300, prf.lines.get(0).getTotal(), 0.001);

        ListView list = prf.getView().findViewById(R.id.lvListView);
        TextView lineTotal = list.getAdapter().getView(0, null, list).findViewById(R.id.txtItemTotal);
        // The row's total text must keep anti-aliasing switched on in its paint flags.
        assertTrue((lineTotal.getPaintFlags() & Paint.ANTI_ALIAS_FLAG) != 0);
    }
}
