/*
 * Runs GetErpPosService against the stub server and checks both directions of its timed sync.
 * Local rows with negative rec ids are unsynced work: a pass posts them, rewrites each local row
 * and the ids linking them to the positive ids the server gives back, and marks them synced.
 * Changes made on the server are pulled when their ua stamp moves, and a change to an item's
 * preparation state also raises a notification. When the server drops the session, the service
 * stops itself, clears the session and relaunches login. The helpers that build and check paid
 * receipts and that end the session are static and package-visible, so they can be called without
 * an instance.
 */
package com.beltetor.liverest.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.beltetor.liverest.AppTestBase;
import com.beltetor.liverest.R;
import com.beltetor.liverest.activities.LoginActivity;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import api.endpoints.UserPasswordLoginService;
import app.common.ApiClient;
import app.common.SessionManager;
import stubserver.RestServer;

public class GetErpPosServiceTest extends AppTestBase {
    /**
     * Set by startService, so the teardown destroys whatever service a test started; it stays null
     * in tests that never start one.
     */
    private ServiceController<GetErpPosService> service;

    /** Creates and starts the service as startService does; its timer runs a pass every 5 s. */
    private GetErpPosService startService() {
        // create followed by startCommand with flags 0 and start id 1 gives the same lifecycle
        // calls the system makes for startService.
        service = Robolectric.buildService(GetErpPosService.class).create().startCommand(0, 1);
        return service.get();
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Sets key of the item of the server receipt put by addServerReceipt and stamps item and pos changed now. */
    private void changeServerItem(String key, int value) {
        // A second on, so the stamp differs from the one the receipt was put with.
        String now = LocalDateTime.now().plusSeconds(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        // Edits are made under the server's lock, the same monitor the reads in these tests take.
        synchronized (server) {
            JsonObject item = server.getData().getAsJsonArray("InventoryReceiptItem").get(0).getAsJsonObject();
            item.addProperty(key, value);
            item.addProperty("ua", now);
            // Stamping the pos as well makes its own fields count as changed, which
            // receiptChangedOnServerIsPulled relies on to bring lcco down.
            server.getData().getAsJsonArray("Pos").get(0).getAsJsonObject().addProperty("ua", now);
        }
    }

    /** Puts a paid, unsynced pos (closed by the server on posting, so no pull rewrites it) with two
     *  unsynced receipts of one item each, as the receipt screen saves them. */
    static void addPaidPosWithTwoReceipts() {
        Erp_Pos pos = new Erp_Pos();
        // Negative ids mark rows not yet on the server; the receipts built below point back to
        // this id.
        pos.setRecId(-1000);
        pos.setUniqueId("A0000000-0000-0000-0000-000000000001");
        pos.setTableId(102);
        pos.setEmployeeId(2);
        pos.setPaymentCode("8");
        pos.save();
        for (int n = 1; n <= 2; n++) {
            Erp_InventoryReceipt receipt = new Erp_InventoryReceipt();
            // For n = 1 and 2 this gives receipts -1001 and -1002, each with an item of the same
            // id, with totals 10 and 20 and quantities 1 and 2.
            receipt.setRecId(-1000 - n);
            receipt.setPosReceiptId(-1000);
            receipt.setReceiptType(121);
            receipt.setGrandTotal(10 * n);
            // The suffix is a single digit, so unique ids stay distinct only while n is below 10.
            receipt.setUniqueId("B0000000-0000-0000-0000-00000000000" + n);
            receipt.save();
            Erp_InventoryReceiptItem item = new Erp_InventoryReceiptItem();
            item.setRecId(-1000 - n);
            item.setInventoryReceiptId(-1000 - n);
            item.setItemType(1);
            item.setInventoryId(2001);
            item.setQuantity(n);
            item.setEmployeeId(2);
            item.setUniqueId("C0000000-0000-0000-0000-00000000000" + n);
            item.save();
        }
    }

    /** Each local receipt and item of addPaidPosWithTwoReceipts holds the ids and total of its own server row. */
    static void assertEachRowTookItsOwnServerIds(RestServer server) {
        synchronized (server) {
            // Walks the server's rows, not the local ones, so every posted receipt must have a
            // local match by uid; get(0) throws when none exists.
            for (JsonElement row : server.getData().getAsJsonArray("InventoryReceipt")) {
                JsonObject serverReceipt = row.getAsJsonObject();
                Erp_InventoryReceipt receipt = SugarRecord.find(Erp_InventoryReceipt.class, "UNIQUE_ID=?", serverReceipt.get("uid").getAsString()).get(0);
                assertEquals(serverReceipt.get("r").getAsLong(), receipt.getRecId());
                // A delta of 0 demands the exact total, 10 or 20.
                assertEquals(serverReceipt.get("gt").getAsDouble(), receipt.getGrandTotal(), 0);
            }
            for (JsonElement row : server.getData().getAsJsonArray("InventoryReceiptItem")) {
                JsonObject serverItem = row.getAsJsonObject();
                Erp_InventoryReceiptItem item = SugarRecord.find(Erp_InventoryReceiptItem.class, "UNIQUE_ID=?", serverItem.get("uid").getAsString()).get(0);
                assertEquals(serverItem.get("r").getAsLong(), item.getRecId());
                // irid is the item's parent receipt id, so this also checks that the link was
                // rewritten to the server receipt's id.
                assertEquals(serverItem.get("irid").getAsLong(), item.getInventoryReceiptId());
            }
        }
    }

    private static Erp_InventoryReceiptItem localItem() {
        // Rec id 500 is the first argument the pull tests pass to addServerReceipt.
        return SugarRecord.find(Erp_InventoryReceiptItem.class, "REC_ID=?", "500").get(0);
    }

    @Test
    public void unsyncedLocalReceiptIsPostedAndTakesServerIds() {
        loginAndOpenMain("5678");
        Erp_Pos pos = new Erp_Pos();
        pos.setRecId(-1000);
        pos.setUniqueId("A0000000-0000-0000-0000-000000000001");
        pos.setTableId(102);
        pos.setEmployeeId(2);
        pos.setUpdatedAt("2024-05-01T12:00:00");
        pos.save();
        Erp_InventoryReceipt receipt = new Erp_InventoryReceipt();
        receipt.setRecId(-1000);
        receipt.setPosReceiptId(-1000);
        receipt.setReceiptType(121);
        receipt.setUniqueId("A0000000-0000-0000-0000-000000000002");
        receipt.save();
        Erp_InventoryReceiptItem item = new Erp_InventoryReceiptItem();
        item.setRecId(-1000);
        item.setInventoryReceiptId(-1000);
        item.setItemType(1);
        item.setInventoryId(2001);
        item.setQuantity(2);
        item.setEmployeeId(2);
        item.setUniqueId("A0000000-0000-0000-0000-000000000003");
        item.save();

        startService();
        // Polls until the pos turns synced; receipts and items are checked afterwards.
        waitFor(() -> SugarRecord.count(Erp_Pos.class, "IS_SYNC=1", null) == 1);
        Erp_Pos synced = SugarRecord.listAll(Erp_Pos.class).get(0);
        Erp_InventoryReceipt syncedReceipt = SugarRecord.listAll(Erp_InventoryReceipt.class).get(0);
        Erp_InventoryReceiptItem syncedItem = SugarRecord.listAll(Erp_InventoryReceiptItem.class).get(0);
        assertTrue(synced.getRecId() > 0 && syncedReceipt.getRecId() > 0 && syncedItem.getRecId() > 0);
        // The receipt's link to its pos was rewritten from -1000 to the new pos id.
        assertEquals(synced.getRecId(), syncedReceipt.getPosReceiptId());
        assertTrue(syncedReceipt.getIsSync() && syncedItem.getIsSync());
        synchronized (server) {
            JsonObject serverItem = server.getData().getAsJsonArray("InventoryReceiptItem").get(0).getAsJsonObject();
            assertEquals(syncedItem.getRecId(), serverItem.get("r").getAsLong());
            assertEquals(syncedReceipt.getRecId(), serverItem.get("irid").getAsLong());
            // The local quantity of 2 reached the server unchanged.
            assertEquals(2, serverItem.get("qt").getAsDouble(), 0);
            assertEquals(102, server.getData().getAsJsonArray("Pos").get(0).getAsJsonObject().get("tid").getAsLong());
        }
    }

    @Test
    public void posWithTwoReceiptsIsPostedAndEachReceiptTakesItsOwnServerRow() {
        loginAndOpenMain("5678");
        addPaidPosWithTwoReceipts();
        startService();
        waitFor(() -> SugarRecord.count(Erp_Pos.class, "IS_SYNC=1", null) == 1);
        assertEachRowTookItsOwnServerIds(server);
    }

    @Test
    public void receiptChangedOnServerIsPulled() {
        addServerReceipt(500, 101, 0, "", 1001, 250);
        loginAndOpenMain("1234");
        startService();
        synchronized (server) {
            // This edit carries no new stamp; changeServerItem below stamps the pos, which brings
            // lcco down with the next pull.
            server.getData().getAsJsonArray("Pos").get(0).getAsJsonObject().addProperty("lcco", "C7");
        }
        changeServerItem("qt", 3);
        // The service runs its passes on a timer, so the test polls until one has pulled the new
        // quantity.
        waitFor(() -> localItem().getQuantity() == 3);
        assertEquals("C7", SugarRecord.listAll(Erp_Pos.class).get(0).getLoyalityCardCode());
    }

    @Test
    public void itemTurnedReadyOnServerNotifiesTableAndMenuCaption() {
        // Ready notifications are switched on before the service starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_readyordertoast", true).commit();
        addServerReceipt(500, 101, 0, "", 1001, 250);
        loginAndOpenMain("1234");
        startService();
        changeServerItem("pt", 2);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Polls until exactly one notification is posted.
        waitFor(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The title is the table word followed by 1, and the text is the menu caption followed by
        // the ready word.
        assertEquals(context.getString(R.string.table) + " 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Adana Kebab " + context.getString(R.string.ready), notification.extras.getString(Notification.EXTRA_TEXT));
        // The ready state was also saved on the local item.
        assertEquals(2, localItem().getPreparedType());
    }

    @Test
    public void sessionClosedOnServerStopsServiceAndReturnsToLogin() throws Exception {
        loginAndOpenMain("1234");
        GetErpPosService running = startService();
        Intent next = endSessionAndWaitForLogin(context);
        // isStoppedBySelf shows the service called stopSelf itself; it was not destroyed by the
        // test.
        assertTrue(shadowOf(running).isStoppedBySelf());
        assertNull(SessionManager.getInstance().getSession());
        // The start comes from a service context, and Android requires such starts to carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** Ends the session on the server; the service's dialog counts 15 s down on the device clock, then relaunches login. */
    static Intent endSessionAndWaitForLogin(Context context) throws Exception {
        // Deletes the session directly through the API, outside the app's screens, as if it had
        // been closed elsewhere.
        new ApiClient<>(UserPasswordLoginService.class, null, 60).getService()
                .deleteUserPasswordLogin(SessionManager.getInstance().getSession().SessionId).execute();
        // A one-slot array, so the lambda can hand back the intent it finds.
        Intent[] next = new Intent[1];
        waitFor(() -> {
            // Each check moves the device clock by a second, so the 15 s countdown ends after
            // about 15 polls with no real waiting.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            // getNextStartedActivity removes what it returns, so starts of other activities are
            // passed over until login appears.
            return (next[0] = shadowOf((Application) context).getNextStartedActivity()) != null
                    && LoginActivity.class.getName().equals(next[0].getComponent().getClassName());
        });
        return next[0];
    }
}
