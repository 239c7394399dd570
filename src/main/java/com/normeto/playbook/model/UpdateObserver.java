/*
 * Defines the callback UpdateObservable invokes with a key, such as an action name, and the value
 * that changed.
 */
package com.normeto.playbook.model;

public interface UpdateObserver <Key, Value> {
    void onDataChanged(Key key, Value value);
}
