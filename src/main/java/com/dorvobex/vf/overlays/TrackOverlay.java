/*
 * Draws one vessel's past track on an osmdroid map as a polyline with a marker on each point and
 * lets the user pick a point by tapping. showTrack hands the shared data list to a
 * TrackDownloader, whose callback rebuilds the polyline from data and sets dataSize, which gates
 * drawing and touch handling. draw adds per-point markers sized by zoom, a circle when slow and a
 * triangle turned to the course otherwise, and labels the selected point with time, course and
 * speed. updateTrack extends the line with live positions, clearAll empties everything, and
 * subclasses react to taps through onHitTest.
 */
package com.dorvobex.vf.overlays;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.dorvobex.vf.MapFragment;
import com.dorvobex.vf.constants.VFConstants;
import com.dorvobex.vf.downloaders.TrackDownloader;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Polyline;

public abstract class TrackOverlay extends Polyline {

    static private final int     TRACK_COLOR = 0xFF065785, // blue
                                 TRACK_POINT_COLOR = 0xFF065785, // blue
                                 TRACK_SELECTED_POINT_COLOR = 0xFFFF0000, // red
                                 TRACK_TEXT_COLOR = 0xFF000000, // black
                                 TRACK_TEXT_BACKGROUND_COLOR = 0xFFFFFFFF, // white
                                 TRACK_TEXT_BACKGROUND_BORDER_COLOR = 0xA7000000; // semi-transparent black
    static private final String  TRACK_TEXT_FORMAT = "%s  %.1f° / %.1f kn"; // dt_pos cog/10 sog/10
    static private final float   TRACK_TEXT_OFFSET = 10f; // pixels offset start track point coordinates

    /**
     * Four triangles, one per zoom band, built once in the constructor and indexed by the ix
     * chosen in draw.
     */
    private final Path[]         markers = new Path[4];
    private final Paint          trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Last point added to the polyline, from which updateTrack measures how far the vessel has
     * moved.
     */
    private final GeoPoint       lastGp = new GeoPoint(0.0, 0.0);
    private final Date           trackPointDate = new Date();
    private final Rect           textRect = new Rect();
    private final ArrayList<GeoPoint> emptyList = new ArrayList<>();
    private final ArrayList<TrackDownloader.TrackItem> data = new ArrayList<>();

    private MapView mMapView;
    /**
     * dataSize is the number of downloaded points shown, set only by the download callback and
     * clearAll; selectedIndex starts at 0, so until clearAll runs the first point is drawn as
     * selected.
     */
    private int dataSize, selectedIndex;
    /**
     * nodeSize is set by draw from the current zoom band and reused by hitTest, so the tap area
     * follows the last drawn zoom and is just the 10 dp margin before any draw.
     */
    private float nodeSize, density, trackPointSizeFar, trackPointSizeMid, trackPointSizeCl, trackPointSizeVCl;
    public long lastTrackedMMSI;

