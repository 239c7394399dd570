/*
 * Broadcasts two login outcomes: success with the user's details, or a conflict that carries an
 * access token. The register and unregister overrides replace the base Observable's exceptions for
 * a duplicate or unknown observer with silent no-ops. Every method takes the observer list's lock,
 * so callbacks run while it is held and another thread cannot change the list during a round.
 */
package com.normeto.playbook.data;

import android.database.Observable;

import com.normeto.playbook.model.UserInfo;

/**
 * Passes login results on to the registered LoginObservers, from the last registered to the
 * first, so an observer may unregister itself during its callback. Registering an observer twice
 * or unregistering one that is not registered does nothing.
 */
public class LoginObservable extends Observable<LoginObserver> {

    @Override
    public void registerObserver(LoginObserver observer) {
        synchronized (mObservers) {
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }
    }

    @Override
    public void unregisterObserver(LoginObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    public void notifyLoginOk(UserInfo userInfo) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onLoginOk(userInfo);
            }
        }
    }

    public void notifyLoginConflict(String accessToken) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onLoginConflict(accessToken);
            }
        }
    }
}
