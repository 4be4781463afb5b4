/*
 * Tests the receipt screen from opening to posting: adding plain items, portions, attribute
 * add-ons, set menus and explanations, editing lines and the receipt, and sending the saved
 * receipt through the background service. The helpers drive the screen as a user would, through
 * the menu grid, the footer buttons and dialog fragments found by tag. They judge progress by the
 * Approve button's text, which shows the running total once the add animation ends. Server rows
 * are looked up, changed or copied before logging in, so each test shapes the data the app starts
 * with.
 */
package app.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.beltetor.liverest.R;
import com.beltetor.liverest.activities.NameListActivity;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceipt;
import com.beltetor.liverest.database.model.entities.Erp_InventoryReceiptItem;
import com.beltetor.liverest.database.model.entities.Erp_MenuItem;
import com.beltetor.liverest.database.model.entities.Erp_Parameter;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.beltetor.liverest.services.GetErpPosService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.common.ReceiptOperation;
import app.receipt.model.MenuItemAdapter;
import app.receipt.model.OrderItem;

/** Receipt screen, part 1: open, browse, add (plain, portion, attributes, set menu, explanation), line and
 *  receipt edits, save and the background post. */
public class PosReceiptOrderTest extends ReceiptJobBase {
    /**
     * The receipt screen under test, set by openNewReceipt or reopen and read by the grid, footer
     * and total helpers.
     */
    PosReceiptFragment prf;

    /** Logs in and opens a new receipt of table 2 for two guests, committed as the table screen does. */
    void open(String password) {
        main = loginAndOpenMain(password);
        openNewReceipt();
    }

    void openNewReceipt() {
        // The fragment transaction commits asynchronously, so the looper is settled before the
        // screen is read.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                new PosReceiptFragment(0, "Table 2", 102, 2, 100), "PosFragment").addToBackStack("PosFragment").commit();
        settle(0);
        // Stays null when the screen shown is not a receipt, as when a new receipt is refused
        // because no default account is set.
        prf = screen() instanceof PosReceiptFragment ? (PosReceiptFragment) screen() : null;
    }

    static List<String> captions(RecyclerView grid) {
        // Captions are collected in the adapter's order, so an index found here is the grid
        // position to touch.
        List<String> captions = new ArrayList<>();
        for (Erp_MenuItem item : ((MenuItemAdapter) grid.getAdapter()).items) captions.add(item.getMenuCaption());
        return captions;
    }

    RecyclerView grid() {
        return prf.getView().findViewById(R.id.flexMenuItem);
    }

    void tapItem(String caption, boolean longPress) {
        // A press held for 1000 ms counts as a long press, which opens the portion dialog; 0 is a
        // plain tap.
        touch(grid(), captions(grid()).indexOf(caption), longPress ? 1000 : 0);
    }

    /** Waits while time passes on the main looper (the add animation refreshes the totals when it ends). */
    static void until(BooleanSupplier condition) {
        // Each check first lets 100 ms pass on the main looper, so the polling also moves the add
        // animation forward.
        waitFor(() -> {
            settle(100);
            return condition.getAsBoolean();
        });
    }

    /** Waits until Approve shows that receipt total. */
    void total(double total) {
        // Compares the whole button text, so total(530) waits for the approve text followed by
        // (530.00), formatted with two decimals in the default locale.
        until(() -> accept().equals(main.getString(R.string.approve) + " (" + String.format("%.2f", total) + ")"));
    }

    void add(String caption, double total) {
        // A tap only starts the add; waiting for the total keeps the next step from reading lines
        // that are not updated yet.
        tapItem(caption, false);
        total(total);
    }

    String accept() {
        return ((Button) prf.getView().findViewById(R.id.pos_accept)).getText().toString();
    }

    static View view(DialogFragment d, int id) {
        return d.getDialog().findViewById(id);
    }

    static void click(View v) {
        v.performClick();
        settle(0);
    }

    static void type(DialogFragment d, int id, String text) {
        ((EditText) view(d, id)).setText(text);
    }

    /** Types into the dialog's field and taps its OK button. */
    void answer(String tag, int field, String text) {
        DialogFragment d = dialog(tag);
        type(d, field, text);
        // OK is clicked after typing so the dialog checks the typed text; a refusal leaves the
        // dialog open, as the pax and price tests show.
        click(view(d, R.id.btnOkey));
    }

