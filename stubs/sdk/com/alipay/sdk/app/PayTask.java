// Stand-in for the Alipay SDK's payment task. It answers unpaid (cancelled) unless a test says otherwise.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static volatile boolean sPaid;

    public PayTask(Activity activity) {
    }

    /** For tests only: whether pay() answers paid (9000). The app never calls this. */
    public static void setPaidForTest(boolean paid) {
        sPaid = paid;
    }

    /**
     * Returns "resultStatus={..};memo={..};result={..}": 9000 paid, 6001 cancelled by the user.
     */
    public String pay(String orderInfo, boolean showLoading) {
        return sPaid ? "resultStatus={9000};memo={};result={" + orderInfo + "}"
                : "resultStatus={6001};memo={用户取消};result={}";
    }
}
