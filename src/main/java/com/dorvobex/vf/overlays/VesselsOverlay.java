/*
 * Draws every vessel of the latest download as a tinted, rotated marker with an optional name
 * label, and manages the selected vessel and the popup view above it. A download thread adds items
 * to the filling list under fillLock; update() swaps that list in as drawn and finds the selection
 * again by MMSI, either centring on it for a pending showVessel or moving the open popup. A tap
 * picks the nearest vessel within touchRadius, and select() builds the popup and starts a
 * ship-info download whose callback fills it through fillPopup. Until loadMarkers has run, draw
 * shows nothing, because it skips while markers is null.
 */
package com.dorvobex.vf.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvobex.vf.R;
import com.dorvobex.vf.VFApp;
import com.dorvobex.vf.constants.VFConstants;
import com.dorvobex.vf.downloaders.ShipInfoDownloader;
import com.dorvobex.vf.downloaders.VesselItem;
import com.dorvobex.vf.downloaders.VesselsDownloader;

import java.util.ArrayList;
import java.util.Locale;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws the vessels of the last download, each with the marker of its type colour and size, and
 * keeps the selected vessel and its popup. Downloads fill a second list that update() swaps in.
 */
public abstract class VesselsOverlay extends Overlay {

    /**
     * Marker colours by ship colour index, in the order of VFConstants.Color2ShipType.
     */
    private static final int[] TYPE_COLORS = {
            0xFF8D6E63, // Other type / Auxiliary: brown
            0xFF9E9E9E, // Unknown type: grey
            0xFFFFEB3B, // High speed craft: yellow
            0xFF2196F3, // Passenger ship: blue
            0xFF4CAF50, // Cargo ship: green
            0xFFFF9800, // Fishing vessel: orange
            0xFFF44336, // Tanker: red
            0xFF00BCD4, // SAR/Military: cyan
            0xFFE040FB  // Yacht / sailing vessel: magenta
    };
    /**
     * Items whose heading equals this value are drawn without rotation.
     */
    private static final int UNKNOWN_HEADING = 511;

    /** [colour index][size] */
    private static Bitmap[][] markers = null;

    /**
     * bbox and zoom are refreshed on every non-shadow draw, so they hold the last drawn viewport;
     * bbox is null until the first draw.
     */
    public BoundingBox bbox = null;
    public double zoom;
    /**
     * When set, the next single tap is ignored and the flag is cleared.
     */
    public boolean skipTap = false;

    private final MapView mapView;
    private final float density;
    /** A tap this near a vessel, in pixels, selects it: the ship icon's width. */
    private final float touchRadius;
    private final View.OnClickListener popupListener;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Point pt = new Point();

    private final Object fillLock = new Object();
    /**
     * Only filling is added to, on the download thread; drawn is only ever replaced as a whole by
     * update or clear, so draw and the tap test iterate a list that no code appends to.
     */
    private ArrayList<VesselItem> filling = new ArrayList<>();
    private ArrayList<VesselItem> drawn = new ArrayList<>();

    private VesselItem selShip = null;
    /**
     * Zero means no selection, and update then returns early; selecting a satellite position,
     * whose MMSI is 0, also leaves it at 0.
     */
    private long selMMSI = 0;
    /** Set by showVessel until a download holds that vessel. */
    private boolean showPending = false;
    private View popupView = null;

    public VesselsOverlay(MapView mapView, Drawable shipIcon, float density, View.OnClickListener popupListener) {
        super();
        this.mapView = mapView;
        this.density = density;
        // The radius in pixels equals the icon's intrinsic width, so a 32 px icon accepts taps up
        // to 32 px from a vessel's centre.
        this.touchRadius = shipIcon.getIntrinsicWidth();
        this.popupListener = popupListener;
        textPaint.setColor(Color.BLACK);
        // Scaled by density, for example 33 px at density 3.
        textPaint.setTextSize(11 * density);
        selPaint.setColor(Color.RED);
        selPaint.setStyle(Paint.Style.STROKE);
        selPaint.setStrokeWidth(2 * density);
    }

    public abstract void selShipChanged();

    public abstract void showSatTrigger(boolean satVisible);

