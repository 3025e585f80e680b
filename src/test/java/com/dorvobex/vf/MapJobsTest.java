/*
 * Runs the main map screen under Robolectric against ShipApiServer and checks its user-facing
 * jobs: timed downloads of the ships in view, including after a failure, reporting lost
 * connectivity, tapping a vessel for its popup, details and track, the menu's filters and display
 * switches, saving a named view by long press, and sending a version the server no longer supports
 * to ExpiredActivity. Each test waits on the server's request log or on widget state, and mapAt
 * sets the starting position before launch.
 */
package com.dorvobex.vf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorvobex.vf.activities.ExpiredActivity;
import com.dorvobex.vf.activities.MainActivity;
import com.dorvobex.vf.activities.ShipDetailsActivity;
import com.dorvobex.vf.constants.VFConstants;
import com.dorvobex.vf.downloaders.VesselsDownloader;

import java.time.Duration;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.ShipApiServer;

public class MapJobsTest extends AppTestBase {

    /**
     * NORDIC STAR's position, 51.95 N 3.9 E, used as the point to press.
     */
    private static final GeoPoint NORDIC_STAR = new GeoPoint(51.95, 3.9);

    /**
     * Returns the newest logged map request, or an empty string when there is none, so contains()
     * checks simply fail until a request arrives.
     */
    private static String lastMapRequest() {
        java.util.List<String> map = requests("GET /api/mv3/map");
        return map.isEmpty() ? "" : map.get(map.size() - 1);
    }

    @Test
    public void mapShowsTheShipsOfTheVisibleAreaAndRefreshes() throws Exception {
        MainActivity main = launch();
        TextView label = main.findViewById(R.id.lblVisibleShips);
        waitFor("the ships label", () -> label.getText().length() > 0);
        // world view: the ten ships of the North Sea and Marseille and three satellite positions
        assertEquals("13 / 15 ships", label.getText().toString());
        // The period is 10 * 60 * 1000 = 600000 ms, so each ten-minute idle below should bring one
        // more automatic download.
        assertEquals(10 * 60 * 1000, MapFragment.DELAY_REFRESH_AUTO);
        int before = requests("GET /api/mv3/map").size();
        idle(Duration.ofMinutes(10));
        waitForMap(main, "the automatic refresh", () -> requests("GET /api/mv3/map").size() > before);
        // a failed refresh ends its progress and the next one still comes
        ShipApiServer.failing.add("/api/mv3/map");
        idle(Duration.ofMinutes(10));
        // The failed attempt is still logged, so the count rises by one although no ships arrive.
        waitForMap(main, "the failed refresh", () -> requests("GET /api/mv3/map").size() > before + 1);
        ShipApiServer.failing.clear();
        idle(Duration.ofMinutes(10));
        // A further refresh after the failure shows that the failure did not stop the schedule.
        waitForMap(main, "the refresh after it", () -> requests("GET /api/mv3/map").size() > before + 2);

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are marked disconnected, so no network type is left connected.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        // The connectivity broadcast makes the screen check the network again, after which the
        // error label must be visible.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(Duration.ZERO);
        assertEquals(View.VISIBLE, main.findViewById(R.id.map_error_lbl).getVisibility());
    }

    @Test
    public void tappingAVesselOpensItsPopupInfoAndTrack() throws Exception {
        // The map starts zoomed in to level 12 on NORDIC STAR.
        mapAt(51.95, 3.9, 12);
        MainActivity main = launch();
        MapView map = mapView(main);
        // Besides a logged request, the wait needs the overlay's bbox set and the ships label
        // filled.
        waitForMap(main, "the ships", () -> requests("GET /api/mv3/map").size() > 0 && vessels(main).bbox != null
                && main.<TextView>findViewById(R.id.lblVisibleShips).getText().length() > 0);
        // A 50 ms press counts as a tap; longPressSavesANamedViewWithItsThumbnail holds for 1000
        // ms to get a long press.
        press(map, NORDIC_STAR, 50);
        assertEquals(244123456L, vessels(main).getSelShipMMSI());
        View popup = map.findViewById(R.id.vessel_popup_type);
        assertNotNull(popup);
        // The type line only fills in some time after the popup opens, hence the wait.
        waitFor("the popup details", () -> ((TextView) popup).getText().toString().equals("Cargo ship, 2005"));
        assertEquals("NORDIC STAR", map.<TextView>findViewById(R.id.vessel_popup_name).getText().toString());

        map.findViewById(R.id.VesselDetailsBtnInfo).performClick();
        // The info button starts ShipDetailsActivity with the vessel's MMSI and name as extras.
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ShipDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(244123456L, details.getLongExtra("MMSI", 0));
        assertEquals("NORDIC STAR", details.getStringExtra("VNAME"));

        map.findViewById(R.id.VesselDetailsBtnTrack).performClick();
        // The track button closes the popup before the track loads.
        assertNull(map.findViewById(R.id.vessel_popup_type));
        waitFor("the track", () -> track(main).getActualPoints().size() > 10);
        // a tap on a track point is the track's, and leaves the vessel selected
        press(map, track(main).getActualPoints().get(5), 50);
        assertEquals(244123456L, vessels(main).getSelShipMMSI());
    }

