package com.dorvobex.vf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dorvobex.vf.activities.MainActivity;
import com.dorvobex.vf.constants.VFConstants;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestBase {

    @Test
    public void splashLoadsCountriesAndOpensTheMapWithShips() throws Exception {
        MainActivity main = launch();
        assertEquals("Netherlands", VFConstants.CInfo.get((short) 244).name);
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cinfo.json").exists());
        System.out.println("net " + MainActivity.isNetworkOk + " decor " + main.getWindow().getDecorView().getWidth() + "x" + main.getWindow().getDecorView().getHeight() + " map " + main.mapFragment.getView().getWidth() + "x" + main.mapFragment.getView().getHeight());
        TextView label = main.findViewById(R.id.lblVisibleShips);
        waitFor("the ships label", () -> {
            draw(main);
            return label.getText().length() > 0;
        });
        System.out.println("label: " + label.getText());
    }
}
