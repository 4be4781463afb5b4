/*
 * Robolectric tests that run PosService against the server object from AppTestBase and check what
 * its sync passes leave in the Sugar ORM tables. Each test logs in, seeds data on the device or
 * the server, starts the service, and then polls with waitFor, because results only arrive from
 * the service's background passes. The controller is kept in a field so the @After hook can
 * destroy it. JUnit 4 builds a fresh test instance for each method, so no controller carries over
 * from one test to the next.
 */
package com.beltetor.liverest.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.beltetor.liverest.AppTestBase;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import app.common.SessionManager;

public class PosServiceTest extends AppTestBase {
    private ServiceController<PosService> service;

    /** Creates and starts the service as startService does; its worker thread runs a pass about every 6 s. */
    private void startService() {
        // create runs onCreate first, then startCommand(0, 1) calls onStartCommand with flags 0
        // and start id 1.
        service = Robolectric.buildService(PosService.class).create().startCommand(0, 1);
    }

    @After
    public void stopService() {
        // This is null when a test failed before it reached startService, for example during
        // login.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void posWithTwoReceiptsIsPostedAndEachReceiptTakesItsOwnServerRow() {
        loginAndOpenMain("5678");
        GetErpPosServiceTest.addPaidPosWithTwoReceipts();
        startService();
        // Waits until exactly one pos row has IS_SYNC=1. The shared helper then checks the ids on
        // the server.
        waitFor(() -> SugarRecord.count(Erp_Pos.class, "IS_SYNC=1", null) == 1);
        GetErpPosServiceTest.assertEachRowTookItsOwnServerIds(server);
    }

    @Test
    public void receiptsWithoutUniqueIdAndChangedCardsArePulled() {
        loginAndOpenMain("1234");
        addServerReceipt(500, 101, 0, "", 1001, 250);
        addServerReceipt(501, 102, 0, "", 1001, 250);
        // Blanks uid on every server receipt while holding the server's lock, so the device pulls
        // receipts that carry no unique id.
        synchronized (server) {
            for (JsonElement receipt : server.getData().getAsJsonArray("InventoryReceipt")) {
                receipt.getAsJsonObject().addProperty("uid", "");
            }
        }
        startService();
        // Waits on the second receipt and then asserts exactly one row for the first. This shows
        // that both arrived, neither lost nor stored twice.
        waitFor(() -> SugarRecord.count(Erp_InventoryReceipt.class, "REC_ID=501", null) == 1);
        assertEquals(1, SugarRecord.count(Erp_InventoryReceipt.class, "REC_ID=500", null));
        synchronized (server) {
            JsonObject pos = server.getData().getAsJsonArray("Pos").get(0).getAsJsonObject();
            pos.addProperty("lcco", "C7");
            pos.addProperty("tfcc", "T7");
            // A ua one second ahead of now, in the yyyy-MM-dd'T'HH:mm:ss form, makes the pos newer
            // than anything already pulled, so a later pass fetches it again.
            pos.addProperty("ua", LocalDateTime.now().plusSeconds(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        }
        // lcco is read back through getLoyalityCardCode and tfcc through getTableFollowCardCode.
        // Both must show up on the pos row stored under REC_ID 500.
        waitFor(() -> "C7".equals(SugarRecord.find(Erp_Pos.class, "REC_ID=500").get(0).getLoyalityCardCode()));
        assertEquals("T7", SugarRecord.find(Erp_Pos.class, "REC_ID=500").get(0).getTableFollowCardCode());
    }

    @Test
    public void sessionClosedOnServerShowsDialogAndReturnsToLogin() throws Exception {
        loginAndOpenMain("1234");
        startService();
        GetErpPosServiceTest.endSessionAndWaitForLogin(context);
        // Ending the session on the server must also clear the local session, not just return to
        // the login screen.
        assertNull(SessionManager.getInstance().getSession());
    }
}
