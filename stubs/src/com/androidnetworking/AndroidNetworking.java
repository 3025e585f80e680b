/*
 * Stand-in for Fast Android Networking, which no registry here serves: only the members this app
 * calls, written from its callers, with the requests made by okhttp.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class AndroidNetworking {

    static OkHttpClient client = new OkHttpClient();
    static String userAgent;

    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static void setUserAgent(String ua) {
        userAgent = ua;
    }

    public static OkHttpClient getClient() {
        return client;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder("GET", url);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder("POST", url);
    }

    public static ANRequest.Builder delete(String url) {
        return new ANRequest.Builder("DELETE", url);
    }

    /** Cancels every queued or running call made under this tag. */
    public static void forceCancel(Object tag) {
        for (Call call : client.dispatcher().queuedCalls())
            if (tag.equals(call.request().tag())) call.cancel();
        for (Call call : client.dispatcher().runningCalls())
            if (tag.equals(call.request().tag())) call.cancel();
    }
}
