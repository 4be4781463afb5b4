/*
 * Runs the post-login splash download against the stub server twice with one intent. The first run
 * goes into an empty database and checks every table's row count. The second comes after changes
 * on both sides. It shows that rows whose server stamp moved are pulled, that a row edited only on
 * the device keeps its edit, and that updated rows replace their local copy instead of adding
 * another.
 */
package com.beltetor.liverest.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.beltetor.liverest.AppTestBase;
import com.beltetor.liverest.database.model.entities.Erp_CurrentAccount;
import com.beltetor.liverest.database.model.entities.Erp_Group;
import com.beltetor.liverest.database.model.entities.Erp_Inventory;
import com.beltetor.liverest.database.model.entities.Erp_InventoryAttribute;
import com.beltetor.liverest.database.model.entities.Erp_InventoryPriceList;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_MenuItem;
import com.beltetor.liverest.database.model.entities.Erp_Parameter;
import com.beltetor.liverest.database.model.entities.Erp_ParameterPosExp;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.database.model.entities.Erp_RecipeItem;
import com.beltetor.liverest.database.model.entities.Erp_Table;
import com.beltetor.liverest.database.model.entities.Meta_Forex;
import com.beltetor.liverest.database.model.entities.Meta_ForexRate;
import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTestBase {

    /** Runs the splash download as the app does after login and waits until it opens the main screen. */
    private void download(Intent splashIntent) {
        // The splash is built by hand because Robolectric does not launch the activity the login
        // started.
        nextStarted(Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get(), MainActivity.class);
    }

    private static Meta_Forex forex(long r) {
        // Rows are matched by REC_ID, and get(0) throws if the download brought no such row.
        return SugarRecord.find(Meta_Forex.class, "REC_ID=?", Long.toString(r)).get(0);
    }

    @Test
    public void downloadFillsEveryTableThenSecondDownloadBringsOnlyChangedRows() {
        addServerReceipt(500, 101, 0, "", 1001, 250);
        JsonObject dollar = server.getData().getAsJsonArray("Forex").get(1).getAsJsonObject();
        // Gives the dollar a server stamp before the first download, so the stamp set later is
        // newer than anything stored locally.
        dollar.addProperty("ua", "2024-02-01T00:00:00");
        // The intent is kept and reused for both downloads.
        Intent splashIntent = nextStarted(login("1234"), SplashActivity.class);

        download(splashIntent);
        Class<?>[] tables = {Erp_Group.class, Erp_Table.class, Erp_MenuItem.class, Erp_RecipeItem.class,
                Erp_InventoryAttribute.class, Erp_InventoryPriceList.class, Erp_CurrentAccount.class,
                Erp_ParameterPosExp.class, Erp_Pos.class, Erp_InventoryReceipt.class, Erp_InventoryReceiptItem.class,
                Erp_Parameter.class, Erp_Inventory.class, Meta_Forex.class, Meta_ForexRate.class};
        // Counts pair with the classes above by index, and the simple name labels a failing table.
        long[] expected = {2, 5, 8, 3, 2, 6, 2, 1, 1, 1, 1, 14, 7, 2, 1};
        for (int i = 0; i < tables.length; i++) {
            assertEquals(tables[i].getSimpleName(), expected[i], SugarRecord.count(tables[i]));
        }
        // The kebab is the menu row for inventory 1001, the same inventory the seeded receipt
        // uses.
        assertEquals("Adana Kebab", SugarRecord.find(Erp_MenuItem.class, "INVENTORY_ID=?", "1001").get(0).getMenuCaption());

        // The lira is edited on the device only; the dollar changes on the server after the newest local date.
        Meta_Forex lira = forex(1);
        lira.setForexName("edited here");
        // Saved only locally, so the lira's server row keeps its old stamp and the second download
        // leaves the edit alone.
        lira.save();
        dollar.addProperty("fn", "Dollar");
        dollar.addProperty("ua", "2024-03-01T00:00:00");
        // The kebab moves to another inventory group while its menu group stays.
        JsonObject kebab = server.getData().getAsJsonArray("Menu").get(2).getAsJsonObject();
        // Only the inventory group changes, and the new stamp makes the row count as changed.
        kebab.addProperty("invg", 5);
        kebab.addProperty("ua", "2024-03-01T00:00:00");

        download(splashIntent);
        // The dollar's newer stamp brought its new name down.
        assertEquals("Dollar", forex(2).getForexName());
        assertEquals("edited here", forex(1).getForexName());
        assertEquals(5, SugarRecord.find(Erp_MenuItem.class, "INVENTORY_ID=?", "1001").get(0).getInventoryGroupId());
        // Still two rows, because the changed dollar replaced its local row instead of being added
        // again.
        assertEquals(2, SugarRecord.count(Meta_Forex.class));
    }
}
