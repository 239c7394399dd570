// Stand-in for the Alipay SDK's payment task. It answers unpaid (cancelled) unless a test says otherwise.
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PayTask {

    private static final Pattern ORDER = Pattern.compile("out_trade_no=\"([^\"]*)\".*notify_url=\"([^\"]*)\"");

    private static volatile boolean sPaid;

    /**
     * The activity is ignored; no payment screen is ever shown.
     */
    public PayTask(Activity activity) {
    }

    /** For tests only: whether pay() answers paid (9000). The app never calls this. */
    public static void setPaidForTest(boolean paid) {
        sPaid = paid;
    }

    /**
     * Returns "resultStatus={..};memo={..};result={..}": 9000 paid, 6001 cancelled by the user. Before
     * a paid answer, Alipay's notice goes to the order's notify_url: POST notify_url?out_trade_no=ORDER.
     */
    public String pay(String orderInfo, boolean showLoading) {
        // Unlike the SDK, Alipay is never contacted and showLoading is ignored; the answer depends
        // only on sPaid.
        if (!sPaid) {
            return "resultStatus={6001};memo={用户取消};result={}";
        }
        Matcher order = ORDER.matcher(orderInfo);
        if (order.find()) {
            // Sent from the calling thread in place of Alipay's servers, which notify the merchant
            // themselves; an order string lacking either field gets no notice.
            Request request = new Request.Builder().url(order.group(2) + "?out_trade_no=" + order.group(1))
                    .post(RequestBody.create(null, new byte[0])).build();
            try {
                new OkHttpClient().newCall(request).execute().close();
            } catch (IOException e) {
                // A failed notice throws here, whereas the SDK reports failures in its result
                // string.
                throw new IllegalStateException(e);
            }
        }
        return "resultStatus={9000};memo={};result={" + orderInfo + "}";
    }
}