    void footer(String caption) {
        // Footer buttons, such as Foods and Drinks, switch the menu group and are found by their
        // caption.
        click(withText(prf.footerLayout, caption).get(0));
    }

    static List<Erp_InventoryReceiptItem> items(int type) {
        // Newest first by record id; the tests read type 1 for order lines, and 12 and 13 for the
        // child lines of set menus and attributes.
        return Erp_InventoryReceiptItem.find(Erp_InventoryReceiptItem.class, "ITEM_TYPE=?", new String[]{"" + type}, null, "REC_ID DESC", null);
    }

    /** Orders the Lunch Menu with its first two choices, through the set-menu picker. */
    void orderLunchMenu() {
        // The two plus taps pick the first two set-menu choices before OK.
        tapItem("Lunch Menu", false);
        DialogFragment setMenu = dialog("setMenuFragment");
        List<TextView> plus = withText(view(setMenu, R.id.LayoutRecipeItem), "+");
        click(plus.get(0));
        click(plus.get(1));
        click(view(setMenu, R.id.btnOkey));
    }

    /** The server's row of that list with that value under key. */
    JsonObject row(String list, String key, long value) {
        // Returns the live server object, so changes made to it reach the served data; a missing
        // row fails the test with the list and key named.
        for (JsonElement e : server.getData().getAsJsonArray(list)) if (e.getAsJsonObject().get(key).getAsLong() == value) return e.getAsJsonObject();
        throw new AssertionError(list + " " + key + "=" + value);
    }

    /** Adds to a server list a copy of that row with the given keys replaced. */
    void copy(String list, JsonObject of, String keys) {
        // Works on a deep copy so the source row stays as it was; keys is parsed leniently, so
        // single quotes are accepted, and each key in it replaces or adds a field.
        JsonObject copy = of.deepCopy();
        JsonParser.parseString(keys).getAsJsonObject().entrySet().forEach(e -> copy.add(e.getKey(), e.getValue()));
        server.getData().getAsJsonArray(list).add(copy);
    }

    @Test
    public void tableTapAsksGuestsOpensReceiptSavesItTheServicePostsItAndItReopens() {
        main = loginAndOpenMain("1234");
        // Tapping a free table asks for the guest count first; an empty answer is refused with a
        // message, and the dialog stays open.
        tapTable("1");
        PaxDialogFragment pax = dialog("paxFragment");
        answer("paxFragment", R.id.txtPax, "");
        assertEquals(main.getString(R.string.paxExplanation), answer(0));
        assertTrue(pax.getDialog().isShowing());
        answer("paxFragment", R.id.txtPax, "3");
        // Three guests opens the receipt; a new receipt starts on tab 1, while a reopened one
        // starts on tab 0.
        waitFor(() -> screen() instanceof PosReceiptFragment && screen().getView() != null);
        prf = (PosReceiptFragment) screen();
        assertEquals(1, prf.tabHost.getCurrentTab());
        // Kebab at 250 twice merges into one line of 500, and Ayran from the Drinks footer adds
        // 30, for 530.
        add("Adana Kebab", 250);
        add("Adana Kebab", 500);
        assertEquals(1, prf.lines.size());
        footer("Drinks");
        add("Ayran", 530);
        save(prf);

        Erp_Pos pos = storedPos();
        // The receipt is stored for table 101 with three guests, account 1 and 530, and the
        // receipt, its inventory receipt and both lines are all unsynced before the service runs.
        assertEquals(101, pos.getTableId());
        assertEquals(3, pos.getPax());
        assertEquals(1, pos.getCurrentAccountId());
        assertEquals(530, pos.getGrandTotal(), 0.001);
        Erp_InventoryReceipt receipt = Erp_InventoryReceipt.listAll(Erp_InventoryReceipt.class).get(0);
        assertEquals(pos.getRecId(), receipt.getPosReceiptId());
        List<Erp_InventoryReceiptItem> lines = items(1);
        assertEquals(2, lines.size());
        assertFalse(pos.getIsSync() || receipt.getIsSync() || lines.get(0).getIsSync() || lines.get(1).getIsSync());

        // Creating the service is all that is needed for the receipt to become synced; the finally
        // destroys it even when the wait fails, so it does not outlive the test.
        ServiceController<GetErpPosService> service = Robolectric.buildService(GetErpPosService.class).create();
        try {
            waitFor(() -> storedPos().getIsSync());
        } finally {
            service.destroy();
        }
        // The server then holds the same figures: 530 on the table-101 receipt, two items, the
        // kebab at quantity 2 and 500, Ayran at 30, and the kebab linked to the inventory receipt
        // of the posted receipt.
        JsonObject posted = row("Pos", "tid", 101);
        assertEquals(530, posted.get("gt").getAsDouble(), 0.001);
        assertEquals(2, server.getData().getAsJsonArray("InventoryReceiptItem").size());
        JsonObject kebab = row("InventoryReceiptItem", "iid", 1001);
        assertEquals(2, kebab.get("qt").getAsDouble(), 0.001);
        assertEquals(500, kebab.get("ito").getAsDouble(), 0.001);
        assertTrue(kebab.has("ia"));
        assertEquals(30, row("InventoryReceiptItem", "iid", 2001).get("ito").getAsDouble(), 0.001);
        assertEquals(row("InventoryReceipt", "prid", posted.get("r").getAsLong()).get("r"), kebab.get("irid"));

        // Reopening rebuilds both lines and the 530 total from storage, on tab 0.
        prf = reopen("1");
        assertEquals(0, prf.tabHost.getCurrentTab());
        assertEquals(2, prf.lines.size());
        total(530);
    }

