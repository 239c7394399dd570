/*
 * Drives page-by-page playback for PlayActivity on top of BasePlayer: pages are flattened into one
 * item list, with a null entry for a page without items, and a page index becomes an item index
 * before playIndex. Within a page, completion plays the next item at once; on a page change it
 * schedules a flip tip sound and, with auto play on, reports the new page and plays on after a
 * delay, fading background music between levels. Progress goes to the update callback every 40 ms
 * while the foreground plays. All delayed work runs on the shared handler and is cancelled
 * together in removeAllCallbacks.
 */
package com.normeto.playbook.player;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;

import com.normeto.playbook.R;
import com.normeto.playbook.model.BackgroundMusic;
import com.normeto.playbook.ui.activity.PlayActivity;
import com.normeto.playbook.util.CallBack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlayControl extends BasePlayer {
    /**
     * Length in ms of the background volume fades around page changes.
     */
    private static final int FADE_DURATION = 1000;
    private List<PlayPage> mPlayPages;
    private PlayPage mCurrPage;
    private boolean hasBgMusic;
    private String mCurrBgm;
    private CallBack<Integer> mPageChangedCallBack;
    private PlayActivity mActivity;
    /**
     * When false, startPlay does nothing; pausePlay and destroy clear it, and setPlayPages,
     * resumePlay and resetCanPlay set it again.
     */
    private boolean isCanPlay = true;
    private CallBack<int[]> mUpdateCallBack;
    private Runnable delayToPlayAudio;
    private Runnable playTipRunnable;
    private Runnable autoPlayRunnable;
    private Runnable updatePlayRunnable = new Runnable() {
        @Override
        public void run() {
            doUpdateTime();
        }
    };

    private MediaPlayer mTipPlayer;

    public PlayControl(PlayActivity activity, Handler handler) {
        super(activity, handler);
        mActivity = activity;
    }

    /**
     * Background music is used only if the current audio has one with a non-empty local path;
     * otherwise hasBgMusic stays false and prepareBgm skips it.
     */
    public void setPlayPages(List<PlayPage> playPages) {
        mPlayPages = playPages;
        mCurrBgm = null;
        hasBgMusic = false;
        isCanPlay = true;
        BackgroundMusic bgMusic = mActivity.getCurrAudio().getBgMusic();
        if (bgMusic != null) {
            String localExistPath = bgMusic.getLocalExistPath();
            if (!TextUtils.isEmpty(localExistPath)) {
                mCurrBgm = localExistPath;
                hasBgMusic = true;
            }
        }
    }

    /**
     * During a drag, pause also removes any earlier delayed start, so only the last page reached
     * plays, 500 ms after it.
     */
    public void startPlayAudio(final int pageIndex, boolean isDrag) {
        if (isDrag) {
            pause();
            delayToPlayAudio = new Runnable() {
                @Override
                public void run() {
                    playPage(pageIndex);
                }
            };
            mUpdateHandle.postDelayed(delayToPlayAudio, 500);
        } else {
            playPage(pageIndex);
        }
    }

    /**
     * Unlike pause, this cancels no scheduled callbacks or fades; it clears isCanPlay, so a
     * delayed playIndex that still fires starts nothing.
     */
    public void pausePlay() {
        isCanPlay = false;
        if (mFgPlayer != null && mFgPlayer.isPlaying()) {
            mFgPlayer.pause();
        }
        if (mBgPlayer != null && mBgPlayer.isPlaying()) {
            mBgPlayer.pause();
        }
    }

    /**
     * The current index is unchanged, so onResumePlay's playIndex resumes from the paused position
     * instead of preparing again.
     */
    public void resumePlay() {
        isCanPlay = true;
        onResumePlay();
    }

    public boolean isCanPlay() {
        return isCanPlay && mPlayPages != null;
    }

    public void resetCanPlay() {
        isCanPlay = true;
    }

    /**
     * Example: pages holding 2 items, no items and 3 items give page 2 the item index 2 + 1 = 3.
     */
    private void playPage(int pageIndex) {
        int playItemIndex = 0;
        for (int i = 0; i < mPlayPages.size(); i++) {
            if (pageIndex == i) {
                break;
            }
            List<PagePlayItem> items = mPlayPages.get(i).getPlayItems();
            // A page without items holds one empty slot, as in createPlayItems.
            playItemIndex += items != null ? items.size() : 1;
        }
        playIndex(playItemIndex);
    }

    @Override
    protected void startPlay(PlayItem playItem) {
        if (isCanPlay) {
            if (playItem != null) {
                PagePlayItem pagePlayItem = (PagePlayItem) playItem;
                mCurrPage = pagePlayItem.getPage();
                super.startPlay(playItem);
                if (pagePlayItem.isNeedUpdate()) {
                    // Only items flagged needUpdate report the page position and item length to
                    // the activity and restart progress updates.
                    mActivity.sendCollection(mPlayPages.indexOf(mCurrPage), mFgPlayer.getDuration());
                    if (mUpdateCallBack != null) {
                        mUpdateHandle.post(updatePlayRunnable);
                    }
                }
            }
        }
    }

    /**
     * One player is reused for tip sounds, reset and loaded from the raw resource on each call; an
     * IOException is logged and the player is returned anyway.
     */
    private MediaPlayer getTipPlayer(int resRaw) {
        if (mTipPlayer == null) {
            mTipPlayer = new MediaPlayer();
        }
        try {
            mTipPlayer.reset();
            AssetFileDescriptor afd = mActivity.getResources().openRawResourceFd(resRaw);
            mTipPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mTipPlayer.prepare();
        } catch (IOException e) {
            logger.error("error = ", e);
        }
        return mTipPlayer;
    }


    @Override
    public List<PlayItem> createPlayItems() {
        List<PlayItem> playItems = new ArrayList<>();
        for (PlayPage page : mPlayPages) {
            List<PagePlayItem> items = page.getPlayItems();
            if (items != null) {
                playItems.addAll(items);
            } else {
                playItems.add(null);
            }
        }
        return playItems;
    }

    @Override
    public boolean hasBgMusic() {
        return hasBgMusic;
    }

    @Override
    protected String getBgMusicPath() {
        return mCurrBgm;
    }

    /**
     * The next item decides the step: same page, played at once; another page, a delayed flip tip,
     * or for an end page a 4-second fade of background music to silence with the tip in its
     * callback; a null slot, a delayed tip. Past the last item the index returns to 0 and nothing
     * plays.
     */
    @Override
    protected void onItemPlayCompletion() {
        removeAllCallbacks();
        doUpdatePlayCompletion();
        int nextIndex = getCurrIndex() + 1;
        List<PlayItem> playItems = getPlayItems();
        if (nextIndex <= playItems.size() - 1) {
            PagePlayItem playItem = (PagePlayItem) playItems.get(nextIndex);
            if (playItem != null) {
                PlayPage page = playItem.getPage();
                if (page != null && page != mCurrPage) {
                    if (page.isEndPage() && mBgPlayer != null) {
                        mFadeCtrl.fade(0f, 4000, mBgPlayer, new Runnable() {
                            @Override
                            public void run() {
                                doFlipTip();
                            }
                        });
                    } else {
                        delayFlipTip();
                        if (mBgPlayer != null) {
                            // Background music rises to full volume under the tip sound, or
                            // returns to 0.2 without tips.
                            float volume = mActivity.isPlayTip() ? 1f : 0.2f;
                            mFadeCtrl.fade(volume, FADE_DURATION, mBgPlayer);
                        }
                    }
                } else {
                    playIndex(nextIndex);
                }
            } else {
                delayFlipTip();
            }
        } else {
            resetIndex();
        }
    }

    /**
     * Waits 1500 ms with tips on, 1000 otherwise; any pending tip is removed before the new one is
     * posted.
     */
    private void delayFlipTip() {
        int delay = mActivity.isPlayTip() ? 1500 : 1000;
        mUpdateHandle.removeCallbacks(playTipRunnable);
        playTipRunnable = new Runnable() {
            @Override
            public void run() {
                doFlipTip();
            }
        };
        mUpdateHandle.postDelayed(playTipRunnable, delay);
    }

    private void doFlipTip() {
        if (mActivity.isPlayTip()) {
            getTipPlayer(R.raw.flip).start();
        }
        if (mActivity.isAutoPlay()) {
            delayAutoPlay();
        }
    }

    /**
     * Reports the next page index (current page's position plus one) to the page callback, set
     * through pageIndexChanged, then plays the next item 2500 ms later with tips on, or 1000 ms
     * without.
     */
    private void delayAutoPlay() {
        int nextPageIndex = mPlayPages.indexOf(mCurrPage) + 1;
        mPageChangedCallBack.doCallBack(nextPageIndex);
        int delay = mActivity.isPlayTip() ? 2500 : 1000;
        mUpdateHandle.removeCallbacks(autoPlayRunnable);
        autoPlayRunnable = new Runnable() {
            @Override
            public void run() {
                doPlayNext();
            }
        };
        mUpdateHandle.postDelayed(autoPlayRunnable, delay);
    }

    /**
     * With tips on, background music fades from the tip level back to 0.2 as the next item starts.
     */
    private void doPlayNext() {
        if (mActivity.isPlayTip() && mBgPlayer != null) {
            mFadeCtrl.fade(0.2f, FADE_DURATION, mBgPlayer);
        }
        playIndex(getCurrIndex() + 1);
    }

    /**
     * Also drops the delayed drag start, tip, auto play and progress runnables, so pause, stop and
     * completion leave none of them pending.
     */
    @Override
    public void removeAllCallbacks() {
        super.removeAllCallbacks();
        mUpdateHandle.removeCallbacks(delayToPlayAudio);
        mUpdateHandle.removeCallbacks(playTipRunnable);
        mUpdateHandle.removeCallbacks(autoPlayRunnable);
        mUpdateHandle.removeCallbacks(updatePlayRunnable);
    }

    @Override
    protected void onResumePlay() {
        super.onResumePlay();
        setUpdateCallBack(mUpdateCallBack);
    }

    /**
     * Releases the tip player and clears callbacks before the base class stops and releases the
     * main players; isCanPlay false keeps a late start from playing.
     */
    @Override
    public void destroy() {
        if (mTipPlayer != null) {
            mTipPlayer.stop();
            mTipPlayer.release();
            mTipPlayer = null;
        }
        isCanPlay = false;
        mUpdateCallBack = null;
        mPageChangedCallBack = null;
        super.destroy();
    }

    public void pageIndexChanged(CallBack<Integer> pageChangedCallBack) {
        this.mPageChangedCallBack = pageChangedCallBack;
    }

    /**
     * Removing the pending update first keeps at most one update loop running when the callback is
     * replaced.
     */
    public void setUpdateCallBack(CallBack<int[]> updateCallBack) {
        mUpdateCallBack = updateCallBack;
        mUpdateHandle.removeCallbacks(updatePlayRunnable);
        if (mUpdateCallBack != null) {
            mUpdateHandle.post(updatePlayRunnable);
        }
    }

    /**
     * Reports {duration, position} in ms and reposts itself only while the foreground plays; once
     * it stops, the loop ends until posted again.
     */
    private void doUpdateTime() {
        mUpdateHandle.removeCallbacks(updatePlayRunnable);
        if (mUpdateCallBack != null && mFgPlayer != null && mFgPlayer.isPlaying()) {
            mUpdateCallBack.doCallBack(new int[]{mFgPlayer.getDuration(), mFgPlayer.getCurrentPosition()});
            mUpdateHandle.postDelayed(updatePlayRunnable, 40);
        }
    }

    /**
     * Sends position equal to duration so the item shows as finished; it runs before the
     * completion handler advances the index.
     */
    private void doUpdatePlayCompletion() {
        mUpdateHandle.removeCallbacks(updatePlayRunnable);
        if (mUpdateCallBack != null && mFgPlayer != null) {
            PagePlayItem currItem = (PagePlayItem) getPlayItems().get(getCurrIndex());
            if (currItem.isNeedUpdate()) {
                mUpdateCallBack.doCallBack(new int[]{mFgPlayer.getDuration(), mFgPlayer.getDuration()});
            }
        }
    }
}
