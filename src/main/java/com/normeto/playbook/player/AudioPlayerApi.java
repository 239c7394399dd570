/*
 * Plays a millisecond segment of an audio file or app asset through MediaPlayer and stops it at
 * the segment end. setDataSource starts two background threads: one prepares the player on the
 * whole file and tests accurate seeking, and the other parses the file with CheapSoundFile so
 * times can be mapped to byte offsets. Until both are done, play only records its range. With
 * accurate seeking, play re-prepares the player on the segment's byte range, and the end arrives
 * as normal completion. Otherwise it seeks, and a Timer task pauses playback once the remaining
 * time has passed. Completion, errors and audio-focus loss or regain are reported to the
 * AudioPlayerListener.
 */
package com.normeto.playbook.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.normeto.playbook.player.soundfile.CheapSoundFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioPlayerApi implements MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,AudioManager.OnAudioFocusChangeListener{

    private Logger                  logger          = LoggerFactory.getLogger(AudioPlayerApi.class);

    private Activity                mActivity;
    private MediaPlayer             mPlayer;
    private AudioManager            mAudioManager;

    private CheapSoundFile          mSoundFile;
    private AudioPlayerListener     mListener;
    private String                  mFileName;
    private boolean                 isAssetFile;
    private AssetManager            mAssetManager;

    /**
     * Set by SeekTest on the preparing thread. When true, play re-prepares the player on the
     * segment's byte range instead of seeking.
     */
    private boolean                 mCanSeekAccurately;
    /**
     * The requested segment in milliseconds. It is stored even when play cannot start yet, so the
     * loading threads can replay it. An end of 0 or less means no segment was requested.
     */
    private int                     mPlayStartMSec;
    private int                     mPlayEndMSec;

    /**
     * Set when a segment ends or stop is called. While it is true, playContinue refuses to resume.
     */
    private boolean                 isCompleted;
    /**
     * True when the player's data source covers only the segment, so the end arrives by natural
     * completion and no stop timer is armed.
     */
    private boolean                 isPositionPlay;
    private boolean                 isInterrupted;
    /**
     * Set only after the preparing thread's whole-file prepare returns. Until then play does
     * nothing but store the range.
     */
    private boolean                 isPrepared;

    private long                    mLoadingLastUpdateTime;
    private boolean                 mLoadingKeepGoing;

    /**
     * A daemon Timer runs MyTimerTask on its own background thread, so the end-of-segment pause
     * happens off the caller's thread and does not keep the process alive.
     */
    private Timer                   mTimer  = new Timer(true);
    private MyTimerTask             mTimerTask;

    /**
     * The MediaPlayer exists from construction, but play stays inert until a setDataSource call
     * has prepared and parsed the file.
     */
    public AudioPlayerApi(Activity activity) {
        mActivity = activity;
        mPlayer = new MediaPlayer();
        mAudioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
    }

    // Schedules a task that stops playback when the segment end is reached
    private void startTimer() {
        // Cancelling the previous task first keeps two end-of-segment stops from being pending at
        // once.
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }

        int playCurrent = mPlayer.getCurrentPosition();
        // Example: an end of 5000 ms and a current position of 2000 ms give a 3000 ms period, so
        // the task's second run pauses about 3 s later.
        int period = mPlayEndMSec - playCurrent;
        mTimerTask = new MyTimerTask();
        // A seek that lands at or past the segment end ends the segment at once.
        mTimer.scheduleAtFixedRate(mTimerTask, 0, Math.max(period, 1));

    }

    public void setAudioPlayerListener(AudioPlayerListener listener) {
        mListener = listener;
    }

    /**
     * Also cancels the stop timer, so a paused segment is not ended later by a pending task;
     * playContinue re-arms it.
     */
    public synchronized void pause() {
        if(mPlayer != null && mPlayer.isPlaying()){
            mPlayer.pause();
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
    }

    /**
     * extendName is passed to CheapSoundFile.create when the parser thread runs. The asset variant
     * passes null and uses createFromAssets instead.
     */
    public synchronized void setDataSource(String filename, final String extendName) {
        isAssetFile = false;
        mFileName = filename;
        initDataSource(extendName);
    }

    public synchronized void setDataSource(AssetManager assetManager, final String assetfileName) {
        isAssetFile = true;
        mAssetManager = assetManager;
        mFileName = assetfileName;
        initDataSource(null);
    }

    /**
     * Two threads run here. One tests accurate seeking and prepares the whole file ((0, -1) means
     * up to the end). The other parses the file. Whichever finishes last replays any range
     * requested before both were done.
     */
    private synchronized void initDataSource(final String extendName) {
        prepareMediaPlayer();
        if (mPlayer != null) {
            // The flags are reset before either thread starts, so a play call made in between only
            // records its range.
            mLoadingLastUpdateTime = System.currentTimeMillis();
            mLoadingKeepGoing = true;
            mCanSeekAccurately = false;
            isPrepared = false;
            new Thread() {
                public void run() {
                    mCanSeekAccurately = SeekTest.CanSeekAccurately(mActivity);
                    // Under the lock play takes, so a segment it starts is not reset here.
                    synchronized (AudioPlayerApi.this) {
                        preparePlayer(0, -1);
                        isPrepared = true;
                        if (mSoundFile != null && mPlayEndMSec > 0) {
                            play(mPlayStartMSec, mPlayEndMSec);
                        }
                    }
                }
            }.start();

            final CheapSoundFile.ProgressListener listener = new CheapSoundFile.ProgressListener() {
                public boolean reportProgress(double fractionComplete) {
                    long now = System.currentTimeMillis();
                    // The timestamp is refreshed at most once per 100 ms. The value returned is
                    // handed back to the parser on each report.
                    if (now - mLoadingLastUpdateTime > 100) {
                        mLoadingLastUpdateTime = now;
                    }
                    return mLoadingKeepGoing;
                }
            };
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        long start = System.currentTimeMillis();
                        System.out.println("start analysis ....."+start);
                        mSoundFile = createSoundFile(extendName, listener);
                        System.out.println("end analysis ....."+(System.currentTimeMillis() - start));
                        // If the preparing thread has not finished, play sees isPrepared false and
                        // just stores the range again; that thread then replays it under the lock.
                        if (mPlayEndMSec > 0) {
                            play(mPlayStartMSec, mPlayEndMSec);
                        }

                    } catch (Exception e) {
                        // On a parse failure mSoundFile stays null, so later play calls keep only
                        // storing their range.
                        logger.error("error = ", e);
                        if (mListener != null) {
                            mListener.onError(e.getMessage());
                        }
                    }
                }
            }).start();
        }
    }

    public void prepareMediaPlayer(){
        if(mPlayer != null){
            // Registering here, before any prepare, puts the seek-complete callback that arms the
            // stop timer in place.
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnSeekCompleteListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    private CheapSoundFile createSoundFile(final String extendName, final CheapSoundFile.ProgressListener listener)
            throws FileNotFoundException, IOException {
        return isAssetFile ? CheapSoundFile.createFromAssets(mAssetManager, mFileName, listener) : CheapSoundFile.create(
                new File(mFileName), extendName, listener);
    }

    /**
     * Arguments are milliseconds. Without a parsed file, a prepared player or granted audio focus,
     * only the range is stored. With accurate seeking, the player is re-prepared on just that byte
     * range. Otherwise it seeks, and onSeekComplete arms the stop timer.
     */
    public synchronized void play(int startMSec, int endMSec) {
        mPlayStartMSec = startMSec;
        mPlayEndMSec = endMSec;

        // All three conditions must hold, and requestFocus is evaluated last, so focus is
        // requested only once the file is parsed and the player prepared.
        if(mSoundFile != null && isPrepared && requestFocus()) {

            // Stops current output and cancels any pending stop timer before switching segments.
            pause();

            final long startByte = mSoundFile.secondsToOffset(mPlayStartMSec);
            final long endByte = mSoundFile.secondsToOffset(mPlayEndMSec);
            isPositionPlay = false;
            // A negative offset for either bound falls back to seeking within the whole-file
            // source.
            if (mCanSeekAccurately && startByte >= 0 && endByte >= 0) {
                preparePlayer(startByte, endByte);
                isPositionPlay = true;

            }
            // Installed on every play, so the natural end of data pauses playback, notifies the
            // listener, marks completion and releases focus. In byte-range mode that end is the
            // segment end.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public synchronized void onCompletion(MediaPlayer mp) {
                    pause();
                    if (mListener != null) {
                        mListener.onCompletion(AudioPlayerApi.this);
                    }
                    isCompleted = true;
                    mAudioManager.abandonAudioFocus(AudioPlayerApi.this);
                }
            });
            if (isPositionPlay) {
                mPlayer.start();
            } else {
                // seekTo is asynchronous, and onSeekComplete starts playback and the timer once
                // the seek lands.
                mPlayer.seekTo(startMSec);
            }
            isCompleted = false;
        }
    }

    private void preparePlayer(long startByte, long endByte) {
        try {
            // reset is needed because the player may already hold the whole file or an earlier
            // segment.
            mPlayer.reset();
            if (isAssetFile) {
                AssetFileDescriptor afd = mAssetManager.openFd(mFileName);
                // Example: startByte 1000 and endByte 5000 play 4000 bytes starting 1000 bytes
                // into the asset. The range (0, -1) uses the asset's declared length instead.
                long length = endByte < 0 ? afd.getDeclaredLength() : endByte;
                mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset() + startByte, length - startByte);
                afd.close();
            } else {
                FileInputStream is = new FileInputStream(mFileName);
                if (endByte < 0) {
                    mPlayer.setDataSource(is.getFD());
                } else {
                    mPlayer.setDataSource(is.getFD(), startByte, endByte - startByte);
                }
                is.close();

            }
            mPlayer.prepare();
        } catch (Exception e) {
            // Failures are logged and reported to the listener, not rethrown, so callers carry on.
            logger.error("error = ", e);
            if (mListener != null) {
                mListener.onError(e.getMessage());
            }
        }
    }

    private boolean requestFocus(){
        // Registers this object for focus changes, and only a granted request lets play proceed.
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }


    /**
     * Returns false when there is no player or parsed file, when the segment has completed, or
     * when the position has already reached the segment end.
     */
    public boolean playContinue() {
        if (mPlayer != null && mSoundFile != null) {
            pause();
            if(isCompleted){
                return false;
            }
            int currentPosition = mPlayer.getCurrentPosition();
            if (currentPosition < mPlayEndMSec) {
                // In seek mode pause cancelled the timer, so it is re-armed with the remaining
                // time before resuming. Byte-range mode relies on completion instead.
                if (!isPositionPlay) {
                    startTimer();
                }
                mPlayer.start();
                return true;
            }

        }
        return false;
    }

    public synchronized void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
        // Marking completion makes playContinue return false until play starts a new segment.
        isCompleted = true;
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
    }

    public void destroy() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer.setOnPreparedListener(null);
            mPlayer.setOnSeekCompleteListener(null);
            mPlayer.setOnErrorListener(null);
            // Once the reference is null, isPlaying and playContinue report false, and pause and
            // stop leave the player alone.
            mPlayer = null;
        }
        mAudioManager.abandonAudioFocus(this);
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }

    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Arms the timer before starting, so its period is measured from the seek target.
        startTimer();
        mp.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        if (mListener != null) {
            mListener.onError("MediaPlay error what = "+what+" extra = "+extra);
        }
        // Returning false lets MediaPlayer go on to call the OnCompletionListener that play
        // installed.
        return false;
    }

    // The first run fires immediately and is skipped; the second marks the segment end
    class MyTimerTask extends TimerTask {
        boolean isFirst = true;

        @Override
        public void run() {
            if (isFirst) {
                isFirst = false;
            } else {
                // pause cancels this very task, so it acts at most once after the skipped first
                // run.
                pause();
                int playCurrent = mPlayer.getCurrentPosition();
                // Prints how far from the segment end the position was when the pause happened.
                System.out.println("time delta " + (playCurrent - mPlayEndMSec));
                if (mListener != null) {
                    mListener.onCompletion(AudioPlayerApi.this);
                }
                isCompleted = true;
            }
        }

    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public boolean isPlaying(){
        return mPlayer != null && mPlayer.isPlaying();
    }

    public boolean isInterrupted(){
        return isInterrupted;
    }
    @Override
    public void onAudioFocusChange(int focusChange) {
        // A transient loss pauses playback and flags the interruption, so the later gain resumes
        // it.
        if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pause();
            if(mListener != null){
                mListener.onInterrupted();
            }
            isInterrupted = true;

        }else if(focusChange == AudioManager.AUDIOFOCUS_GAIN){
            if(isInterrupted){
                playContinue();
                if(mListener != null){
                    mListener.onResumePlay();
                }
            }
            isInterrupted = false;
        }else if(focusChange == AudioManager.AUDIOFOCUS_LOSS){
            mAudioManager.abandonAudioFocus(this);
            pause();
            if(mListener != null){
                mListener.onInterrupted();
            }
            isInterrupted = false;
        }
    }
}
