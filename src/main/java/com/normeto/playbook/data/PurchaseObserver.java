/*
 * Callbacks for the three payment outcomes: success, failure with a message, cancellation.
 */
package com.normeto.playbook.data;

public interface PurchaseObserver {
    /**
     * 支付成功
     */
    void onPurchaseOk();

    /**
     * 支付失败
     */
    void onPurchaseError(String errorMessage);

    /**
     * 支付取消
     */
    void onPurchaseCancel();
}
