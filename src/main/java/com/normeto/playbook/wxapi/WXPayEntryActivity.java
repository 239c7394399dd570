/*
 * Reuses the login entry's setup to receive WeChat payment results: launches that are not login
 * requests no longer close the screen at once, and onResp closes it and forwards payment outcomes
 * to the application's purchase observable.
 */
package com.normeto.playbook.wxapi;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.data.PurchaseObservable;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    protected void parseOtherRequest() {
        //do nothing
    }

    @Override
    public void onResp(BaseResp resp) {
        // 5: 微信支付的响应类型
        if (resp.getType() == 5) {
            PurchaseObservable purchaseObservable = BookApplication.getInstance().getPurchaseObservable();
            finish(false);
            // Code 0 reports success, -1 an error with its message and -2 a cancel; other codes
            // only close the screen, and responses of other types leave it open.
            switch (resp.errCode) {
                case 0:
                    purchaseObservable.notifyPurchaseOk();
                    break;
                case -1:
                    purchaseObservable.notifyPurchaseError(resp.errStr);
                    break;
                case -2:
                    purchaseObservable.notifyPurchaseCancel();
                    break;
            }
        }
    }
}
