/*
 * Builds the settings screen from a header list that opens three preference fragments: server,
 * general and about. Each fragment stores its activity in the static appContext. The static
 * dialog, database-drop, export and feedback helpers all read appContext, so they work only after
 * a fragment's onCreate has run. One shared change listener writes each bound preference's value
 * into its summary, and for the language list it asks for a restart. The window title records
 * which sub-screen is showing, and back navigation reads it.
 */
package com.beltetor.liverest.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.MenuItem;

import com.beltetor.liverest.R;

import app.common.AppState;
import app.common.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class SettingsActivity extends BaseActivity {

    /**
     * This is null until a fragment's onCreate assigns it. The last fragment created wins, and the
     * helpers below build their dialogs and look up strings through it.
     */
    public static Context appContext;
    FragmentManager fragmentManager;

    /**
     * Sets the JVM default locale and updates the resources of the base context of the
     * preference's activity. The preference's context must be an Activity, or the cast throws. The
     * method always returns true, so a caller's branch on it always runs.
     */
    public static boolean applyLocaleFromPreference(String lang, Preference preference)
    {
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);

        //set new locale to config
        Configuration config = new Configuration();
        config.locale = myLocale;

        //set config related to the current activity, rather than app
        ((Activity)preference.getContext()).getBaseContext().getResources().updateConfiguration(config,
                ((Activity)preference.getContext()).getBaseContext().getResources().getDisplayMetrics());

        return true;
    }

    private void setupActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    /**
     * Does nothing on purpose. AlertDialog dismisses itself after a button listener returns, so OK
     * only closes the message.
     */
    private static void onDialogOkClick(DialogInterface dialog,int which){ }

    private static void exitApp()
    {
        // Ends the whole process with status 0. It is used after a database drop and after a
        // language change, so no running screen goes on with the removed file or the old locale.
        System.exit(0);
    }

    public static void showMessageDialog(String title,String message){
        AlertDialog.Builder dialog = new AlertDialog.Builder(appContext);
        dialog.setTitle(title);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        // The icon is chosen by comparing the title with the localized warning, error and success
        // strings. A title that matches none of them gets no icon, and a null title throws here.
        if(title.equals(appContext.getString(R.string.warning))) {
            dialog.setIcon(R.drawable.warning_red);
        } else if(title.equals(appContext.getString(R.string.Error))) {
            dialog.setIcon(R.drawable.error_red);
        } else if(title.equals(appContext.getString(R.string.Success))) {
            dialog.setIcon(R.drawable.check_green);
        }
        dialog.setPositiveButton(R.string.Okey, (dialogInterface, which) -> onDialogOkClick(dialogInterface, which));
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Each of these three dispatchers only forwards to the caller's listener. The listener tells
     * the buttons apart through which (BUTTON_POSITIVE or BUTTON_NEGATIVE), not through which
     * dispatcher ran.
     */
    private static void dispatchOkClick(DialogInterface.OnClickListener listener,
                                        DialogInterface dialog, int which) {
        listener.onClick(dialog, which);
    }

    private static void dispatchYesClick(DialogInterface.OnClickListener listener,
                                         DialogInterface dialog, int which) {
        listener.onClick(dialog, which);
    }

    private static void dispatchNoClick(DialogInterface.OnClickListener listener,
                                        DialogInterface dialog, int which) {
        listener.onClick(dialog, which);
    }

    /**
     * With onlyOkey false, the builder keeps its default cancelable state. A back press or outside
     * touch then closes the Yes/No dialog without calling clickListener.
     */
    public static void showConfirmDialog(String title,
                                         String message,
                                         DialogInterface.OnClickListener clickListener,
                                         boolean onlyOkey) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(appContext);
        dialog.setTitle(title);
        dialog.setMessage(message);

        // In this mode there is one button, so the listener always receives BUTTON_POSITIVE.
        if (onlyOkey) {
            dialog.setCancelable(false);

            dialog.setPositiveButton(appContext.getString(R.string.Okey), (dialogInterface, which) -> dispatchOkClick(
                    clickListener, dialogInterface, which));
        } else {
            dialog.setPositiveButton(appContext.getString(R.string.Yes), (dialogInterface, which) -> dispatchYesClick(
                    clickListener, dialogInterface, which));

            dialog.setNegativeButton(appContext.getString(R.string.No), (dialogInterface, which) -> dispatchNoClick(
                    clickListener, dialogInterface, which));
        }

        if (title.equals(appContext.getString(R.string.warning))) {
            dialog.setIcon(R.drawable.warning_red);
        } else if (title.equals(appContext.getString(R.string.Error))) {
            dialog.setIcon(R.drawable.error_red);
        } else if (title.equals(appContext.getString(R.string.Success))) {
            dialog.setIcon(R.drawable.check_green);
        }

        dialog.create().show();
    }

    /*
			Buradan sonrası setting metodları
    */

    private static void exitAfterClear(DialogInterface dialog, int which) {
        // This is the success dialog's only button, so the process exits whatever which holds.
        exitApp();
    }

    private static void dropDatabase(DialogInterface dialog, int which) {
        // Only Yes deletes. No, or cancelling the dialog, leaves the database untouched.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            String dbPath = appContext.getDatabasePath("live_rest.db").getPath();
            File dbf = new File(dbPath);
            // File.delete returns false when the file is missing or cannot be removed, and that
            // case shows the error message instead. After a successful delete, the stored database
            // version is reset to 0 before the non-cancelable success dialog appears, and its OK
            // exits the app.
            if (dbf.delete()) {
                AppState.getInstance().setDbVersion(0);
                showConfirmDialog(appContext.getString(R.string.Success),
                                    appContext.getString(R.string.dropdatabaseSuccess),
                                    (dialogInterface, clickedButton) -> {
                                    exitAfterClear(dialogInterface, clickedButton);
                                }, true);
            } else {
                showMessageDialog(appContext.getString(R.string.Error), appContext.getString(R.string.dropdatabaseError));
            }
        }
    }

    private static void applyLanguageAndRestart(String stringValue, Preference preference,
                                                DialogInterface dialog, int choice) {
        // The dialog offers only OK, and applyLocaleFromPreference always returns true. Pressing
        // it therefore always applies the locale and exits.
        if(applyLocaleFromPreference(stringValue, preference)) {
            exitApp();
        }
    }

    /**
     * The framework calls this before it saves the new value, so listPreference.getValue() still
     * holds the old one. The method returns true at once, so the value is stored before the user
     * can press the restart dialog's OK.
     */
    private static boolean onPreferenceValueChanged(Preference preference, Object value) {
        String stringValue = value.toString();

        // GENEL - General
        if (preference instanceof ListPreference && preference.getKey().equals("key_language")) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            // Example: when bindPreferenceSummaryToValue passes the stored "tr", it equals
            // getValue(), so no dialog appears. When the user then picks another code such as
            // "en", the two differ and the restart dialog is shown.
            if(!stringValue.equals(listPreference.getValue())) {
                showConfirmDialog(appContext.getString(R.string.warning),
                                    appContext.getString(R.string.restartApp),
                                    (dialogInterface, choice) -> applyLanguageAndRestart(stringValue, preference, dialogInterface, choice),
                                    true);
            }
            // The summary shows the entry label at the value's index. A value missing from the
            // list gives index -1 and clears the summary to null.
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        }
        else if (preference instanceof ListPreference && preference.getKey().equals("key_tableland")) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        } else if (preference instanceof ListPreference && preference.getKey().equals("key_tableplansize")) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        } else if (!(preference instanceof SwitchPreference)) {
            preference.setSummary(stringValue);
        }

        return true;
    }

    /**
     * A single listener instance is shared by every preference bound below.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = (preference, value) -> onPreferenceValueChanged(preference, value);


    /* Geri Bildirim Gönder */
    public static void sendFeedbackEmail()
    {
        // Stays null if the package lookup fails. The mail then carries no body text.
        String packageVersion = null;
        try {
            packageVersion = appContext.getPackageManager().getPackageInfo(appContext
                    .getPackageName(), 0).versionName;

            // Replaces the bare version name with a footer that holds the OS release, app version,
            // brand, model and manufacturer.
            packageVersion =  "\n\n" +
                    "-----------------------------\n" +
                    "Lütfen bu bilgileri kaldırmayın\n" +
                    " Cihaz işletim sistemi: " + "Android" + " \n Cihazın işletim sistemi sürümü: " +
                    android.os.Build.VERSION.RELEASE + "\n Uygulama sürümü: " +
                    packageVersion + "\n Cihaz Markası: " + android.os.Build.BRAND +
                    "\n Cihaz Modeli: " + android.os.Build.MODEL +
                    "\n Cihaz Üreticisi: " + android.os.Build.MANUFACTURER;

        } catch (PackageManager.NameNotFoundException ex) {
            // The log line is written only when the exception has a message. The stack trace is
            // always printed.
            if(ex.getMessage() != null)
                Log.e("Hata","Code : 54, Hata: "+ex.toString());

            ex.printStackTrace();
        }

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@vendor.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Query from android app");
        emailIntent.putExtra(Intent.EXTRA_TEXT, packageVersion);

        // appContext is the fragment's activity, so the chooser starts from an Activity context
        // without any extra task flag.
        appContext.startActivity(Intent.createChooser(emailIntent, appContext.getResources()
                .getString(R.string.selectemailclient)));
    }

    /**
     * Same steps as applyLocaleFromPreference, applied to this activity's own base context.
     */
    public void setAppLocale(String lang)
    {
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        //set new locale to config
        Configuration config = new Configuration();
        config.locale = myLocale;
        //set config related to the current activity, rather than app
        this.getBaseContext().getResources().updateConfiguration(config,
                this.getBaseContext().getResources().getDisplayMetrics());

    }

    /**
     * Installs the shared listener and then calls it once with the stored value, so the summary is
     * filled when the screen opens. This call stores nothing. The preference must not be null,
     * which means its key must exist in the loaded XML.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        // The stored value is read with a type that matches the preference kind. Lists and other
        // kinds are read as strings defaulting to "", checkboxes as booleans defaulting to true,
        // and switches as booleans defaulting to false.
        if (preference instanceof ListPreference) {
            preferenceChangeListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        } else if (preference instanceof CheckBoxPreference) {
            preferenceChangeListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getBoolean(preference.getKey(), true));
        } else if (preference instanceof SwitchPreference) {
            preferenceChangeListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getBoolean(preference.getKey(), false));
        } else {
            // A key stored under a non-string type would make getString throw ClassCastException
            // here.
            preferenceChangeListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }
    }

    /**
     * Only the settings fragments of this activity may be loaded.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // The framework asks this before it instantiates a fragment by class name. Only these four
        // names pass, and any other fragment class must be added here before it can load.
        if (PreferenceFragment.class.getName().equals(fragmentName)
                || ServerPreferenceFragment.class.getName().equals(fragmentName) // add
                                                                                 // Fragment
                                                                                 // classes
                                                                                 // here
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || AboutPreferenceFragment.class.getName().equals(fragmentName))
            return true;
        return false;

    }

    @Override
    public void onBackPressed() {
        // The title stands in for navigation state. On the header list the title is "settings", so
        // back finishes the activity. On a sub-screen titled by one of the three fragments, back
        // returns to the headers and restores the title. Changing a fragment's title string breaks
        // this check.
        if(!getTitle().equals(getString(R.string.serversettings)) &&
           !getTitle().equals(getString(R.string.generalsettings)) &&
           !getTitle().equals(getString(R.string.about))) {

            finish();
        } else
        {
            super.onBackPressed();
            setTitle(getString(R.string.settings));
        }

    }


    /**
     * {@inheritDoc}
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The language is read with "tr" as the default. It is applied before setTitle, so the
        // title is resolved in the chosen locale.
        String dil = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .getString("key_language", "tr");
        setAppLocale(dil);

        setTheme(R.style.SettingsFragmentStyle_NoActionBar);

        setTitle(R.string.settings);

        setupActionBar();
        fragmentManager = getFragmentManager();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow, acts as back, so it follows the title-based
        // rules in onBackPressed.
        onBackPressed();
        return true;
    }


    /**
     * This fragment shows server preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ServerPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The server address and port show their values as summaries. The drop and export rows
            // run actions on click instead of holding a value.
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_server);

            // duz bir ayarlar ekraninda, baslikta geri oku dokunma alanina gelmesi gerek
            setHasOptionsMenu(true);

            // onBackPressed compares the window title with this string to tell that this
            // sub-screen is showing.
            getActivity().setTitle(getString(R.string.serversettings));

            // This must be set before any click below can reach the static helpers, because those
            // helpers build dialogs from it.
            appContext = getActivity();

            // ayarlar degistiginde ekrana yazilmasislari icin binding yapiyoruz
            bindPreferenceSummaryToValue(findPreference("key_adress"));
            bindPreferenceSummaryToValue(findPreference("key_portno"));

            // Throws if the key is missing from pref_server, since the result is used without a
            // null check.
            Preference myPref = findPreference("key_drop_database");
            myPref.setOnPreferenceClickListener(preference -> {
                showDropDatabaseWarning();
                // Returning true marks the click as handled.
                return true;
            });


            // The same local is reused for the export row.
            myPref = findPreference("key_export_database");
            myPref.setOnPreferenceClickListener(preference -> {
                exportDatabase();
                return true;
            });

        }
    }

    /**
     * This fragment shows general preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment
    {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);

            // duz bir ayarlar ekraninda, baslikta geri oku dokunma alanina gelmesi gerek !
            setHasOptionsMenu(true);

            // This string must match one of the titles onBackPressed checks, or back would close
            // the whole activity.
            getActivity().setTitle(getString(R.string.generalsettings));

            // Assigned before the bindings. A language change handled by the shared listener
            // builds its restart dialog from appContext.
            appContext = getActivity();

            // ayarlar degistiginde ekrana yazilmasislari icin binding yapiyoruz !!

            bindPreferenceSummaryToValue(findPreference("key_language"));
            // Each key here must exist in pref_general. Non-list values are shown raw in the
            // summary.
            bindPreferenceSummaryToValue(findPreference("key_refreshtime"));
            bindPreferenceSummaryToValue(findPreference("key_tableland"));
            bindPreferenceSummaryToValue(findPreference("key_tableplansize"));
            bindPreferenceSummaryToValue(findPreference("key_telephone_char_length"));
        }
    }

    /**
     * This fragment shows about preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AboutPreferenceFragment extends PreferenceFragment
    {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about);

            // duz bir ayarlar ekraninda, baslikta geri oku dokunma alanina gelmesi gerek !!
            setHasOptionsMenu(true);

            // The title doubles as the marker onBackPressed checks for this sub-screen.
            getActivity().setTitle(getString(R.string.about));

            // sendFeedbackEmail reads appContext, so it is assigned before the click listener can
            // fire.
            appContext = getActivity();


            // Throws if the key is missing from pref_about, since the result is used without a
            // null check.
            Preference myPref = findPreference("key_send_feedback");
            myPref.setOnPreferenceClickListener(preference -> {
                sendFeedbackEmail();
                return true;
            });
        }
    }

    /**
     * Uses the Yes/No form. dropDatabase checks which, so only Yes removes the file.
     */
    public static void showDropDatabaseWarning() {
        showConfirmDialog(appContext.getString(R.string.warning),
        		  appContext.getString(R.string.dropdatabasewarning),
        		  (dialog, which) -> {
                      dropDatabase(dialog, which);
        		  }, false);
    }

    /**
     * Copies the app database file to LiveRest/live_rest.db under the app's external files
     * directory. The folder is created when it is missing. Every outcome, including an unexpected
     * exception, ends in a message dialog.
     */
    public static void exportDatabase() {
        try {
            File sd = appContext.getExternalFilesDir(null);

            // Folder Checking Start
            String path = Objects.requireNonNull(appContext.getExternalFilesDir(null)).getAbsolutePath() +
                    File.separator + "LiveRest";

            File folder = new File(path);

            if (!folder.exists()) {
                try {
                    folder.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Folder Checking End

            if (sd != null && sd.canWrite()) {
                // File collapses the doubled separator, so the target is LiveRest/live_rest.db
                // inside sd.
                String backupDBPath = "LiveRest//" + "live_rest.db";

                File currentDB = appContext.getDatabasePath("live_rest.db");
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    // FileOutputStream truncates any earlier backup. Try-with-resources closes
                    // both streams, and their channels, even when the copy throws.
                    try (FileInputStream fileInputStream = new FileInputStream(currentDB);
                         FileOutputStream fileOutputStream = new FileOutputStream(backupDB)) {
                        FileChannel src = fileInputStream.getChannel();
                        FileChannel dst = fileOutputStream.getChannel();
                        // Asks for the whole source, from position 0 up to its current size, to be
                        // written into the backup file.
                        dst.transferFrom(src, 0, src.size());
                    }
                    showMessageDialog("İşlem Tamamlandı", "Veri Tabanı LiveRest Dizinine Çıkartıldı!");
                } else {
                    showMessageDialog("İşlem Tamamlanamadı!", "Veri tabanı dosyası bulunamadı.");
                }
            } else {
                showMessageDialog("İşlem Tamamlanamadı!", "Klasöre yazma izni yok.");
            }
        } catch (Exception e) {
            // This catches every exception in the block, including I/O errors from the copy. A
            // null exception message is shown as the text "null".
            showMessageDialog("İşlem Tamamlanamadı!", "Bir hata oluştu hata mesajı: " + e.getMessage());
        }
    }
}
