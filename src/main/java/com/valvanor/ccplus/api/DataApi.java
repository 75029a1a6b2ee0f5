/*
 * Sends GET requests built on the server base URL, runs them on OkHttp's own threads, and hands
 * every outcome to the caller's Callback through the main looper. Each public call gives a
 * relative path and the model class for Gson to fill. get does the HTTP work and the parsing, and
 * deliver makes the hop to the main thread.
 */
package com.valvanor.ccplus.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.valvanor.ccplus.CCApplicationDelegate;
import com.valvanor.ccplus.api.http.Callback;
import com.valvanor.ccplus.api.http.HttpError;
import com.valvanor.ccplus.model.PraiseResult;
import com.valvanor.ccplus.model.WaterFallResp;

import java.io.IOException;

/**
 * The app server's calls. Replies are read from JSON into the given model; the callback runs on
 * the main thread.
 */
public class DataApi {
    /**
     * One client and one Gson are shared by all calls, so connections and parsing setup are
     * reused.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();

    public static void waterFall(Callback callback) {
        get("feed", WaterFallResp.class, callback);
    }

    /**
     * id is URL-encoded and praise prints as true or false; for example id "a b" with true gives
     * praise/fresh?id=a%20b&praise=true.
     */
    public static void praiseFresh(String id, boolean praise, Callback callback) {
        get("praise/fresh?id=" + Uri.encode(id) + "&praise=" + praise, PraiseResult.class, callback);
    }

    public static void praiseHawkEye(String id, boolean praise, Callback callback) {
        get("praise/hawkeye?id=" + Uri.encode(id) + "&praise=" + praise, PraiseResult.class, callback);
    }

    private static void get(String path, final Class<?> type, final Callback callback) {
        // The base URL is read on every call, so a changed server setting applies to the next
        // request. path is appended as it is, so the base URL must end in its own slash.
        Request request = new Request.Builder().url(CCApplicationDelegate.getInstance().getServerUrl() + path).build();
        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                deliver(callback, null, null, e);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // A status outside 2xx becomes an IOException so it takes the same failure
                    // path as a parse error; a 404 reaches failure with the message "HTTP 404".
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    deliver(callback, gson.fromJson(response.body().charStream(), type), response, null);
                } catch (IOException | JsonParseException e) {
                    deliver(callback, null, response, e);
                }
            }
        });
    }

    /**
     * error decides the branch: null means success even if result is null, and the response is
     * passed on only on success.
     */
    private static void deliver(final Callback callback, final Object result, final Response response, final Exception error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.success(result, response);
                } else {
                    // Every failure is wrapped in HttpError with the original exception as its
                    // cause, so callers handle a single type.
                    callback.failure(new HttpError(error.getMessage(), error));
                }
            }
        });
    }
}
