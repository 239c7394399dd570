/*
 * Records microphone audio through FFRecorder into temp.m4a in a caller's directory, with the
 * ringer silenced until recording ends. After the start callback, the instance reposts itself
 * every 100 ms to report the input level and, later, a countdown. On stop, empty or very short
 * recordings are deleted, and kept ones are renamed to their SHA-1 before the caller's runnable is
 * posted.
 */
package com.normeto.playbook.recorder;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.normeto.audiomixing.FFRecorder;
import com.normeto.playbook.BookApplication;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.Utils;

import java.io.File;
import java.io.FileInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioRecorder implements Runnable {

	private String mSaveFile;
	/**
	 * Holds the start time in milliseconds while recording, and the recorded length once
	 * doRecorderEnded runs.
	 */
	private long mDuration;
	private Handler mHandler;
	private CallBack<Float> mAmplitudeUpdate;
	private CallBack<Long> mCountDown;
	private String mFileDir;
	/**
	 * Countdown reports begin 480000 ms (8 min) in and count toward MAX_TIME, 600000 ms (10 min).
	 */
	private static final int START_COUNT_DOWN = 480000;
	private static final int MAX_TIME = 600000;
	private Logger logger = LoggerFactory.getLogger(AudioRecorder.class);
	private final FFRecorder mMediaRecorder = new FFRecorder();
	private MediaPlayer mPlayer;
	private int mLastRingerMode;
	private AudioManager mAudioManager;

	public AudioRecorder() {
		this.mHandler = BookApplication.getInstance().getHandler();
		mPlayer = new MediaPlayer();
		mAudioManager = (AudioManager) BookApplication.getInstance().getSystemService(
				Context.AUDIO_SERVICE);
	}

	public void startRecord(String fileDir, CallBack<Float> amplitudeUpdate, CallBack<Long> countDown) {
		synchronized (mMediaRecorder) {
			mAmplitudeUpdate = amplitudeUpdate;
			mCountDown = countDown;
			mFileDir = fileDir;
			mSaveFile = new File(fileDir, "temp.m4a").getAbsolutePath();
			try {
				muteMusic();
				// The callback stamps the start time and starts the polling loop; removing pending
				// posts first keeps only one loop running.
				mMediaRecorder.startRecording(mSaveFile, new Runnable() {

					@Override
					public void run() {
						mDuration = System.currentTimeMillis();
						mHandler.removeCallbacks(AudioRecorder.this);
						mHandler.post(AudioRecorder.this);
					}
				});
			} catch (Exception e) {
				logger.error("error = ", e);
				unMuteMusic();
			}
		}
	}

	private void muteMusic() {
		// Saved so unMuteMusic restores the earlier mode, not a fixed one.
		mLastRingerMode = mAudioManager.getRingerMode();
		mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}

	private void unMuteMusic() {
		mAudioManager.setRingerMode(mLastRingerMode);
	}

	public void stopRecord(final Runnable endedCallBack) {
		if (mMediaRecorder.isRecording()) {
			// Polling is dequeued before the recorder stops, so no further level posts are queued.
			mHandler.removeCallbacks(this);
			mMediaRecorder.stopRecording(new Runnable() {

				@Override
				public void run() {
					doRecorderEnded();
					mHandler.post(endedCallBack);
				}
			});
		}
	}

	private void doRecorderEnded() {
		// Start time becomes length: started at 1000 and ended at 1350 gives 350 ms, which is
		// under 400, so the file is deleted.
		mDuration = System.currentTimeMillis() - mDuration;
		logger.debug("mDuration = " + mDuration);
		File originFile = new File(mSaveFile);
		// 当没有录音，或者录音太短的，进行删除操作，并还原音量
		if ((originFile.length() <= 10) || (mDuration < 400)) {
			if (originFile.exists()) {
				originFile.delete();
			}
			unMuteMusic();
			return;
		}
		String sha = Utils.createSHA1(originFile);
		File newFile = new File(mFileDir, sha);
		// If the rename fails, mSaveFile keeps the temp.m4a path.
		if (originFile.renameTo(newFile)) {
			mSaveFile = newFile.getAbsolutePath();
		}
		mAmplitudeUpdate = null;
		mCountDown = null;
		unMuteMusic();
	}

	public int getAudioDuration(File file) {
		int millis = 0;
		try {
			// Reset first so the shared player accepts a new source; any failure leaves the result
			// at 0.
			mPlayer.reset();
			try (FileInputStream inStream = new FileInputStream(file)) {
				mPlayer.setDataSource(inStream.getFD());
			}
			mPlayer.prepare();
			millis = mPlayer.getDuration();
		} catch (Exception e) {
			logger.error("error = ", e);
		}
		return millis;
	}

	public int getDuration() {
		return (int) mDuration;
	}

	public String getSaveFile() {
		return mSaveFile;
	}

	@Override
	public void run() {
		// The loop ends by itself once recording stops or doRecorderEnded clears the amplitude
		// callback.
		if (mMediaRecorder.isRecording() && mAmplitudeUpdate != null) {
			mHandler.removeCallbacks(this);
			updateMicStatus();
			mHandler.postDelayed(this, 100);
		}
	}

	private void updateMicStatus() {
		if (mMediaRecorder != null) {
			double ratio = mMediaRecorder.getCurAmplitude();
			// An amplitude of 1000 gives 60 dB; zero gives negative infinity.
			double db = 20 * Math.log10(ratio);// 分贝
			mAmplitudeUpdate.doCallBack((float) db);
			long elapsed = System.currentTimeMillis() - mDuration;
			if (elapsed > START_COUNT_DOWN && mCountDown != null) {
				// At 500000 ms elapsed this reports 100000 ms left.
				mCountDown.doCallBack(MAX_TIME - elapsed);
			}
		}
	}

	public void onDestroy() {
		if (mMediaRecorder != null) {
			// A recording stopped here gets no ended callback, so the ringer is restored now.
			if (mMediaRecorder.isRecording()) {
				unMuteMusic();
			}
			mMediaRecorder.stopRecording(null);
		}
		if (mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = null;
	}
}
