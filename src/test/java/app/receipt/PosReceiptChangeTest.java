/*
 * Tests that a receipt can be made free or complimentary, that one line can be made complimentary,
 * returned or destroyed, and that each change can be taken back. Each test seeds or builds a
 * receipt, drives the receipt screen through the base class helpers, saves, and checks the stored
 * receipt and its items. The undo half always reopens the saved receipt first, so it works on what
 * was stored and not on the screen's own state. The kebab costs 250 and the second item 30, which
 * gives the totals traced below.
 */
package app.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;

import org.junit.Test;

import java.util.List;
import java.util.function.Predicate;

import app.common.DiscountType;
import app.common.ReceiptOperation;

/** Free and complimentary receipts; complimentary, return and destroy of a line; each with its way back. */
public class PosReceiptChangeTest extends ReceiptJobBase {
    /**
     * Codes compared against the complimentary type of both the receipt and its items; None is
     * what every undo must restore on both.
     */
    private static final int NONE = DiscountType.None.getCode(), COMPLIMENTARY = DiscountType.Complimentary.getCode();

    /**
     * Shared by the free and complimentary receipt tests: applies the operation to a one-kebab
     * receipt, checks it, then applies the same operation to the reopened receipt to turn it back.
     * marked reads the per-item flag that the operation sets, so one body covers both kinds.
     */
    private void toggleReceipt(ReceiptOperation operation, int question, int type, Predicate<Erp_InventoryReceiptItem> marked) {
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = newReceipt("1", "Adana Kebab");
        menu(receipt, operation);
        // The question shown must be the one passed in, and it is answered YES to apply the
        // change.
        assertEquals(main.getString(question), answer(YES));
        save(receipt);
        // After saving, the receipt carries the given type, its only line is flagged, and the 250
        // total drops to 0.
        assertEquals(type, storedPos().getComplimentaryType());
        assertTrue(marked.test(storedItems().get(0)));
        assertEquals(0, storedPos().getGrandTotal(), 0.001);
        receipt = reopen("1");
        // The same menu entry on a receipt already changed asks the normal-receipt question
        // instead, so the entry works as a toggle.
        menu(receipt, operation);
        assertEquals(main.getString(R.string.receiptNormalQuestion), answer(YES));
        save(receipt);
        assertEquals(NONE, storedPos().getComplimentaryType());
        assertEquals(NONE, storedItems().get(0).getComplimentaryType());
        assertFalse(marked.test(storedItems().get(0)));
        // Undo restores None on the receipt and on the line, clears the flag and brings back the
        // full 250.
        assertEquals(250, storedPos().getGrandTotal(), 0.001);
    }

    @Test
    public void freeReceiptIsConfirmedAndTurnedBack() {
        toggleReceipt(ReceiptOperation.ReceiptFree, R.string.receiptFreeQuestion, DiscountType.Free.getCode(), Erp_InventoryReceiptItem::getIsFree);
    }

    @Test
    public void complimentaryReceiptIsConfirmedAndTurnedBack() {
        toggleReceipt(ReceiptOperation.ReceiptComplimentary, R.string.receiptComplimentaryQuestion, COMPLIMENTARY,
                Erp_InventoryReceiptItem::getIsComplimentary);
    }

    @Test
    public void employeeWithoutTheRightsIsRefusedComplimentaryAndDestroy() {
        // Seeds one unit at 30 on table 1, so there is a saved receipt to reopen.
        serverReceipt(5001, 101, 2001, 1, 30);
        // Logs in with 5678, whose employee lacks both rights, unlike the 1234 login used in the
        // other tests.
        main = loginAndOpenMain("5678");
        PosReceiptFragment receipt = reopen("1");
        menu(receipt, ReceiptOperation.ReceiptComplimentary);
        // Both refusals appear only as messages, and since nothing is saved, the screen's own
        // receipt and line are checked to still be None.
        assertEquals(main.getString(R.string.ComplimentaryException), answer(YES));
        selectLine(receipt, 0);
        menu(receipt, ReceiptOperation.Destroy);
        assertEquals(main.getString(R.string.ProcessRightException), answer(YES));
        assertEquals(NONE, receipt.pos.getComplimentaryType());
        assertEquals(NONE, receipt.receiptItems.get(0).getComplimentaryType());
    }

