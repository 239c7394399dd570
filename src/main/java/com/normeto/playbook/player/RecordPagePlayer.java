/*
 * Plays one page's audio at a time through a single MediaPlayer that is created on first use and
 * reused after that. The isPrepared flag decides whether playContinue can simply resume or must
 * prepare the page again. playNewPage pauses any current audio and prepares the new file
 * synchronously on the calling thread. Completion and stop both clear the prepared state, and
 * destroy releases the player. A subclass can override onPlayCompletion, which onCompletion calls
 * after each page finishes.
 */
package com.normeto.playbook.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.model.PlayPage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordPagePlayer implements MediaPlayer.OnCompletionListener {

    Logger logger = LoggerFactory.getLogger(RecordPagePlayer.class);

    protected PlayPage mCurrPage;

    private MediaPlayer mPlayer;

    /**
     * False after a failed prepare, a completion or stop, until the page is prepared again.
     */
    private boolean isPrepared;

    Handler mHandler = BookApplication.getInstance().getHandler();

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    public void playNewPage(PlayPage page) {
        // The page is stored first so that a later playContinue replays this page.
        mCurrPage = page;
        pause();
        startPlay(mCurrPage);
    }

    protected void startPlay(PlayPage page) {
        String audioFile = page.getAudioFile();
        // A page with no audio file leaves the player in its previous state.
        if (audioFile != null) {
            prepareSoundFile(audioFile);
            if (isPrepared) {
                mPlayer.start();
            }
        }
    }

    public int getPageDuration() {
        return mPlayer != null ? mPlayer.getDuration() : -1;
    }

    protected void prepareSoundFile(String audioFile) {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        }
        try {
            // reset puts a reused player back in its idle state so that a new data source can be
            // set.
            mPlayer.reset();
            mPlayer.setDataSource(audioFile);
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setOnCompletionListener(this);
            // Synchronous prepare blocks until the file is ready; failures are logged and leave
            // isPrepared false.
            mPlayer.prepare();
            isPrepared = true;
        } catch (Exception e) {
            isPrepared = false;
            logger.error("error = ", e);
        }
    }


    public void pause() {
        if (isPlaying() && mPlayer != null) {
            mPlayer.pause();
        }
    }

    public void playContinue() {
        // With a null player nothing has been prepared yet, so this call does nothing.
        if (!isPlaying() && mPlayer != null) {
            if (isPrepared) {
                mPlayer.start();
            } else {
                // A finished or stopped page plays again from its start.
                startPlay(mCurrPage);
            }
        }
    }

    public void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
            isPrepared = false;
        }
    }

    public void destroy() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer.setOnCompletionListener(null);
            mPlayer.setOnPreparedListener(null);
            mPlayer.setOnSeekCompleteListener(null);
            mPlayer = null;
        }
        mHandler = null;
    }

    public void onPlayCompletion(PlayPage page) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stopping and clearing the flag makes the next playContinue prepare the page again and
        // play it from its start.
        mp.stop();
        isPrepared = false;
        onPlayCompletion(mCurrPage);
    }

}
