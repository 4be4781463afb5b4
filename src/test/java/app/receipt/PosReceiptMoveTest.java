package app.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.database.model.entities.Erp_PosTransferDetail;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import app.common.ReceiptOperation;

/** Moving the receipt or chosen lines to another table, and sending lines to the kitchen (mars). */
public class PosReceiptMoveTest extends ReceiptJobBase {
    @Before
    public void openReceiptOnTable1() {
        serverReceipt(5001, 101, 2001, 2, 30);
    }

    @Test
    public void wholeReceiptMovesToTheTappedTable() {
        main = loginAndOpenMain("1234");
        menu(reopen("1"), ReceiptOperation.ReceiptMove);
        tapTable("2");
        Erp_Pos moved = storedPos();
        assertEquals(102, moved.getTableId());
        assertEquals(false, moved.getIsSync());
        Erp_PosTransferDetail detail = Erp_PosTransferDetail.listAll(Erp_PosTransferDetail.class).get(0);
        assertEquals(1, detail.getTransferType());
        assertEquals(101, detail.getOldTableId());
        assertEquals(102, detail.getNewTableId());
    }

    @Test
    public void moveToTheSameTableIsRefused() {
        main = loginAndOpenMain("1234");
        menu(reopen("1"), ReceiptOperation.ReceiptMove);
        tapTable("1");
        assertEquals(main.getString(R.string.transferWarning), latestMessage());
        assertEquals(101, storedPos().getTableId());
        assertEquals(0, Erp_PosTransferDetail.count(Erp_PosTransferDetail.class));
    }

    @Test
    public void chosenQuantityOfALineMovesToAnotherTable() {
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = reopen("1");
        selectLine(receipt, 0);
        menu(receipt, ReceiptOperation.Move);
        TransferReceiptItemFragment transfer = dialog("transferReceiptItemFragment");
        findButton(transfer.getDialog().findViewById(R.id.LayoutRecipeItem), "-").performClick();
        transfer.getDialog().findViewById(R.id.btnOkey).performClick();
        receipt = newReceipt("2");
        assertEquals(1, receipt.lines.size());
        save(receipt);
        List<Erp_InventoryReceiptItem> items = storedItems();
        assertEquals(2, items.size());
        assertEquals(1, items.get(0).getQuantity(), 0.001);
        assertEquals(1, items.get(1).getQuantity(), 0.001);
        assertEquals(2001, items.get(1).getInventoryId());
        Erp_Pos target = Erp_Pos.find(Erp_Pos.class, "TABLE_ID=?", "102").get(0);
        assertEquals(target.getRecId(), Erp_PosTransferDetail.listAll(Erp_PosTransferDetail.class).get(0).getNewPosReceiptId());
        assertEquals(2, Erp_PosTransferDetail.listAll(Erp_PosTransferDetail.class).get(0).getTransferType());
    }

    @Test
    public void marsOnALineChecksItForTheKitchen() {
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = reopen("1");
        selectLine(receipt, 0);
        menu(receipt, ReceiptOperation.Mars);
        save(receipt);
        assertTrue(storedItems().get(0).getIsChecked());
    }

    @Test
    public void groupMarsChecksTheLinesOfTheChosenAttributeGroup() {
        server.getData().getAsJsonArray("InventoryAttribute").add(JsonParser.parseString("{\"r\":3,\"aic\":\"A3\",\"ain\":\"Cold drinks\","
                + "\"aid\":600,\"i\":2001,\"ic\":\"INV2001\",\"in\":\"Ayran\",\"ex\":\"\",\"s\":\"\",\"c\":\"\",\"g\":2,\"u\":1,\"vr\":10,\"ua\":\"2024-01-01T00:00:00\"}"));
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = reopen("1");
        menu(receipt, ReceiptOperation.GroupMars);
        GroupMarsFragment groups = dialog("groupMarsFragment");
        findButton(groups.getDialog().findViewById(R.id.LayoutAttributeItem), "Cold drinks").performClick();
        groups.getDialog().findViewById(R.id.btnOkey).performClick();
        save(receipt);
        assertTrue(storedItems().get(0).getIsChecked());
    }

    private static Button findButton(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
