/*
 * Gives scan result handlers the scanner activity and a way to confirm a scan with sound and
 * vibration. playAudio creates one MediaPlayer the first time it runs, then resets it and loads
 * each raw resource into it, so every new sound cuts off the one before. destroy releases the
 * player, and a later playAudio builds a new one.
 */
package com.normeto.playbook.scan;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.fenletro.app.zxing.CaptureActivity;
import com.normeto.playbook.R;

import java.io.IOException;

/**
 * Shared part of the scan result handlers: the scanner activity and the tip sounds. One
 * MediaPlayer is reused for every sound and released in destroy.
 */
public class ScanResultBase {

    private static final long VIBRATE_DURATION = 200L;

    protected CaptureActivity mActivity;
    private MediaPlayer mPlayer;

    public ScanResultBase(CaptureActivity activity) {
        mActivity = activity;
    }

    /**
     * Confirms a decoded code with the beep and a short vibration.
     */
    protected void playBeepSoundAndVibrate() {
        playAudio(R.raw.beep);
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_DURATION);
    }

    /**
     * Plays a raw sound resource, stopping any sound still playing.
     */
    protected void playAudio(int resRaw) {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        }
        try {
            // reset returns the player to the idle state from whatever state it was in, and idle
            // is the only state in which setDataSource is allowed.
            mPlayer.reset();
            AssetFileDescriptor fd = mActivity.getResources().openRawResourceFd(resRaw);
            mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepare blocks the calling thread until the clip is loaded, so start can play it at
            // once.
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            mActivity.logger.error("playAudio", e);
        }
    }

    public void destroy() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
