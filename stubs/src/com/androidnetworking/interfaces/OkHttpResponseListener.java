/* Stand-in for Fast Android Networking's listener (see AndroidNetworking). */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface OkHttpResponseListener {
    void onResponse(okhttp3.Response response);

    void onError(ANError anError);
}