    protected TrackOverlay(MapView mapView) {
        super(mapView);
        mMapView = mapView;
        density = mapView.getContext().getResources().getDisplayMetrics().density;

        Paint p = super.getPaint();
        p.setColor(TRACK_COLOR);
        p.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Widths and marker sizes are in dp times density, e.g. 1.5 dp is 3 px at density 2.
        p.setStrokeWidth(1.5f * density);
        p.setStrokeCap(Paint.Cap.BUTT);
        trackPointSizeFar = 2 * density;
        // Each triangle has its base at y = +s and its apex at y = -2s, pointing up, so rotating
        // the canvas by the course aims the apex along it; at density 2 the far marker spans
        // (-4,4), (4,4) and (0,-8).
        markers[0] = new Path();
        markers[0].moveTo(-trackPointSizeFar, trackPointSizeFar);
        markers[0].lineTo(trackPointSizeFar, trackPointSizeFar);
        markers[0].lineTo(0, -trackPointSizeFar * 2);
        markers[0].close();
        trackPointSizeMid = 3 * density;
        markers[1] = new Path();
        markers[1].moveTo(-trackPointSizeMid, trackPointSizeMid);
        markers[1].lineTo(trackPointSizeMid, trackPointSizeMid);
        markers[1].lineTo(0, -trackPointSizeMid * 2);
        markers[1].close();
        trackPointSizeCl = 3.5f * density;
        markers[2] = new Path();
        markers[2].moveTo(-trackPointSizeCl, trackPointSizeCl);
        markers[2].lineTo(trackPointSizeCl, trackPointSizeCl);
        markers[2].lineTo(0, -trackPointSizeCl * 2);
        markers[2].close();
        trackPointSizeVCl = 4.5f * density;
        markers[3] = new Path();
        markers[3].moveTo(-trackPointSizeVCl, trackPointSizeVCl);
        markers[3].lineTo(trackPointSizeVCl, trackPointSizeVCl);
        markers[3].lineTo(0, -trackPointSizeVCl * 2);
        markers[3].close();
        trackPaint.setColor(TRACK_POINT_COLOR);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setTypeface(Typeface.create("Tahoma", Typeface.NORMAL));
        trackPaint.setTextSize(10f * density);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Nothing is drawn until the download callback has set dataSize.
        if (shadow || MapFragment.thumb || dataSize == 0) return;
        super.draw(canvas, mapView, false); // draw the polyline

        int ix;
        double z = mapView.getZoomLevelDouble();
        // Zoom picks the marker size, e.g. 13.2 falls in the 12 to 15 band and uses marker 1 with
        // the mid size; below 10 only the line is drawn.
        if (z >= 17.0) { ix = 3; nodeSize = trackPointSizeVCl; }
        else if (z >= 15.0) { ix = 2; nodeSize = trackPointSizeCl; }
        else if (z >= 12.0) { ix = 1; nodeSize = trackPointSizeMid; }
        else if (z >= 10.0) { ix = 0; nodeSize = trackPointSizeFar; }
        else return;

        final Projection proj = mapView.getProjection();
        final Rect screenRect = proj.getIntrinsicScreenRect();
        final Point tp = new Point();
        float selectedX = 0f, selectedY = 0f;
        TrackDownloader.TrackItem selected = null;

        for (int i=0; i<dataSize; i++) {
            final TrackDownloader.TrackItem tpi = data.get(i);
            proj.toPixels(tpi, tp);
            // Points off the visible screen rect are skipped, and the selected point is only
            // remembered when visible, so its label appears only when it is on screen.
            if (screenRect.contains(tp.x, tp.y)) {
                if (i == selectedIndex) {
                    trackPaint.setColor(TRACK_SELECTED_POINT_COLOR);
                    selectedX = tp.x; selectedY = tp.y;
                    selected = tpi;
                } else trackPaint.setColor(TRACK_POINT_COLOR);
                // sog is in tenths of a knot, as the label's division by 10 shows, so below 0.7 kn
                // the point is a circle; otherwise the triangle is rotated by cog, also in tenths
                // of a degree.
                if (tpi.sog < 7) {
                    canvas.drawCircle(tp.x, tp.y, nodeSize, trackPaint);
                } else {
                    final float cog = tpi.cog / 10.0f;
                    // save and restore keep this translation and rotation from carrying over to
                    // the next point.
                    canvas.save();
                    canvas.translate(tp.x, tp.y);
                    canvas.rotate(cog, 0, 0);
                    canvas.drawPath(markers[ix], trackPaint);
                    canvas.restore();
                }
            }
        }

        if (selected != null) {
            // ts is in seconds; multiplying by 1000L gives milliseconds as a long.
            trackPointDate.setTime(selected.ts * 1000L);
            final String text = String.format(Locale.US, TRACK_TEXT_FORMAT, VFConstants.VF_DT_FORMAT.format(trackPointDate),
                                                                     selected.cog / 10f, selected.sog / 10f);
            final int textWidth = (int) (trackPaint.measureText(text) + 0.5f);
            // The box is the text's width by its line height, grown by about 3.3 dp on each side
            // and 1.3 dp above and below, then moved so the baseline sits at the point's y, 10 dp
            // to its right; ascent is negative, so adding it lifts the top above the baseline.
            textRect.set(0, 0, textWidth, (int) (trackPaint.descent() - trackPaint.ascent()));
            textRect.inset((int) (-3.3333333 * density), (int) (-1.3333333 * density));
            textRect.offset((int) (TRACK_TEXT_OFFSET * density + selectedX), (int) (trackPaint.ascent() + selectedY));

            // trackPaint is shared with the markers, so after fill, border stroke and text it is
            // left in FILL style, and the next draw sets its colour per point.
            trackPaint.setColor(TRACK_TEXT_BACKGROUND_COLOR);
            canvas.drawRect(textRect, trackPaint);
            trackPaint.setColor(TRACK_TEXT_BACKGROUND_BORDER_COLOR);
            trackPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(textRect,trackPaint);
            trackPaint.setColor(TRACK_TEXT_COLOR);
            trackPaint.setStyle(Paint.Style.FILL);
            canvas.drawText(text, TRACK_TEXT_OFFSET * density + selectedX, selectedY, trackPaint);
        }
    }

