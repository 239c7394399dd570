/*
 * Builds an ordered playlist from a record book and plays it item by item on top of the base
 * player. The playlist is an optional intro clip capped at 15 seconds, then every recording of
 * each page that has recordings, then an optional ending clip, and only middle-page recordings are
 * flagged canBgm. The constructor runs prepareBgm and prepareOnBackground on a new thread. Each
 * item's completion is posted to mUpdateHandle to advance the index. After the last item the
 * background player stops looping, the index resets and onPlayerFinished runs. The reported
 * position is the current item's base time plus the foreground player's position.
 */
package com.normeto.playbook.player;

import android.content.Context;
import android.os.Handler;

import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.model.RecordItem;
import com.normeto.playbook.model.RecordPage;

import java.util.ArrayList;
import java.util.List;

public class RecordPreviewPlayer extends BasePlayer {
    private RecordBook mRecordBook;

    public RecordPreviewPlayer(Context context, RecordBook recordBook, Handler handler) {
        super(context, handler);
        this.mRecordBook = recordBook;
        // mRecordBook is assigned before this thread starts, so the background preparation can
        // read it; the constructor returns without waiting for preparation to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                prepareBgm();
                prepareOnBackground();
            }
        }).start();
    }

    @Override
    public List<PlayItem> createPlayItems() {
        List<PlayItem> playItems = new ArrayList<>();

        if (mRecordBook.hasIntroBgm()) {
            PlayItem introItem = new PlayItem();
            // 15 * 1000 = 15000 ms is the longest the intro clip may play.
            introItem.setMaxDuration(15 * 1000);
            introItem.setFilePath(mRecordBook.getIntroBgm().getLocalExistPath());
            introItem.setCanBgm(false);
            playItems.add(introItem);
        }

        for (RecordPage page : mRecordBook.getRecordPages()) {
            // Pages with no recordings add nothing to the playlist.
            if (page.getRecordSize() > 0) {
                // Recordings on the intro or ending page get canBgm false. For example, a middle
                // page with 3 recordings adds 3 items, each with canBgm true.
                boolean canBgm = !page.isIntroPage() && !page.isEndingPage();
                for (RecordItem item : page.getRecordItems()) {
                    PlayItem playItem = new PlayItem();
                    playItem.setFilePath(item.getRecordPath());
                    playItem.setCanBgm(canBgm);
                    playItems.add(playItem);
                }
            }
        }
        if (mRecordBook.hasEndBgm()) {
            PlayItem endItem = new PlayItem();
            endItem.setFilePath(mRecordBook.getEndBgm().getLocalExistPath());
            endItem.setCanBgm(false);
            playItems.add(endItem);
        }
        return playItems;
    }

    @Override
    protected void onItemPlayCompletion() {
        // Any still-queued advance is removed before posting, so several quick completions leave
        // at most one pending postPlayNext.
        mUpdateHandle.removeCallbacks(postPlayNext);
        mUpdateHandle.post(postPlayNext);
    }
    private Runnable postPlayNext =new Runnable() {
        @Override
        public void run() {
            playNext();
        }
    };
    private void playNext() {
        int nextIndex = getCurrIndex() + 1;
        List<PlayItem> playItems = getPlayItems();
        // With 5 items, a current index of 3 gives next 4, which is at most 4 and is played; a
        // current index of 4 gives next 5 and takes the finish branch.
        if (nextIndex <= playItems.size() - 1) {
            playIndex(nextIndex);
            // The base time is recomputed for the index now reported as current, which keeps
            // getCurrentPosition aligned with the new item.
            updateBaseTime(getCurrIndex());
        } else {
            if(mBgPlayer != null){
                mBgPlayer.setLooping(false);
            }
            resetIndex();
            onPlayerFinished();
        }
    }

    /**
     * Empty hook, reached once after the last item; subclasses override it to react to the end of
     * playback.
     */
    public void onPlayerFinished() {

    }

    @Override
    public boolean hasBgMusic() {
        return mRecordBook.isHasBgMusic();
    }

    @Override
    protected String getBgMusicPath() {
        return mRecordBook.getBgMusic().getLocalPath();
    }

    /**
     * Starts from whatever index is current rather than always from the first item.
     */
    public void play(){
        playIndex(getCurrIndex());
        updateBaseTime(getCurrIndex());
    }

    @Override
    protected void onResumePlay() {
        super.onResumePlay();
        updateBaseTime(getCurrIndex());
    }

    /**
     * Example: a base time of 12000 plus a foreground position of 3500 reports 15500 ms.
     */
    public int getCurrentPosition() {
        return getCurrBaseTime() + mFgPlayer.getCurrentPosition();
    }

    @Override
    public void removeAllCallbacks() {
        // Also drops a pending postPlayNext so no advance runs after callbacks are cleared.
        super.removeAllCallbacks();
        mUpdateHandle.removeCallbacks(postPlayNext);
    }
}
