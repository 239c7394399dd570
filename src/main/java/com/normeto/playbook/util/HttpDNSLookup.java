/*
 * Resolves host names for OkHttp through Alibaba HttpDNS and falls back to the system resolver.
 * The constructor configures the service and queues a fixed set of hosts for resolution ahead of
 * use, so an instance must be built before lookup is called.
 */
package com.normeto.playbook.util;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

public class HttpDNSLookup implements Dns {

    private static final String[] PRE_RESOLVE_HOSTS = new String[]{
            "apk.storybox.example",
            "bookcover.storybox.example",
            "test-www.storybox.example",
            "cdn.storybox.example",
            "www.readalong.example",
            "test-api.storybox.example",
            "audio.storybox.example",
            "api.readalong.example"
    };

    private static final String ACCOUNT_ID = "YOUR_HTTPDNS_ACCOUNT_ID";
    /**
     * This field is static, so each new instance replaces the service used by every instance.
     */
    private static HttpDnsService httpDns;


    public HttpDNSLookup(Context context) {
        httpDns = HttpDns.getService(context, ACCOUNT_ID);
        httpDns.setExpiredIPEnabled(true);
        httpDns.setPreResolveHosts(new ArrayList<>(Arrays.asList(PRE_RESOLVE_HOSTS)));
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        String ip = httpDns.getIpByHostAsync(hostname);
        // An empty or null answer goes to Dns.SYSTEM. An IP literal passed to getAllByName is
        // parsed without a network lookup.
        return !TextUtils.isEmpty(ip) ? Arrays.asList(InetAddress.getAllByName(ip)) : Dns.SYSTEM.lookup(hostname);
    }
}
