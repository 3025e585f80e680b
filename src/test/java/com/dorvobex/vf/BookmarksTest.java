/*
 * Drives both tabs of BookmarksActivity: My Ships is listed, filtered by a search, opened and has
 * a row deleted; My Views reads an old file format, opens a view on the map, and renames and
 * deletes entries. Each test opens a fresh activity on one tab and idles the main looper so the
 * lists can load. Deleting always goes through edit mode: a long click, a ticked box, then the
 * action mode's Delete button found by its text.
 */
package com.dorvobex.vf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvobex.vf.activities.BookmarksActivity;
import com.dorvobex.vf.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class BookmarksTest extends AppTestBase {

    /**
     * A new activity is built for each call, and one second of idling lets the tab's list load.
     */
    private static BookmarksActivity open(int tab) {
        BookmarksActivity activity = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        activity.findViewById(tab).performClick();
        idle(Duration.ofSeconds(1));
        return activity;
    }

    /** Ticks the row's box in edit mode, then presses the action mode's Delete. */
    private static void deleteRow(BookmarksActivity activity, ListView list, int position, int box) {
        // The row is built by the adapter rather than taken from the list, so clicking its box
        // goes through the adapter's own listener.
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(box).performClick();
        idle(Duration.ZERO);
        pressDelete(activity);
    }

    private static void pressDelete(BookmarksActivity activity) {
        ArrayList<View> found = new ArrayList<>();
        // Matches by the visible text "Delete" and clicks the first view found.
        activity.getWindow().getDecorView().findViewsWithText(found, "Delete", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle(Duration.ZERO);
    }

    @Test
    public void myShipsListsFiltersOpensAndDeletes() throws Exception {
        app().getMyShips().addToMyShips(211234567L, 9401234L, "ELBE TRADER");
        app().getMyShips().addToMyShips(244123456L, 9312345L, "NORDIC STAR");
        BookmarksActivity activity = open(R.id.btn_my_ships);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ListView list = activity.findViewById(R.id.fav_ships_lst);
        assertEquals(2, list.getAdapter().getCount());
        // The limit of 50 comes from MyShips.MAX_SHIPS, which the base class sets before each
        // test.
        assertEquals("fleet: 2/50", activity.<TextView>findViewById(R.id.bookmarks_subtitle_ships).getText().toString());

        activity.<SearchView>findViewById(R.id.fav_ships_search).setQuery("STAR", false);
        // Idling lets the search query apply, leaving only NORDIC STAR.
        idle(Duration.ofMillis(500));
        assertEquals(1, list.getAdapter().getCount());
        // Opening a ship sends an up intent that carries its MMSI.
        list.performItemClick(null, 0, 0);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(244123456L, up.getLongExtra("MMSI", 0));

        // Reopened to get the unfiltered list; the long click starts edit mode, and deleting row 0
        // leaves only 244123456.
        activity = open(R.id.btn_my_ships);
        ListView all = activity.findViewById(R.id.fav_ships_lst);
        all.getOnItemLongClickListener().onItemLongClick(all, null, 0, 0);
        deleteRow(activity, all, 0, R.id.myships_list_item_mark);
        assertEquals(1, app().getMyShips().getSize());
        assertTrue(app().getMyShips().isInMyShips(244123456L));
    }

    @Test
    public void myViewsListsConvertsOpensRenamesAndDeletes() throws Exception {
        // Written in the old format, with E6 coordinates and a thumbnail name, which the activity
        // has to convert.
        try (FileOutputStream out = app().openFileOutput("my_views.json", 0)) {
            out.write(("[{\"name\":\"Old harbour\",\"thumbname\":\"t1\",\"latMinE6\":51900000,\"lonMinE6\":4000000,"
                    + "\"latMaxE6\":52000000,\"lonMaxE6\":4200000,\"zoom\":11}]").getBytes());
        }
        new File(VFApp.VIEWS_THUMBS, "t1").createNewFile();
        new MyViews(app()).addView("Channel", "t2", 50.5, 0.5, 51.5, 1.5, 8);
        BookmarksActivity activity = open(R.id.btn_my_views);
        ListView list = activity.findViewById(R.id.fav_views_lst);
        assertEquals("views: 2", activity.<TextView>findViewById(R.id.bookmarks_subtitle_views).getText().toString());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Old harbour", row.<TextView>findViewById(R.id.myviews_list_item_name).getText().toString());
        // Row 1 is "Old harbour" because "Channel" sorts first; its south edge of 51.9 reads as
        // 51°54´00.0″ N, padded with spaces.
        assertEquals("   51°54´00.0″ N", row.<TextView>findViewById(R.id.myviews_list_item_south).getText().toString());

        list.performItemClick(null, 1, 1);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, up.getIntExtra("VF_COMMAND", 0));
        MainActivity main = openMain(up);
        idle(Duration.ofSeconds(1));
        // The map centre 51.95 is the midpoint of the view's 51.9 and 52.0 latitudes, and the zoom
        // of 11 comes from the file.
        assertEquals(51.95, mapView(main).getMapCenter().getLatitude(), 0.01);
        assertEquals(11, mapView(main).getZoomLevelDouble(), 0.01);

        activity = open(R.id.btn_my_views);
        ListView views = activity.findViewById(R.id.fav_views_lst);
        // A long click puts the list into edit mode, where the delete boxes and rename buttons
        // respond.
        views.getOnItemLongClickListener().onItemLongClick(views, null, 0, 0);
        // the ticked "Old harbour" stays ticked when the renamed "Channel" sorts after it
        views.getAdapter().getView(1, null, views).findViewById(R.id.myviews_list_item_chk_delete).performClick();
        // Row 0, "Channel", is renamed to "Strait", which then sorts after the ticked "Old
        // harbour".
        views.getAdapter().getView(0, null, views).findViewById(R.id.myviews_list_item_btn_rename).performClick();
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) shadowOf(rename).getView()).setText("Strait");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        pressDelete(activity);
        MyViews left = new MyViews(app());
        assertEquals(1, left.getSize());
        assertEquals("Strait", left.getItem(0).name);
        // Deleting "Old harbour" also removed its thumbnail file t1.
        assertTrue(!new File(VFApp.VIEWS_THUMBS, "t1").exists());
    }
}