    @Test
    public void menuFiltersShipsAndClears() throws Exception {
        MainActivity main = launch();
        waitForMap(main, "the ships", () -> requests("GET /api/mv3/map").size() > 0);
        // The filter entry is an action view, so the test clicks that view and not the menu item.
        View filter = shadowOf(main).getOptionsMenu().findItem(R.id.map_menu_filter).getActionView();
        filter.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Unchecking the box tagged 64 must also uncheck the all-types box filter_511.
        CheckBox tanker = dialog.findViewById(R.id.layout).findViewWithTag("64");
        tanker.performClick();
        assertFalse(dialog.<CheckBox>findViewById(R.id.filter_511).isChecked());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        // The mask drops from 511 to 511 - 64 = 447, which shows up as filter=447 in the next
        // download's query.
        assertEquals(511 - 64, VesselsDownloader.FILTER);
        waitForMap(main, "a filtered download", () -> !requests("GET /api/mv3/map?bbox=-33750000,-35178729,33750000,35178729&zoom=2&filter=447").isEmpty());
        // The badge on the filter action marks that a filter is in force.
        assertEquals(View.VISIBLE, shadowOf(main).getOptionsMenu().findItem(R.id.map_menu_filter).getActionView()
                .findViewById(R.id.badge).getVisibility());

        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.map_menu_show_names, 0);
        // Showing names adds show_names=1 to later requests, and choice 1 of the my-ships spinner
        // adds ssp=1.
        waitForMap(main, "names asked for", () -> lastMapRequest().contains("show_names=1"));
        main.<android.widget.Spinner>findViewById(R.id.filter_my_ships).setSelection(1);
        waitForMap(main, "satellite positions hidden", () -> lastMapRequest().contains("ssp=1"));

        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.map_menu_utc, 0);
        // The UTC switch changes the shared date pattern so that it ends with a zone letter.
        assertTrue(VFConstants.VF_DT_FORMAT.toPattern().endsWith("z"));
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.map_menu_btn_zoom, 0);
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.map_menu_scale_to_dpi, 0);
        assertTrue(app().getPref().getBoolean("map_btn_zoom", false));
        assertFalse(mapView(main).isTilesScaledToDpi());
        // VF_DT_FORMAT is static and shared, so the UTC setting is reset here to keep it out of
        // other tests.
        VFConstants.setUTC(false);

        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.map_menu_zoom_ext, 0);
        // Zooming to the full extent leaves the map at its minimum zoom level.
        assertEquals(mapView(main).getMinZoomLevel(), mapView(main).getZoomLevelDouble(), 0.01);
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.map_menu_clear, 0);
        // Clearing drops the selection, which reads back as MMSI 0.
        assertEquals(0, vessels(main).getSelShipMMSI());
    }

    @Test
    public void longPressSavesANamedViewWithItsThumbnail() throws Exception {
        mapAt(51.95, 3.9, 9);
        MainActivity main = launch();
        press(mapView(main), NORDIC_STAR, 1000);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The save button stays disabled until a name is typed.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.<TextView>findViewById(R.id.fav_view_name).setText("Rotterdam approach");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One idle lets the save finish before MyViews reads the stored list.
        idle(Duration.ZERO);
        MyViews views = new MyViews(main);
        assertEquals(1, views.getSize());
        assertEquals("Rotterdam approach", views.getItem(0).name);
        // The saved view keeps the zoom of 9 set by mapAt.
        assertEquals(9, views.getItem(0).zoom, 0.01);
        // The thumbnail file is named by the view's thumbname under VIEWS_THUMBS and must not be
        // empty.
        assertTrue(new java.io.File(VFApp.VIEWS_THUMBS, views.getItem(0).thumbname).length() > 0);
    }

    @Test
    public void aVersionTheServerNoLongerSupportsOpensExpired() throws Exception {
        // The server's minimum version is raised to 302 before launch.
        ShipApiServer.minVersion = 302;
        MainActivity main = launch();
        // MainActivity must finish itself and start ExpiredActivity in its place.
        waitFor("the expired screen", main::isFinishing);
        assertEquals(ExpiredActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
