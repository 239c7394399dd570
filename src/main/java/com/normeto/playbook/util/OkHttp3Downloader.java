/*
 * Adapts Picasso's download calls to an OkHttp client. load turns Picasso's network policy flags
 * into an OkHttp cache header, runs the call synchronously on the calling thread and wraps the
 * response body's stream. shutdown closes the client's disk cache.
 */
package com.normeto.playbook.util;

import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Lets Picasso download through an OkHttp 3 client, using that client's disk cache as Picasso's
 * network policy asks.
 */
public class OkHttp3Downloader implements Downloader {

    private final OkHttpClient mClient;

    public OkHttp3Downloader(OkHttpClient client) {
        mClient = client;
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        Request.Builder builder = new Request.Builder().url(uri.toString());
        // A policy of 0 sets no header, so OkHttp applies its usual caching rules.
        if (networkPolicy != 0) {
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                // With FORCE_CACHE, OkHttp answers from the cache only. A miss comes back as a
                // 504, which the check below turns into an exception.
                builder.cacheControl(CacheControl.FORCE_CACHE);
            } else {
                CacheControl.Builder cache = new CacheControl.Builder();
                if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    cache.noCache();
                }
                if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    cache.noStore();
                }
                builder.cacheControl(cache.build());
            }
        }

        okhttp3.Response response = mClient.newCall(builder.build()).execute();
        int code = response.code();
        // Redirects that OkHttp has not followed count as failures too. The body is closed first
        // so the connection is released.
        if (code >= 300) {
            response.body().close();
            throw new ResponseException(code + " " + response.message(), networkPolicy, code);
        }
        boolean fromCache = response.cacheResponse() != null;
        ResponseBody body = response.body();
        // The body stays open for Picasso to read. contentLength is -1 when the server sent no
        // length.
        return new Response(body.byteStream(), fromCache, body.contentLength());
    }

    @Override
    public void shutdown() {
        // closeQuietly does nothing when the client has no cache.
        Utils.closeQuietly(mClient.cache());
    }
}
