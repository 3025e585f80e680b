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
import com.dorvobex.vf.downloaders.MyShipsRemoteManager;
import com.dorvobex.vf.downloaders.VesselsDownloader;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dorvobex.vf.overlays.TrackOverlay;
import com.dorvobex.vf.overlays.VesselsOverlay;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import standin.ShipApiServer;

/**
 * Runs the app under Robolectric against the stand-in server, started once in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.ShadowUpNavigation.class)
public abstract class AppTestBase {

    /** As the system does: up navigation brings the parent screen with the intent and closes this one. */
    @Implements(Activity.class)
    public static class ShadowUpNavigation extends ShadowActivity {
        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            realActivity.startActivity(upIntent);
            realActivity.finish();
            return true;
        }
    }

    protected static final long TIMEOUT_MS = 15000;

    @Before
    public void startServer() throws Exception {
        ShipApiServer.ensureStarted();
        ShipApiServer.load(System.getProperty("standin.data"));
        VFConstants.CInfo.clear();
        VesselsDownloader.HIDE_SAT = 0;
        VesselsDownloader.SHOW_NAMES = 0;
        VesselsDownloader.MY_SHIPS_ONLY = -1;
        MapFragment.DELAY_REFRESH_AUTO = 60 * 1000;
        MyShips.MAX_SHIPS = 50;
        MyShipsRemoteManager.lastSync = 0;
        MyShipsRemoteManager.lastModified = 0;
    }

    protected static VFApp app() {
        return (VFApp) RuntimeEnvironment.getApplication();
    }

    /** Requests the stand-in server answered whose method and path start with the prefix. */
    protected static List<String> requests(String prefix) {
        List<String> found = new ArrayList<>();
        synchronized (ShipApiServer.requests) {
            for (String r : ShipApiServer.requests) if (r.startsWith(prefix)) found.add(r);
        }
        return found;
    }

    /** Leaves the map where a user left it: the app restores it on start. */
    protected static void mapAt(double lat, double lon, float zoom) {
        app().getPref().edit().putFloat("canterLat", (float) lat).putFloat("canterLon", (float) lon)
                .putFloat("zoomLevelFloat", zoom).commit();
    }

    protected static MapView mapView(MainActivity main) {
        return (MapView) main.mapFragment.getView();
    }

    protected static VesselsOverlay vessels(MainActivity main) {
        return (VesselsOverlay) mapView(main).getOverlays().get(0);
    }

    protected static TrackOverlay track(MainActivity main) {
        return (TrackOverlay) mapView(main).getOverlays().get(1);
    }

    /** A finger pressed on the view at a map position, held for the given time. */
    protected static void press(MapView map, GeoPoint at, long holdMs) throws Exception {
        Point p = map.getProjection().toPixels(at, null);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Runs what the main looper has due, after letting the given time pass. */
    protected static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Runs the main looper until the condition holds, while the network threads work. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitForNetwork(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.call();
        });
    }

    /** Waits for the network threads alone, leaving what they post on the main looper. */
    protected static void waitForNetwork(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Waits until the condition holds and the map's download has finished, as its progress bar shows. */
    protected static void waitForMap(MainActivity main, String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, () -> condition.call() && main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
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
