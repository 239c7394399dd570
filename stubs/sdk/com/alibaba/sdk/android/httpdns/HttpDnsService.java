// Stand-in for the Aliyun HttpDNS resolver service. It knows no host, so callers use system DNS.
package com.alibaba.sdk.android.httpdns;

import java.util.ArrayList;

public class HttpDnsService {

    public void setExpiredIPEnabled(boolean enabled) {
    }

    /**
     * Empty: unlike the SDK, no host is resolved ahead, so no IP is ever cached.
     */
    public void setPreResolveHosts(ArrayList<String> hosts) {
    }

    /** The cached IP for host, or null when there is none (always, here). */
    public String getIpByHostAsync(String host) {
        return null;
    }
}
