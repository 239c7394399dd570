/*
 * Base screen for downloads. Once the view exists it calls the startDownload hook, which does
 * nothing here. Subclasses report back through onAudioSuccess, updateAudioProgress and
 * onAudioFailed. Success reaches the host activity's callback only while the fragment is resumed;
 * if it arrives while paused, it is remembered and delivered in onResume. Failures show either a
 * low-storage or a network dialog, both of which finish the activity when confirmed, and play a
 * failure sound.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.data.SDCardManager;
import com.normeto.playbook.util.DialogManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 下载模版Fragment
 */
public class DownloadBaseFragment extends BaseFragment {

	@InjectView(R.id.progress_text)
	@Optional
	TextView mProgressText;

	protected DownloadBaseFragmentCallBack mCallBack;

	/**
	 * Set when success arrives while the fragment is not resumed, and cleared once onResume has
	 * delivered it.
	 */
	private boolean isDownloadSuccess;

	private MediaPlayer mPlayer;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mCallBack = (DownloadBaseFragmentCallBack) getActivity();
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.play_download_layout, container, false);
	}

	@Override
	protected void onViewCreated(View view) {
		startDownload();
	}

	protected void startDownload() {
	}

	protected void onAudioSuccess() {
		if (isResumed()) {
			checkAudioComplete();
		} else {
			isDownloadSuccess = true;
		}
	}

	protected void updateAudioProgress(long total, long current, long size, long index) {
		// index is zero-based, so index plus current/total runs from 0 up to size, and the percent
		// from 0 to 100.
		float filePercent = 100f / size;
		// This is the overall percent across size files: each file is worth 100/size, and the
		// current one adds its fraction. With size 4, index 1 and half done, percent = 25 * 1.5 =
		// 37.5, shown as 37.
		float percent = filePercent * (index + 1f * current / total);
		if (isResumed()) {
			// Updates are dropped while the fragment is not resumed; the first one after resuming
			// shows the latest value.
			mProgressText.setText(getString(R.string.downloading_format, (int) percent));
		}
	}

	protected void onAudioFailed(Exception e) {
		logger.error("onAudioFailed", e);
		if (e != null) {
			try {
				// Rethrowing lets the catch clauses choose a dialog by exception type, most
				// specific first.
				throw e;
			} catch (FileNotFoundException e1) {
				// A missing file counts as low storage when 500 MB or less is free. For example,
				// 300 MB free shows the storage dialog, and 2 GB free shows the network dialog.
				long size = SDCardManager.getAvailableExternalMemorySize();
				long limit = 500 * 1024 * 1024; // 500M
				if (size <= limit) {
					shortSpaceErrorDialog();
				} else {
					networkErrorDialog();
				}
			} catch (IOException e1) {
				String message = e1.getMessage();
				// ENOSPC or the word space in the message marks a full disk; any other I/O error
				// is shown as a network failure.
				if (message != null && (message.contains("ENOSPC") || message.contains("space"))) {
					shortSpaceErrorDialog();
				} else {
					networkErrorDialog();
				}
			} catch (Exception e1) {
				networkErrorDialog();
			}
		} else {
			networkErrorDialog();
		}
		// The failure sound plays in every branch, after the dialog has been requested.
		playAudio(R.raw.download_fail);
	}

	private void shortSpaceErrorDialog() {
		DialogManager.showOkDialog(getContext(), "手机存储空间不足", "暂时无法为您下载，请在清理手机存储空间后再尝试一次。", "好的", new Runnable() {
			@Override
			public void run() {
				onBack();
			}
		});
	}

	private void networkErrorDialog() {
		DialogManager.showNetWorkErrorDialog(getContext(), new Runnable() {
			@Override
			public void run() {
				onBack();
			}
		});
	}

	protected void playAudio(int id) {
		// One player is reused across calls; reset clears any earlier source before the raw
		// resource is loaded.
		if (mPlayer == null)
			mPlayer = new MediaPlayer();
		try {
			mPlayer.reset();
			AssetFileDescriptor fd = getResources().openRawResourceFd(id);
			mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			mPlayer.prepare();
			mPlayer.setOnCompletionListener(null);
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setVolume(1, 1);
			mPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isDownloadSuccess) {
			checkAudioComplete();
			isDownloadSuccess = false;
		}
	}

	protected void checkAudioComplete() {
		// The default reports success at once; subclasses may override this to check more before
		// calling the host.
		mCallBack.onDownloadSuccess();
	}

	@OnClick(R.id.back)
	public void onBack() {
		getActivity().finish();
	}

	@Override
	public void onDestroy() {
		// Drops the activity and view references and releases the player's native resources before
		// the base teardown.
		mCallBack = null;
		mProgressText = null;
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}

	public interface DownloadBaseFragmentCallBack {
		void onDownloadSuccess();
	}
}
