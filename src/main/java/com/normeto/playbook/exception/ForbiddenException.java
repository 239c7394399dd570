/*
 * Forbidden-case subclass that passes its code and message straight to the parent.
 */
package com.normeto.playbook.exception;

public class ForbiddenException extends ErrorCodeException{

    public ForbiddenException(int code, String detailMessage) {
        super(code, detailMessage);
    }
}
