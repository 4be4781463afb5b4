package app.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;

import org.junit.Test;

import java.util.List;

import app.common.DiscountType;
import app.common.ReceiptOperation;

/** Receipt-wide free / complimentary and line complimentary, return and destroy, each with its way back. */
public class PosReceiptChangeTest extends ReceiptJobBase {
    private static final int NONE = DiscountType.None.getCode(), FREE = DiscountType.Free.getCode(),
            COMPLIMENTARY = DiscountType.Complimentary.getCode(), DESTROY = DiscountType.Destroy.getCode(), RETURN = DiscountType.Return.getCode();

    @Test
    public void freeReceiptIsConfirmedStoredAndTurnedBack() {
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = newReceipt("1", "Adana Kebab");
        menu(receipt, ReceiptOperation.ReceiptFree);
        assertEquals(main.getString(R.string.receiptFreeQuestion), answer(YES));
        save(receipt);
        assertEquals(FREE, storedPos().getComplimentaryType());
        assertEquals(0, storedPos().getGrandTotal(), 0.001);
        assertTrue(storedItems().get(0).getIsFree());

        receipt = reopen("1");
        menu(receipt, ReceiptOperation.ReceiptFree);
        assertEquals(main.getString(R.string.receiptNormalQuestion), answer(YES));
        save(receipt);
        assertEquals(NONE, storedPos().getComplimentaryType());
        assertEquals(250, storedPos().getGrandTotal(), 0.001);
        assertFalse(storedItems().get(0).getIsFree());
        assertEquals(NONE, storedItems().get(0).getComplimentaryType());
    }

    @Test
    public void complimentaryReceiptIsConfirmedStoredAndTurnedBack() {
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = newReceipt("1", "Adana Kebab");
        menu(receipt, ReceiptOperation.ReceiptComplimentary);
        assertEquals(main.getString(R.string.receiptComplimentaryQuestion), answer(YES));
        save(receipt);
        assertEquals(COMPLIMENTARY, storedPos().getComplimentaryType());
        assertTrue(storedItems().get(0).getIsComplimentary());
        assertEquals(0, storedPos().getGrandTotal(), 0.001);

        receipt = reopen("1");
        menu(receipt, ReceiptOperation.ReceiptComplimentary);
        assertEquals(main.getString(R.string.receiptNormalQuestion), answer(YES));
        save(receipt);
        assertEquals(NONE, storedPos().getComplimentaryType());
        assertFalse(storedItems().get(0).getIsComplimentary());
        assertEquals(250, storedPos().getGrandTotal(), 0.001);
    }

    @Test
    public void employeeWithoutTheRightsIsRefusedComplimentaryAndDestroy() {
        serverReceipt(5001, 101, 2001, 1, 30);
        main = loginAndOpenMain("5678");
        PosReceiptFragment receipt = reopen("1");
        menu(receipt, ReceiptOperation.ReceiptComplimentary);
        assertEquals(main.getString(R.string.ComplimentaryException), answer(YES));
        selectLine(receipt, 0);
        menu(receipt, ReceiptOperation.Destroy);
        assertEquals(main.getString(R.string.ProcessRightException), answer(YES));
        assertEquals(NONE, receipt.pos.getComplimentaryType());
        assertEquals(NONE, receipt.receiptItems.get(0).getComplimentaryType());
    }

    @Test
    public void lineComplimentaryTakesAnExplanationFromTheParameterAndIsUndone() {
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = newReceipt("1", "Adana Kebab", "Ayran");
        selectLine(receipt, 0);
        menu(receipt, ReceiptOperation.Complimentary);
        explain("Customer complaint");
        save(receipt);
        Erp_InventoryReceiptItem kebab = storedItems().get(0);
        assertEquals(COMPLIMENTARY, kebab.getComplimentaryType());
        assertEquals("Customer complaint", kebab.getExplanation());
        assertEquals(30, storedPos().getGrandTotal(), 0.001);

        receipt = reopen("1");
        selectLine(receipt, 0);
        menu(receipt, ReceiptOperation.Complimentary);
        explain(null);
        save(receipt);
        assertEquals(NONE, storedItems().get(0).getComplimentaryType());
        assertEquals(280, storedPos().getGrandTotal(), 0.001);
    }

    @Test
    public void lineReturnAddsAReturnLineAndIsUndone() {
        serverReceipt(5001, 101, 2001, 1, 30);
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = reopen("1");
        selectLine(receipt, 0);
        menu(receipt, ReceiptOperation.Return);
        explain("Wrong order");
        save(receipt);
        List<Erp_InventoryReceiptItem> items = storedItems();
        assertEquals(2, items.size());
        assertEquals(1, items.get(0).getReturnedQuantity(), 0.001);
        assertEquals(RETURN, items.get(1).getComplimentaryType());
        assertEquals(5003, items.get(1).getReturnReceiptItemIdP());
        assertEquals("Wrong order", items.get(1).getExplanation());
        assertEquals(0, storedPos().getGrandTotal(), 0.001);

        receipt = reopen("1");
        selectLine(receipt, 1);
        menu(receipt, ReceiptOperation.Return);
        assertEquals(main.getString(R.string.returnCancelExplanation), answer(YES));
        save(receipt);
        items = storedItems();
        assertEquals(0, items.get(0).getReturnedQuantity(), 0.001);
        assertTrue(items.get(1).getIsDelete());
        assertEquals(30, storedPos().getGrandTotal(), 0.001);
    }

    @Test
    public void lineDestroyMarksTheLineAndIsUndone() {
        serverReceipt(5001, 101, 2001, 1, 30);
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = reopen("1");
        selectLine(receipt, 0);
        menu(receipt, ReceiptOperation.Destroy);
        explain("Wrong order");
        save(receipt);
        Erp_InventoryReceiptItem ayran = storedItems().get(0);
        assertEquals(DESTROY, ayran.getComplimentaryType());
        assertTrue(ayran.getIsDestruction());
        assertEquals(0, storedPos().getGrandTotal(), 0.001);

        receipt = reopen("1");
        selectLine(receipt, 0);
        menu(receipt, ReceiptOperation.Destroy);
        assertEquals(main.getString(R.string.destructionCancelExplanation), answer(YES));
        save(receipt);
        ayran = storedItems().get(0);
        assertEquals(NONE, ayran.getComplimentaryType());
        assertFalse(ayran.getIsDestruction());
        assertEquals(30, storedPos().getGrandTotal(), 0.001);
    }
}
