/*
 * Runs a ship name search as soon as it is constructed and fills a list that the caller owns. Any
 * earlier search with the same tag is cancelled first. The JSON array is parsed and sorted on the
 * thread pool executor. Then a runnable is posted to the app handler that replaces the list's
 * contents and calls downloadFinish, so the list is only changed on the handler's thread. On a
 * network error the list is left as it was and no callback is made.
 */
package com.dorvobex.vf.downloaders;

import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.dorvobex.vf.VFApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShipSearchDownloader {

    private static final String LOG_TAG = "VF_ShipSearchDownloader";

    private static final String SHIP_SEARCH_URL_FORMAT = "https://www.vesselfinder.com/api/mv3/search?term={term}";

    public ShipSearchDownloader(final ArrayList<ShipSearchResult> output, final String query,
                                final CallbackInterface callbackInterface) {
        final Handler appHandler = VFApp.getAppHandler();

        //Cancel downloads with that tag "if" any
        AndroidNetworking.forceCancel("ShipSearchDownloader");

        AndroidNetworking.get(SHIP_SEARCH_URL_FORMAT)
                .addPathParameter("term", query)
                .setTag("ShipSearchDownloader")
                .setExecutor(VFApp.getThreadPool())
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {

                        // The query is lowercased once with the US locale, to match how the
                        // comparator lowercases names.
                        final ArrayList<ShipSearchResult> data =
                                parseResult(jsonArray, query.toLowerCase(Locale.US));

                        // If parseResult returned null because an element was malformed, the list
                        // is still cleared and the callback still runs, leaving the caller with an
                        // empty result.
                        appHandler.post(() -> {
                            output.clear(); //Clear List
                            if (data != null) output.addAll(data);
                            callbackInterface.downloadFinish();
                        });

                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.w(LOG_TAG, anError.getMessage());
                    }
                });

    }

    /**
     * Returns null as soon as any element is not a JSON object. Missing fields take defaults, and
     * inRange is true only for the exact string "1".
     */
    @Nullable
    private static ArrayList<ShipSearchResult> parseResult(JSONArray jsonArray, final String query) {
        final int size = jsonArray.length();
        final ArrayList<ShipSearchResult> output = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            final JSONObject JObj;
            try {
                JObj = jsonArray.getJSONObject(i);
            } catch (JSONException ignore) {
                return null;
            }

            output.add(new ShipSearchResult(
                    JObj.optLong("MMSI", 0),
                    JObj.optLong("IMO", 0),
                    JObj.optString("INRANGE", "0").equals("1"),
                    JObj.optString("NAME", ""),
                    JObj.optString("DEST", "")
            ));
        }

        // The main key is where the lowercased query appears in the lowercased name, cached in Pos
        // the first time it is compared; equal positions fall back to alphabetical order. For
        // example, with query "sea", "Seaway" (0) sorts before "Blue Sea" (5). A name without the
        // query gets -1 and sorts before all the matches.
        Collections.sort(output, (o1, o2) -> {
            String Name1 = o1.Name.toLowerCase(Locale.US);
            String Name2 = o2.Name.toLowerCase(Locale.US);

            if (o1.Pos == -1) o1.Pos = (short) Name1.indexOf(query);
            if (o2.Pos == -1) o2.Pos = (short) Name2.indexOf(query);

            // Both values are shorts, so their int difference cannot overflow.
            int diff = o1.Pos - o2.Pos;
            if (diff != 0) return diff;

            return Name1.compareTo(Name2);
        });

        return output;
    }

    public interface CallbackInterface {
        void downloadFinish();
    }

    public final static class ShipSearchResult {
        public long MMSI, IMO;

        public String Name, Dest;

        public boolean inRange;

        public SpannableString Text;

        /**
         * -1 means the position has not been computed yet; the sort in parseResult fills it in.
         */
        public short Pos;

        ShipSearchResult(long mmsi, long imo, boolean inRange, String Name, String Dest) {
            this.MMSI = mmsi;
            this.IMO = imo;
            this.inRange = inRange;
            this.Name = Name;
            this.Dest = Dest;

            this.Pos = -1; //pos of the query string in Name, used to sort the items
            this.Text = null; //The display text in the list
        }
    }
}
