/*
 * Ramps a MediaPlayer's volume linearly between two levels over a given time, with a
 * ScrollerCompat and a linear interpolator as the clock. fade sets the start volume, starts the
 * scroll and posts this object on the handler; run then applies the current level every 100 ms and
 * calls the end callback once the scroll is done. One instance runs one fade at a time: a new fade
 * or abortFade cancels the current one and its callback.
 */
package com.normeto.playbook.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.widget.ScrollerCompat;
import android.view.animation.LinearInterpolator;

public class FadeControl implements Runnable {

    /**
     * Volumes become scroll positions in thousandths: a fade from 0.2 to 1.0 scrolls from 200 to
     * 1000, and position 600 sets volume 0.6.
     */
    private static final float SCALE = 1000f;
    private ScrollerCompat mScroller;
    private MediaPlayer mPlayer;
    private Handler mHandler;
    private float mCurrVolume;
    private Runnable mEndCallBack;

    public FadeControl(Context context, Handler handler) {
        this.mHandler = handler;
        mScroller = ScrollerCompat.create(context, new LinearInterpolator());
    }

    public void fade(float end, int duration, MediaPlayer player) {
        fade(end, duration, player, null);
    }

    /**
     * Begins at the level where the last call of this form ended, or 0 before any such call; the
     * five-argument form does not update it.
     */
    public void fade(float end, int duration, MediaPlayer player, Runnable endCallBack) {
        float begin = mCurrVolume;
        fade(begin, end, duration, player, endCallBack);
        mCurrVolume = end;
    }

    public void fade(float begin, float end, int duration, MediaPlayer player, Runnable endCallBack) {
        this.mPlayer = player;
        abortFade();
        int startX = (int) (begin * SCALE);
        int stopX = (int) (end * SCALE);
        this.mPlayer.setVolume(begin, begin);
        mScroller.startScroll(startX, 0, stopX - startX, 0, duration);
        mHandler.post(this);
        mEndCallBack = endCallBack;
    }

    public boolean isFinished() {
        return mScroller.isFinished();
    }

    public void abortFade() {
        mEndCallBack = null;
        mHandler.removeCallbacks(this);
        mScroller.abortAnimation();
    }

    @Override
    public void run() {
        int currX = mScroller.getCurrX();
        float volume = currX / SCALE;
        if (mPlayer != null) {
            mPlayer.setVolume(volume, volume);
        }
        if (mScroller.computeScrollOffset()) {
            mHandler.postDelayed(this, 100);
        } else {
            if (mEndCallBack != null) {
                mEndCallBack.run();
            }
        }
    }
}
