package com.obderio.agropiesetgrcomanda.Request;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Gets a URL and hands the answer to the callback on OkHttp's own thread.
 */
public class NetworkGetRequest {
    private static final OkHttpClient client = new OkHttpClient();

    public void run(String url, Callback callback) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(callback);
    }
}
