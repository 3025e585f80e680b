package com.dorvobex.vf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    final String prefLegacyName = "com.dorvobex.vf.prefs";
    final String prefNativeName = "NativeStorage";
    final String userNameLegacyKey = "email";
    final String userPassLegacyKey = "password";
    final String userNameKey = "user_email";
    final String userPassKey = "user_password";

    final String fleetFilename = "my_ships.json";
    final String fleetKey = "fleet_offline";

    @Override
    public void onStart() {
        // Migration runs before super.onStart() so the stored fleet exists before the bridge
        // starts.
        upgrade();
        super.onStart();
    }

    /**
     * Called when activity signals it is ready
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *     previously being shut down then this Bundle contains the data it most
     *     recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it
     *     is null. This value may be null.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        adjustFontScale();
    }

    /**
     * Fixes the WebView text zoom so device font scaling does not apply
     */
    public void adjustFontScale() {
        // The bridge must already exist, hence the call after super.onPostCreate().
        final WebSettings settings = this.bridge.getWebView().getSettings();
        // Sets the default font size.
        settings.setTextZoom(100);
        // Disables zooming using on-screen zoom controls and gestures.
        settings.setSupportZoom(false);
    }

    /**
     * Upgrade data from previous Apps
     */
    private void upgrade() {
        upgradeFleet();
        upgradeUserProfile();
    }

    /**
     * Upgrade user profile
     */
    private void upgradeUserProfile() {
        SharedPreferences pref = this.getSharedPreferences(prefLegacyName, 0);
        String uName = pref.getString(userNameLegacyKey, "");
        String uPass = pref.getString(userPassLegacyKey, "");
        if (uName.length() > 0 && uPass.length() > 0) {
            SharedPreferences.Editor editor = this.getSharedPreferences(prefNativeName, 0).edit();
            // Values are wrapped in double quotes so they read back as JSON strings.
            editor.putString(userNameKey, "\"" + uName + "\"");
            editor.putString(userPassKey, "\"" + uPass + "\"");
            editor.apply();
            // Legacy values are cleared to empty strings rather than removed, which still fails
            // the length check on a later run.
            pref.edit().putString(userNameLegacyKey, "").apply();
            pref.edit().putString(userPassLegacyKey, "").apply();
        }
    }

    /**
     * Upgrade user fleet
     */
    private void upgradeFleet() {
        // Ship MMSI values from the legacy file; an empty list means nothing to migrate and the
        // file is left in place.
        ArrayList<String> list = upgradeFleetLoadShips();
        String joined = TextUtils.join(",", list);
        if (joined.length() > 0) {
            SharedPreferences.Editor editor = this.getSharedPreferences(prefNativeName, 0).edit();
            // The joined list is stored wrapped in double quotes, e.g. ships "123" and "456"
            // become "\"123,456\"", so the value reads back as one JSON string.
            editor.putString(fleetKey, "\"" + joined + "\"");
            editor.apply();
            // The file is deleted only after a non-empty fleet was written, so the next start
            // finds no file and skips the migration.
            this.deleteFile(fleetFilename);
        }
    }

    /**
     * Upgrade user fleet loading ships from JSON file
     */
    private ArrayList<String> upgradeFleetLoadShips() {
        ArrayList<String> result = new ArrayList<>();

        StringBuilder builder = new StringBuilder();
        {
            char[] data = new char[512];
            try {
                FileInputStream fis = this.openFileInput(fleetFilename);
                Reader r = new InputStreamReader(fis, "UTF-8");
                try {
                    // read data to builder
                    int numRead;
                    while ((numRead = r.read(data)) != -1) {
                        builder.append(data, 0, numRead);
                    }
                } finally {
                    r.close();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // A missing or unreadable file gives an empty list, so no migration happens.
                e.printStackTrace();
                return result;
            }
        }

        // result from builder
        try {
            JSONArray array = new JSONArray(builder.toString());
            for (int i = 0, size = array.length(); i < size; i++) {
                JSONObject objectInArray = array.getJSONObject(i);
                String strMMSI = objectInArray.optString("MMSI", "");
                if (strMMSI.length() > 0) {
                    result.add(strMMSI);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

}
