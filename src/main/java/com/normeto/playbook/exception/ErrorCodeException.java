/*
 * Checked exception that carries an integer code with its message, read back by callers through
 * getCode.
 */
package com.normeto.playbook.exception;

public class ErrorCodeException extends Exception {

    public static final int AUTHORITY_ERROR = 403;

    private int mCode;

    public ErrorCodeException(int code, String detailMessage) {
        super(detailMessage);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
