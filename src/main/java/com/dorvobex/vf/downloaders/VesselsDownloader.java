/*
 * Fetches the vessels inside the overlay's bounding box from the vesselfinder map API and feeds
 * them into that overlay. The constructor turns the overlay's box and zoom into request parameters
 * and starts the request at once on the app thread pool. The response listener decodes the binary
 * body with parseStream, which adds each ship and satellite position to the overlay and fills a
 * Counters. The result is then posted to the app handler, which updates or clears the overlay and
 * reports the counts to the callback. cancel() force-cancels any request still in flight by its
 * tag.
 */
package com.dorvobex.vf.downloaders;

import android.os.Handler;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.dorvobex.vf.VFApp;
import com.dorvobex.vf.overlays.VesselsOverlay;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import org.osmdroid.util.BoundingBox;

public class VesselsDownloader {

    /**
     * Called on the app handler with the items parsed, the server's total and a header that is the
     * body's first four characters, "423", null, or on network failure "cancelled" or "error".
     */
    public interface CallbackInterface {
        void downloadFinish(int visible, int total, String header);
    }

    private static final String LOG_TAG = "VF_VesselsDownloader";

    private static final String GET_VESSELS_URL_FORMAT =
            "https://www.vesselfinder.com/api/mv3/map?bbox={lon_min},{lat_min},{lon_max},{lat_max}";

    /**
     * Global request settings, read each time a downloader is built and sent unchanged as query
     * parameters; SHOW_NAMES equal to 1 also makes the parser expect a name in every ship record.
     */
    public static int HIDE_SAT = 0, SHOW_NAMES = 0, FILTER = 0x01FF, MY_SHIPS_ONLY = -1;

    /**
     * Results of one response, written on the network executor thread and read later in the
     * runnable posted to the app handler; visible and total stay 0 unless the whole body parses.
     */
    private static final class Counters {
        String header;
        int total = 0;
        int visible = 0;
        boolean error = false;
    }
    /**
     * Holds one item's 16-bit flag word; isSAR tests bit 0x0002, which decides whether a ship
     * record carries an eta field.
     */
    private static final class Flags {
        private int data = 0;
        Flags(int initValue) { setValue(initValue); }
        void setValue(int newValue) { data = newValue; }
        int getValue() { return data; }
        boolean isSAR() { return ((data & 0x0002) != 0); }
    }

    //==================================================================================
    // downloader thread
    //==================================================================================

