/*
 * Fetches the JSON details of one ship by MMSI and turns them into a ShipInfoData that is handed
 * to the caller's callback. start() cancels pending requests with the same tag before it sends a
 * new one. The response is parsed by parseFullData, which also writes the ship's photo ids and
 * names into static fields of ShipPhotosFragment as a side effect. On a network or parse error the
 * listener only logs, and the callback is not called. The date formatter is static and shared by
 * every instance.
 */
package com.dorvobex.vf.downloaders;

import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.dorvobex.vf.ShipPhotosFragment;
import com.dorvobex.vf.constants.VFConstants;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShipInfoDownloader {

    /**
     * Static, so every instance shares it; the constructor sets its zone to UTC.
     */
    private final static SimpleDateFormat ETAFormat = new SimpleDateFormat("MMM dd, HH:mm", Locale.US);

    private static final String LOG_TAG = "VF_ShipInfoDownloader";

    private static final String GET_SHIP_INFO_URL_FORMAT = "https://www.vesselfinder.com/api/mv3/shipdetails/{MMSI}/0";

    private final CallbackInterface callbackInterface;

    public ShipInfoDownloader(CallbackInterface callbackInterface) {
        this.callbackInterface = callbackInterface;
        // Every construction sets the zone of the shared formatter again, so ETA strings are shown
        // in UTC whatever the device zone is.
        ETAFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void start(long MMSI) {
        // Forcing a cancel by tag first stops a still pending request for an earlier MMSI from
        // reporting after this one.
        AndroidNetworking.forceCancel("ShipInfoDownloader");
        AndroidNetworking.get(GET_SHIP_INFO_URL_FORMAT)
                .addPathParameter("MMSI", String.valueOf(MMSI))
                .setTag("ShipInfoDownloader")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // parseFullData runs inside the listener, so its static photo fields are
                        // written before the callback sees the data.
                        callbackInterface.downloadFinish(parseFullData(jsonObject));
                    }

                    @Override
                    public void onError(ANError anError) { Log.e(LOG_TAG, anError.getMessage()); }
                });
    }

    /**
     * Missing keys fall back to defaults, and empty text fields become "N/A". Numeric fields other
     * than the coordinates are copied raw, with no unit conversion.
     */
    @SuppressWarnings({"UnnecessaryLocalVariable", "SpellCheckingInspection", "BooleanMethodIsAlwaysInverted"})
    private ShipInfoData parseFullData(JSONObject JObj) {
        final ShipInfoData shipInfoData = new ShipInfoData();

        long ETATS = JObj.optLong("etaTS", 0);
        // etaTS is in seconds and is multiplied by 1000 for the formatter; 0 means no ETA. For
        // example, 86400 formats as "Jan 02, 00:00".
        shipInfoData.eta = (ETATS != 0) ? ETAFormat.format(ETATS * 1000) : "N/A";

        shipInfoData.name = JObj.optString("ais_name").trim();

        // The stored integer is divided by 600000 to give degrees; for example, 30000000 becomes
        // 50.0.
        shipInfoData.lat = JObj.optInt("lat", 0) / 600000.0;
        shipInfoData.lon = JObj.optInt("lon", 0) / 600000.0;
        shipInfoData.imo = JObj.optLong("imo", 0);

        shipInfoData.type = JObj.optString("type").trim();
        shipInfoData.year = JObj.optInt("y", 0);

        // Seconds are turned into milliseconds before the multiplication's result is checked, so a
        // missing ts (0) still gives "N/A".
        long lastReportTS = JObj.optLong("ts", 0) * 1000;
        shipInfoData.last_report = (lastReportTS != 0) ? VFConstants.VF_DT_FORMAT.format(lastReportTS) : "N/A";
        shipInfoData.dest = JObj.optString("dest").trim();
        if (shipInfoData.dest.isEmpty()) shipInfoData.dest = "N/A";
        shipInfoData.callsign = JObj.optString("callsign").trim();
        if (shipInfoData.callsign.isEmpty()) shipInfoData.callsign = "N/A";
        shipInfoData.sog = JObj.optInt("sog", 1023);
        shipInfoData.cog = JObj.optInt("cog", 3600);
        shipInfoData.draught = JObj.optInt("draught", 0);
        shipInfoData.gt = JObj.optInt("gt", 0);
        shipInfoData.dwt = JObj.optInt("dw", 0);

        int L = JObj.optInt("al", 0);
        int W = JObj.optInt("aw", 0);

        // For example, al=200 and aw=32 give "200 x 32 m"; if either is 0 or negative, the result
        // is "N/A".
        if (L > 0 && W > 0) shipInfoData.size = String.format(Locale.US, "%1$d x %2$d m", L, W);
        else shipInfoData.size = "N/A";

        if (JObj.optString("pic").trim().isEmpty()) {
            // Clearing both static arrays keeps the previous ship's photos from staying visible
            // through these fields.
            ShipPhotosFragment.photo_ids = null;
            ShipPhotosFragment.photo_names = null;
            return shipInfoData;
        }

        JSONArray IDs = JObj.optJSONArray("related_ids");
        JSONArray Names = JObj.optJSONArray("related_pics");

        // IDs and names are paired by index, so both must exist and have the same length, or no
        // photos are stored.
        if (IDs == null || Names == null || IDs.length() != Names.length()) {
            ShipPhotosFragment.photo_ids = null;
            ShipPhotosFragment.photo_names = null;

            Log.e(LOG_TAG, "ERROR PICS");
            Log.e(LOG_TAG, "IDS NULL: " + (IDs == null) + ", NAMES NULL: " + (Names == null));
            Log.e(LOG_TAG, "IDS Size: " +
                    ((IDs == null) ? 0 : IDs.length()) + ", NAMES Size: " +
                    ((Names == null) ? 0 : Names.length()));

            return shipInfoData;
        }

        final int ArraySize = IDs.length();
        ShipPhotosFragment.photo_ids = new int[ArraySize];
        ShipPhotosFragment.photo_names = new String[ArraySize];
        for (int i = 0; i < ArraySize; i++) {
            // A missing entry becomes "0" and then 0; a non-numeric string makes Integer.parseInt
            // throw inside the listener.
            ShipPhotosFragment.photo_ids[i] = Integer.parseInt(IDs.optString(i, "0"));
            ShipPhotosFragment.photo_names[i] = Names.optString(i, "").trim();
        }

        return shipInfoData;
    }

    public interface CallbackInterface {
        void downloadFinish(ShipInfoData shipInfoData);
    }

    @SuppressWarnings("unused")
    public static final class ShipInfoData {

        public String name = "";

        public int draught, dwt, gt, year;
        public int cog = 1023, sog = 3600;

        public long imo;

        public double lat, lon;
        public String eta, last_report, dest, callsign, size, type;
    }
}
