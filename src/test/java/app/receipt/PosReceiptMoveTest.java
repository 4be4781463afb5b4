package app.receipt;

import static org.junit.Assert.assertEquals;

import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_Pos;

import org.junit.Test;

import java.util.List;

public class PosReceiptMoveTest extends ReceiptJobBase {
    @Test
    public void probe() {
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = openNewReceipt("1", 2);
        System.out.println("DBG tabs=" + receipt.tabHost.getTabWidget().getChildCount() + " tabCount=" + receipt.tabHost.getTabWidget().getTabCount() + " same=" + (receipt.tabHost == receipt.getView().findViewById(R.id.tabHost)) + " w=" + receipt.getView().getWidth());
        addItem(receipt, "Adana Kebab");
        receipt.getView().findViewById(R.id.pos_accept).performClick();
        waitFor(() -> Erp_Pos.listAll(Erp_Pos.class).size() == 1);
        List<Erp_Pos> all = Erp_Pos.listAll(Erp_Pos.class);
        assertEquals(101, all.get(0).getTableId());
        List<Erp_InventoryReceiptItem> items = Erp_InventoryReceiptItem.listAll(Erp_InventoryReceiptItem.class);
        assertEquals(1, items.size());
        assertEquals(250, items.get(0).getItemTotal(), 0.001);
    }
}
