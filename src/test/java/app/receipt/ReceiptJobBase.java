package app.receipt;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.beltetor.liverest.AppTestBase;
import com.beltetor.liverest.R;
import com.beltetor.liverest.activities.MainActivity;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.function.Predicate;

import app.common.ReceiptOperation;
import app.receipt.model.MenuItemAdapter;
import app.receipt.model.TableInfo;

/** Opens receipts from the table plan as the app does and drives the receipt screen's menus and dialogs.
 *  Robolectric's default TabHost shadow adds no tab views, so the receipt's tab animation would find none;
 *  the two empty shadows below let the real TabHost run, as on a device. */
@Config(shadows = {ReceiptJobBase.RealTabHost.class, ReceiptJobBase.RealTabSpec.class})
abstract class ReceiptJobBase extends AppTestBase {
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    protected MainActivity main;

    protected Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the tile of the table with that code in the table plan on screen. */
    protected void tapTable(String code) {
        TablePlanFragment plan = (TablePlanFragment) screen();
        waitFor(() -> plan.adapter != null && indexOf(plan, code) >= 0);
        int index = indexOf(plan, code);
        tap(plan.recyclerView, index);
    }

    private static int indexOf(TablePlanFragment plan, String code) {
        for (int i = 0; i < plan.adapter.tables.size(); i++) {
            TableInfo table = plan.adapter.tables.get(i);
            if (code.equals(table.getTableNo())) return i;
        }
        return -1;
    }

    /** A finger tap on the item at that position of a recycler. */
    protected static void tap(RecyclerView recycler, int position) {
        recycler.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View child = recycler.getLayoutManager().findViewByPosition(position);
        assertNotNull("no view at " + position, child);
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an empty table, types the guest count into the pax dialog and returns the new receipt screen. */
    protected PosReceiptFragment openNewReceipt(String table, int pax) {
        tapTable(table);
        PaxDialogFragment paxDialog = dialog("paxFragment");
        ((EditText) paxDialog.getDialog().findViewById(R.id.txtPax)).setText(String.valueOf(pax));
        paxDialog.getDialog().findViewById(R.id.btnOkey).performClick();
        waitFor(() -> screen() instanceof PosReceiptFragment && screen().getView() != null);
        return (PosReceiptFragment) screen();
    }

    @SuppressWarnings("unchecked")
    protected <T extends DialogFragment> T dialog(String tag) {
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the menu item with that caption in the receipt's menu grid and waits for its line. */
    protected void addItem(PosReceiptFragment receipt, String caption) {
        int before = receipt.receiptItems.size();
        RecyclerView grid = receipt.getView().findViewById(R.id.flexMenuItem);
        int index = indexOf((MenuItemAdapter) grid.getAdapter(), caption);
        for (int i = 0; index < 0 && i < receipt.footerLayout.getChildCount(); i++) {
            receipt.footerLayout.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            index = indexOf((MenuItemAdapter) grid.getAdapter(), caption);
        }
        tap(grid, index);
        waitFor(() -> receipt.receiptItems.size() > before);
    }

    private static int indexOf(MenuItemAdapter menu, String caption) {
        for (int i = 0; i < menu.items.size(); i++) {
            if (caption.equals(menu.items.get(i).getMenuCaption())) return i;
        }
        return -1;
    }

    /** Taps the receipt line at that position, highlighting it. */
    protected static void selectLine(PosReceiptFragment receipt, int position) {
        ListView list = receipt.getView().findViewById(R.id.lvListView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the action menu (btnTransaction) and taps its item with that id; false when it is not offered. */
    protected static boolean menu(PosReceiptFragment receipt, ReceiptOperation operation) {
        receipt.getView().findViewById(R.id.btnTransaction).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(operation.getCode());
        if (item == null) return false;
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Taps a button of the latest alert dialog and returns its message. */
    protected static String answer(int button) {
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(alert).getMessage());
        if (button != 0) alert.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    protected static String latestMessage() {
        return answer(0);
    }

    protected static final int YES = DialogInterface.BUTTON_POSITIVE;

    protected static <T> boolean any(Iterable<T> rows, Predicate<T> test) {
        for (T row : rows) if (test.test(row)) return true;
        return false;
    }
}
