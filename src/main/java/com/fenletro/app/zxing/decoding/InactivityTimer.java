/*
 * Posts a finish of the activity to the main looper five minutes ahead. Each onActivity call
 * removes the pending finish and posts it again, so the activity ends only after five minutes
 * without a call. shutdown must be called when the activity goes away, or the pending finish still
 * runs.
 */
package com.fenletro.app.zxing.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the activity when nothing has been scanned for a while, so the camera does not
 * run on for nothing.
 */
public final class InactivityTimer {

    /**
     * Five minutes: 5 * 60 * 1000 = 300000 ms.
     */
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mFinishRunnable;

    public InactivityTimer(final Activity activity) {
        mFinishRunnable = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
        onActivity();
    }

    /** Starts the wait over. */
    public void onActivity() {
        // Removing first keeps at most one finish pending.
        mHandler.removeCallbacks(mFinishRunnable);
        mHandler.postDelayed(mFinishRunnable, INACTIVITY_DELAY_MS);
    }

    public void shutdown() {
        mHandler.removeCallbacks(mFinishRunnable);
    }
}
