package com.eltetix.ourstream.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Sends the app's requests to the news server. The endpoints and the image paths that the server
 * hands out are relative to BASE_URL.
 */
public class RadioRestClient {

    /**
     * The server's address, ending in "/". It defaults to this machine; the start and the tests
     * point it at the server they run.
     */
    public static String BASE_URL = "http://localhost:8080/";

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // BASE_URL is read on each call, so changing it affects the next request, not one in
        // flight.
        client.post(BASE_URL + url, params, responseHandler);
    }

    /**
     * relativeUrl should not start with "/", since BASE_URL already ends in one.
     */
    public static String getImageAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }
}
