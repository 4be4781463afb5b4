/*
 * Turns an uncaught exception into a plain-text report and hands it to SendLogActivity before
 * ending the process. Constructing a handler stores its activity in a static field. reportError
 * and sendLog use that field to read resources and to start the log screen, so a handler must be
 * constructed before either static method is called. reportError builds the report, records it
 * through AppState, and then calls sendLog.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.common.AppState;

import com.beltetor.liverest.R;
import com.beltetor.liverest.activities.SendLogActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String lineSeparator = System.getProperty("line.separator");
    /**
     * Shared by all instances; each new handler replaces it with its own activity.
     */
    private static Activity activity;

    public CrashHandler(Activity activity) {
        CrashHandler.activity = activity;
    }

    public static void sendLog(String errorReport) {
        Log.e("custom error", errorReport);
        Intent intent = new Intent(activity, SendLogActivity.class);
        // Starts the log screen in a new task, with the report carried in the "logs" extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("logs", errorReport);
        activity.startActivity(intent);
    }

    public static void reportError(final Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));

        StringBuilder errorReport = new StringBuilder();
        errorReport.append("************ Hata ************" + lineSeparator);
        errorReport.append(stackTrace.toString());
        // Timestamp in whole seconds since the Unix epoch.
        errorReport.append("************ Zaman ************" + (System.currentTimeMillis() / 1000l));
        errorReport.append(lineSeparator + "************ Cihaz Bilgileri ***********" + lineSeparator);
        errorReport.append("Marka: " + Build.BRAND);
        errorReport.append(lineSeparator);
        errorReport.append("Cihaz: " + Build.DEVICE);
        errorReport.append(lineSeparator);
        errorReport.append("Model: " + Build.MODEL);
        errorReport.append(lineSeparator);
        errorReport.append("Id: " + Build.ID);
        errorReport.append(lineSeparator);
        errorReport.append("Ürün: " + Build.PRODUCT);
        errorReport.append(lineSeparator);
        errorReport.append(lineSeparator + "************ Derleme Bilgisi ************" + lineSeparator);
        errorReport.append("SDK: " + Build.VERSION.SDK);
        errorReport.append(lineSeparator);
        errorReport.append("Release: " + Build.VERSION.RELEASE);
        errorReport.append(lineSeparator);
        errorReport.append("Incremental: " + Build.VERSION.INCREMENTAL);
        errorReport.append(lineSeparator);
        errorReport.append("Application Version: " + activity.getString(R.string.app_version));
        errorReport.append(lineSeparator);

        AppState.getInstance().logError("Error Code: 100, Message: LiveException " + errorReport.toString());

        sendLog(errorReport.toString());

    }

    @Override
    public void uncaughtException(Thread thread, final Throwable throwable) {
        reportError(throwable);
        // The process is killed right after the log screen launch is requested. This handler never
        // passes the throwable on to any earlier default handler.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
