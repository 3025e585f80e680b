/*
 * Stand-in for Fast Android Networking's request and its builder (see AndroidNetworking): builds
 * an okhttp request and hands the answer to the listener on the request's executor, or else on
 * the main looper.
 */
package com.androidnetworking.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ANRequest {

    private interface Parser<T> {
        T parse(Response response) throws IOException, JSONException;
    }

    private final Request request;
    private final Executor executor;

    private ANRequest(Request request, Executor executor) {
        this.request = request;
        this.executor = executor;
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        enqueue(r -> new JSONObject(r.body().string()), listener::onResponse, listener::onError);
    }

    public void getAsJSONArray(JSONArrayRequestListener listener) {
        enqueue(r -> new JSONArray(r.body().string()), listener::onResponse, listener::onError);
    }

    public void getAsOkHttpResponse(OkHttpResponseListener listener) {
        call().enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(() -> listener.onError(error(call, e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                deliver(() -> {
                    try {
                        listener.onResponse(response);
                    } finally {
                        response.close();
                    }
                });
            }
        });
    }

    public ANResponse<JSONObject> executeForJSONObject() {
        return execute(r -> new JSONObject(r.body().string()));
    }

    public ANResponse<String> executeForString() {
        return execute(r -> r.body().string());
    }

    public ANResponse<Bitmap> executeForBitmap() {
        return execute(r -> {
            Bitmap bitmap = BitmapFactory.decodeStream(r.body().byteStream());
            if (bitmap == null) throw new IOException("not an image");
            return bitmap;
        });
    }

    private Call call() {
        return AndroidNetworking.getClient().newCall(request);
    }

    private <T> ANResponse<T> execute(Parser<T> parser) {
        Call call = call();
        try (Response response = call.execute()) {
            return new ANResponse<>(parse(response, parser), null);
        } catch (ANError e) {
            return new ANResponse<>(null, e);
        } catch (IOException e) {
            return new ANResponse<>(null, error(call, e));
        }
    }

    private interface Sink<T> {
        void accept(T value);
    }

    private <T> void enqueue(Parser<T> parser, Sink<T> onResponse, Sink<ANError> onError) {
        call().enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ANError error = error(call, e);
                deliver(() -> onError.accept(error));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    T result = parse(response, parser);
                    deliver(() -> onResponse.accept(result));
                } catch (ANError e) {
                    deliver(() -> onError.accept(e));
                } catch (IOException e) {
                    onFailure(call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    /** A JSON or image answer counts only when its code is 2xx and its body parses. */
    private static <T> T parse(Response response, Parser<T> parser) throws ANError, IOException {
        // Any non-2xx answer becomes an error holding only the status code and reason in its
        // message, while the library's error also carries the status code and the response body in
        // fields of their own.
        if (!response.isSuccessful())
            throw new ANError("responseFromServerError", response.code() + " " + response.message());
        try {
            return parser.parse(response);
        } catch (JSONException e) {
            throw new ANError("parseError", e.getMessage());
        }
    }

    private static ANError error(Call call, IOException e) {
        return call.isCanceled() ? new ANError("requestCancelledError", "request cancelled")
                : new ANError("connectionError", String.valueOf(e));
    }

    private void deliver(Runnable runnable) {
        if (executor != null) executor.execute(runnable);
        else new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class Builder {
        private final String method;
        private String url;
        private final Request.Builder builder = new Request.Builder();
        private final List<String[]> query = new ArrayList<>();
        private final FormBody.Builder form = new FormBody.Builder();
        private String contentType, stringBody;
        private Executor executor;

        public Builder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        public Builder addPathParameter(String name, String value) {
            try {
                url = url.replace("{" + name + "}", URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        public Builder addQueryParameter(String name, String value) {
            query.add(new String[]{name, value});
            return this;
        }

        public Builder addHeaders(String name, String value) {
            builder.addHeader(name, value);
            return this;
        }

        public Builder addBodyParameter(String name, String value) {
            form.add(name, value);
            return this;
        }

        public Builder setContentType(String type) {
            contentType = type;
            return this;
        }

        public Builder addStringBody(String body) {
            stringBody = body;
            return this;
        }

        public Builder setTag(Object tag) {
            builder.tag(tag);
            return this;
        }

        public Builder setExecutor(Executor executor) {
            this.executor = executor;
            return this;
        }

        public Builder doNotCacheResponse() {
            builder.cacheControl(CacheControl.FORCE_NETWORK);
            return this;
        }

        public ANRequest build() {
            HttpUrl.Builder httpUrl = HttpUrl.get(url).newBuilder();
            for (String[] parameter : query)
                httpUrl.addQueryParameter(parameter[0], parameter[1]);
            RequestBody body = null;
            if (stringBody != null)
                body = RequestBody.create(contentType == null ? null : MediaType.parse(contentType), stringBody);
            else if (!"GET".equals(method))
                body = form.build();
            String ua = AndroidNetworking.getUserAgent();
            if (ua != null) builder.header("User-Agent", ua);
            return new ANRequest(builder.url(httpUrl.build()).method(method, body).build(), executor);
        }
    }
}