    @Test
    public void lineComplimentaryTakesAReasonFromTheParameterAndIsUndone() {
        main = loginAndOpenMain("1234");
        // Kebab 250 plus Ayran 30 give 280; making the kebab line complimentary leaves only the
        // Ayran's 30.
        PosReceiptFragment receipt = newReceipt("1", "Adana Kebab", "Ayran");
        selectLine(receipt, 0);
        menu(receipt, ReceiptOperation.Complimentary);
        // The reason picked in the explanation dialog is stored on the line as its explanation.
        choose("explanationFragment", "Customer complaint");
        save(receipt);
        Erp_InventoryReceiptItem kebab = storedItems().get(0);
        assertEquals(COMPLIMENTARY, kebab.getComplimentaryType());
        assertEquals("Customer complaint", kebab.getExplanation());
        assertEquals(30, storedPos().getGrandTotal(), 0.001);

        receipt = reopen("1");
        selectLine(receipt, 0);
        menu(receipt, ReceiptOperation.Complimentary);
        // Repeating the operation on the complimentary line and closing the dialog with no reason
        // undoes it, which brings back 280.
        choose("explanationFragment", null);
        save(receipt);
        assertEquals(NONE, storedItems().get(0).getComplimentaryType());
        assertEquals(280, storedPos().getGrandTotal(), 0.001);
    }

    @Test
    public void partOfALineIsReturnedOnAReturnLineOfItsOwnTotalAndIsUndone() {
        // Seeds one line of three units at 30, a line total of 90.
        serverReceipt(5001, 101, 2001, 3, 30);
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = reopen("1");
        selectLine(receipt, 0);
        menu(receipt, ReceiptOperation.Return);
        // One tap on minus in the return dialog lowers the quantity from three to two before the
        // reason is chosen.
        withText(dialog("explanationFragment").getDialog().findViewById(android.R.id.content), "-").get(0).performClick();
        choose("explanationFragment", "Wrong order");
        // The return adds a pending line at index 1; cancelling that line before saving must give
        // the source line back its 90.
        selectLine(receipt, 1);
        menu(receipt, ReceiptOperation.Cancel);
        assertEquals(90, receipt.lines.get(0).getTotal(), 0.001);
        selectLine(receipt, 0);
        // The return is done again so that the saved state holds it.
        menu(receipt, ReceiptOperation.Return);
        withText(dialog("explanationFragment").getDialog().findViewById(android.R.id.content), "-").get(0).performClick();
        choose("explanationFragment", "Wrong order");
        save(receipt);
        List<Erp_InventoryReceiptItem> items = storedItems();
        // Saved result: two of the three units are returned on a separate line that points back
        // through return item id 5003, carries the reason and totals 2 × 30 = 60, so the receipt
        // keeps 90 − 60 = 30.
        assertEquals(2, items.get(0).getReturnedQuantity(), 0.001);
        assertEquals(DiscountType.Return.getCode(), items.get(1).getComplimentaryType());
        assertEquals(5003, items.get(1).getReturnReceiptItemIdP());
        assertEquals("Wrong order", items.get(1).getExplanation());
        assertEquals(60, items.get(1).getItemTotal(), 0.001);
        assertEquals(30, storedPos().getGrandTotal(), 0.001);

        receipt = reopen("1");
        // Undo is started from the return line and asks for confirmation; afterwards the source's
        // returned quantity is 0 again, the return line is marked deleted, and the total is back
        // to 90.
        selectLine(receipt, 1);
        menu(receipt, ReceiptOperation.Return);
        assertEquals(main.getString(R.string.returnCancelExplanation), answer(YES));
        save(receipt);
        items = storedItems();
        assertEquals(0, items.get(0).getReturnedQuantity(), 0.001);
        assertTrue(items.get(1).getIsDelete());
        assertEquals(90, storedPos().getGrandTotal(), 0.001);
    }

