/*
 * Shared JUnit base for Robolectric tests that run the app against a local stub REST server. Setup
 * empties the app's singletons, starts the server with the sample data and writes its address into
 * the default preferences, and teardown stops it again. The helpers walk the screens in the app's
 * own order: login taps the button, nextStarted waits for the next intent, and loginAndOpenMain
 * chains login, splash and main while keeping the main controller. Every wait rests on waitFor,
 * which pumps the main looper because replies come from other threads, and addServerReceipt edits
 * the live server data between steps.
 */
package com.beltetor.liverest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import java.time.Duration;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewConfiguration;
import android.view.View;
import android.view.MotionEvent;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TabHost;

import com.beltetor.liverest.activities.LoginActivity;
import com.beltetor.liverest.activities.MainActivity;
import com.beltetor.liverest.activities.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.common.AppState;
import app.common.DateCache;
import app.common.SessionManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubserver.RestServer;

/**
 * Starts the replacement server on loopback with the sample data and points the app's settings at it,
 * as the settings screen does; the app's singletons start empty for every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestBase.RealTabHost.class, AppTestBase.RealTabSpec.class})
public abstract class AppTestBase {
    /** Robolectric's TabHost shadow adds no tab views, which the receipt screen needs: the real TabHost runs. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Like RealTabHost, an empty shadow lets TabSpec's real code run.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // Set fresh in every @Before and stopped in @After; addServerReceipt edits its data while it
    // runs.
    protected RestServer server;
    protected Context context;
    /** The main screen opened by loginAndOpenMain. */
    protected ActivityController<MainActivity> mainController;

    // The order matters: the Retrofit platform and the emptied singletons must be in place before
    // any activity is built, and the server must be running before its port can go into
    // preferences.
    @Before
    public void startServer() throws Exception {
        // Retrofit hands enqueue() replies to the main thread, as on a device, only when it loads under Dalvik's name.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // With initialize set to true, the class's static setup runs now, while the property
            // reads Dalvik; the finally then restores the real name for everything else.
            Class.forName("retrofit2.Platform", true, getClass().getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        for (Class<?> singleton : new Class<?>[]{AppState.class, SessionManager.class, DateCache.class}) {
            // getDeclaredField throws if a class has no field named instance, which fails setup;
            // set(null, null) works only because the field is static.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The port the server actually uses is read back through getPort below.
        server = RestServer.start(0, "stubs/data/sample.json");
        context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the address and port are stored before the first
        // activity reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("key_adress", "127.0.0.1")
                .putString("key_portno", String.valueOf(server.getPort()))
                .commit();
    }

    @After
    public void stopServer() {
        server.stop();
        // The app's crash handler ends the process; a worker of this test that fails late must not end the run.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // A 30-second deadline: a condition that never holds fails the test with "timed out"
        // instead of hanging the run.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // Each pass runs whatever the main looper has queued, such as callbacks for replies
            // that arrived in the meantime.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The short sleep gives network threads time to post; an interrupt is rethrown
                // unchecked because the helper declares no exceptions.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs tasks posted by the step that made the condition true, so callers see
        // the finished state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches a row of a recycler view as a finger does: down, held for holdMs, up; then waits out the double-tap time. */
    protected static void touch(RecyclerView list, int position, long holdMs) {
        list.scrollToPosition(position);
        // Letting 100 ms pass lays the list out after scrolling; without it findViewByPosition can
        // return null and the next line throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.getLayoutManager().findViewByPosition(position);
        // The coordinates are the row's centre in the list's own space; for example, a row at left
        // 0, width 480, top 200 and height 100 gives x 240 and y 250.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        // The up event reuses the down time so both events belong to one gesture; holdMs of clock
        // time passes between them, which lets callers choose between a tap and a hold.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    /** Types the password on the login screen and taps Login; returns the login screen. */
    protected LoginActivity login(String password) {
        // setup() takes the screen through create, start and resume, so its views exist before the
        // text is typed.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        ((Button) activity.findViewById(R.id.btnLogin)).performClick();
        return activity;
    }

    /** The intent with which the given activity started the screen of the given class, waiting for it. */
    protected static Intent nextStarted(Activity activity, Class<? extends Activity> screen) {
        // A one-element array, because the lambda can only write through an effectively final
        // reference.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so intents for other screens, or
        // intents with no component, are dropped while waiting.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(screen.getName()));
        return next[0];
    }

    /** Logs in, runs the splash download and opens the main screen, as the app does after login. */
    protected MainActivity loginAndOpenMain(String password) {
        Intent splashIntent = nextStarted(login(password), SplashActivity.class);
        // The splash is built from the very intent the login screen sent, so its extras are kept.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        Intent mainIntent = nextStarted(splash, MainActivity.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        // Idling runs the work the main screen posted during setup before tests touch it.
        shadowOf(Looper.getMainLooper()).idle();
        // Kept so tests can drive the main screen's later lifecycle steps.
        mainController = main;
        return main.get();
    }

    /** Puts an open receipt with one line (quantity 1) on the server, as another device would have posted it. */
    protected void addServerReceipt(long recId, long tableId, int salesType, String explanation, long inventoryId, double price) {
        // A local time with no zone; the same value fills every date field of the three rows.
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
        // Edits the running server's data in place, so the next request sees the receipt; each
        // array must already exist, because getAsJsonArray returns null for a missing member.
        JsonObject data = server.getData();
        // Gson's parser reads the single-quoted JSON leniently, and Locale.US keeps the digits
        // ASCII; %1$d reuses recId, so recId 7 gives r 7 and uid P-7.
        data.getAsJsonArray("Pos").add(JsonParser.parseString(String.format(Locale.US, "{'r':%d,'uid':'P-%1$d','st':%d,"
                + "'eid':1,'et':'Ayse Demir','caid':1,'ex':'%s','p':1,'rd':'%s','rt':'%4$s','rdt':'%4$s','tid':%d,'did':1,"
                + "'sbt':%s,'gt':%6$s,'iss':true,'ua':'%4$s'}", recId, salesType, explanation, now, tableId, price)));
        // recId is reused for r and prid here, and for r and irid below, so recId 7 gives R-7 and
        // I-7 with 7 in each row; price fills gt in the first two rows and up and ito in the last.
        data.getAsJsonArray("InventoryReceipt").add(JsonParser.parseString(String.format(Locale.US,
                "{'r':%d,'uid':'R-%1$d','rt':1,'prid':%1$d,'rd':'%s','rti':'%2$s','gt':%s,'is':true,'ua':'%2$s'}", recId, now, price)));
        data.getAsJsonArray("InventoryReceiptItem").add(JsonParser.parseString(String.format(Locale.US,
                "{'r':%d,'uid':'I-%1$d','irid':%1$d,'it':1,'ion':1,'ec':1,'iid':%d,'unid':1,'eid':1,'qt':1,'up':%s,"
                + "'ito':%3$s,'vi':true,'vr':10,'iss':true,'ua':'%s'}", recId, inventoryId, price, now)));
    }
}
