/*
 * Holds the popup's views and the overlay that a ship-info download must fill, and when that
 * download finishes, hands them with the result to VesselsOverlay.fillPopup. Because the views are
 * captured at construction, each callback is tied to the popup it was made for, which lets
 * fillPopup tell a stale popup from the one on screen.
 */
package com.dorvobex.vf.overlays;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvobex.vf.downloaders.ShipInfoDownloader;

import org.osmdroid.views.MapView;

/**
 * Adapts the ship-info download callback to VesselsOverlay.fillPopup, holding the popup views it
 * fills.
 */
public final class PopupInfoCallback implements ShipInfoDownloader.CallbackInterface {
    /**
     * Kept so fillPopup can read the overlay's selected MMSI, selected ship and current popup.
     */
    private final VesselsOverlay overlay;
    private final TextView type;
    private final TextView speed;
    private final TextView dest;
    private final TextView eta;
    private final TextView lastReport;
    private final ImageView flag;
    private final View view;
    private final MapView mapView;

    public PopupInfoCallback(VesselsOverlay overlay, TextView type, TextView speed,
            TextView dest, TextView eta, TextView lastReport, ImageView flag, View view, MapView mapView) {
        this.overlay = overlay;
        this.type = type;
        this.speed = speed;
        this.dest = dest;
        this.eta = eta;
        this.lastReport = lastReport;
        this.flag = flag;
        this.view = view;
        this.mapView = mapView;
    }

    @Override
    public final void downloadFinish(ShipInfoDownloader.ShipInfoData shipInfoData) {
            // Passes the captured views and the downloaded data straight through, with no null
            // checks.
            VesselsOverlay.fillPopup(overlay, type, speed, dest, eta, lastReport, flag, view, mapView, shipInfoData);
    }
}
