package com.normeto.playbook.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays a flat list of PlayItems one at a time on a foreground player, with an optional looping
 * background track and audio-focus handling. Subclasses supply the items and decide what happens
 * when an item finishes.
 */
public abstract class BasePlayer implements MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Length in ms of the fade-out that ends an item cut short by its max duration.
     */
    private static final int FADE_OUT_TIME = 5000;
    private List<PlayItem> mPlayItems;
    private int mCurrIndex;
    protected MediaPlayer mFgPlayer;
    protected MediaPlayer mBgPlayer;
    protected final Handler mUpdateHandle;
    protected final Logger logger;
    private int mLastIndex = -1;
    private float mAudioVolume = 1.0f;
    private int mBaseTime;
    private float mBgVolume = 0.2f;
    private boolean isBgStopped;
    private int mDuration;
    private boolean isLossPlay;
    private final AudioManager mAudioManager;
    protected FadeControl mFadeCtrl;
    /**
     * Posted so the fade-out begins FADE_OUT_TIME ms before the item's max duration is reached.
     */
    private Runnable maxRunnable = new Runnable() {
        @Override
        public void run() {
            fadeToNext(FADE_OUT_TIME);
        }
    };

    public BasePlayer(Context context, Handler updateHandle) {
        this.mUpdateHandle = updateHandle;
        logger = LoggerFactory.getLogger(getClass());
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mFadeCtrl = new FadeControl(context, mUpdateHandle);
    }

    /**
     * Pauses only the foreground first, so background music keeps running across items. The player
     * is re-prepared only when the index changes, after stop or a failed prepare, or when no player
     * exists yet, so replaying the same index resumes from the paused position.
     */
    public synchronized void playIndex(int index) {
        pause(false);
        // Builds the item list on first use.
        getPlayItems();
        mCurrIndex = index;
        PlayItem item = mPlayItems.get(index);
        if (item != null) {
            if (mCurrIndex != mLastIndex || mFgPlayer == null) {
                mLastIndex = mCurrIndex;
                if (!prepare(item)) {
                    // An item that cannot be prepared is not started; it counts as played, so
                    // playback moves on, and the next playIndex prepares it again.
                    mLastIndex = -1;
                    onItemPlayCompletion();
                    return;
                }
            }
            // Listeners are set on every call, as well as when prepare creates the player.
            mFgPlayer.setOnSeekCompleteListener(this);
            mFgPlayer.setOnCompletionListener(this);
            startPlay(item);
        }
    }

    /**
     * Background music and the max-duration timer are set up before starting, and audio focus is
     * requested after starting. The focus result is not used here.
     */
    protected void startPlay(PlayItem item) {
        playBgm(item);
        delayMaxEnd(item);
        mFgPlayer.start();
        requestAudioFocus();
    }

    /**
     * Reuses one MediaPlayer, so reset comes before setDataSource. Failures are logged and return
     * false, and the item then keeps its previous duration.
     */
    private boolean prepare(PlayItem item) {
        try {
            if (mFgPlayer == null) {
                mFgPlayer = new MediaPlayer();
                // Also for a seekTo before any playIndex.
                mFgPlayer.setOnSeekCompleteListener(this);
                mFgPlayer.setOnCompletionListener(this);
            }
            mFgPlayer.reset();
            mFgPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mFgPlayer.setDataSource(item.getFilePath());
            mFgPlayer.prepare();
            // setDuration may clamp to the item's max duration and set needFade.
            item.setDuration(mFgPlayer.getDuration());
            return true;
        } catch (Exception e) {
            logger.error("file = " + item.getFilePath(), e);
            return false;
        }
    }

    /**
     * Only items clamped by maxDuration get here. Example: max 20000 ms at position 3000 starts a
     * 5000 ms fade in 12000 ms. With 4000 ms left, a 4000 ms fade starts at once.
     */
    private void delayMaxEnd(PlayItem item) {
        if (item.isNeedFade()) {
            mUpdateHandle.removeCallbacks(maxRunnable);
            int dt = item.getMaxDuration() - mFgPlayer.getCurrentPosition();
            if (dt > FADE_OUT_TIME) {
                mUpdateHandle.postDelayed(maxRunnable, dt - FADE_OUT_TIME);
            } else {
                fadeToNext(dt);
            }
        }
    }

    /**
     * Fades from mAudioVolume to silence, then pauses and moves on. The volume is restored after
     * the completion handler, so the next item starts at full level.
     */
    private void fadeToNext(int fadeTime) {
        mFadeCtrl.fade(mAudioVolume, 0f, fadeTime, mFgPlayer, new Runnable() {
            @Override
            public void run() {
                mFgPlayer.pause();
                onItemPlayCompletion();
                mFgPlayer.setVolume(mAudioVolume, mAudioVolume);
            }
        });
    }

    /**
     * Prepares background music lazily, and again after stop. Items with canBgm false pause it,
     * and other items resume it without restarting it.
     */
    private void playBgm(PlayItem item) {
        if (mBgPlayer == null || isBgStopped) {
            isBgStopped = false;
            prepareBgm();
        }
        if (mBgPlayer != null) {
            if (item.isCanBgm()) {
                if (!mBgPlayer.isPlaying()) {
                    mBgPlayer.start();
                }
            } else {
                if (mBgPlayer.isPlaying()) {
                    mBgPlayer.pause();
                }
            }
        }
    }

    /**
     * The stored volume (0.2 until setBgVolume) is applied only when the player is first created.
     * Looping is set after prepare.
     */
    protected void prepareBgm() {
        if (hasBgMusic()) {
            String bgmFile = getBgMusicPath();
            if (bgmFile != null) {
                if (mBgPlayer == null) {
                    mBgPlayer = new MediaPlayer();
                    mBgPlayer.setVolume(mBgVolume, mBgVolume);
                }
                try {
                    mBgPlayer.reset();
                    mBgPlayer.setDataSource(bgmFile);
                    mBgPlayer.prepare();
                    mBgPlayer.setLooping(true);
                } catch (Exception e) {
                    logger.error("file = " + bgmFile, e);
                }
            }
        }
    }

    public void pause() {
        pause(true);
    }

    /**
     * With pauseBg false, background music keeps playing while items switch. Scheduled and
     * running max-duration fades are cancelled either way; startPlay arms them again.
     */
    public void pause(boolean pauseBg) {
        removeAllCallbacks();
        if (mFgPlayer != null && mFgPlayer.isPlaying()) {
            mFadeCtrl.abortFade();
            mFgPlayer.setVolume(mAudioVolume, mAudioVolume);
            mFgPlayer.pause();
        }
        if (pauseBg && mBgPlayer != null && mBgPlayer.isPlaying()) {
            mBgPlayer.pause();
        }
    }

    /**
     * Maps a position in ms across the whole list to an item and an offset inside it. Example:
     * durations 3000, 4000 and 5000 with millis 5000 give item 1, base 3000 and offset 2000.
     * Playback then starts in onSeekComplete.
     */
    public void seekTo(int millis) {
        if (millis < getDuration()) {
            int time = 0;
            for (int i = 0; i < mPlayItems.size(); i++) {
                PlayItem item = mPlayItems.get(i);
                time += item.getDuration();
                if (time > millis) {
                    mCurrIndex = i;
                    mBaseTime = time - item.getDuration();
                    int dt = item.getDuration() - (time - millis);
                    prepare(item);
                    mFgPlayer.seekTo(dt);
                    break;
                }
            }
        } else {
            // Positions at or beyond the total go to the last item.
            mCurrIndex = mPlayItems.size() - 1;
            mBaseTime = getBaseTime(mCurrIndex);
            prepare(mPlayItems.get(mCurrIndex));
            mFgPlayer.seekTo(millis - mBaseTime);
        }
    }

    public List<PlayItem> getPlayItems() {
        if (mPlayItems == null) {
            mPlayItems = createPlayItems();
        }
        return mPlayItems;
    }

    /**
     * Sum of the durations before currIndex, which is that item's start offset in the whole list.
     */
    private int getBaseTime(int currIndex) {
        int baseTime = 0;
        for (int i = 0; i < currIndex; i++) {
            PlayItem mediaFile = mPlayItems.get(i);
            baseTime += mediaFile.getDuration();
        }
        return baseTime;
    }

    public void updateBaseTime(int currIndex) {
        mBaseTime = getBaseTime(currIndex);
    }

    protected int getCurrBaseTime() {
        return mBaseTime;
    }

    public int getCurrIndex() {
        return mCurrIndex;
    }

    public void resetIndex() {
        mCurrIndex = 0;
    }

    public int getDuration() {
        return mDuration;
    }

    /**
     * Prepares every item in turn to learn its duration; MediaPlayer.prepare blocks, so this
     * belongs off the UI thread. mDuration only accumulates here. onAllPrepared runs on the
     * handler's thread.
     */
    protected synchronized void prepareOnBackground() {
        List<PlayItem> playItems = getPlayItems();
        for (PlayItem mediaFile : playItems) {
            prepare(mediaFile);
            mDuration += mediaFile.getDuration();
        }
        mUpdateHandle.post(new Runnable() {
            @Override
            public void run() {
                onAllPrepared();
            }
        });
    }

    public void onAllPrepared() {
    }

    public void setBgVolume(float volume) {
        if (mBgPlayer != null) {
            mBgPlayer.setVolume(volume, volume);
        }
        mBgVolume = volume;
    }

    public float getBgVolume() {
        return mBgVolume;
    }

    public abstract List<PlayItem> createPlayItems();

    public abstract boolean hasBgMusic();

    protected abstract String getBgMusicPath();

    public boolean isPlaying() {
        return mFgPlayer != null && mFgPlayer.isPlaying();
    }

    /**
     * Fires after seekTo and starts the current item, including background music and focus.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        PlayItem item = mPlayItems.get(mCurrIndex);
        startPlay(item);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onItemPlayCompletion();
    }

    protected abstract void onItemPlayCompletion();

    public boolean requestAudioFocus() {
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonAudioFocus() {
        mAudioManager.abandonAudioFocus(this);
    }

    /**
     * Transient and permanent loss both pause everything and remember whether playback was
     * running. Only a later GAIN resumes playback, and only in that case.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            isLossPlay = isPlaying();
            pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            isLossPlay = isPlaying();
            pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (isLossPlay) {
                isLossPlay = false;
                onResumePlay();
            }
        }
    }

    /**
     * The index is unchanged, so playIndex resumes without re-preparing.
     */
    protected void onResumePlay() {
        if (mFgPlayer == null || !mFgPlayer.isPlaying()) {
            playIndex(mCurrIndex);
        }
    }

    public void removeAllCallbacks() {
        mUpdateHandle.removeCallbacks(maxRunnable);
    }

    /**
     * Aborting the fade first also drops its end callback, so a pending fade cannot advance to the
     * next item after stopping. Stopped players are prepared again when playback restarts.
     */
    public void stop() {
        mFadeCtrl.abortFade();
        removeAllCallbacks();
        abandonAudioFocus();
        if (mFgPlayer != null && mFgPlayer.isPlaying()) {
            mFgPlayer.stop();
            mLastIndex = -1;
        }
        if (mBgPlayer != null && mBgPlayer.isPlaying()) {
            mBgPlayer.stop();
            isBgStopped = true;
        }
    }

    /**
     * After this, getPlayItems rebuilds the list through createPlayItems.
     */
    public void destroy() {
        stop();
        mPlayItems = null;
        if (mBgPlayer != null) {
            mBgPlayer.release();
            mBgPlayer = null;
        }
        if (mFgPlayer != null) {
            mFgPlayer.release();
            mFgPlayer = null;
        }
    }
}
