/*
 * Starts the app against ShipApiServer and checks three start-up paths: the splash screen loading
 * the country table and opening the map, the country table's file cache, and the upgrade steps
 * driven by two preference flags. The cache test shows that an hour-old file is used without any
 * request, while a file 25 hours old is fetched again and kept only when the server fails.
 */
package com.dorvobex.vf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.dorvobex.vf.activities.MainActivity;
import com.dorvobex.vf.activities.SplashScreenActivity;
import com.dorvobex.vf.constants.VFConstants;
import com.dorvobex.vf.downloaders.ResourcesLoader;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.ShipApiServer;

public class AppStartTest extends AppTestBase {

    @Test
    public void splashLoadsCountriesAndOpensTheMapWithShips() throws Exception {
        MainActivity main = launch();
        assertEquals("Netherlands", VFConstants.CInfo.get((short) 244).name);
        assertTrue(cinfo().exists());
        TextView label = main.findViewById(R.id.lblVisibleShips);
        // The label gets text once the first ship download has been shown.
        waitFor("the ships label", () -> label.getText().length() > 0);

        // turned while it waits, the splash opens the map from its new instance
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // recreate stands for a rotation while the splash screen is still waiting.
        splash.recreate();
        waitFor("the turned splash to open the map", () -> shadowOf(splash.get()).getNextStartedActivity() != null);
        assertTrue(splash.get().isFinishing());
    }

    private static File cinfo() {
        return new File(app().getFilesDir(), "cinfo.json");
    }

    /**
     * Writes the cache and backdates its modification time by ageMs, so the loader sees a file of
     * that age; with null, no file is written.
     */
    private static void loadCountries(String cached, long ageMs) throws Exception {
        if (cached != null) {
            try (FileWriter w = new FileWriter(cinfo())) {
                w.write(cached);
            }
            cinfo().setLastModified(System.currentTimeMillis() - ageMs);
        }
        boolean[] done = new boolean[1];
        // Building the loader starts the load; its callback sets the flag that waitFor polls.
        new ResourcesLoader(app(), () -> done[0] = true, ResourcesLoader.LoaderMode.LOAD_COUNTRY_INFO);
        waitFor("the country table", () -> done[0]);
    }

    @Test
    public void countryTableIsCachedForADayAndKeptWhenTheServerFails() throws Exception {
        String cached = "[{\"MID\":\"999\",\"A2\":\"\",\"NAME\":\"Cached\"}]";
        loadCountries(cached, 60 * 60 * 1000);
        assertEquals("Cached", VFConstants.CInfo.get((short) 999).name);
        // The hour-old cache was used without a request to the server.
        assertTrue(requests("GET /api/pub/midcodes").isEmpty());

        VFConstants.CInfo.clear();
        // The file is now 25 hours old, and the server fails that path, so the old table is still
        // what gets loaded.
        ShipApiServer.failing.add("/api/pub/midcodes");
        loadCountries(cached, 25 * 60 * 60 * 1000);
        assertEquals("Cached", VFConstants.CInfo.get((short) 999).name);

        VFConstants.CInfo.clear();
        ShipApiServer.failing.clear();
        // With the server answering again, the stale cache is replaced: 999 is gone and the
        // server's entries are present.
        loadCountries(cached, 25 * 60 * 60 * 1000);
        assertEquals("Netherlands", VFConstants.CInfo.get((short) 244).name);
        assertFalse(VFConstants.CInfo.containsKey((short) 999));
    }

    @Test
    public void anUpgradeMovesOldThumbnailsAndDeletesTheOldCookieFile() throws Exception {
        File oldThumbs = new File(app().getCacheDir() + "/files/thumbs");
        assertTrue(oldThumbs.mkdirs());
        try (FileWriter w = new FileWriter(new File(oldThumbs, "view-1"))) {
            w.write("png");
        }
        File cookies = new File(app().getFilesDir(), "cookies.json");
        assertTrue(cookies.createNewFile());
        app().getPref().edit().putBoolean("MOVE_OLD_THUMBS", true).putBoolean("DELETE_OLD_COOKIES", true).commit();

        // Calling onCreate again acts as the first start of a new version, with both flags set.
        app().onCreate(); // the first start of the new version

        // 3 is the length of "png", showing that the file was moved with its content.
        assertEquals(3, new File(VFApp.VIEWS_THUMBS, "view-1").length());
        assertFalse(oldThumbs.exists());
        assertFalse(cookies.exists());
        // The flag is cleared, so the step runs only once.
        assertFalse(app().getPref().getBoolean("DELETE_OLD_COOKIES", true));
    }
}
