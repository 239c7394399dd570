// Stand-in for the Aliyun HttpDNS entry class.
package com.alibaba.sdk.android.httpdns;

import android.content.Context;

public class HttpDns {

    private static final HttpDnsService sService = new HttpDnsService();

    /**
     * Context and accountId are ignored, and every caller shares the one service.
     */
    public static HttpDnsService getService(Context context, String accountId) {
        return sService;
    }
}
