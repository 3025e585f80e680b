package com.dorvobex.vf;

import android.view.View;
import android.widget.TextView;

import com.dorvobex.vf.activities.MainActivity;

import org.junit.Test;

/**
 * The app's start on its host here, Robolectric: opens the launcher screen against the stand-in
 * server and prints what the main screen then shows. Run by the README's start command.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = launch();
        TextView label = main.findViewById(R.id.lblVisibleShips);
        waitFor("the ships", () -> label.getText().length() > 0);
        System.out.println("Main screen: " + main.getClass().getSimpleName());
        System.out.println("  ships label: " + label.getText());
        System.out.println("  offline label shown: " + (main.findViewById(R.id.map_error_lbl).getVisibility() == View.VISIBLE));
        System.out.println("  map zoom " + mapView(main).getZoomLevelDouble() + ", centre " + mapView(main).getMapCenter());
    }
}