    public VesselsDownloader(VesselsOverlay overlay, CallbackInterface callback) {

        final Handler appHandler = VFApp.getAppHandler();

        BoundingBox bBox = overlay.bbox;
        // Rounds the map zoom to the nearest integer and clamps it to 2..18, e.g. 13.6 becomes 14
        // and so counts as detailed, while 1.2 becomes 2.
        int zoom = Math.min(18, Math.max(2, (int) Math.floor(overlay.zoom + 0.5)));
        // Narrowed to int so it can be compared with the 32-bit MMSI values read from the stream.
        int selShipMMSI = (int) overlay.getSelShipMMSI();
        final boolean detailed = zoom >= 14;

        // coordinates are sent in 1/600000 of a degree
        int lon_min = (int) (bBox.getLonWest() * 600000.0);
        int lon_max = (int) (bBox.getLonEast() * 600000.0);
        int lat_min = (int) (bBox.getLatSouth() * 600000.0);
        int lat_max = (int) (bBox.getLatNorth() * 600000.0);

        // The bbox values are path parameters filled into the braces of the URL format, the rest
        // go on as query parameters, and the tag is what cancel() uses to find this request.
        AndroidNetworking.get(GET_VESSELS_URL_FORMAT)
                .addPathParameter("lon_min", String.valueOf(lon_min))
                .addPathParameter("lat_min", String.valueOf(lat_min))
                .addPathParameter("lon_max", String.valueOf(lon_max))
                .addPathParameter("lat_max", String.valueOf(lat_max))
                .addQueryParameter("zoom", String.valueOf(zoom))
                .addQueryParameter("filter", String.valueOf(FILTER))
                .addQueryParameter("mmsi", String.valueOf(selShipMMSI))
                .addQueryParameter("show_names", String.valueOf(SHOW_NAMES))
                .addQueryParameter("ssp", String.valueOf(HIDE_SAT))
                .addQueryParameter("uid", String.valueOf(MY_SHIPS_ONLY))
                .setTag("VesselsDownloader")
                .doNotCacheResponse()
                .setExecutor(VFApp.getThreadPool())
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override public void onResponse(Response response) {
                        Counters counters = new Counters();
                        // Any status below 400 counts as success; a success with no body leaves
                        // counters at zero with no error, so the overlay is still updated with
                        // nothing added.
                        if (response.code() < 400) {
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                parseStream(counters, responseBody.source(), overlay, selShipMMSI, detailed, SHOW_NAMES == 1);
                            }
                        } else {
                            counters.error = true;
                            // Only 423 is logged as a warning and passed to the callback as the
                            // header; other error codes leave the header null.
                            if (response.code() == 423) {
                                counters.header = "423";
                                Log.w(LOG_TAG, response.code() + " " + response.message());
                            }
                            else {
                                Log.e(LOG_TAG, response.code() + " " + response.message());
                            }
                        }
                        // Closed on both paths, after parsing has fully consumed the source.
                        response.close();
                        // Overlay and callback are touched only inside this posted runnable, after
                        // counters are complete.
                        appHandler.post(() -> {if (counters.error) overlay.clear(); else overlay.update(); callback.downloadFinish(counters.visible, counters.total, counters.header); });
                    }
                    @Override public void onError(ANError errorDetail) {
                        Log.e(LOG_TAG, errorDetail.getErrorDetail());
                        // A download cancelled by a newer refresh reports "cancelled" instead.
                        final String result = errorDetail.getErrorDetail().equals("requestCancelledError") ? "cancelled" : "error";
                        appHandler.post(() -> { overlay.clear(); callback.downloadFinish(0, 0, result); });
                    }
                });

    }

    public void cancel() {
        AndroidNetworking.forceCancel("VesselsDownloader");
    }

    //==================================================================================
    // parser
    //==================================================================================

    private static void parseStream(Counters counters,
                                    BufferedSource source,
                                    VesselsOverlay overlay,
                                    int selShipMMSI,
                                    boolean detailed,
                                    boolean showNames) {

        String vesselName;
        Flags flags = new Flags(0);
        int mmsi, heading;
        short dim_a, dim_b, dim_c, dim_d, eta;
        double Lat, Lon;

        try {
            // The first four bytes are a text header passed on to the callback; a body shorter
            // than that throws and ends as an error.
            counters.header = source.readUtf8(4);

            int total;
            try {
                total = source.readInt();
            } catch (IOException e) {
                // a stream ending right after the header is not reported as an error
                return;
            }

            int count_ships = source.readInt();

            int count_sat = source.readInt();

            // Ship records carry no length, so each optional field is read only under the same
            // conditions that decide whether the server sent it: the selected MMSI, show_names, a
            // zoom of 14 or more, and the record's own flag bit. Reading one field too many or too
            // few shifts every later record.
            for (int i = 0; i < count_ships; ++i) {

                // Masked so the 16 bits stay unsigned, e.g. a raw short of -1 becomes 0xFFFF.
                flags.setValue(source.readShort() & 0xFFFF);

                mmsi = source.readInt();
                Lat = source.readInt() / 600000.0;
                Lon = source.readInt() / 600000.0;
                // Four bytes present only for the selected ship are skipped unread.
                if (mmsi == selShipMMSI) {
                    source.skip(4);
                }
                if (mmsi == selShipMMSI || showNames || detailed) {
                    // The length prefix is one unsigned byte, so a name is at most 255 bytes of
                    // UTF-8.
                    int nameLen = source.readByte() & 0xFF;
                    vesselName = source.readUtf8(nameLen);
                } else {
                    vesselName = null;
                }
                if (mmsi == selShipMMSI) {
                    heading = source.readInt();
                } else {
                    heading = 0;
                }
                if (detailed) {
                    dim_a = source.readShort();
                    dim_b = source.readShort();
                    dim_c = source.readShort();
                    dim_d = source.readShort();
                } else {
                    dim_a = 0; dim_b = 0; dim_c = 0; dim_d = 0;
                }
                if (detailed || flags.isSAR()) {
                    eta = source.readShort();
                    // A negative eta, i.e. any raw value of 0x8000 or above, becomes 511, the same
                    // value used when no eta is sent.
                    if (eta < 0) eta = 511;
                } else {
                    eta = 511;
                }

                overlay.addItem(new VesselItem(mmsi, Lat, Lon, vesselName, dim_a, dim_b, dim_c, dim_d, eta, flags.getValue(), heading, ""));
            }

            for (int i = 0; i < count_sat; ++i) {

                Lat = source.readInt() / 600000.0;
                Lon = source.readInt() / 600000.0;

                String desc;
                // One unsigned byte holds the age: below 126 it is minutes, otherwise the low six
                // bits give a count, e.g. 130 is 0x82, masked to 2, giving "2 hours", and 190
                // masks to 62, giving "62 days".
                int age = source.readByte() & 0xFF;
                if (age < 126) // minutes
                    desc = age + " min";
                else {
                    age &= 0x3F; // hours below 24, days otherwise
                    if (age < 24) {
                        desc = age + " hour";
                    } else {
                        desc = age + " day";
                    }
                    if (age > 1) desc += 's';
                }

                int b1 = source.readByte() & 0xFF;
                int b2 = source.readByte() & 0xFF;
                // Builds a flag word for a satellite position: 0x4000, 0x0008 and 0x0004 always
                // set, six bits of b1 in bits 8-13, the low nibble of b2 in bits 4-7 and bit 4 of
                // b2 in bit 0. For b1 = 0x05 and b2 = 0x13 this gives 0x453D.
                flags.setValue(0x4000 | (0x3F & b1) << 8 | (0x0F & b2) << 4 | 0x0008 | 0x0004 | (b2 >> 4 & 0x1));

                // Satellite items have MMSI 0, no name or dimensions, eta 511, and the age text as
                // description.
                overlay.addItem(new VesselItem(0, Lat, Lon, null, (short) 0, (short) 0, (short) 0, (short) 0, (short) 511, flags.getValue(), 0, desc));
            }

            // Counts are stored only after every record has been read; an IOException earlier
            // leaves them at 0.
            counters.visible = count_ships + count_sat;
            counters.total = total;

        } catch (IOException e) {
            Log.i(LOG_TAG, "IOException: " + e);
            counters.error = true;
        }

    }

}