    /**
     * Tints the ship icon into one solid marker per type colour and icon size.
     */
    public static void loadMarkers(Context context) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ship_1_32);
        // Three sizes for each colour, indexed by the item's icon size.
        Bitmap[][] newMarkers = new Bitmap[TYPE_COLORS.length][3];
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int c = 0; c < TYPE_COLORS.length; c++) {
            // SRC_IN keeps the icon's alpha but replaces its colour, so each marker is a solid
            // silhouette in one colour.
            paint.setColorFilter(new PorterDuffColorFilter(TYPE_COLORS[c], PorterDuff.Mode.SRC_IN));
            for (int s = 0; s < 3; s++) {
                // Sizes are 0.6, 0.8 and 1.0 of the icon; for an icon 32 px wide that gives 19, 26
                // and 32 px. The floor of 1 keeps a tiny icon from asking for a zero-sized bitmap,
                // which createBitmap rejects.
                int w = Math.max(1, Math.round(icon.getWidth() * (0.6f + 0.2f * s)));
                int h = Math.max(1, Math.round(icon.getHeight() * (0.6f + 0.2f * s)));
                Bitmap marker = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                new Canvas(marker).drawBitmap(icon, null, new Rect(0, 0, w, h), paint);
                newMarkers[c][s] = marker;
            }
        }
        // Built in a local array and assigned only once complete, so draw, which reads the field
        // once, never sees a half-filled table.
        markers = newMarkers;
    }

    /** Called on the download thread while parsing. */
    public void addItem(VesselItem item) {
        synchronized (fillLock) {
            filling.add(item);
        }
    }

    /** Shows the filled set in place of the drawn one; the selection follows its MMSI. */
    public void update() {
        synchronized (fillLock) {
            // The swap happens under the same lock as addItem, so no item is added to the list
            // that has just become the drawn one.
            drawn = filling;
            filling = new ArrayList<>();
        }
        // With no selection there is nothing to follow in the new list.
        if (selMMSI == 0) return;
        VesselItem found = null;
        for (VesselItem item : drawn) {
            if (item.MMSI == selMMSI) {
                found = item;
                break;
            }
        }
        if (found != null) {
            // A vessel asked for by showVessel gets centred and fully selected, popup included,
            // the first time a download contains it.
            if (showPending) {
                showPending = false;
                mapView.getController().setCenter(found.getPoint());
                select(found);
            } else {
                // For an existing selection the open popup stays and only its anchor moves to the
                // vessel's new position.
                selShip = found;
                if (popupView != null) {
                    ((MapView.LayoutParams) popupView.getLayoutParams()).geoPoint = found.getPoint();
                    popupView.requestLayout();
                }
            }
        } else if (showPending && VesselsDownloader.HIDE_SAT == 1) {
            showSatTrigger(true);
        }
    }

    /** Empties the layer after a failed download. */
    public void clear() {
        // Empties both lists but leaves the selection, so a later update can find it again by
        // MMSI.
        synchronized (fillLock) {
            filling = new ArrayList<>();
            drawn = new ArrayList<>();
        }
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) return;
        bbox = mapView.getBoundingBox();
        zoom = mapView.getZoomLevelDouble();
        // Read into a local once, so a concurrent loadMarkers cannot change the table in the
        // middle of the loop.
        Bitmap[][] m = markers;
        if (m == null) return;
        Projection proj = mapView.getProjection();
        for (VesselItem item : drawn) {
            proj.toPixels(item.getPoint(), pt);
            // A colour index beyond the table, 9 or above, falls back to entry 1, the grey marker.
            int color = item.getIconColor() < m.length ? item.getIconColor() : 1;
            // A negative size is raised to 0, the smallest marker.
            Bitmap marker = m[color][Math.max(0, item.getIconSize())];
            // Save and restore confine the translation and rotation to the marker; the label is
            // drawn afterwards, unrotated, 2 density px to the right of it.
            canvas.save();
            canvas.translate(pt.x, pt.y);
            if (item.heading != UNKNOWN_HEADING) canvas.rotate(item.heading);
            canvas.drawBitmap(marker, -marker.getWidth() / 2f, -marker.getHeight() / 2f, null);
            canvas.restore();
            if (item.hasName())
                canvas.drawText(item.name, pt.x + marker.getWidth() / 2f + 2 * density, pt.y, textPaint);
        }
    }

    /** Drawn by the map after all overlays: a ring around the selected vessel. */
    public void drawSelected(Canvas canvas, MapView mapView) {
        // Kept separate from draw so the map can paint the ring above every overlay.
        if (selShip == null) return;
        mapView.getProjection().toPixels(selShip.getPoint(), pt);
        canvas.drawCircle(pt.x, pt.y, 14 * density, selPaint);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        if (skipTap) {
            skipTap = false;
            return false;
        }
        Projection proj = mapView.getProjection();
        // Compares squared distances to avoid a square root. best shrinks with each hit, so the
        // nearest vessel within the radius wins: with a 32 px radius the limit starts at 1024, and
        // vessels 20 px and 10 px away end with the 10 px one. At an equal distance the later item
        // wins because of <=.
        double best = touchRadius * touchRadius;
        VesselItem hit = null;
        for (VesselItem item : drawn) {
            proj.toPixels(item.getPoint(), pt);
            double dx = pt.x - e.getX(), dy = pt.y - e.getY();
            if (dx * dx + dy * dy <= best) {
                best = dx * dx + dy * dy;
                hit = item;
            }
        }
        if (hit != null) {
            select(hit);
            return true;
        }
        // A tap on empty map drops any selection and returns false, so the map can still handle
        // the tap.
        if (selShip != null) {
            clearAdditional();
            selShipChanged();
            mapView.invalidate();
        }
        return false;
    }

    private void select(VesselItem item) {
        // The old popup goes first, and selShipChanged runs only after both selection fields are
        // set.
        removePopUp();
        selShip = item;
        selMMSI = item.MMSI;
        selShipChanged();
        popupView = getPopupView(item, mapView);
        mapView.addView(popupView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER,
                0, (int) (-16 * density)));
        mapView.invalidate();
    }

    private View getPopupView(VesselItem item, MapView mapView) {
        View view = LayoutInflater.from(mapView.getContext()).inflate(R.layout.vessel_popup, mapView, false);
        TextView name = view.findViewById(R.id.vessel_popup_name);
        TextView type = view.findViewById(R.id.vessel_popup_type);
        TextView speed = view.findViewById(R.id.vessel_popup_speed);
        TextView dest = view.findViewById(R.id.vessel_popup_dest);
        TextView eta = view.findViewById(R.id.vessel_popup_eta);
        TextView lastReport = view.findViewById(R.id.vessel_popup_last);
        ImageView flag = view.findViewById(R.id.vessel_popup_flag);
        View btnInfo = view.findViewById(R.id.VesselDetailsBtnInfo);
        View btnTrack = view.findViewById(R.id.VesselDetailsBtnTrack);
        btnInfo.setOnClickListener(popupListener);
        btnTrack.setOnClickListener(popupListener);
        // fillPopup later compares this text with the MMSI digits to tell whether the title still
        // needs a name.
        name.setText(item.hasName() ? item.name : String.valueOf(item.MMSI));
        if (item.MMSI == 0) {
            // A satellite position has no details to fetch.
            name.setText(R.string.sat_position);
            type.setText(item.lastSeen);
            btnInfo.setVisibility(View.GONE);
            btnTrack.setVisibility(View.GONE);
        } else {
            // Each popup starts its own download, whose callback keeps this view.
            new ShipInfoDownloader(new PopupInfoCallback(this, type, speed, dest, eta, lastReport, flag, view,
                    mapView)).start(item.MMSI);
        }
        return view;
    }

    static void fillPopup(VesselsOverlay overlay, TextView type, TextView speed, TextView dest, TextView eta,
                          TextView lastReport, ImageView flag, View view, MapView mapView,
                          ShipInfoDownloader.ShipInfoData data) {
        // The year is added only when positive, for example "Tanker, 2005".
        type.setText(data.year > 0 ? data.type + ", " + data.year : data.type);
        // Speed and course arrive in tenths: 123 and 2705 become "12.3 kn / 270.5°".
        speed.setText(String.format(Locale.US, "%.1f kn / %.1f\u00B0", data.sog / 10f, data.cog / 10f));
        dest.setText(data.dest);
        eta.setText(String.format(Locale.US, "ETA: %s", data.eta));
        lastReport.setText(data.last_report);
        // The flag is looked up from the overlay's current selMMSI, not from the data.
        VFConstants.CountryInfo ci = VFConstants.CInfo.get(VFApp.getMid(overlay.selMMSI));
        if (ci != null && ci.flagRId != 0) flag.setImageResource(ci.flagRId);
        // A vessel tapped without its name, as with names off, takes the one of its details.
        TextView name = view.findViewById(R.id.vessel_popup_name);
        // The title is replaced only while this view is still the popup on screen, the reply has a
        // name, and the title still shows the MMSI digits. The selected item then takes the name
        // too, so draw labels it.
        if (view == overlay.popupView && !data.name.isEmpty()
                && name.getText().toString().equals(String.valueOf(overlay.selMMSI))) {
            name.setText(data.name);
            if (!overlay.selShip.hasName()) overlay.selShip.name = data.name;
        }
        view.requestLayout();
        mapView.invalidate();
    }

    public void removePopUp() {
        // Removes only the view; the selection stays.
        if (popupView != null) {
            mapView.removeView(popupView);
            popupView = null;
        }
    }

    /** Drops the selection and its popup. */
    public void clearAdditional() {
        removePopUp();
        selShip = null;
        selMMSI = 0;
        showPending = false;
    }

    /** Selects this MMSI so the next download asks for it, and centres on it when it comes. */
    public void showVessel(long mmsi) {
        // Clearing first drops any previous popup; selShip stays null until an update finds this
        // MMSI.
        clearAdditional();
        selMMSI = mmsi;
        showPending = true;
    }

    public VesselItem getSelShip() {
        return selShip;
    }

    public long getSelShipMMSI() {
        return selMMSI;
    }

    /**
     * Null while a showVessel is pending, even though getSelShipMMSI already returns the requested
     * MMSI.
     */
    public IGeoPoint getSelShipGP() {
        return selShip != null ? selShip.getPoint() : null;
    }

    public String getSelShipName() {
        return selShip != null ? selShip.name : null;
    }
}
