/*
 * Declares one method through which a single result of type T is delivered.
 */
package com.normeto.playbook.util;

/**
 * A one-method callback that hands a single result to the caller.
 */
public interface CallBack<T> {
    void doCallBack(T t);
}
