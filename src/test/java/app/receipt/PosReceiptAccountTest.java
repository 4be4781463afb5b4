/*
 * Exercises the account operations of PosReceiptFragment against the test server of
 * ReceiptJobBase. Each test seeds server data or parameters, logs in with 1234, and opens a new or
 * reopened receipt. It then triggers an operation from the menu or a button and answers the
 * dialogs that follow. Finally it checks either the locally stored receipt or the JSON the server
 * received. Work that runs in the background is awaited with waitFor, which polls a condition
 * instead of assuming a fixed order.
 */
package app.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.client.android.Intents;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.common.AppState;
import app.common.ReceiptOperation;

/** Current, room and folio accounts, closing to an agile account, loyalty and table-follow cards, account summary. */
public class PosReceiptAccountTest extends ReceiptJobBase {
    /**
     * Counts the entries in the server's "Pos" array, that is, the receipts posted so far.
     */
    private int serverPosCount() {
        return server.getData().getAsJsonArray("Pos").size();
    }

    @Test
    public void currentAccountPickedFromTheListRepricesTheLines() {
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = newReceipt("1", "Adana Kebab");
        menu(receipt, ReceiptOperation.CurrentAccount);
        pickFromNameList("C002");
        // answer returns the text of the question it answers; YES here is what changes the line's
        // unit price to 220.
        assertEquals(main.getString(R.string.price_update_question), answer(YES));
        save(receipt);
        assertEquals(2, storedPos().getCurrentAccountId());
        assertEquals(220, storedItems().get(0).getUnitPrice(), 0.001);
        assertEquals(220, storedPos().getGrandTotal(), 0.001);
    }

    @Test
    public void currentAccountChangeRepricesAtOnceWhenTheParameterSaysSo() {
        // No question is answered in this test, so the reprice to 220 must come from this server
        // parameter alone.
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
        // Closing the receipt posts it, which is why the server count is awaited rather than
        // checked at once.
        receipt.getView().findViewById(R.id.pos_ReceiptClose).performClick();
        waitFor(() -> serverPosCount() == 1);
        assertEquals("AgileRoomAccount", serverPos().get("pc").getAsString());
        assertTrue(serverPos().get("isc").getAsBoolean());
        assertEquals(7101, serverPos().get("fobiid").getAsLong());
        assertEquals(30, serverPos().get("gt").getAsDouble(), 0.001);
    }

    @Test
    public void roomAccountCloseGivesEachUnsentReceiptOfThePosItsOwnServerValues() {
        serverReceipt(5001, 101, 2001, 1, 30);
        // Marks the seeded receipt as not yet sent.
        server.getData().getAsJsonArray("InventoryReceipt").get(0).getAsJsonObject().addProperty("is", false);
        // Adds a second unsent receipt, 4990, that refers to the same Pos 5001 as the first.
        server.getData().getAsJsonArray("InventoryReceipt").add(JsonParser.parseString(
                "{\"r\":4990,\"uid\":\"Q5001\",\"prid\":5001,\"rt\":121,\"is\":false,\"gt\":0,\"ua\":\"2024-06-01T12:00:00\"}"));
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = reopen("1");
        menu(receipt, ReceiptOperation.RoomAccount);
        pickFromNameList("john");
        receipt.getView().findViewById(R.id.pos_ReceiptClose).performClick();
        waitFor(() -> screen() instanceof TablePlanFragment);
        List<Erp_InventoryReceipt> receipts = Erp_InventoryReceipt.listAll(Erp_InventoryReceipt.class);
        // Compares the sum of the ids so the order from listAll does not matter; 5002 and 4990 in
        // either order give 9992.
        assertEquals(5002 + 4990, receipts.get(0).getRecId() + receipts.get(1).getRecId());
    }

    @Test
    public void folioAccountPickedFromTheServerListIsStored() {
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = newReceipt("1", "Ayran");
        menu(receipt, ReceiptOperation.FolioAccount);
        pickFromNameList("F80");
        save(receipt);
        assertEquals(8001, storedPos().getFOAccountId());
        // Only the folio account is picked, so no booking item is stored.
        assertEquals(0, storedPos().getFOBookingItemId());
    }

