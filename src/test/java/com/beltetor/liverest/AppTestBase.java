package com.beltetor.liverest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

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

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.common.AppState;
import app.common.DateCache;
import app.common.SessionManager;
import stubserver.RestServer;

/**
 * Starts the replacement server on loopback with the sample data and points the app's settings at it,
 * as the settings screen does; the app's singletons start empty for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected RestServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        for (Class<?> singleton : new Class<?>[]{AppState.class, SessionManager.class, DateCache.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = RestServer.start(0, "stubs/data/sample.json");
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("key_adress", "127.0.0.1")
                .putString("key_portno", String.valueOf(server.getPort()))
                .commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the password on the login screen and taps Login; returns the login screen. */
    protected LoginActivity login(String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        ((Button) activity.findViewById(R.id.btnLogin)).performClick();
        return activity;
    }

    /** The intent with which the given activity started the screen of the given class, waiting for it. */
    protected static Intent nextStarted(Activity activity, Class<? extends Activity> screen) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(screen.getName()));
        return next[0];
    }

    /** Logs in, runs the splash download and opens the main screen, as the app does after login. */
    protected MainActivity loginAndOpenMain(String password) {
        Intent splashIntent = nextStarted(login(password), SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        Intent mainIntent = nextStarted(splash, MainActivity.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }
}
