// Stand-in for the WeChat SDK's API interface.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean openWXApp();

    /** Sends a request to WeChat. The answer comes back to the app's .wxapi entry activity. */
    boolean sendReq(BaseReq req);

    /** Hands the response carried by intent to handler. Returns false if the intent has none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
