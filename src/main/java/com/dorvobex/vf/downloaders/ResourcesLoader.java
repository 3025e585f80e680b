package com.dorvobex.vf.downloaders;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.dorvobex.vf.R;
import com.dorvobex.vf.VFApp;
import com.dorvobex.vf.constants.VFConstants;
import com.dorvobex.vf.overlays.VesselsOverlay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs its work on the app thread pool as soon as it is constructed; the callback, if any, is
 * posted to the app handler once loading ends, even when nothing was loaded.
 */
@SuppressWarnings("FieldCanBeLocal")
public final class ResourcesLoader {

    private static final String LOG_TAG = "VF_ResourcesLoader";

    private static final String GET_COUNTRY_INFO_URL = "https://www.vesselfinder.com/api/pub/midcodes";

    private final Handler appHandler;

    public ResourcesLoader(Context context, CallbackInterface callback, LoaderMode loaderMode) {
        appHandler = VFApp.getAppHandler();

        VFApp.getThreadPool().execute(() -> {
            HashMap<Short, VFConstants.CountryInfo> cInfo = null;

            switch (loaderMode) {
                case LOAD_COUNTRY_INFO:
                    cInfo = loadCountryInfo(context.getFilesDir());
                    break;
                case LOAD_MARKERS:
                    VesselsOverlay.loadMarkers(context);
                    break;
                case LOAD_ALL:
                    VesselsOverlay.loadMarkers(context);
                    cInfo = loadCountryInfo(context.getFilesDir());
                    break;
            }
            // A null map means the info was already present or could not be loaded, so the shared
            // map is left as it is rather than cleared.
            if (cInfo != null) {
                // The shared map is replaced in one locked step so readers never see it half
                // filled.
                synchronized (VFConstants.CInfo) {
                    VFConstants.CInfo.clear();
                    VFConstants.CInfo.putAll(cInfo);
                }
            }

            if (callback != null) appHandler.post(callback::done);
        });
    }

    /**
     * Loads the country info (names and flag resources) from the cached file or the server.
     */
    @Nullable
    private HashMap<Short, VFConstants.CountryInfo> loadCountryInfo(File jsonDirectory) {
        // Returning null here is what keeps an already filled map from being replaced by the
        // caller.
        synchronized (VFConstants.CInfo) {
            //If we already have this we are done
            if (VFConstants.CInfo.size() > 0) return null;
        }

        boolean needsDownload;
        JSONArray jCountryInfo = null;
        File jsonFile = new File(jsonDirectory, "cinfo.json");	//Don't change this name!

        //If the file already exists, parse it and check if it needs a download.
        needsDownload = !jsonFile.exists();
        if (!needsDownload) {
            //Check if it's expired
            long diff = System.currentTimeMillis() - jsonFile.lastModified();
            // The cached file expires after one day: 24 * 60 * 60 * 1000 = 86,400,000 ms since its
            // last write.
            needsDownload = (diff > 24 * 60 * 60 * 1000);

            //Read the file
            StringBuilder data = new StringBuilder();
            char[] buffer = new char[512];
            int numRead;
            try {
                try (FileInputStream fIS = new FileInputStream(jsonFile);
                     Reader reader = new InputStreamReader(fIS, StandardCharsets.UTF_8)) {
                    while ((numRead = reader.read(buffer)) != -1)
                        data.append(buffer, 0, numRead);
                }
                //No need to close since we are inside a try with resources

                //Parse the file
                try {
                    // The cached file is parsed even when it has expired, so the old data is still
                    // used if the download below fails.
                    jCountryInfo = new JSONArray(data.toString());
                } catch (JSONException e) {
                    // A failed delete leaves needsDownload false, and jCountryInfo stays null
                    // unless a download happens.
                    needsDownload = jsonFile.delete();
                    //If for some reason this failer, it will return false and
                    // we will parse this broken file below, which is bad.
                    // But to do that, something more serious must be wrong :-/
                }
            } catch (IOException e) {
                //The file could not be read, download it again
                needsDownload = true;
            }
        }

        if (needsDownload) {
            //Download the file, it doesn't return null on failure
            ANResponse<String> response = AndroidNetworking.get(GET_COUNTRY_INFO_URL)
                    .build().executeForString();

            // On a failed download jCountryInfo keeps whatever the cached file gave, possibly
            // null, which makes parseInfo return null.
            if (response.isSuccess()) {
                String resultString = response.getResult();

                try {
                    // The body is written to the cache only after it parses as a JSON array, so an
                    // invalid reply never replaces the file.
                    jCountryInfo = new JSONArray(resultString);
                    try (FileWriter fWriter = new FileWriter(jsonFile)) {
                        fWriter.write(resultString);
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return parseInfo(jCountryInfo);
    }

    private HashMap<Short, VFConstants.CountryInfo> parseInfo(JSONArray jsonArray) {
        if (jsonArray == null) return null;

        try {
            int arraySize = jsonArray.length();
            HashMap<Short, VFConstants.CountryInfo> cInfo = new HashMap<>(arraySize);
            for (int i = 0; i < arraySize; i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                String MID = jsonObj.optString("MID", "0");
                String ISO_A2 = jsonObj.optString("A2", "");
                String CountryName = jsonObj.optString("NAME", "");
                // Two letter ISO codes pick the flag by country code; otherwise the MID is used,
                // e.g. "flag_" + "999".
                String flagImage = "flag_" + ((ISO_A2.length() == 2) ? ISO_A2 : MID);
                int flagResID;
                try {
                    //noinspection ConstantConditions
                    flagResID = R.drawable.class.getDeclaredField(flagImage).getInt(null);
                } catch (Exception e) {
                    flagResID = 0; //If no flag found, then no flag :-(
                    Log.w(LOG_TAG, "Flag not found: " + flagImage);
                }

                VFConstants.CountryInfo cInfoItem = new VFConstants.CountryInfo();
                cInfoItem.name = CountryName;
                cInfoItem.flagRId = flagResID;
                // A later entry with the same MID replaces an earlier one; a non numeric or out of
                // range MID throws NumberFormatException, which the catch below does not handle.
                cInfo.put(Short.parseShort(MID), cInfoItem);
            }

            return cInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public enum LoaderMode {LOAD_COUNTRY_INFO, LOAD_MARKERS, LOAD_ALL}

    public interface CallbackInterface {
        void done();
    }
}
