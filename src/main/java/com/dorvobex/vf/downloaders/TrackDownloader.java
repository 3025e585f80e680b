/*
 * Downloads a ship's binary track by MMSI on the thread pool and turns it into a filtered list of
 * TrackItem points. parseTrack decodes fixed 16-byte records, walking from the second-last record
 * toward the first. It keeps a point only if the implied speed from the last kept point, starting
 * at the selected ship's position, is plausible. Two more passes then thin out points that double
 * back or lie between long time gaps, and the list is finally reversed into record order. The
 * result replaces the caller's shared list under a lock on that list, and downloadFinish is then
 * called with the selected ship's point.
 */
package com.dorvobex.vf.downloaders;

import android.support.annotation.Nullable;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.dorvobex.vf.VFApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

public class TrackDownloader {

    private static final String LOG_TAG = "VF_TrackDownloader";

    private static final String GET_SHIP_TRACK_URL_FORMAT = "https://www.vesselfinder.com/api/mv3/track/{MMSI}";

    public TrackDownloader(final ArrayList<TrackItem> track,
                           final long MMSI, final GeoPoint selShipGP,
                           final CallbackInterface callBack,
                           final boolean cancelPrevious) {
        // With cancelPrevious false, several track requests can be in flight at once, and
        // whichever finishes last wins the list.
        if (cancelPrevious) AndroidNetworking.forceCancel("TrackDownloader");

        AndroidNetworking.get(GET_SHIP_TRACK_URL_FORMAT)
                .setTag("TrackDownloader")
                .addHeaders("s34asax0", "s12a")
                .addPathParameter("MMSI", String.valueOf(MMSI))
                .setExecutor(VFApp.getThreadPool())
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response response) {
                        final ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            byte[] data = null;
                            try {
                                // If reading fails, data stays null, parseTrack returns null, and
                                // the existing track is kept.
                                data = responseBody.bytes();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Parse the binary track data.... will return null on errors
                            final ArrayList<TrackItem> trackItems = parseTrack(data, selShipGP);

                            // The lock is the list object itself, so readers must synchronize on
                            // the same list to see a whole replacement.
                            synchronized (track) {
                                if (trackItems != null) {
                                    track.clear();
                                    track.addAll(trackItems);
                                }
                            }
                        }

                        // Called even when the body was null or parsing failed, so the callback
                        // alone does not tell whether the track changed.
                        callBack.downloadFinish(selShipGP);
                        response.close();
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e(LOG_TAG, anError.getErrorDetail());
                    }
                });
    }

    /**
     * Each record is a big-endian 4-byte timestamp, 4-byte latitude and 4-byte longitude, then
     * 2-byte course and 2-byte speed. The coordinates and the course and speed are XOR-masked.
     */
    @Nullable
    private static ArrayList<TrackItem> parseTrack(final byte[] data, final IGeoPoint selShip) {
        if (data == null) return null;

        final GeoPoint shipGP = new GeoPoint(selShip.getLatitude(), selShip.getLongitude());
        final GeoPoint eachGP = new GeoPoint(0.0, 0.0);
        // now starts at the current time in seconds and moves to each accepted point's timestamp,
        // so elapsed time is always measured from the last kept point.
        int now = (int) (System.currentTimeMillis() / 1000);
        // Trailing bytes that do not fill a record are ignored. For example, 50 bytes give 3
        // records, and the loop starts at index 1. Fewer than 2 records give an empty list.
        final int items_count = data.length / 16;
        final ArrayList<TrackItem> track = new ArrayList<>(items_count);

        // Records are 16 bytes each; the last one is not used
        for (int i = items_count - 2, j; i >= 0; i--) {
            final TrackItem trackItem = new TrackItem(0, 0);
            j = i * 16;

            // Masking each byte with 0xFF stops Java's signed bytes from sign-extending before the
            // shift.
            trackItem.ts = ((data[j] & 0xFF) << 24) | ((data[j + 1] & 0xFF) << 16) |
                    ((data[j + 2] & 0xFF) << 8) | (data[j + 3] & 0xFF);
            final int lat = ((data[j + 4] & 0xFF) << 24) | ((data[j + 5] & 0xFF) << 16) |
                    ((data[j + 6] & 0xFF) << 8) | (data[j + 7] & 0xFF);
            final int lon = ((data[j + 8] & 0xFF) << 24) | ((data[j + 9] & 0xFF) << 16) |
                    ((data[j + 10] & 0xFF) << 8) | (data[j + 11] & 0xFF);
            // Latitude and longitude are unmasked and then divided by 600000 to give degrees.
            eachGP.setCoords((lat ^ 0x55555555) / 600000d, (lon ^ 0x55555555) / 600000d);
            trackItem.setCoords(eachGP.getLatitude(), eachGP.getLongitude());
            trackItem.cog = (short) (((data[j + 12] & 0xFF) << 8 | (data[j + 13] & 0xFF)) ^ 0x5555);
            trackItem.sog = (short) (((data[j + 14] & 0xFF) << 8 | (data[j + 15] & 0xFF)) ^ 0x5555);

            // shipGP begins at the selected ship and is moved to each accepted point, so dist is
            // measured from the last kept point.
            double dist = shipGP.distanceToAsDouble(eachGP);
            float speed;
            if (dist > 0) {
                double timeFactor = (now - trackItem.ts) / 1.9438444924406046;
                if (timeFactor > 0)
                    speed = (float) (dist / timeFactor);
                else
                    speed = 0;
            } else
                speed = 100;

            // For example, 30 m after 60 s gives timeFactor ≈ 30.87 and speed ≈ 0.97, so the point
            // is kept. 30 m after 10 s gives speed ≈ 5.83 with dist under 50, so it is dropped.
            if (speed < 35 && (speed < 2 || dist >= 50)) {
                now = trackItem.ts;
                shipGP.setCoords(eachGP.getLatitude(), eachGP.getLongitude());
                track.add(trackItem);
            }
        }

        int count = track.size();
        int diff;
        // For each run of three points whose outer courses differ by under 900, going the short
        // way round 3600, the middle point is dropped when the third point is nearer to the first
        // than the middle one is. For example, courses 3500 and 100 differ by 200.
        for (int i = 2; i < count; i++) {
            final TrackItem trackItem1 = track.get(i - 2);
            final TrackItem trackItem2 = track.get(i - 1);
            final TrackItem trackItem3 = track.get(i);

            diff = (short) Math.abs(trackItem1.cog - trackItem3.cog);
            if (diff > 1800) diff = 3600 - diff;

            if (diff < 900) {
                shipGP.setCoords(trackItem1.getLatitude(), trackItem1.getLongitude());
                eachGP.setCoords(trackItem2.getLatitude(), trackItem2.getLongitude());

                final double firstDist = shipGP.distanceToAsDouble(eachGP);

                eachGP.setCoords(trackItem3.getLatitude(), trackItem3.getLongitude());

                final double secondDist = shipGP.distanceToAsDouble(eachGP);

                if (secondDist < firstDist) {
                    track.remove(i - 1);
                    // Stepping i and count back makes the loop check the same slot again with its
                    // new neighbour.
                    i--;
                    count--;
                }
            }
        }

        count = track.size();
        for (int i = 2; i < count; i++) {
            TrackItem trackItem1 = track.get(i - 2);
            TrackItem trackItem2 = track.get(i - 1);
            TrackItem trackItem3 = track.get(i);

            // The middle point is dropped when its timestamp is more than 7200 below the one
            // before it and the next one is more than 7200 below it; --i then checks the new
            // middle.
            if (trackItem1.ts - trackItem2.ts > 7200
                    && trackItem2.ts - trackItem3.ts > 7200) {
                track.remove(--i);
                count--;
            }
        }

        // Reversed back, because the first loop built the list from the last records to the first.
        Collections.reverse(track);
        return track;
    }

    public interface CallbackInterface {
        void downloadFinish(final GeoPoint selShipGP);
    }

    @SuppressWarnings("WeakerAccess")
    public static class TrackItem extends GeoPoint {
        public int ts; // timestamp

        public short cog; // Course
        public short sog; // Speed

        TrackItem(double latitude, double longitude) {
            super(latitude, longitude);
        }
    }
}
