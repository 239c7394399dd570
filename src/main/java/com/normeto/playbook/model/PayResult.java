/*
 * Copies two keys out of a raw payment result map. A key missing from the map leaves its field
 * null, and a null map throws NullPointerException.
 */
package com.normeto.playbook.model;

import java.util.Map;

/**
 * The status and memo of an Alipay result; a "resultStatus" of "9000" means paid.
 */
public class PayResult {
    private String resultStatus;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }
}
