/*
 * Renders the login screen, which is the launcher activity, into a bitmap and writes it out as a
 * PNG for a visual check; the base class supplies the stub server and the settings.
 */
package com.beltetor.liverest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.beltetor.liverest.activities.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the host's part. AppTestBase starts the replacement server from stubs/ on a loopback port
 * with stubs/data/sample.json and puts its address into key_adress / key_portno; this launches the
 * launcher activity and saves the screen as target/start.png.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // After setup the decor view has been laid out, so its width and height give the bitmap's
        // size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // mkdirs creates target/ when it does not exist yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect; try-with-resources
            // closes the file even if compression throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
