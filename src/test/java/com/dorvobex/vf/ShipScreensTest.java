package com.dorvobex.vf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvobex.vf.activities.MainActivity;
import com.dorvobex.vf.activities.SearchResultsActivity;
import com.dorvobex.vf.activities.ShipDetailsActivity;
import com.dorvobex.vf.downloaders.ResourcesLoader;
import com.dorvobex.vf.downloaders.ShipSearchDownloader.ShipSearchResult;

import java.time.Duration;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ShipApiServer;

public class ShipScreensTest extends AppTestBase {

    private ShipDetailsActivity details(long mmsi, String name) throws Exception {
        new ResourcesLoader(app(), null, ResourcesLoader.LoaderMode.LOAD_COUNTRY_INFO);
        waitFor("the country table", () -> !com.dorvobex.vf.constants.VFConstants.CInfo.isEmpty());
        ShipDetailsFragment.data = null;
        Intent intent = new Intent(app(), ShipDetailsActivity.class).putExtra("MMSI", mmsi).putExtra("VNAME", name);
        return Robolectric.buildActivity(ShipDetailsActivity.class, intent).setup().get();
    }

    /** Opens the ship's details and, once they are in, its photos tab. */
    private ShipDetailsActivity photosTab(long mmsi, String name) throws Exception {
        ShipDetailsActivity activity = details(mmsi, name);
        waitFor("the details", () -> ShipDetailsFragment.data != null);
        activity.findViewById(R.id.btn_photos).performClick();
        idle(Duration.ofSeconds(1));
        return activity;
    }

    @Test
    public void searchListsMatchesOpensOneAndShowsItOnTheMap() throws Exception {
        launch();
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " ar ");
        SearchResultsActivity activity = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get();
        ListView list = activity.findViewById(R.id.lstSearch);
        waitFor("the results", () -> list.getAdapter().getCount() > 0);
        assertEquals("Search: ar", activity.getSupportActionBar().getTitle());
        assertEquals("3 ships found", activity.getSupportActionBar().getSubtitle());
        assertEquals("HARBOUR TUG 3", ((ShipSearchResult) list.getAdapter().getItem(0)).Name);
        assertEquals("HOLLAND SAR", ((ShipSearchResult) list.getAdapter().getItem(1)).Name);
        assertEquals("NORDIC STAR", ((ShipSearchResult) list.getAdapter().getItem(2)).Name);

        list.performItemClick(null, 2, 2);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShipDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(244123456L, open.getLongExtra("MMSI", 0));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(app().getMyShips().isInMyShips(244123456L));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertFalse(app().getMyShips().isInMyShips(244123456L));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, up.getIntExtra("VF_COMMAND", 0));

        MainActivity main = openMain(up);
        waitFor("the ship centred with its popup", () -> vessels(main).getSelShip() != null
                && mapView(main).findViewById(R.id.vessel_popup_name) != null);
        assertEquals(51.95, mapView(main).getMapCenter().getLatitude(), 0.5);
        assertEquals(3.9, mapView(main).getMapCenter().getLongitude(), 0.5);
    }

    @Test
    public void detailsShowTheShipAndStarIt() throws Exception {
        ShipDetailsActivity activity = details(244123456L, "NORDIC STAR");
        TextView speed = activity.findViewById(R.id.ship_details_Speed);
        waitFor("the details", () -> speed.getText().length() > 0);
        assertEquals("12.3 kn", speed.getText().toString());
        assertEquals("45.0\u00B0", activity.<TextView>findViewById(R.id.ship_details_Course).getText().toString());
        assertEquals("Netherlands", activity.<TextView>findViewById(R.id.ship_details_country).getText().toString());
        assertEquals("Cargo ship, Built 2005", activity.<TextView>findViewById(R.id.ship_details_type_year).getText().toString());
        assertEquals("140 x 22 m", activity.<TextView>findViewById(R.id.ship_details_Size).getText().toString());

        activity.findViewById(R.id.ship_details_star).performClick();
        assertTrue(app().getMyShips().isInMyShips(244123456L));
        activity.findViewById(R.id.ship_details_btn_map).performClick();
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(244123456L, up.getLongExtra("MMSI", 0));
        assertEquals(2, up.getIntExtra("VF_COMMAND", 0));
    }

    @Test
    public void photosTabShowsPhotosAndLeavesTheFullViewOnBack() throws Exception {
        ShipDetailsActivity activity = photosTab(244123456L, "NORDIC STAR");
        TextView photographer = activity.findViewById(R.id.photo_photographer);
        waitFor("the first photo", () -> photographer.getText().length() > 0);
        assertEquals("J. Visser", photographer.getText().toString());
        assertEquals("2021-06-14", activity.<TextView>findViewById(R.id.photo_date).getText().toString());

        activity.findViewById(R.id.photo_next).performClick();
        waitFor("the next photo", () -> photographer.getText().toString().equals("A. Bakker"));
        assertEquals("2022-03-02", activity.<TextView>findViewById(R.id.photo_date).getText().toString());

        activity.findViewById(R.id.photo_switcher).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.photo_info).getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_info).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPhotoThatFailsStillEndsLoadingAndShowsItsDetails() throws Exception {
        ShipApiServer.failing.add("/ship-photo/dana-queen-1/1");
        ShipDetailsActivity activity = photosTab(219345678L, "DANA QUEEN");
        TextView photographer = activity.findViewById(R.id.photo_photographer);
        waitFor("the photo's end", () -> photographer.getText().length() > 0);
        assertEquals("K. Jensen", photographer.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ship_details_loading).getVisibility());
    }

    @Test
    public void aShipWithoutPhotosSaysSo() throws Exception {
        ShipDetailsActivity activity = photosTab(211234567L, "ELBE TRADER");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_none).getVisibility());
    }
}
