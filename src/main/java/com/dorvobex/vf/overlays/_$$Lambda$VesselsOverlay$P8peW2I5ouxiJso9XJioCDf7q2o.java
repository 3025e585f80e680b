package com.dorvobex.vf.overlays;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvobex.vf.downloaders.ShipInfoDownloader;

import org.osmdroid.views.MapView;

/**
 * Adapts the ship-info download callback to VesselsOverlay._lambda$getPopupView$3, holding the
 * popup views it fills.
 */
public final class _$$Lambda$VesselsOverlay$P8peW2I5ouxiJso9XJioCDf7q2o implements ShipInfoDownloader.CallbackInterface {
    private final VesselsOverlay overlay;
    private final TextView textView1;
    private final TextView textView2;
    private final TextView textView3;
    private final TextView textView4;
    private final TextView textView5;
    private final ImageView imageView;
    private final View view;
    private final MapView mapView;

    public _$$Lambda$VesselsOverlay$P8peW2I5ouxiJso9XJioCDf7q2o(VesselsOverlay overlay, TextView textView1, TextView textView2,
            TextView textView3, TextView textView4, TextView textView5, ImageView imageView, View view, MapView mapView) {
        this.overlay = overlay;
        this.textView1 = textView1;
        this.textView2 = textView2;
        this.textView3 = textView3;
        this.textView4 = textView4;
        this.textView5 = textView5;
        this.imageView = imageView;
        this.view = view;
        this.mapView = mapView;
    }

    @Override
    public final void downloadFinish(ShipInfoDownloader.ShipInfoData shipInfoData) {
            // Passes the captured views and the downloaded data straight through, with no null
            // checks.
            VesselsOverlay._lambda$getPopupView$3(overlay, textView1, textView2, textView3, textView4, textView5, imageView, view, mapView, shipInfoData);
    }
}
