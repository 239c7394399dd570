/*
 * Broadcasts three payment outcomes to every registered observer: success, failure with a message,
 * and cancellation. The register and unregister overrides replace the base Observable's exceptions
 * for a duplicate or unknown observer with silent no-ops, so callers may register on every setup
 * and unregister on every teardown. The observer list's lock is held through each whole round of
 * callbacks.
 */
package com.normeto.playbook.data;

import android.database.Observable;

/**
 * Passes payment results on to the registered PurchaseObservers, from the last registered to the
 * first, so an observer may unregister itself during its callback. Registering an observer twice
 * or unregistering one that is not registered does nothing.
 */
public class PurchaseObservable extends Observable<PurchaseObserver> {

    @Override
    public void registerObserver(PurchaseObserver observer) {
        synchronized (mObservers) {
            // contains compares with equals, so two observers that are equal count as one.
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }
    }

    @Override
    public void unregisterObserver(PurchaseObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    public void notifyPurchaseOk() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onPurchaseOk();
            }
        }
    }

    public void notifyPurchaseError(String errorMessage) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onPurchaseError(errorMessage);
            }
        }
    }

    public void notifyPurchaseCancel() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onPurchaseCancel();
            }
        }
    }
}
