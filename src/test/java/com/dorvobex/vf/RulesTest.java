/*
 * Tests the rules under the screens: decoding the binary map stream, decoding and filtering
 * tracks, sorting search results, MID and coordinate text, the shared date format, local My Ships
 * and My Views storage, the fleet limit, and the access notices shown when the stream's header
 * changes. Private parsers are reached by reflection through method and field and fed bytes built
 * in the test, so their results can be checked without the network. The stream and track builders
 * write the byte layouts the parsers read.
 */
package com.dorvobex.vf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvobex.vf.activities.MainActivity;
import com.dorvobex.vf.constants.VFConstants;
import com.dorvobex.vf.downloaders.ShipSearchDownloader.ShipSearchResult;
import com.dorvobex.vf.downloaders.TrackDownloader;
import com.dorvobex.vf.downloaders.VesselItem;
import com.dorvobex.vf.downloaders.VesselsDownloader;
import com.dorvobex.vf.interfaces.VFCallback;
import com.dorvobex.vf.overlays.VesselsOverlay;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import okio.Buffer;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class RulesTest extends AppTestBase {

    /**
     * Returns the first declared method with the given name, made accessible; parameter types are
     * not compared, so with overloads the method picked depends on getDeclaredMethods order. A
     * missing name fails the test with an AssertionError carrying the name.
     */
    private static Method method(Class<?> cls, String name) {
        for (Method m : cls.getDeclaredMethods())
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m;
            }
        throw new AssertionError(name);
    }

    /**
     * Reads a field by name even when it is private.
     */
    private static Object field(Object o, String name) throws Exception {
        Class<?> cls = o.getClass();
        while (cls.isAnonymousClass()) cls = cls.getSuperclass();
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // ---- the map stream -------------------------------------------------------------------

    private static Buffer mapStream() {
        // Coordinates are written as degrees times 600000: 31170000 / 600000 = 51.95 and 2340000 /
        // 600000 = 3.9, the latitude checked below and NORDIC_STAR in MapJobsTest.
        Buffer b = new Buffer().writeUtf8("MAP3").writeInt(20).writeInt(2).writeInt(1);
        // the selected cargo ship, size 2: extra bytes, name, time, dimensions, heading
        b.writeShort(4 << 4 | 3 << 14).writeInt(244123456).writeInt(31170000).writeInt(2340000)
                .writeInt(7).writeByte(4).writeUtf8("STAR").writeInt(0)
                .writeShort(70).writeShort(70).writeShort(11).writeShort(11).writeShort(90);
        // a SAR ship, not selected: its name and sizes (detailed) and a negative heading
        b.writeShort(2 | 7 << 4 | 1 << 14).writeInt(244555111).writeInt(31152000).writeInt(2430000)
                .writeByte(3).writeUtf8("SAR").writeShort(10).writeShort(10).writeShort(3).writeShort(3).writeShort(-5);
        // a satellite position seen 5 hours ago, colour 2, old
        b.writeInt(31500000).writeInt(1980000).writeByte(0xC5).writeByte(3).writeByte(0x12);
        return b;
    }

    private static List<VesselItem> parse(Buffer stream, Object[] counters) throws Exception {
        // A real overlay on a MapView, with its two callbacks stubbed out, receives the parsed
        // items.
        VesselsOverlay overlay = new VesselsOverlay(new MapView(app()), app().getResources().getDrawable(R.drawable.ship_1_32), 1f, null) {
            @Override public void selShipChanged() { }
            @Override public void showSatTrigger(boolean satVisible) { }
        };
        // Counters is a private nested class of VesselsDownloader, so it is built through its
        // no-argument constructor by reflection.
        Constructor<?> c = Class.forName(VesselsDownloader.class.getName() + "$Counters").getDeclaredConstructor();
        c.setAccessible(true);
        Object counter = c.newInstance();
        // parseStream is static, hence the null receiver; 244123456 is passed as the selected MMSI
        // and matches the first record, followed by the flags true and false.
        method(VesselsDownloader.class, "parseStream").invoke(null, counter, Okio.buffer((Source) stream), overlay, 244123456, true, false);
        // The counters are copied out so the tests can check the header read, the number of
        // visible items and whether an error was flagged.
        counters[0] = field(counter, "header");
        counters[1] = field(counter, "visible");
        counters[2] = field(counter, "error");
        // The parsed items are read from the overlay's filling list, in stream order.
        @SuppressWarnings("unchecked") List<VesselItem> items = (List<VesselItem>) field(overlay, "filling");
        return items;
    }

    @Test
    public void mapStreamGivesShipsSelectedShipNamesSizesAndSatellitePositions() throws Exception {
        Object[] counters = new Object[3];
        List<VesselItem> items = parse(mapStream(), counters);
        assertEquals("MAP3", counters[0]);
        // All three records, both ships and the satellite position, count as visible.
        assertEquals(3, counters[1]);
        assertEquals(false, counters[2]);
        VesselItem star = items.get(0);
        assertEquals("STAR", star.name);
        assertEquals(51.95, star.getPoint().getLatitude(), 1e-6);
        assertEquals(90, star.heading);
        assertEquals(70, star.a);
        assertEquals(4, star.getIconColor());
        assertEquals(2, star.getIconSize());
        assertTrue(star.inrange);
        VesselItem sar = items.get(1);
        assertTrue(sar.isSAR());
        // The SAR ship's heading of -5 must come out as 511.
        assertEquals(511, sar.heading);
        VesselItem sat = items.get(2);
        // A satellite record carries no MMSI, so it stays 0, and its age is turned into the
        // lastSeen text.
        assertEquals(0, sat.MMSI);
        assertEquals("5 hours", sat.lastSeen);
        assertTrue(sat.isSat() && sat.isOld());
        assertEquals(2, sat.getIconColor());
        assertEquals(3, sat.getIconIndex());
    }

    @Test
    public void aTruncatedMapStreamIsAnError() throws Exception {
        Buffer whole = mapStream();
        Buffer cut = new Buffer();
        // Moves all but the last 4 bytes into cut, leaving the final record incomplete.
        whole.read(cut, whole.size() - 4);
        Object[] counters = new Object[3];
        parse(cut, counters);
        assertEquals(true, counters[2]);
        // After an error the visible count is 0, even though two whole records came before the
        // cut.
        assertEquals(0, counters[1]);
        // a stream ending after its header is no error
        parse(new Buffer().writeUtf8("MAP0"), counters);
        assertEquals(false, counters[2]);
    }

    @Test
    public void headerChangesShowTheAccessNotices() throws Exception {
        MainActivity main = launch();
        MainActivity.isNetworkOk = true;
        // Each row holds the account, its password, the lastHeader value stored before a refresh,
        // and the notice expected once the downloaded header differs from it.
        String[][] cases = {
                {"mate@example.org", "anchor77", "3", "Your satellite access has expired"},
                {"mate@example.org", "anchor77", "1", "Your premium access has expired"},
                {"skipper@example.org", "harbour42", "0", "Satellite access activated"},
                {"skipper@example.org", "harbour42", "2", "Premium access activated"}};
        for (String[] c : cases) {
            boolean[] done = new boolean[1];
            // The callback sets done once the login completes.
            app().login(c[0], c[1], null, callback(() -> done[0] = true));
            waitFor("the login", () -> done[0]);
            // lastHeader is stored after the login, so the next map header counts as a change.
            app().getPref().edit().putInt("lastHeader", Integer.parseInt(c[2])).commit();
            int before = requests("GET /api/mv3/map").size();
            main.mapFragment.refreshMap(0);
            // The wait needs both a new map request and a changed lastHeader, and only then is the
            // toast read.
            waitFor(c[3], () -> requests("GET /api/mv3/map").size() > before
                    && app().getPref().getInt("lastHeader", -1) != Integer.parseInt(c[2]));
            android.widget.TextView text = org.robolectric.shadows.ShadowToast.getLatestToast().getView()
                    .findViewById(R.id.toasterTextView);
            assertEquals(c[3], text.getText().toString());
        }
    }

    /**
     * Adapts a Runnable to VFCallback for the login calls, ignoring status updates.
     */
    private static VFCallback callback(Runnable r) {
        return new VFCallback() {
            @Override public void call() { r.run(); }
            @Override public void newStatus(String v) { }
        };
    }

    // ---- tracks -----------------------------------------------------------------------------

    /** Records oldest first: {seconds ago, lat}, all at longitude 4 heading north. */
    @SuppressWarnings("unchecked")
    private static List<TrackDownloader.TrackItem> track(double[]... records) throws Exception {
        // Times are whole seconds before now, so the oldest record has the largest offset.
        long now = System.currentTimeMillis() / 1000;
        // Each record takes 16 bytes, three ints then two shorts, and one extra zeroed record is
        // left at the end of the array.
        ByteBuffer b = ByteBuffer.allocate(16 * (records.length + 1));
        for (double[] r : records)
            b.putInt((int) (now - r[0])).putInt((int) Math.round(r[1] * 600000) ^ 0x55555555)
                    .putInt(4 * 600000 ^ 0x55555555).putShort((short) 0x5555).putShort((short) (60 ^ 0x5555));
        // The ship's current position handed to parseTrack is 52.0, 4.0.
        IGeoPoint ship = new GeoPoint(52.0, 4.0);
        // parseTrack is static and takes the raw bytes; the list it returns is oldest first.
        return (List<TrackDownloader.TrackItem>) method(TrackDownloader.class, "parseTrack").invoke(null, b.array(), ship);
    }

    private static double[] lats(List<TrackDownloader.TrackItem> items) {
        double[] lats = new double[items.size()];
        // Latitudes are rounded to three decimals so that Arrays.toString gives a stable string.
        for (int i = 0; i < lats.length; i++) lats[i] = Math.round(items.get(i).getLatitude() * 1000) / 1000.0;
        return lats;
    }

    /**
     * Each case lists records oldest first and compares the latitudes kept; 0.01 degree of
     * latitude is about 1.1 km, so 51.98 to 51.99 in 600 s is about 3.6 knots and both points are
     * kept.
     */
    @Test
    public void trackDropsTooFastBackStepsAndIsolatedPointsOldestFirst() throws Exception {
        // the last record is not used; a jump of two degrees in five minutes is too fast
        assertEquals("[51.98, 51.99]", java.util.Arrays.toString(lats(track(
                new double[]{1200, 51.98}, new double[]{600, 51.99}, new double[]{300, 50.0}, new double[]{0, 52.0}))));
        // 20 km in ten minutes is about 65 knots, too fast; a point 2 km in twenty minutes is kept
        assertEquals("[51.98]", java.util.Arrays.toString(lats(track(
                new double[]{1200, 51.98}, new double[]{600, 51.82}, new double[]{0, 52.0}))));
        // 40 m in 5 s is too close for its speed
        assertEquals("[51.99]", java.util.Arrays.toString(lats(track(
                new double[]{605, 51.98964}, new double[]{600, 51.99}, new double[]{0, 52.0}))));
        // a point farther along the course than the one after it is a back step
        assertEquals("[51.975, 51.98]", java.util.Arrays.toString(lats(track(
                new double[]{1800, 51.975}, new double[]{1200, 51.99}, new double[]{600, 51.98}, new double[]{0, 52.0}))));
        // a point more than two hours from both neighbours is isolated
        assertEquals("[51.9, 51.99]", java.util.Arrays.toString(lats(track(
                new double[]{18000, 51.90}, new double[]{9000, 51.95}, new double[]{600, 51.99}, new double[]{0, 52.0}))));
        // The longitude of 4 must survive the encoding, checked to 1e-6 on the first point kept.
        assertEquals(0.0, track(new double[]{600, 51.99}, new double[]{0, 52.0}).get(0).getLongitude() - 4.0, 1e-6);
    }

    // ---- search, numbers and times -------------------------------------------------------------------------

    @Test
    public void searchResultsSortByMatchPositionThenName() throws Exception {
        // For the query star, STAR A and STAR B match at position 0 and sort by name, NORTH STAR
        // matches at 6, the index of STAR in its name, and OCEAN matches nowhere yet comes first
        // because its INRANGE is 1.
        JSONArray json = new JSONArray("[{\"MMSI\":\"1\",\"NAME\":\"NORTH STAR\"},{\"MMSI\":\"2\",\"NAME\":\"STAR B\"},"
                + "{\"MMSI\":\"3\",\"NAME\":\"STAR A\"},{\"MMSI\":\"4\",\"NAME\":\"OCEAN\",\"INRANGE\":\"1\"}]");
        @SuppressWarnings("unchecked") ArrayList<ShipSearchResult> r = (ArrayList<ShipSearchResult>)
                method(com.dorvobex.vf.downloaders.ShipSearchDownloader.class, "parseResult").invoke(null, json, "star");
        assertEquals("OCEAN", r.get(0).Name);
        assertTrue(r.get(0).inRange);
        assertEquals("STAR A", r.get(1).Name);
        assertEquals("STAR B", r.get(2).Name);
        assertEquals("NORTH STAR", r.get(3).Name);
        assertEquals(6, r.get(3).Pos);
    }

    @Test
    public void midsAndCoordinatesAtTheirEdges() {
        // The MID is the first three digits, or the three after a leading 111 as in 111244123;
        // 999999, 812345678 and 191244123 give 0.
        assertEquals(244, VFApp.getMid(244123456L));
        assertEquals(244, VFApp.getMid(111244123L));
        assertEquals(799, VFApp.getMid(799999999L));
        assertEquals(0, VFApp.getMid(999999L));
        assertEquals(0, VFApp.getMid(812345678L));
        assertEquals(0, VFApp.getMid(191244123L));
        // Text is degrees, minutes and seconds to three decimals with a hemisphere letter; 179.99
        // has 0.99 * 60 = 59.4 minutes, that is 59 minutes 24 seconds, while latitude 90 and
        // longitude -180 give an empty string.
        assertEquals("45\u00B0 30\u2032 00.000\u2033 S", VFApp.lat2Text(-45.5));
        assertEquals("", VFApp.lat2Text(90));
        assertEquals("0\u00B0 15\u2032 00.000\u2033 W", VFApp.lon2Text(-0.25));
        assertEquals("179\u00B0 59\u2032 24.000\u2033 E", VFApp.lon2Text(179.99));
        assertEquals("", VFApp.lon2Text(-180));
    }

    @Test
    public void utcSwitchChangesTheSharedTimeFormat() {
        // setUTC changes the static VF_DT_FORMAT shared by the whole app, so formatting time zero
        // must then name UTC.
        VFConstants.setUTC(true);
        assertEquals("Jan 01, 1970 00:00 UTC", VFConstants.VF_DT_FORMAT.format(new Date(0)));
        // Reset so that the setting does not leak into later tests.
        VFConstants.setUTC(false);
        assertFalse(VFConstants.VF_DT_FORMAT.format(new Date(0)).contains("UTC"));
    }

    // ---- My Ships and My Views ------------------------------------------------------------------

    @Test
    public void myShipsAddRemoveSaveAndLoadLocally() {
        // The handler records an accepted add in added[0] and a refused one in added[1].
        MyShips ships = app().getMyShips();
        boolean[] added = new boolean[2];
        ships.setEventsHandler(new MyShips.MyShipsEvents() {
            @Override public void msEventAction(boolean b) { }
            @Override public void msEventAdd(boolean ok) { added[ok ? 0 : 1] = true; }
            @Override public void msEventRemove(boolean b) { }
            @Override public void msGetListEnd() { }
            @Override public void msOnError(int code) { }
        });
        ships.addToMyShips(244123456L, 9312345L, "NORDIC STAR");
        ships.addToMyShips(211234567L, 9401234L, "ELBE TRADER");
        // Adding NORDIC STAR a second time is refused, which is what sets added[1].
        ships.addToMyShips(244123456L, 9312345L, "NORDIC STAR");
        assertTrue(added[0] && added[1]);
        // A fresh MyShips reads what the calls above stored: two ships, with ELBE TRADER first.
        MyShips loaded = new MyShips(app());
        assertEquals(2, loaded.getSize());
        assertEquals("ELBE TRADER", loaded.getItem(0).name);
        loaded.removeShip(211234567L);
        // removeShip stores the change too, since a new instance sees only one ship left.
        assertEquals(1, new MyShips(app()).getSize());
        assertFalse(new MyShips(app()).isInMyShips(211234567L));
    }

    @Test
    public void remoteAddStopsAtTheFleetLimit() throws Exception {
        MainActivity main = launch();
        // The first map download has to finish before the login starts.
        waitFor("the first download", () -> main.<android.widget.TextView>findViewById(R.id.lblVisibleShips).length() > 0);
        boolean[] done = new boolean[1];
        app().login("mate@example.org", "anchor77", null, callback(() -> done[0] = true));
        // autoLogin is set once the login has completed.
        waitFor("the login", () -> done[0] && app().autoLogin);
        int[] error = new int[1];
        MyShips ships = app().getMyShips();
        ships.setEventsHandler(new MyShips.MyShipsEvents() {
            @Override public void msEventAction(boolean b) { }
            @Override public void msEventAdd(boolean ok) { }
            @Override public void msEventRemove(boolean b) { }
            @Override public void msGetListEnd() { }
            @Override public void msOnError(int code) { error[0] = code; }
        });
        ships.addToMyShips(244123456L, 9312345L, "NORDIC STAR");
        waitFor("the first ship", () -> ships.isInMyShips(244123456L));
        ships.addToMyShips(211234567L, 9401234L, "ELBE TRADER");
        waitFor("the second ship", () -> ships.isInMyShips(211234567L));
        // With MAX_SHIPS at 2, the third add must be refused with CODE_MAX_ERROR and leave the
        // ship out.
        assertEquals(2, MyShips.MAX_SHIPS);
        ships.addToMyShips(219345678L, 9505050L, "DANA QUEEN");
        waitFor("the limit", () -> error[0] == MyShips.CODE_MAX_ERROR);
        assertFalse(ships.isInMyShips(219345678L));
        // two quick removals: the second is asked for while the first's answer still waits
        ThreadPoolExecutor pool = (ThreadPoolExecutor) VFApp.getThreadPool();
        // The pool's completed-task count shows when the first removal's network task has
        // finished, not just when its request reached the server.
        long completed = pool.getCompletedTaskCount();
        ships.removeShip(211234567L);
        waitForNetwork("the first removal's answer", () -> requests("DELETE /api/mv3/myfleet/mmsi/211234567").size() == 1
                && pool.getCompletedTaskCount() > completed);
        // The second removal starts only then, and its DELETE must reach the server exactly once.
        ships.removeShip(244123456L);
        waitFor("both removals", () -> ships.getSize() == 0);
        assertEquals(1, requests("DELETE /api/mv3/myfleet/mmsi/244123456").size());
    }

    @Test
    public void myViewsSortByNameAndIgnoreDeletesPastTheEnd() {
        // Three views are added, so deleting index 3, one past the last, must change nothing.
        MyViews views = new MyViews(app());
        views.addView("apple", "a", 0, 0, 1, 1, 5);
        views.addView("Zoo", "z", 0, 0, 1, 1, 5);
        views.addView("Mid", "m", 0, 0, 1, 1, 5);
        views.deleteView(3);
        MyViews loaded = new MyViews(app());
        assertEquals(3, loaded.getSize());
        // The order is plain string order, so the capitalised names come before apple.
        assertEquals("Mid", loaded.getItem(0).name);
        assertEquals("Zoo", loaded.getItem(1).name);
        assertEquals("apple", loaded.getItem(2).name);
    }
}
