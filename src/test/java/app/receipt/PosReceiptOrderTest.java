package app.receipt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltetor.liverest.AppTestBase;
import com.beltetor.liverest.R;
import com.beltetor.liverest.activities.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.time.Duration;

import app.receipt.model.TablePlanAdapter;

@Config(shadows = {PosReceiptOrderTest.RealTabHost.class, PosReceiptOrderTest.RealTabSpec.class})
public class PosReceiptOrderTest extends AppTestBase {
    /** Robolectric's own TabHost shadow keeps the tab indicators out of the TabWidget; this one lets the real TabHost run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    MainActivity main;

    Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void tap(RecyclerView rv, int position, boolean longPress) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View child = rv.getLayoutManager().findViewByPosition(position);
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    <T extends DialogFragment> T dialog(String tag) {
        FragmentManager fm = main.getSupportFragmentManager();
        waitFor(() -> fm.findFragmentByTag(tag) instanceof DialogFragment && ((DialogFragment) fm.findFragmentByTag(tag)).getDialog() != null
                && ((DialogFragment) fm.findFragmentByTag(tag)).getDialog().isShowing());
        return (T) fm.findFragmentByTag(tag);
    }

    static void click(DialogFragment d, int id) {
        ((Button) d.getDialog().findViewById(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void explore() {
        main = loginAndOpenMain("1234");
        TablePlanFragment plan = (TablePlanFragment) content();
        RecyclerView rv = plan.getView().findViewById(R.id.flex_box);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        TablePlanAdapter a = (TablePlanAdapter) rv.getAdapter();
        int pos = 0;
        for (int i = 0; i < a.tables.size(); i++) if (a.tables.get(i).getTableNo().equals("1")) pos = i;
        tap(rv, pos, false);
        PaxDialogFragment pax = dialog("paxFragment");
        ((EditText) pax.getDialog().findViewById(R.id.txtPax)).setText("2");
        click(pax, R.id.btnOkey);
        waitFor(() -> content() instanceof PosReceiptFragment);
        PosReceiptFragment prf = (PosReceiptFragment) content();
        RecyclerView grid = prf.getView().findViewById(R.id.flexMenuItem);
        System.out.println("GRID " + grid.getAdapter().getItemCount() + " children " + grid.getChildCount());
        System.out.println("TABS " + prf.tabHost.getTabWidget().getChildCount() + " " + prf.tabHost.getTabWidget().getTabCount()+ " " + prf.tabHost.getTabWidget());
        tap(grid, 0, false);
        waitFor(() -> prf.lines.size() == 1);
        System.out.println("TABS2 " + prf.tabHost + " " + prf.isAdded());
        tap(grid, 0, false);
        waitFor(() -> prf.lines.get(0).getCost() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ACCEPT " + ((Button) prf.getView().findViewById(R.id.pos_accept)).getText());
        tap(grid, 0, true);
        QuantityFragment2 q = dialog("quantityFragment");
        click(q, R.id.btnHalf);
        waitFor(() -> prf.lines.size() == 2);
        tap(grid, 1, false);
        SetMenuFragment sm = dialog("setMenuFragment");
        System.out.println("SETMENU " + sm.getDialog().findViewById(R.id.LayoutRecipeItem));
        click(sm, R.id.btnOkey);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("LINES " + prf.lines.size());
        assertEquals(2, prf.lines.size());
    }
}
