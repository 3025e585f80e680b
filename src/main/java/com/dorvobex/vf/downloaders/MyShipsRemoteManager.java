/*
 * Keeps the user's remote ship list in step with the server through three operations: add (POST),
 * remove (DELETE) and getList. getList either fetches changes since a timestamp or posts a local
 * list for merging. Each call runs onStart on the caller's thread, cancels any pending request of
 * its own kind, and runs on the app thread pool. It then posts onFinish or onCancelled to the app
 * handler. State is shared through statics: each response updates lastModified, which the next
 * plain list fetch sends, and any positive "max" replaces MyShips.MAX_SHIPS.
 */
package com.dorvobex.vf.downloaders;

import static com.dorvobex.vf.constants.VFConstants.HOST;

import android.os.Handler;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.dorvobex.vf.MyShips;
import com.dorvobex.vf.VFApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyShipsRemoteManager {

    public static long lastSync = 0;
    /**
     * Static, so all instances share it; getList only overwrites it with a positive value, while
     * add and remove write 0 when "ts" is missing.
     */
    public static long lastModified = 0;

    private static final String REMOTE_MS_URL_ADD = HOST + "/api/mv3/myfleet";
    private static final String REMOTE_MS_URL_GET_LIST = HOST + "/api/mv3/myfleet2/{ts}";
    private static final String REMOTE_MS_URL_REMOVE = HOST + "/api/mv3/myfleet/mmsi/{mmsi}";
    private static final String REMOTE_MS_URL_MERGE_LIST = HOST + "/api/mv3/mergemyfleet";
    /**
     * Passed to onFinish for any error other than a cancellation.
     */
    private static final int CODE_UNKNOWN_ERROR = -1;
    private static final int CODE_OK = 1;
    private static final String LOG_TAG = "VF_MyShipsRemoteManager";
    final CallbackInterface callbackInterface;

    public MyShipsRemoteManager(CallbackInterface callbackInterface){
        this.callbackInterface = callbackInterface;
    }

    /**
     * Always files the ship under group "0".
     */
    public void add(long mmsi){
        callbackInterface.onStart();
        final Handler appHandler = VFApp.getAppHandler();
        AndroidNetworking.forceCancel("MyShipsManagerAdd");
        AndroidNetworking.post(REMOTE_MS_URL_ADD)
                .addBodyParameter("mmsi", String.valueOf(mmsi))
                .addBodyParameter("groupId", "0")
                .setTag("MyShipsManagerAdd")
                .setExecutor(VFApp.getThreadPool())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        final int max = response.optInt("max", -1);
                        // add hands this count to onFinish rather than a status code; it defaults
                        // to 0, while errors pass -1.
                        final int shipsLeftWoSync = response.optInt("c", 0);
                        lastModified = response.optLong("ts", 0L);
                        // MAX_SHIPS changes on the handler thread and only when the server sends a
                        // positive max.
                        appHandler.post(() -> {
                            if(max > 0){
                                MyShips.MAX_SHIPS = max;
                            }
                            callbackInterface.onFinish(shipsLeftWoSync);
                        });
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A request cancelled by forceCancel is reported through onCancelled, not
                        // as a failed onFinish.
                        if(anError.getErrorDetail().equals("requestCancelledError")){
                            appHandler.post(callbackInterface::onCancelled);
                        } else {
                            appHandler.post(() -> callbackInterface.onFinish(CODE_UNKNOWN_ERROR));
                        }
                    }
                });
    }

    public void remove(long mmsi){
        callbackInterface.onStart();
        final Handler appHandler = VFApp.getAppHandler();
        AndroidNetworking.forceCancel("MyShipsManagerRemove");
        AndroidNetworking.delete(REMOTE_MS_URL_REMOVE)
                .addPathParameter("mmsi", String.valueOf(mmsi))
                .setTag("MyShipsManagerRemove")
                .setExecutor(VFApp.getThreadPool())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        lastModified = response.optLong("ts", 0L);
                        // Any parsed response reports CODE_OK; only "ts" is read from the body.
                        appHandler.post(() -> callbackInterface.onFinish(CODE_OK));
                    }

                    @Override
                    public void onError(ANError anError) {
                        if(anError.getErrorDetail().equals("requestCancelledError")){
                            appHandler.post(callbackInterface::onCancelled);
                        } else {
                            appHandler.post(() -> callbackInterface.onFinish(CODE_UNKNOWN_ERROR));
                        }
                    }
                });
    }

    /**
     * The body is used only when merge is true; otherwise the request asks for changes since
     * lastModified.
     */
    public void getList(String body, ArrayList<MyShips.MyShip> vesselsSync, boolean merge){
        callbackInterface.onStart();
        final Handler appHandler = VFApp.getAppHandler();
        AndroidNetworking.forceCancel("MyShipsManagerGetList");
        ANRequest request;
        if(merge){
            request = generateMergeRequest(body);
        } else {
            request = generateListRequest();
        }
        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray members;
                MyShips.MyShip member;
                int max = response.optInt("max", -1);
                if(max > 0){
                    MyShips.MAX_SHIPS = max;
                }
                // A missing or non-positive "lastmodified" keeps the previous value.
                long lastmod = response.optLong("lastmodified", -1);
                if(lastmod > 0){
                    lastModified = lastmod;
                }
                // A missing code reads as 0, which leaves the list untouched but is still passed
                // to onFinish.
                int code = response.optInt("code", 0);
                if(code == CODE_OK){
                    //parse ships array
                    members = response.optJSONArray("ships");
                    // If "ships" is absent the list is kept as it was; if present but empty the
                    // list is cleared.
                    if(members != null) {
                        int mSize = members.length();
                        // The clear and the adds below are under one lock, so a reader holding
                        // it sees the whole list.
                        synchronized (vesselsSync) {
                            vesselsSync.clear();
                            JSONArray m;
                            long _id;
                            for (int i = 0; i < mSize; i++) {
                                // Each entry is an array: index 1 is the id, index 2 a long, and
                                // index 3 the name. For example, [a, 123, 456, "N"] gives
                                // MyShip(123, 456, "N"), and [a, 123, 456] gives the name "123".
                                // Entries whose id is 0 or missing are skipped.
                                m = members.optJSONArray(i);
                                if (m == null) {
                                    continue;
                                }
                                _id = m.optLong(1, 0);
                                if (_id <= 0) {
                                    continue;
                                }
                                member = new MyShips.MyShip(_id, m.optLong(2, 0), m.optString(3, String.valueOf(_id)));
                                vesselsSync.add(member);
                            }
                        }
                    }
                }
                // The server's code is reported whether or not the list was replaced.
                appHandler.post(() -> callbackInterface.onFinish(code));
            }

            @Override
            public void onError(ANError anError) {
                if(anError.getErrorDetail().equals("requestCancelledError")){
                    appHandler.post(callbackInterface::onCancelled);
                } else {
                    appHandler.post(() -> callbackInterface.onFinish(CODE_UNKNOWN_ERROR));
                }
            }
        });
    }

    /**
     * Reads lastModified when the request is built, so it reflects the latest response processed.
     */
    private ANRequest generateListRequest(){
        return AndroidNetworking.get(REMOTE_MS_URL_GET_LIST)
                .addPathParameter("ts", String.valueOf(lastModified))
                .setTag("MyShipsManagerGetList")
                .setExecutor(VFApp.getThreadPool())
                .build();
    }

    /**
     * The body is sent as given, form-encoded; it shares the list tag, so a merge and a plain
     * fetch cancel each other.
     */
    private ANRequest generateMergeRequest(String mss){
        return AndroidNetworking.post(REMOTE_MS_URL_MERGE_LIST)
                .setContentType("application/x-www-form-urlencoded")
                .addStringBody(mss)
                .setTag("MyShipsManagerGetList")
                .setExecutor(VFApp.getThreadPool())
                .build();
    }

    /**
     * onStart runs on the caller's thread; onFinish and onCancelled run on the app handler's
     * thread.
     */
    public interface CallbackInterface{
        void onStart();
        void onFinish(int code);
        void onCancelled();
    }
}
