/*
 * Reaches SettingsActivity the way a first user does, from the login screen through the lock
 * dialog. It then works the server header's preferences through the list view and their edit
 * dialogs. Robolectric only records activity starts, so the test builds SettingsActivity itself
 * from the intent the login screen started. One test shows that an address and port typed here
 * feed the next login, and the other that export copies the database byte for byte and drop
 * deletes its file.
 */
package com.beltetor.liverest.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.beltetor.liverest.AppTestBase;
import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_Pos;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import app.receipt.LockDialogFragment;
/** Settings opened as a first-time user does: from the login screen through the lock (entry "" before any login). */
public class SettingsActivityTest extends AppTestBase {
    private LoginActivity login;
    private SettingsActivity settings;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the settings (three headers) and its first header, the server screen. */
    private PreferenceFragment openServerSettings() {
        // Kept in a field so a test can log in from this same screen after editing settings.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnSettings).performClick();
        idle();
        LockDialogFragment lock = (LockDialogFragment) login.getSupportFragmentManager().findFragmentByTag("lockFragment");
        lock.getDialog().findViewById(R.id.btnOkey).performClick();
        // nextStarted hands back the intent the login screen started, so settings is built with
        // the same extras the app would give it.
        settings = Robolectric.buildActivity(SettingsActivity.class, nextStarted(login, SettingsActivity.class)).setup().get();
        ListView headers = settings.getListView();
        // Three headers are expected, and index 0 is the server header whose title is checked
        // next.
        assertEquals(3, headers.getAdapter().getCount());
        headers.performItemClick(null, 0, 0);
        idle();
        assertEquals(settings.getString(R.string.serversettings), settings.getTitle().toString());
        // Preference headers load into the framework fragment manager, not the support one, so the
        // fragment is taken from there.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    private static void clickPreference(PreferenceFragment screen, String key) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        // Matches by key over the adapter's items because positions are not fixed, and items that
        // are not a Preference are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // A match is clicked but the loop goes on, so every entry with that key gets a
                // click.
                list.performItemClick(null, i, i);
            }
        }
        // Clicks take effect, and their dialogs appear, only after the looper is idled.
        idle();
    }

    private static void typeIntoPreference(PreferenceFragment screen, String key, String value) {
        clickPreference(screen, key);
        // The click above opened this preference's dialog, which is why getDialog is used straight
        // after.
        EditTextPreference preference = (EditTextPreference) screen.findPreference(key);
        preference.getEditText().setText(value);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button stores the text into shared preferences and updates the summary
        // checked later.
        idle();
    }

    @Test
    public void serverAddressTypedInSettingsIsUsedByTheNextLogin() {
        // Cleared so the address and port come only from what is typed below.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        PreferenceFragment screen = openServerSettings();
        typeIntoPreference(screen, "key_adress", "127.0.0.1");
        // The stub server's port, so the login below reaches it.
        typeIntoPreference(screen, "key_portno", String.valueOf(server.getPort()));
        assertEquals("127.0.0.1", screen.findPreference("key_adress").getSummary());
        ((EditText) login.findViewById(R.id.txtPassword)).setText("1234");
        login.findViewById(R.id.btnLogin).performClick();
        // This is the same login activity openServerSettings built, and its click reads the
        // preferences just saved.
        nextStarted(login, SplashActivity.class);
    }

    @Test
    public void exportCopiesTheDatabaseAndDropDeletesIt() throws Exception {
        // Any query makes the database exist on disk before its path is read and copied.
        SugarRecord.count(Erp_Pos.class);
        File database = context.getDatabasePath("live_rest.db");
        PreferenceFragment screen = openServerSettings();
        clickPreference(screen, "key_export_database");
        // The export target is LiveRest/live_rest.db under the app's external files directory.
        File copy = new File(context.getExternalFilesDir(null), "LiveRest/live_rest.db");
        assertArrayEquals(Files.readAllBytes(database.toPath()), Files.readAllBytes(copy.toPath()));

        clickPreference(screen, "key_drop_database");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(database.exists());
        // A new dialog reports success once the file is gone.
        assertEquals(settings.getString(R.string.dropdatabaseSuccess),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
