// Stand-in for the WeChat SDK's base response class.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

/**
 * WeChat's answer to a request. It travels to the app's entry activity in the Intent extras:
 * toBundle writes the fields there and fromBundle reads them back.
 */
public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    /** Extra holding getType(), so the receiving side knows which response to rebuild. */
    public static final String EXTRA_TYPE = "wx_resp_type";

    public int errCode;
    public String errStr;

    /** 1 sign-in, 2 share, 5 payment. */
    public abstract int getType();

    /**
     * Only the type, errCode and errStr travel; the SDK's BaseResp also carries transaction and
     * openId.
     */
    public void toBundle(Bundle bundle) {
        bundle.putInt(EXTRA_TYPE, getType());
        bundle.putInt("wx_resp_err_code", errCode);
        bundle.putString("wx_resp_err_str", errStr);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("wx_resp_err_code");
        errStr = bundle.getString("wx_resp_err_str");
    }
}