    @Test
    public void closingWithoutAnAgileAccountIsRefused() {
        main = loginAndOpenMain("1234");
        newReceipt("1", "Ayran").getView().findViewById(R.id.pos_ReceiptClose).performClick();
        // answer(0) returns the refusal message, which must match the missing agile account text.
        assertEquals(main.getString(R.string.not_selected_agile_account), answer(0));
        // The refused close posts nothing.
        assertEquals(0, serverPosCount());
    }

    @Test
    public void loyaltyCardTypedIntoTheReaderIsLinkedAndShown() {
        serverParameter("LoyalityCardReadingTime", "300");
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = newReceipt("1");
        menu(receipt, ReceiptOperation.LoyalityCard);
        readCard("readLoyalityCardFragment", "LC1001");
        // The card is linked in the background, so its id is awaited.
        waitFor(() -> receipt.pos.getLoyalityCardId() == 1);
        menu(receipt, ReceiptOperation.LoyalityCardDetail);
        LoyaltyCardFragment card = dialog("LoyalityCardFragment");
        assertEquals("Deniz Yilmaz", ((TextView) card.getDialog().findViewById(R.id.txtCustomerName)).getText().toString());
        card.dismiss();
        save(receipt);
        assertEquals("LC1001", storedPos().getLoyalityCardCode());
        // Linking the card also sets current account 2 on the receipt.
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
        // The camera button starts a scan for a result; the test then returns the scanned code in
        // ZXing's Intents.Scan.RESULT extra.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "PX1001"));
        waitFor(() -> receipt.pos.getLoyalityCardId() == 1);
        // Answering NO lets the limit payment go ahead, after which the closed receipt is expected
        // on the server.
        answer(NO);
        waitFor(() -> serverPosCount() == 1);
        assertEquals("8", serverPos().get("pc").getAsString());
        assertTrue(serverPos().get("isc").getAsBoolean());
        assertEquals(1, serverPos().get("lcid").getAsLong());
    }

    @Test
    public void loyaltyPaymentRefusedByTheServerShowsItsMessageAndKeepsTheReceiptOpen() throws IOException {
        main = loginAndOpenMain("1234");
        PosReceiptFragment receipt = newReceipt("1", "Adana Kebab");
        receipt.getView().findViewById(R.id.pos_limitUsage).performClick();
        readCard("readLoyalityCardFragment", "LC1001");
        waitFor(() -> receipt.pos.getLoyalityCardId() == 1);
        // From here a server that knows the card but refuses the post answers.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/api/", exchange -> {
            // PostPos gets a refusal with Status 0 and an error message; every other path gets a
            // card lookup reply.
            byte[] reply = (exchange.getRequestURI().getPath().endsWith("PostPos") ? "{\"r\":{\"Status\":0,\"ErrorMessage\":\"Day is closed\"}}"
                    : "{\"r\":{\"r\":1,\"pn\":\"PX1001\",\"lv\":1000}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        refusing.start();
        // Points the app at the refusing server for the rest of this test.
        AppState.apiUrl = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/api/";
        try {
            answer(NO);
            waitFor(() -> "Day is closed".equals(answer(0)));
        } finally {
            // Stops the server even if the wait fails, so its port and thread do not outlive the
            // test.
            refusing.stop(0);
        }
        // The receipt screen is still the one shown, and nothing reached the shared test server.
        assertSame(receipt, screen());
        assertEquals(0, serverPosCount());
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
        // Over the limit, the payment is stopped with the limit warning instead of being posted.
        waitFor(() -> main.getString(R.string.key_card_limit_warning).equals(answer(0)));
        // The receipt already on the server keeps no "pc" value, and the count stays at the one
        // seeded receipt.
        assertNull(serverPos().get("pc"));
        assertEquals(1, serverPosCount());
    }

    @Test
    public void tableFollowCardIsReadOnANewReceipt() {
        // With this parameter on, a new receipt opens the table reader dialog by itself, so no
        // menu step is needed.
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
        // Waits for the local printed flag, which is set after the summary request has been sent.
        waitFor(() -> storedPos().getIsPrinted());
        // The first summary the server received must name Pos 5001.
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
        // The refusal sends no summary to the server.
        assertEquals(0, server.getData().getAsJsonArray("AccountSummary").size());
    }
}