    @Test
    public void newReceiptNeedsTheDefaultCustomerOrAsksForAnAccount() {
        // With the value of parameter row 1 cleared, opening fails with the missing default
        // account message and returns to the table plan.
        row("Parameter", "r", 1).addProperty("pv", "");
        open("1234");
        assertEquals("Öndeğer tanımlı cari hesap kodu bulunamadı!", answer(0));
        waitFor(() -> screen() instanceof TablePlanFragment);

        // With the ask-account parameter set to 1 locally, opening starts NameListActivity for a
        // result, and the returned account 2 lets the kebab add go through at 220.
        Erp_Parameter ask = Erp_Parameter.find(Erp_Parameter.class, "PARAMETER_NAME=?", "AskCurrentAccountOnNewReceipt").get(0);
        ask.setParameterValue("1");
        ask.save();
        openNewReceipt();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NameListActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("ReturnValue", "2"));
        add("Adana Kebab", 220);
    }

    @Test
    public void menuButtonsFillTheGridFromTheCacheAndForexPricesAreConverted() {
        // Cola's price row is changed and a mandatory Ice [5] explanation row is copied in; the 70
        // checked at the end is Cola after its price is converted.
        JsonObject cola = row("InventoryPrice", "iid", 2002);
        cola.addProperty("p", 2);
        cola.addProperty("fid", 2);
        copy("PosExp", row("PosExp", "r", 1), "{'r':2,'cl':'INV2002','el':'Ice [5]','im':true}");
        open("1234");
        // There are two footer groups: Foods opens first, with its Mains child menu and three
        // items, while Drinks has no child menus.
        assertEquals(2, prf.footerLayout.getChildCount());
        assertEquals(1, withText(prf.childMenuLayout, "Mains").size());
        assertEquals(Arrays.asList("Adana Kebab", "Lunch Menu", "Burger"), captions(grid()));
        footer("Drinks");
        assertEquals(0, prf.childMenuLayout.getChildCount());
        assertEquals(Arrays.asList("Ayran", "Cola"), captions(grid()));
        // Menu item 22 is removed from the local cache before the grid is rebuilt by going back
        // through Foods and Mains, which still lists three captions.
        Erp_MenuItem.deleteAll(Erp_MenuItem.class, "REC_ID=?", "22");
        footer("Foods");
        click(withText(prf.childMenuLayout, "Mains").get(0));
        assertEquals(3, captions(grid()).size());
        footer("Drinks");
        tapItem("Cola", false);
        ExplanationFragment ice = dialog("explanationFragment");
        click(withText(view(ice, R.id.linearExplanation), "Ice [5]").get(0));
        click(view(ice, R.id.btnOkey));
        total(70);
    }

    @Test
    public void longPressAddsAPortionLineAndTheSamePortionAddsToIt() {
        open("1234");
        // A long press opens the portion dialog; Half adds a separate line named with the portion,
        // at 375.
        tapItem("Adana Kebab", true);
        click(view(dialog("quantityFragment"), R.id.btnHalf));
        total(375);
        OrderItem line = prf.lines.get(0);
        assertEquals("Adana Kebab (" + main.getString(R.string.Half) + ")", line.getInventoryName());
        // The same portion again goes onto that line, now quantity 2 and 750, instead of starting
        // a new line.
        tapItem("Adana Kebab", true);
        click(view(dialog("quantityFragment"), R.id.btnHalf));
        total(750);
        assertEquals(1, prf.lines.size());
        assertEquals(2, line.getQuantity(), 0.001);
    }

    @Test
    public void attributesAddPricedChildLinesAndSetMenuDetailRebuildsThem() throws Exception {
        // A Fries add-on and a price of 15 for item 3001 are copied in, so the attribute dialog
        // has more to offer.
        copy("Menu", row("Menu", "r", 14), "{'r':30,'m':'Fries','i':3003,'p':14,'mt':4,'invg':9,'up':10,'adm':false}");
        copy("InventoryPrice", row("InventoryPrice", "iid", 2001), "{'r':7,'iid':3001,'p':15}");
        open("1234");
        tapItem("Burger", false);
        DialogFragment attributes = dialog("attributeFragment");
        List<TextView> plus = withText(view(attributes, R.id.LayoutRecipeItem), "+");
        // Picking the second and third add-ons gives 210 and two child lines under the burger.
        click(plus.get(1));
        click(plus.get(2));
        click(view(attributes, R.id.btnOkey));
        total(210);
        assertEquals(2, prf.lines.get(0).subItems.size());

        // Set menu detail rebuilds the add-ons from scratch: picking only the first gives 215, the
        // unit price follows, and one stored type-13 child of item 3001 points to its parent line.
        selectLine(prf, 0);
        menu(prf, ReceiptOperation.SetMenuDetail);
        DialogFragment rebuild = dialog("attributeFragment");
        click(withText(view(rebuild, R.id.LayoutRecipeItem), "+").get(0));
        click(view(rebuild, R.id.btnOkey));
        total(215);
        assertEquals(215, prf.lines.get(0).getUnitPrice(), 0.001);
        save(prf);
        assertEquals(215, storedPos().getGrandTotal(), 0.001);
        List<Erp_InventoryReceiptItem> children = items(13);
        assertEquals(1, children.size());
        assertEquals(3001, children.get(0).getInventoryId());
        assertEquals(items(1).get(0).getRecId(), children.get(0).getParentItemId());
    }

    @Test
    public void setMenuWithoutPosUsesSetMenuFragmentAndSetMenuDetailReplacesItsChoices() throws Exception {
        // Gives the third set-menu choice an extra price of 5, so swapping it in moves the total
        // from 300 to 305.
        row("Menu", "r", 13).getAsJsonArray("ri").get(2).getAsJsonObject().addProperty("up", 5);
        open("1234");
        orderLunchMenu();
        total(300);
        assertEquals(2, prf.lines.get(0).subItems.size());

        selectLine(prf, 0);
        menu(prf, ReceiptOperation.SetMenuDetail);
        DialogFragment detail = dialog("setMenuFragment");
        click(withText(view(detail, R.id.LayoutRecipeItem), "+").get(2));
        click(view(detail, R.id.btnOkey));
        total(305);
        save(prf);
        assertEquals(305, storedPos().getGrandTotal(), 0.001);
        List<Erp_InventoryReceiptItem> children = items(12);
        assertEquals(2, children.size());
        // Summing the two inventory ids checks both choices without relying on the stored order.
        assertEquals(1001 + 2002, children.get(0).getInventoryId() + children.get(1).getInventoryId());
        assertEquals(items(1).get(0).getRecId(), children.get(0).getParentItemId());
    }

    @Test
    public void setMenuDetailTakesAnAddOnOfSeveralOffWholeAndTheAttributesAddItBack() throws Exception {
        // With the Fries add-on copied in, the attribute dialog follows the set-menu choices, and
        // two Fries give 320.
        copy("Menu", row("Menu", "r", 14), "{'r':30,'m':'Fries','i':3003,'p':13,'mt':4,'invg':9,'up':10,'adm':false}");
        open("1234");
        orderLunchMenu();
        DialogFragment addOns = dialog("attributeFragment");
        TextView fries = withText(view(addOns, R.id.LayoutRecipeItem), "+").get(0);
        click(fries);
        click(fries);
        click(view(addOns, R.id.btnOkey));
        total(320);

        selectLine(prf, 0);
        menu(prf, ReceiptOperation.SetMenuDetail);
        // Pressing OK at once keeps the set-menu choices, then the attribute dialog rebuilds the
        // add-ons: one Fries gives 310, and the line holds its two choices plus that add-on.
        click(view(dialog("setMenuFragment"), R.id.btnOkey));
        DialogFragment rebuild = dialog("attributeFragment");
        click(withText(view(rebuild, R.id.LayoutRecipeItem), "+").get(0));
        click(view(rebuild, R.id.btnOkey));
        total(310);
        assertEquals(310, prf.lines.get(0).getUnitPrice(), 0.001);
        assertEquals(3, prf.lines.get(0).subItems.size());
    }

    @Test
    public void setMenuWithPosUsesSetMenuDialogAndAddsTheChoicePrice() {
        // The copied rows give the set menu a Main course group with Kebab at no extra charge and
        // Big burger at 20.
        copy("Menu", row("Menu", "r", 14), "{'r':15,'m':'Main course','i':0,'p':13,'mq':1,'adm':false}");
        copy("Menu", row("Menu", "r", 14), "{'r':16,'m':'Kebab','i':1001,'p':15,'up':0,'adm':false}");
        copy("Menu", row("Menu", "r", 14), "{'r':17,'m':'Big burger','i':1003,'p':15,'up':20,'adm':false}");
        // With the 5678 login, the set menu opens in setMenuPFragment, the dialog with its own
        // main menu list and choice grid.
        open("5678");
        tapItem("Lunch Menu", false);
        DialogFragment setMenu = dialog("setMenuPFragment");
        assertEquals(1, withText(view(setMenu, R.id.linearMainMenu), "Main course").size());
        RecyclerView choices = (RecyclerView) view(setMenu, R.id.flexMenuItem);
        touch(choices, captions(choices).indexOf("Big burger"), 0);
        click(view(setMenu, R.id.btnOkey));
        // The Big burger choice adds 20 to 300 and is stored as a type-12 child at 20 under the
        // main line.
        total(320);
        save(prf);
        Erp_InventoryReceiptItem child = items(12).get(0);
        assertEquals(1003, child.getInventoryId());
        assertEquals(20, child.getItemTotal(), 0.001);
        assertEquals(items(1).get(0).getRecId(), child.getParentItemId());
    }

    @Test
    public void mandatoryExplanationIsAskedOnAdd() {
        // Making explanation row 1 mandatory makes a tap on the kebab open the explanation dialog
        // before the line is added.
        row("PosExp", "r", 1).addProperty("im", true);
        open("1234");
        tapItem("Adana Kebab", false);
        ExplanationFragment explanation = dialog("explanationFragment");
        click(withText(view(explanation, R.id.linearExplanation), "Spicy").get(0));
        click(withText(view(explanation, R.id.linearExplanation), "Well done").get(0));
        // Add raises the quantity to 2 (500); the typed text comes first in the line's
        // explanation, joined to the picked choices by newlines, but only the typed text is
        // stored, with code 5.
        click(view(explanation, R.id.btnAdd));
        answer("explanationFragment", R.id.txtExplanation, "no salt");
        total(500);
        assertEquals("no salt\nSpicy\nWell done", prf.lines.get(0).getExplanation());
        save(prf);
        Erp_InventoryReceiptItem item = items(1).get(0);
        assertEquals(2, item.getQuantity(), 0.001);
        assertEquals("no salt", item.getExplanation());
        assertEquals(5, item.getExplanationCode());
    }

    @Test
    public void lineQuantityAndPriceAreEditedAndAnEmptyPriceIsRefused() throws Exception {
        open("1234");
        add("Adana Kebab", 250);
        selectLine(prf, 0);
        menu(prf, ReceiptOperation.Quantity);
        // One plus in the quantity dialog raises the quantity to 2 and the total to 500.
        DialogFragment quantity = dialog("setQuantityFragment");
        click(withText(view(quantity, R.id.LayoutRecipeItem), "+").get(0));
        click(view(quantity, R.id.btnOkey));
        total(500);
        selectLine(prf, 0);
        menu(prf, ReceiptOperation.Price);
        DialogFragment price = dialog("priceFragment");
        // An empty price is refused with a message and leaves the price dialog open; 200 then
        // gives 2 × 200 = 400.
        answer("priceFragment", R.id.txtUnitPrice, "");
        assertEquals(main.getString(R.string.priceExplanation), answer(0));
        assertTrue(price.getDialog().isShowing());
        answer("priceFragment", R.id.txtUnitPrice, "200");
        total(400);
        save(prf);
        Erp_InventoryReceiptItem item = items(1).get(0);
        assertEquals(2, item.getQuantity(), 0.001);
        assertEquals(200, item.getUnitPrice(), 0.001);
        assertEquals(400, item.getItemTotal(), 0.001);
    }

    @Test
    public void priceOfAnUnsentLineNeedsTheBeforeOrderPriceUpdateRight() throws Exception {
        // Adds a false BeforeOrderPriceUpdate right to employee 2 on the server, so the price
        // operation on a line not yet sent is refused and no price dialog is created.
        row("Employee", "EmployeeId", 2).getAsJsonArray("UserRightList").add(JsonParser.parseString("{'Name':'BeforeOrderPriceUpdate','UserRight':false}"));
        open("5678");
        add("Adana Kebab", 250);
        selectLine(prf, 0);
        menu(prf, ReceiptOperation.Price);
        assertEquals(main.getString(R.string.PriceRightException), answer(0));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("priceFragment"));
    }

    @Test
    public void lineExplanationIsStoredAndAnUnsentLineIsCancelled() throws Exception {
        open("1234");
        add("Adana Kebab", 250);
        footer("Drinks");
        add("Ayran", 280);
        selectLine(prf, 0);
        // Picking Well done and typing rare gives rare, a newline and Well done on screen; only
        // rare is stored, with code 4.
        menu(prf, ReceiptOperation.Explanation);
        click(withText(view(dialog("explanationFragment"), R.id.linearExplanation), "Well done").get(0));
        answer("explanationFragment", R.id.txtExplanation, "rare");
        assertEquals("rare\nWell done", prf.lines.get(0).getExplanation());
        selectLine(prf, 1);
        // A line not yet sent is cancelled outright, so one line and 250 remain and only the kebab
        // is saved.
        menu(prf, ReceiptOperation.Cancel);
        assertEquals(1, prf.lines.size());
        total(250);
        save(prf);
        List<Erp_InventoryReceiptItem> stored = items(1);
        assertEquals(1, stored.size());
        assertEquals("rare", stored.get(0).getExplanation());
        assertEquals(4, stored.get(0).getExplanationCode());
    }

    @Test
    public void complimentaryQuantityCannotExceedWhatRemains() throws Exception {
        open("1234");
        add("Adana Kebab", 250);
        add("Adana Kebab", 500);
        selectLine(prf, 0);
        menu(prf, ReceiptOperation.Complimentary);
        // The dialog starts at the line's whole quantity of 2, and Add cannot raise it above that;
        // one Remove leaves 1 unit to make complimentary.
        ExplanationFragment explanation = dialog("explanationFragment");
        TextView quantity = (TextView) view(explanation, R.id.txtQuantity);
        String all = quantity.getText().toString();
        click(view(explanation, R.id.btnAdd));
        assertEquals(all, quantity.getText().toString());
        click(view(explanation, R.id.btnRemove));
        click(view(explanation, R.id.btnOkey));
        // The total falls to 250, and the line split off at index 1 is the complimentary one.
        total(250);
        assertEquals(1, prf.lines.get(0).getCost(), 0.001);
        assertTrue(prf.lines.get(1).isFreeOrComplimentary());
    }

    @Test
    public void receiptNoteNameGuestsAndServiceRateAreStored() throws Exception {
        open("1234");
        add("Adana Kebab", 250);
        menu(prf, ReceiptOperation.ReceiptNote);
        answer("noteFragment", R.id.txtNote, "window seat");
        menu(prf, ReceiptOperation.ReceiptName);
        answer("nameFragment", R.id.txtNote, "Birthday");
        menu(prf, ReceiptOperation.ReceiptGuest);
        answer("paxFragment", R.id.txtPax, "4");
        menu(prf, ReceiptOperation.ServiceRate);
        // A service rate of 10 on 250 adds 25, giving 275; the note, name, guests and rate are all
        // stored on the receipt.
        answer("serviceRateFragment", R.id.txtServiceRate, "10");
        total(275);
        save(prf);
        Erp_Pos pos = storedPos();
        assertEquals("window seat", pos.getReceiveExplanation());
        assertEquals("Birthday", pos.getExplanation());
        assertEquals(4, pos.getPax());
        assertEquals(10, pos.getServiceRate(), 0.001);
        assertEquals(25, pos.getServiceAmount(), 0.001);
        assertEquals(275, pos.getGrandTotal(), 0.001);
    }
}