    @Test
    public void partOfALineIsDestroyedOnADestroyLineAndItsUndoGivesTheQuantityBack() {
        // Two units at 30, so the line totals 60.
        serverReceipt(5001, 101, 2001, 2, 30);
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = reopen("1");
        selectLine(receipt, 0);
        menu(receipt, ReceiptOperation.Destroy);
        // The dialog ends with one of the two units to destroy, as the saved quantities show;
        // cancelling the pending destroy line at index 1 gives the source back both units and 60.
        choose("explanationFragment", "-");
        selectLine(receipt, 1);
        menu(receipt, ReceiptOperation.Cancel);
        assertEquals(60, receipt.lines.get(0).getTotal(), 0.001);
        assertEquals(2, receipt.receiptItems.get(0).getQuantity(), 0.001);
        selectLine(receipt, 0);
        menu(receipt, ReceiptOperation.Destroy);
        choose("explanationFragment", "-");
        save(receipt);
        List<Erp_InventoryReceiptItem> items = storedItems();
        // Saved result: the source keeps one unit at 30, the destroy line holds the other 30, and
        // only the source counts, so the grand total is 30.
        assertEquals(1, items.get(0).getQuantity(), 0.001);
        assertEquals(30, items.get(0).getItemTotal(), 0.001);
        assertEquals(DiscountType.Destroy.getCode(), items.get(1).getComplimentaryType());
        assertEquals(30, items.get(1).getItemTotal(), 0.001);
        assertEquals(30, storedPos().getGrandTotal(), 0.001);

        receipt = reopen("1");
        selectLine(receipt, 1);
        menu(receipt, ReceiptOperation.Destroy);
        // Undo from the destroy line asks for confirmation and already shows the source back at 60
        // before saving.
        assertEquals(main.getString(R.string.destructionCancelExplanation), answer(YES));
        assertEquals(60, receipt.lines.get(0).getTotal(), 0.001);
        save(receipt);
        items = storedItems();
        // The unit goes back into the source line's quantity, the returned quantity stays 0, and
        // the destroy line is marked deleted.
        assertEquals(2, items.get(0).getQuantity(), 0.001);
        assertEquals(60, items.get(0).getItemTotal(), 0.001);
        assertEquals(0, items.get(0).getReturnedQuantity(), 0.001);
        assertTrue(items.get(1).getIsDelete());
        assertEquals(60, storedPos().getGrandTotal(), 0.001);
    }

    @Test
    public void lineDestroyMarksTheLineAndIsUndone() {
        // A single unit at 30, so destroying the whole line leaves a total of 0 and needs no split
        // line.
        serverReceipt(5001, 101, 2001, 1, 30);
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = reopen("1");
        selectLine(receipt, 0);
        menu(receipt, ReceiptOperation.Destroy);
        choose("explanationFragment", "Wrong order");
        save(receipt);
        assertEquals(DiscountType.Destroy.getCode(), storedItems().get(0).getComplimentaryType());
        // A whole-line destroy flags the line itself instead of splitting it; undo clears the flag
        // and restores None and 30.
        assertTrue(storedItems().get(0).getIsDestruction());
        assertEquals(0, storedPos().getGrandTotal(), 0.001);

        receipt = reopen("1");
        selectLine(receipt, 0);
        menu(receipt, ReceiptOperation.Destroy);
        assertEquals(main.getString(R.string.destructionCancelExplanation), answer(YES));
        save(receipt);
        assertEquals(NONE, storedItems().get(0).getComplimentaryType());
        assertFalse(storedItems().get(0).getIsDestruction());
        assertEquals(30, storedPos().getGrandTotal(), 0.001);
    }
}
