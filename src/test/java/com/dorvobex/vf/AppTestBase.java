package com.dorvobex.vf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dorvobex.vf.activities.MainActivity;
import com.dorvobex.vf.activities.SplashScreenActivity;
import com.dorvobex.vf.constants.VFConstants;
import com.dorvobex.vf.downloaders.VesselsDownloader;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.ShipApiServer;

/**
 * Runs the app under Robolectric against the stand-in server, started once in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final long TIMEOUT_MS = 15000;

    @Before
    public void startServer() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ShipApiServer.ensureStarted();
        ShipApiServer.load(System.getProperty("standin.data"));
        VFConstants.CInfo.clear();
        VesselsDownloader.HIDE_SAT = 0;
        VesselsDownloader.SHOW_NAMES = 0;
        VesselsDownloader.MY_SHIPS_ONLY = -1;
        MapFragment.DELAY_REFRESH_AUTO = 60 * 1000;
    }

    /** Runs the main looper until the condition holds, while the network threads work. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Draws the window as the display would, so the map lays out its overlays. */
    protected static void draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
    }

    /** Starts the app from its launcher screen and returns the main screen it opens. */
    protected static MainActivity launch() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        waitFor("the splash screen to open the map", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return openMain(next[0]);
    }

    protected static MainActivity openMain(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        MainActivity main = controller.get();
        // As on a display, each layout pass is followed by a drawn frame.
        main.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> draw(main));
        controller.start().postCreate(null).resume().visible();
        return main;
    }
}
