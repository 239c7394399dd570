/*
 * Sends an action string and a data item to every registered UpdateObserver. Registration and
 * removal swallow the exceptions thrown by android.database.Observable.
 */
package com.normeto.playbook.model;

import android.database.Observable;

public class UpdateObservable <T> extends Observable<UpdateObserver <String, T>> {
    public void notifyChanged(String action, T data) {
        synchronized(mObservers) {
            // Walks the list backwards while holding the lock, so an observer that unregisters
            // itself from the same thread during its callback does not cause a later observer to
            // be skipped.
            for (int i = mObservers.size() - 1; i >= 0; --i) {
                mObservers.get(i).onDataChanged(action, data);
            }
        }
    }

    @Override
    public void registerObserver (UpdateObserver <String, T>  observer) {
        // The base class throws for a null or already registered observer. Catching that makes a
        // repeated registration a no-op.
        try {
            super.registerObserver(observer);
        } catch (Exception e) {

        }
    }

    @Override
    public void unregisterObserver (UpdateObserver <String, T> observer) {
        // Unregistering an observer that was never registered is likewise ignored instead of
        // throwing.
        try {
            super.unregisterObserver(observer);
        } catch (Exception e) {

        }
    }
}
