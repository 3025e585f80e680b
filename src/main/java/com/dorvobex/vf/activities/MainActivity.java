/*
 * Runs the map screen. It registers itself with the application object, finds the map fragment and
 * listens for connectivity broadcasts. Each connectivity check refreshes the public static network
 * flags, updates the map's network label and, once per activity instance while online, requests
 * the minimum supported version and the auto-refresh delay. A newer required version replaces this
 * screen with ExpiredActivity. Going online with no country info loaded starts a country info
 * load, and Back must be pressed twice within two seconds to leave.
 */
package com.dorvobex.vf.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.dorvobex.vf.MapFragment;
import com.dorvobex.vf.R;
import com.dorvobex.vf.VFApp;
import com.dorvobex.vf.constants.VFConstants;
import com.dorvobex.vf.downloaders.ResourcesLoader;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    public static final int COMMAND_NONE = 0;
    public static final int COMMAND_SHOW_VIEW = 1;
    public static final int COMMAND_SHOW_SHIP_BY_MMSI = 2;

    /**
     * Time of the last Back press that showed the exit toast; the value 0 makes the next press
     * always show the warning.
     */
    private long lastBackPress;
    private static final String LOG_TAG = "VF_MainActivity";
    private ConnectivityManager cManager = null;
    /**
     * Refreshed by checkNetwork; it is true when the system reports the mobile or the Wi-Fi
     * network as CONNECTED.
     */
    public static boolean isNetworkOk;
    public static boolean isWifiConnected;
    public static boolean isGsmConnected;
    private Toast showExitWarning;
    /**
     * Set as soon as the version request is sent rather than when it answers, so each instance
     * sends it at most once, even if that request fails.
     */
    private boolean isSupportedChecked = false;
    private VFApp myApp;

    public MapFragment mapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        myApp = (VFApp) getApplication();
        super.onCreate(savedInstanceState);
        // Cleared in onDestroy, but only if it still refers to this instance.
        myApp.mainActivity = this;
        setContentView(R.layout.map_layout);
        lastBackPress = 0;
        cManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // mapFragment is still null during this first check, so the network label update is
        // skipped here.
        checkNetwork();

        mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Unregistered in onDestroy, so broadcasts keep arriving for as long as this activity
        // exists, including while it is stopped.
        registerReceiver(broadcastReceiver, intentFilter);
    }

    private void checkSupported() {
        // Weak so the pending callback does not keep a finished activity in memory; if the
        // activity has been collected, only the refresh delay is applied.
        final WeakReference<MainActivity> mainRef = new WeakReference<>(this);
        // Skipped while offline; checkNetwork calls this again on every connectivity change, so
        // the check runs once the network comes up.
        if (!isSupportedChecked && isNetworkOk) {
            AndroidNetworking.get("https://www.shiptracker.example/api/mv3/" +
                        "supported-version")
                    .setTag("CheckSupported")
                    .doNotCacheResponse()
                    .addHeaders("s34asax0", "s12a")
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A missing "android" field defaults to this build's own version,
                            // which never triggers the redirect.
                            int ver = response.optInt("android", VFApp.VERSION_NUM);
                            JSONArray gcMks = response.optJSONArray("mgc");
                            int autoDelay = 10;
                            if (gcMks != null)
                                autoDelay = gcMks.optInt(1, 10);
                            // Converts minutes to milliseconds, so the default of 10 gives 600000;
                            // this is applied whether or not the activity still exists.
                            MapFragment.DELAY_REFRESH_AUTO = autoDelay * 60 * 1000;

                            MainActivity ma = mainRef.get();
                            if (ma != null) {
                                // Only a server version strictly above VERSION_NUM counts as
                                // expired, and the activity finishes so Back cannot return to it.
                                if (VFApp.VERSION_NUM < ver) {
                                    Intent i = new Intent(ma, ExpiredActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    ma.startActivity(i);
                                    ma.finish();
                                }
                            }
                        }
                        @Override
                        public void onError(ANError anError) {
                            Log.w(LOG_TAG, "MainActivity " + anError.getMessage());
                        }
                    });
            isSupportedChecked = true;
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest intent instead of the one that first created
        // the activity.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        myApp.freePref();
        myApp.freeMyShips(true);
        // A newer instance may already have registered itself in its own onCreate, so the
        // reference is cleared only if it still points here.
        if (myApp.mainActivity == this)
            myApp.mainActivity = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the double-press window so a press made before leaving the screen does not count
        // toward exiting.
        lastBackPress = 0;
    }
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                checkNetwork();
                // Country info is requested only when online and the list is empty, so repeated
                // broadcasts do not load it again.
                if (isNetworkOk && VFConstants.CInfo.size() == 0) {
                    new ResourcesLoader(getApplicationContext(), null,
                            ResourcesLoader.LoaderMode.LOAD_COUNTRY_INFO);
                }
            }
        }
    };
    private void checkNetwork() {
        NetworkInfo mobile;
        NetworkInfo wifi;
        NetworkInfo.State mobileState = NetworkInfo.State.UNKNOWN;
        NetworkInfo.State wifiState = NetworkInfo.State.UNKNOWN;
        // getNetworkInfo may return null for a network type the device lacks; the state then stays
        // UNKNOWN and counts as not connected.
        mobile = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null) {
            mobileState = mobile.getState();
        }
        wifi = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null) {
            wifiState = wifi.getState();
        }
        isGsmConnected = mobileState == NetworkInfo.State.CONNECTED;
        isWifiConnected = wifiState == NetworkInfo.State.CONNECTED;

        isNetworkOk = (isWifiConnected || isGsmConnected);
        if (mapFragment != null)
            mapFragment.setNetworkErrorLbl();
        checkSupported();
    }

    @Override
    public void onBackPressed() {

        long currentTime = System.currentTimeMillis();

        // Example: a press at 10000 ms shows the warning and records 10000; a press at 11500 falls
        // within 2000 ms and exits, while one at 12500 shows the warning again.
        if (currentTime-lastBackPress > 2000 ) //click time interval
        {

            // Cancels the previous toast so repeated warnings replace each other instead of
            // queueing.
            if (showExitWarning != null)
                showExitWarning.cancel();

            showExitWarning = Toast.makeText(getApplicationContext(), "Press BACK again to exit", Toast.LENGTH_SHORT);
            showExitWarning.show();

            lastBackPress = currentTime;
        }
        else
        {
            if (showExitWarning != null)
                showExitWarning.cancel();

            super.onBackPressed();
        }
    }
}
