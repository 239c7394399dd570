/*
 * Wraps one static OkHttp client that can be swapped at any time; every call reads the current
 * one. getRequestBuilder stamps the User-Agent and extra headers onto a request, and
 * executeRequest runs it synchronously on the caller's thread. getResponseBodyFromURL combines the
 * two for plain GETs. executeRequestTimeOut builds a separate client for one call instead of
 * changing the shared one.
 */
package com.normeto.playbook.util;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Holds the OkHttp client shared by the API calls, downloads, uploads and web pages. BookApplication
 * replaces the default client with one using its DNS lookup and sets the User-Agent at start-up.
 */
public class HttpHelper {

    private static OkHttpClient sClient = new OkHttpClient();

    private static String sUserAgent;

    public static void setOkHttpClient(OkHttpClient client) {
        sClient = client;
    }

    public static void setUserAgent(String userAgent) {
        sUserAgent = userAgent;
    }

    /**
     * A request builder for url carrying the User-Agent, once set, and the given headers, which may
     * be null.
     */
    public static Request.Builder getRequestBuilder(String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        if (sUserAgent != null) {
            builder.header("User-Agent", sUserAgent);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header replaces any earlier value of the same name, so a "User-Agent" entry here
                // overrides sUserAgent; for example, {"User-Agent": "x"} sends x alone.
                builder.header(header.getKey(), header.getValue());
            }
        }
        return builder;
    }

    public static Response executeRequest(Request request) throws IOException {
        return sClient.newCall(request).execute();
    }

    /**
     * Runs the request on a copy of the shared client whose read and write timeouts are
     * timeoutMillis.
     */
    public static Response executeRequestTimeOut(Request request, long timeoutMillis) throws IOException {
        // newBuilder keeps the shared client's connection pool and settings, so only the read and
        // write timeouts differ and the connect timeout stays as it was.
        OkHttpClient client = sClient.newBuilder().readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS).build();
        return client.newCall(request).execute();
    }

    /**
     * GETs url and returns the body of a 2xx answer, which the caller must close. Any other status
     * throws an IOException.
     */
    public static ResponseBody getResponseBodyFromURL(String url) throws IOException {
        Response response = executeRequest(getRequestBuilder(url, null).build());
        if (!response.isSuccessful()) {
            // Closed before throwing, because the caller never receives this response and its
            // connection would otherwise stay in use.
            response.close();
            throw new IOException("Unexpected code " + response);
        }
        return response.body();
    }
}
