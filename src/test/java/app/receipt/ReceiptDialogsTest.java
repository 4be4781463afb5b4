/*
 * Tests the receipt dialogs through the ReceiptJobBase helpers. Each test opens the main screen
 * with loginAndOpenMain, shows dialogs on its fragment manager and drives them with typed text, OK
 * clicks or a simulated Enter key. A shared counting listener records how many results the dialogs
 * deliver, so one test can assert exactly one result per dialog and another can assert none.
 * Warnings are read back with answer, which also closes them with the positive button. The
 * recreation test gives each dialog its own tag so it can look for survivors after the activity is
 * rebuilt.
 */
package app.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;
import android.widget.EditText;

import com.beltetor.liverest.Api.Model.LoyalityCardModel;
import com.beltetor.liverest.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.common.ResultListener;
import app.ui.AlertDialogFragment;

/** The receipt and table dialogs: one Enter press, recreation by the system, numbers that do not parse. */
public class ReceiptDialogsTest extends ReceiptJobBase {
    /**
     * Raised once for every onResult of any dialog wired to count. JUnit makes a new test instance
     * per test method, so each test starts at zero.
     */
    int results;
    /**
     * The one listener handed to every dialog under test. onStart does nothing, so only delivered
     * results are counted.
     */
    final ResultListener count = new ResultListener() {
        public void onStart() {
        }

        public void onResult(Object data) {
            results++;
        }
    };

    /** Shows the dialog on the main screen and types the text into its field. */
    EditText show(AlertDialogFragment d, int field, String text) {
        // Every dialog is shown under the same tag "dialog". dialog(tag) waits until the fragment
        // is added and its Dialog is showing, so findViewById runs against a built view.
        d.show(main.getSupportFragmentManager(), "dialog");
        EditText input = dialog("dialog").getDialog().findViewById(field);
        input.setText(text);
        return input;
    }

    /** One Enter press, as a hardware keyboard or scanner sends it: down, then up. */
    static void enter(EditText input) {
        // Both halves of the key press are sent. A handler reacting to both ACTION_DOWN and
        // ACTION_UP would deliver twice, which the result count in the first test would catch.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Runs the main-looper work that is already due, so callbacks and dismissals posted by the
        // key handling finish before the caller asserts.
        settle(0);
    }

    @Test
    public void oneEnterPressDeliversOnceAndAnEmptyTableCodeLooksNothingUp() {
        main = loginAndOpenMain("1234");
        CallTableDialog call = new CallTableDialog(Collections.singletonList(1L));
        call.callback = count;
        // The field is left empty, so the first Enter must produce only the enterTableNumber
        // warning, with no lookup and no result.
        EditText code = show(call, R.id.txtTableCode, "");
        enter(code);
        assertEquals(main.getString(R.string.enterTableNumber), answer(YES));
        // The second Enter on the same field, now holding "1", is the press expected to deliver
        // the call-table result.
        code.setText("1");
        enter(code);
        PriceDialog price = new PriceDialog(0, main);
        price.callback = count;
        // Each later dialog reuses count, so every valid Enter here adds exactly one to results.
        enter(show(price, R.id.txtUnitPrice, "12.5"));
        PaxDialogFragment pax = new PaxDialogFragment(0);
        pax.callback = count;
        enter(show(pax, R.id.txtPax, "3"));
        NoteFragment note = new NoteFragment("");
        note.listener = count;
        enter(show(note, R.id.txtNote, "window seat"));
        // Four results: one each from the call-table, price, pax and note dialogs. The empty code
        // adds nothing, and neither does a doubled key event.
        assertEquals(4, results);
    }

    @Test
    public void dialogsRecreatedByTheSystemCloseThemselves() {
        main = loginAndOpenMain("1234");
        // One instance of every dialog class, built with the smallest arguments that let it show.
        List<AlertDialogFragment> dialogs = Arrays.asList(new CallTableDialog(Collections.singletonList(1L)),
                new ExplanationFragment(new ArrayList<>(Collections.singletonList("Spicy")), new boolean[1], "", false),
                new GroupMarsFragment(new ArrayList<>()), new LoyaltyCardFragment(new LoyalityCardModel()), new PriceDialog(10, main),
                new SetMenuDialog(new ArrayList<>(), "Menu", false), new SetMenuFragment(new ArrayList<>()),
                new TransferReceiptItemFragment(new ArrayList<>()), new PaxDialogFragment(2), new TableGroupFragment(new ArrayList<>()),
                new NoteFragment("note"), new ServiceRateFragment(100, 10, 10, 0), new CardReaderDialog());
        // Tags dialog0 to dialog12 keep each dialog findable by position once the activity is
        // recreated.
        for (int i = 0; i < dialogs.size(); i++) dialogs.get(i).show(main.getSupportFragmentManager(), "dialog" + i);
        settle(0);
        // recreate tears down and rebuilds the activity, and the fragment manager restores the
        // dialogs. Each restored dialog is expected to remove itself.
        mainController.recreate();
        settle(0);
        for (int i = 0; i < dialogs.size(); i++) {
            // Looks in the activity from mainController.get(), because main still refers to the
            // destroyed instance. The simple class name is the assertion message, so a failure
            // names the dialog.
            assertNull(dialogs.get(i).getClass().getSimpleName(), mainController.get().getSupportFragmentManager().findFragmentByTag("dialog" + i));
        }
    }

    @Test
    public void numbersThatDoNotParseGetTheWarning() {
        main = loginAndOpenMain("1234");
        PriceDialog price = new PriceDialog(0, main);
        price.callback = count;
        // "." cannot be parsed as a number, so both OK and Enter must show priceExplanation and
        // deliver nothing.
        show(price, R.id.txtUnitPrice, ".");
        price.getDialog().findViewById(R.id.btnOkey).performClick();
        assertEquals(main.getString(R.string.priceExplanation), answer(YES));
        // Enter has to go through the same validation as the OK button.
        enter(price.getDialog().findViewById(R.id.txtUnitPrice));
        assertEquals(main.getString(R.string.priceExplanation), answer(YES));
        // Closes the price dialog so that the pax dialog shown next under the same tag is the one
        // dialog("dialog") finds.
        price.dismiss();
        settle(0);
        PaxDialogFragment pax = new PaxDialogFragment(0);
        pax.callback = count;
        // Eleven digits exceed the int range. A value too large to parse must get the warning
        // rather than a result or a crash.
        EditText guests = show(pax, R.id.txtPax, "99999999999");
        pax.getDialog().findViewById(R.id.btnOkey).performClick();
        assertEquals(main.getString(R.string.paxExplanation), answer(YES));
        enter(guests);
        assertEquals(main.getString(R.string.paxExplanation), answer(YES));
        // Neither dialog delivered, despite two OK clicks and two Enter presses.
        assertEquals(0, results);
    }
}
