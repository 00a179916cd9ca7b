package com.calvetro.obd.utils;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking HTTP GET; call it off the main thread.
 */
public class OkHttpHelper {
    private static final String TAG = OkHttpHelper.class.getName();
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * The body as text, or null when the request fails or the answer is not a success.
     */
    public static String getData(String url) {
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return response.body().string();
        } catch (Exception e) {
            Log.d(TAG, "getData " + url + " " + e.getMessage());
            return null;
        }
    }
}
