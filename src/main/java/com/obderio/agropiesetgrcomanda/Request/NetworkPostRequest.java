package com.obderio.agropiesetgrcomanda.Request;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts a form and hands the answer to the callback on OkHttp's own thread.
 */
public class NetworkPostRequest {
    private static final OkHttpClient client = new OkHttpClient();

    public void run(String url, RequestBody body, Callback callback) {
        Request request = new Request.Builder().url(url).post(body).build();
        client.newCall(request).enqueue(callback);
    }
}
