// Stand-in for the WeChat SDK's API factory. Instead of WeChat it answers every request itself.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.io.IOException;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * WeChat counts as installed. A sign-in is granted with the code in the system property
 * "playbook.wechat.code" (or "wx-code-" and a random UUID), a share succeeds, and a payment is
 * cancelled unless a test called setPayAnswerForTest(true); a paid answer first sends WeChat's payment
 * notice for the order (the prepay id) to the merchant server, POST "playbook.api.base" +
 * /api/v3/pay/notify?out_trade_no=PREPAY_ID, as WeChat's backend would. Each answer starts the app's
 * .wxapi.WXEntryActivity (WXPayEntryActivity for payments) with the response in the extras;
 * single-top, so a waiting sign-in activity gets it in onNewIntent.
 */
public class WXAPIFactory {

    public static final String CODE_PROPERTY = "playbook.wechat.code";

    private static volatile boolean sPayAnswerPaid;

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // appId and checkSignature are ignored, where the SDK's API talks to the installed WeChat
        // app.
        return new LocalApi(context);
    }

    /** For tests only: whether payments are answered as paid. The app never calls this. */
    public static void setPayAnswerForTest(boolean paid) {
        sPayAnswerPaid = paid;
    }

    /** The payment provider's notice to the merchant server that the order is paid. */
    private static void notifyPaid(String notifyUrl, String order) {
        Request request = new Request.Builder().url(notifyUrl + "?out_trade_no=" + order)
                .post(RequestBody.create(null, new byte[0])).build();
        try {
            new OkHttpClient().newCall(request).execute().close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class LocalApi implements IWXAPI {
        private final Context mContext;

        LocalApi(Context context) {
            mContext = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            // Always true, unlike the SDK, which checks whether WeChat is on the device.
            return true;
        }

        @Override
        public boolean openWXApp() {
            // Returns true without starting WeChat, which the SDK's openWXApp would launch.
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            BaseResp resp;
            String activity = ".wxapi.WXEntryActivity";
            if (req instanceof SendAuth.Req) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = System.getProperty(CODE_PROPERTY, "wx-code-" + UUID.randomUUID());
                auth.state = ((SendAuth.Req) req).state;
                resp = auth;
            } else if (req instanceof PayReq) {
                resp = new PayResp();
                resp.errCode = sPayAnswerPaid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
                if (sPayAnswerPaid) {
                    notifyPaid(System.getProperty("playbook.api.base") + "/api/v3/pay/notify", ((PayReq) req).prepayId);
                }
                activity = ".wxapi.WXPayEntryActivity";
            } else {
                resp = new SendMessageToWX.Resp();
            }
            Bundle extras = new Bundle();
            resp.toBundle(extras);
            String pkg = mContext.getPackageName();
            Intent intent = new Intent().setClassName(pkg, pkg + activity).putExtras(extras);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mContext.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent.getExtras();
            if (extras == null || !extras.containsKey(BaseResp.EXTRA_TYPE)) {
                return false;
            }
            int type = extras.getInt(BaseResp.EXTRA_TYPE);
            // Any type other than 1 or 5 becomes a share response; the SDK also hands requests
            // from WeChat to onReq, which this stub never calls.
            BaseResp resp = type == 1 ? new SendAuth.Resp() : type == 5 ? new PayResp() : new SendMessageToWX.Resp();
            resp.fromBundle(extras);
            handler.onResp(resp);
            return true;
        }
    }
}
