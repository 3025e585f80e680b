/* Stand-in for Fast Android Networking's listener (see AndroidNetworking). */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface JSONArrayRequestListener {
    void onResponse(org.json.JSONArray response);

    void onError(ANError anError);
}
