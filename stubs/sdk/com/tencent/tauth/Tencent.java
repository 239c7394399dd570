// Stand-in for the QQ SDK's entry class. The QQ app counts as not installed.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

public class Tencent {

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** False: there is no QQ client to sign in or share with. */
    public boolean isSupportSSOLogin(Activity activity) {
        return false;
    }

    /** The share counts as done at once; listener, if any, gets onComplete. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        // Ignores activity and params, which the SDK uses to open QQ.
        if (listener != null) {
            listener.onComplete(new JSONObject());
        }
    }
}
