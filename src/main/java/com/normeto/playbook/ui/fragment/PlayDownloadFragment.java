/*
 * Runs the download of the host's current audio for playback. startDownload sends the data
 * manager's progress, success and failure callbacks to the base class's hooks. checkAudioComplete
 * then checks that every audio file exists on disk, either in its main location or in its cache
 * location. If all are there, the host is told the download succeeded. Otherwise a dialog is shown
 * that leads to onBack. The host activity must implement DownloadFragmentCallBack and supply the
 * audio and book.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.DownloadTask;
import com.normeto.playbook.data.IBookDataManager;
import com.normeto.playbook.model.AudioInfo;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.util.DialogManager;

import java.io.File;
import java.util.List;

public class PlayDownloadFragment extends DownloadBaseFragment {
    protected IBookDataManager mDataManager;
    protected DownloadFragmentCallBack mCallBack;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallBack = (DownloadFragmentCallBack) getActivity();
        mDataManager = BookApplication.getInstance().getBookManager();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.play_download_layout, container, false);
    }

    @Override
    protected void startDownload() {
        // A missing current audio is reported as a failure with no exception, and no download is
        // started.
        final AudioInfo audioInfo = mCallBack.getCurrAudio();
        if (audioInfo == null) {
            onAudioFailed(null);
        }
        else {
            mDataManager.downLoadAudioFiles(audioInfo, new DownloadTask.DownLoadResultCallBack() {
                @Override
                public void onSuccess() {
                    onAudioSuccess();
                }

                @Override
                public void onLoading(long total, long current, long totalCounts, long downloadedCounts) {
                    updateAudioProgress(total, current, totalCounts, downloadedCounts);
                }

                @Override
                public void onFailure(Exception ex) {
                    onAudioFailed(ex);
                }
            });
        }
    }

    @Override
    protected void checkAudioComplete() {
        AudioInfo audioInfo = mCallBack.getCurrAudio();
        List<String> locateFiles = audioInfo.getLocateFiles();
        List<String> locateCacheFiles = audioInfo.getLocateCacheFiles();

        boolean isAllOk = true;
        // Both path lists must exist and have equal sizes, because entry i of one is paired with
        // entry i of the other. With two empty lists the loop never runs and the check passes.
        if (locateFiles != null && locateCacheFiles != null && locateCacheFiles.size() == locateFiles.size()) {
            for (int i = 0; i < locateFiles.size(); i++) {
                File locateFile = new File(locateFiles.get(i));
                // A part counts as present if either copy exists. For example, with 3 parts where
                // part 2's main file is gone but its cache file remains, isAllOk stays true.
                if (!locateFile.exists()) {
                    File locateCacheFile = new File(locateCacheFiles.get(i));
                    if (!locateCacheFile.exists()) {
                        isAllOk = false;
                    }
                }
            }
        }
        else {
            isAllOk = false;
        }

        if (!isAllOk) {
            // Closing the dialog runs onBack, which cancels downloading and finishes the activity.
            DialogManager.showOkDialog(getContext(), "存储空间不足", "您的存储空间不足，故事音频被系统回收了无法播放啦", "知道了", new Runnable() {
                @Override
                public void run() {
                    onBack();
                }
            });
        }
        else {
            mCallBack.onDownloadSuccess();
        }
    }

    @OnClick(R.id.back)
    @Override
    public void onBack() {
        // Cancels any running download before finishing the whole host activity, not just this
        // fragment.
        mDataManager.cancelDownload();
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        // Cancels again because the fragment can be destroyed without onBack being called. The
        // manager reference is then dropped.
        mDataManager.cancelDownload();
        mDataManager = null;
        super.onDestroy();
    }

    /**
     * Adds the current audio and book to the base callback so this fragment can pull them from the
     * host.
     */
    public interface DownloadFragmentCallBack extends DownloadBaseFragmentCallBack {
        AudioInfo getCurrAudio();
        BookInfo getCurrBook();
    }
}
