package app.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.beltetor.liverest.R;
import com.google.gson.JsonObject;
import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.common.ReceiptOperation;

/** Current, room and folio accounts, closing to an agile account, loyalty and table-follow cards, account summary. */
public class PosReceiptAccountTest extends ReceiptJobBase {
    private int serverPosCount() {
        return server.getData().getAsJsonArray("Pos").size();
    }

    @Test
    public void currentAccountPickedFromTheListRepricesTheLines() {
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = newReceipt("1", "Adana Kebab");
        menu(receipt, ReceiptOperation.CurrentAccount);
        pickFromNameList("C002");
        assertEquals(main.getString(R.string.price_update_question), answer(YES));
        save(receipt);
        assertEquals(2, storedPos().getCurrentAccountId());
        assertEquals(220, storedItems().get(0).getUnitPrice(), 0.001);
        assertEquals(220, storedPos().getGrandTotal(), 0.001);
    }

    @Test
    public void currentAccountChangeRepricesAtOnceWhenTheParameterSaysSo() {
        serverParameter("UpdateInventoryPriceWhenChangeCustomer", "2");
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = newReceipt("1", "Adana Kebab");
        menu(receipt, ReceiptOperation.CurrentAccount);
        pickFromNameList("C002");
        save(receipt);
        assertEquals(220, storedItems().get(0).getUnitPrice(), 0.001);
        assertEquals(220, storedPos().getGrandTotal(), 0.001);
    }

    @Test
    public void roomAccountPickedFromTheServerListTakesTheClosedReceipt() {
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = newReceipt("1", "Ayran");
        menu(receipt, ReceiptOperation.RoomAccount);
        pickFromNameList("john");
        receipt.getView().findViewById(R.id.pos_ReceiptClose).performClick();
        waitFor(() -> serverPosCount() == 1);
        assertEquals("AgileRoomAccount", serverPos().get("pc").getAsString());
        assertTrue(serverPos().get("isc").getAsBoolean());
        assertEquals(7101, serverPos().get("fobiid").getAsLong());
        assertEquals(30, serverPos().get("gt").getAsDouble(), 0.001);
    }

    @Test
    public void folioAccountPickedFromTheServerListIsStored() {
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = newReceipt("1", "Ayran");
        menu(receipt, ReceiptOperation.FolioAccount);
        pickFromNameList("F80");
        save(receipt);
        assertEquals(8001, storedPos().getFOAccountId());
        assertEquals(0, storedPos().getFOBookingItemId());
    }

    @Test
    public void closingWithoutAnAgileAccountIsRefused() {
        main = loginAndOpenMain("1234");
        newReceipt("1", "Ayran").getView().findViewById(R.id.pos_ReceiptClose).performClick();
        assertEquals(main.getString(R.string.not_selected_agile_account), answer(0));
        assertEquals(0, serverPosCount());
    }

    @Test
    public void loyaltyCardTypedIntoTheReaderIsLinkedAndShown() {
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = newReceipt("1");
        menu(receipt, ReceiptOperation.LoyalityCard);
        readCard("readLoyalityCardFragment", "LC1001");
        waitFor(() -> receipt.pos.getLoyalityCardId() == 1);
        menu(receipt, ReceiptOperation.LoyalityCardDetail);
        LoyaltyCardFragment card = dialog("LoyalityCardFragment");
        assertEquals("Deniz Yilmaz", ((TextView) card.getDialog().findViewById(R.id.txtCustomerName)).getText().toString());
        card.dismiss();
        save(receipt);
        assertEquals("LC1001", storedPos().getLoyalityCardCode());
        assertEquals(2, storedPos().getCurrentAccountId());
    }

    @Test
    public void unknownLoyaltyCardIsRefused() {
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = newReceipt("1");
        menu(receipt, ReceiptOperation.LoyalityCard);
        readCard("readLoyalityCardFragment", "NOPE");
        waitFor(() -> main.getString(R.string.invalid_customer_card).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, receipt.pos.getLoyalityCardId());
    }

    @Test
    public void loyaltyCardScannedByTheCameraPaysTheReceiptWithinItsLimit() {
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = newReceipt("1", "Adana Kebab");
        receipt.getView().findViewById(R.id.pos_limitUsage).performClick();
        CardReaderDialog reader = dialog("readLoyalityCardFragment");
        reader.getDialog().findViewById(R.id.btnCamera).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "PX1001"));
        waitFor(() -> receipt.pos.getLoyalityCardId() == 1);
        answer(NO);
        waitFor(() -> serverPosCount() == 1);
        assertEquals("8", serverPos().get("pc").getAsString());
        assertTrue(serverPos().get("isc").getAsBoolean());
        assertEquals(1, serverPos().get("lcid").getAsLong());
    }

    @Test
    public void loyaltyPaymentOverTheCardLimitIsRefused() {
        serverReceipt(5001, 101, 1001, 5, 250);
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = reopen("1");
        receipt.getView().findViewById(R.id.pos_limitUsage).performClick();
        readCard("readLoyalityCardFragment", "LC1001");
        waitFor(() -> receipt.pos.getLoyalityCardId() == 1);
        answer(NO);
        waitFor(() -> main.getString(R.string.key_card_limit_warning).equals(answer(0)));
        assertNull(serverPos().get("pc"));
        assertEquals(1, serverPosCount());
    }

    @Test
    public void tableFollowCardIsReadOnANewReceipt() {
        serverParameter("IsFollowTableWithCard", "True");
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = newReceipt("1");
        readCard("tableReaderFragment", "LC1001");
        waitFor(() -> receipt.pos.getTableFollowCardId() == 1);
        save(receipt);
        assertEquals("LC1001", storedPos().getTableFollowCardCode());
        assertEquals(1, storedPos().getTableFollowCardId());
    }

    @Test
    public void accountSummaryOfASyncedReceiptIsPrintedAndMarked() {
        serverReceipt(5001, 102, 2001, 1, 30);
        main = loginAndOpenMain("1234");
        menu(reopen("2"), ReceiptOperation.ReceiptBankStatement);
        assertEquals(main.getString(R.string.bankstatementQuestion), answer(YES));
        waitFor(() -> storedPos().getIsPrinted());
        JsonObject printed = server.getData().getAsJsonArray("AccountSummary").get(0).getAsJsonObject();
        assertEquals(5001, printed.get("PosId").getAsLong());
        assertTrue(serverPos().get("isp").getAsBoolean());
    }

    @Test
    public void accountSummaryOfAnUnsyncedReceiptIsRefused() {
        main = loginAndOpenMain("1234");
        menu(newReceipt("1", "Ayran"), ReceiptOperation.ReceiptBankStatement);
        answer(YES);
        assertEquals(main.getString(R.string.NotSynchronizedException), answer(0));
        assertEquals(0, server.getData().getAsJsonArray("AccountSummary").size());
    }
}
