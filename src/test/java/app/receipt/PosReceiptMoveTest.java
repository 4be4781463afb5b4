/*
 * Tests moving a whole receipt or part of a line to another table, and marking lines for the
 * kitchen one at a time or by attribute group. Every test starts from a saved receipt on table 1
 * holding two units at 30, reopens it and drives the receipt menu. Moves are checked through the
 * stored receipts and the transfer record they write.
 */
package app.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.database.model.entities.Erp_PosTransferDetail;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import app.common.ReceiptOperation;

/** Moving the receipt or chosen lines to another table; sending lines to the kitchen (mars), one by one or by group. */
public class PosReceiptMoveTest extends ReceiptJobBase {
    /**
     * Runs before each test, so reopen("1") always finds this receipt.
     */
    @Before
    public void twoAyranOnTable1() {
        serverReceipt(5001, 101, 2001, 2, 30);
    }

    /**
     * First stored transfer record; the moving tests expect it to be the only one.
     */
    private static Erp_PosTransferDetail transfer() {
        return Erp_PosTransferDetail.listAll(Erp_PosTransferDetail.class).get(0);
    }

    @Test
    public void wholeReceiptMovesToTheTappedTable() {
        main = loginAndOpenMain("1234");
        // Tapping table 2 finishes the move; the plan shown afterwards has table 1 empty and table
        // 2 taken.
        menu(reopen("1"), ReceiptOperation.ReceiptMove);
        tapTable("2");
        TablePlanFragment plan = (TablePlanFragment) screen();
        assertTrue(plan.adapter.tables.get(0).isEmpty());
        assertFalse(plan.adapter.tables.get(1).isEmpty());
        // The receipt now points at table 102 and is left unsynced, and the transfer records type
        // 1 with the old and new tables.
        assertEquals(102, storedPos().getTableId());
        assertEquals(false, storedPos().getIsSync());
        assertEquals(1, transfer().getTransferType());
        assertEquals(101, transfer().getOldTableId());
        assertEquals(102, transfer().getNewTableId());
    }

    @Test
    public void moveToTheSameTableIsRefused() {
        main = loginAndOpenMain("1234");
        menu(reopen("1"), ReceiptOperation.ReceiptMove);
        tapTable("1");
        // Tapping the receipt's own table only shows the warning: the table stays 101 and no
        // transfer is written.
        assertEquals(main.getString(R.string.transferWarning), answer(0));
        assertEquals(101, storedPos().getTableId());
        assertEquals(0, Erp_PosTransferDetail.count(Erp_PosTransferDetail.class));
    }

    @Test
    public void chosenQuantityOfALineMovesToANewReceiptOnAnotherTable() {
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = reopen("1");
        selectLine(receipt, 0);
        menu(receipt, ReceiptOperation.Move);
        // Choosing minus leaves one of the two units to move, and a new receipt on table 2 takes
        // it on save.
        choose("transferReceiptItemFragment", "-");
        receipt = newReceipt("2");
        save(receipt);
        List<Erp_InventoryReceiptItem> items = storedItems();
        // Each table ends with one unit at 30: the source line drops to 1 and 30, the new line on
        // table 102 has the same inventory id, and the transfer is type 2 and points at the new
        // receipt.
        assertEquals(1, items.get(0).getQuantity(), 0.001);
        assertEquals(30, items.get(0).getItemTotal(), 0.001);
        assertEquals(30, Erp_Pos.find(Erp_Pos.class, "TABLE_ID=?", "101").get(0).getGrandTotal(), 0.001);
        assertEquals(2001, items.get(1).getInventoryId());
        assertEquals(1, items.get(1).getQuantity(), 0.001);
        assertEquals(30, items.get(1).getItemTotal(), 0.001);
        Erp_Pos target = Erp_Pos.find(Erp_Pos.class, "TABLE_ID=?", "102").get(0);
        assertEquals(30, target.getGrandTotal(), 0.001);
        assertEquals(2, transfer().getTransferType());
        assertEquals(target.getRecId(), transfer().getNewPosReceiptId());
    }

    @Test
    public void marsOnALineChecksItForTheKitchen() {
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = reopen("1");
        selectLine(receipt, 0);
        // Mars on the selected line marks it checked once the receipt is saved.
        menu(receipt, ReceiptOperation.Mars);
        save(receipt);
        assertTrue(storedItems().get(0).getIsChecked());
    }

    @Test
    public void groupMarsChecksTheLinesOfTheChosenAttributeGroup() {
        // Before logging in, adds an attribute row that puts the Ayran item 2001 in the Cold
        // drinks group, so that picking that group marks the seeded Ayran line.
        server.getData().getAsJsonArray("InventoryAttribute").add(JsonParser.parseString("{\"r\":3,\"aic\":\"A3\",\"ain\":\"Cold drinks\","
                + "\"aid\":600,\"i\":2001,\"ic\":\"INV2001\",\"in\":\"Ayran\",\"ex\":\"\",\"s\":\"\",\"c\":\"\",\"g\":2,\"u\":1,\"vr\":10,\"ua\":\"2024-01-01T00:00:00\"}"));
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = reopen("1");
        menu(receipt, ReceiptOperation.GroupMars);
        choose("groupMarsFragment", "Cold drinks");
        save(receipt);
        assertTrue(storedItems().get(0).getIsChecked());
    }
}