    public abstract void onHitTest(boolean hasTrack);

    /**
     * Returns false so taps reach other overlays and the map.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        // Selection happens on finger-up, onHitTest hears the result either way, and the event is
        // never consumed.
        if (dataSize > 0 && e.getAction() == MotionEvent.ACTION_UP) {
            final int index = hitTest(e, mapView);
            if (index != -1) {
                onHitTest(true);
                selectedIndex = index;
                mapView.postInvalidate();
            } else onHitTest(false);
        }
        return false;
    }

    public void showTrack(long mmsi, IGeoPoint lastLocation) {
        lastTrackedMMSI = mmsi;
        // The callback below rebuilds the polyline from whatever data holds when the download
        // finishes; lastTrackedMMSI records which vessel was asked for.
        new TrackDownloader(data, mmsi, new GeoPoint(lastLocation), trackIsDownloaded, true);
    }

    public void updateTrack(GeoPoint lastLocation) {
        if (lastLocation != null && mMapView != null && dataSize > 0) {
            // The distance in metres from the last added point is turned into pixels at equator
            // scale, and a point is added only if that is at least 8 dp; points added here extend
            // the polyline only and are not put in data, so they get no marker and cannot be
            // selected.
            final float px = mMapView.getProjection().metersToEquatorPixels((float) lastLocation.distanceToAsDouble(lastGp));
            if (px >= (8f*density)) {
                addPoint(lastLocation);
                lastGp.setCoords(lastLocation.getLatitude(), lastLocation.getLongitude());
            }
        }
    }

    private int hitTest(MotionEvent event, MapView mapView) {
        // The hit area is a square of half-width nodeSize plus 10 dp around the touch; pStart is
        // its lower-left corner, with the smaller latitude and longitude, and pEnd its
        // upper-right.
        final float ts = nodeSize + 10f * density;
        final Projection proj = mapView.getProjection();
        final IGeoPoint pStart = proj.fromPixels((int) (event.getX() - ts), (int) (event.getY() + ts));
        final IGeoPoint pEnd = proj.fromPixels((int) (event.getX() + ts), (int) (event.getY() - ts));
        // The first point in list order inside the square wins, so overlapping points resolve to
        // the earliest.
        for (int i=0; i<dataSize; i++) {
            final TrackDownloader.TrackItem tpi = data.get(i);
            final double lat = tpi.getLatitude(), lon = tpi.getLongitude();
            if (lon >= pStart.getLongitude() && lon <= pEnd.getLongitude() &&
                    lat >= pStart.getLatitude() && lat <= pEnd.getLatitude()) return i;
        }
        return -1;
    }

    public void clearAll() {
        // dataSize is zeroed first, which stops draw and onTouchEvent from reading data; -1 means
        // nothing is selected.
        dataSize = 0;
        selectedIndex = -1;
        setPoints(emptyList);
        data.clear();
    }

    //==================================================================================
    // track downloader callback
    //==================================================================================

    private TrackDownloader.CallbackInterface trackIsDownloaded = new TrackDownloader.CallbackInterface() {
        @Override
        public void downloadFinish(GeoPoint currentLocation) {
            // Clears the line before re-adding, so a repeated download replaces the track instead
            // of appending to it, and lastGp ends at the final point, from which updateTrack then
            // measures the current location.
            setPoints(emptyList);
            // Set before updateTrack runs, whose dataSize > 0 check would otherwise skip the live
            // point.
            dataSize = data.size();
            for (TrackDownloader.TrackItem tpi : data) {
                addPoint(tpi);
                lastGp.setCoords(tpi.getLatitude(), tpi.getLongitude());
            }
            updateTrack(currentLocation);
            if (mMapView != null) mMapView.postInvalidate();
        }
    };
}
