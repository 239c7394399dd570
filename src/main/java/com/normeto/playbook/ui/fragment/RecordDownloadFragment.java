/*
 * Shows download progress for a recording book and starts its download. If the book is not
 * finished, it first fetches the user's background music lists off the main thread and puts the
 * first intro and first ending track onto the book; the download starts in either case. Progress,
 * success and failure from the record manager are passed to handlers from DownloadBaseFragment.
 * The host activity supplies the book through RecordDownloadCallBack, and onDestroy cancels the
 * download and clears that callback.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BackgroundMusicApi;
import com.normeto.playbook.api.DownloadTask;
import com.normeto.playbook.model.BackgroundMusic;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.model.UserInfo;

import java.util.List;

public class RecordDownloadFragment extends DownloadBaseFragment {
    protected RecordDownloadCallBack mCallBack;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement RecordDownloadCallBack. The field doubles as an "still
        // alive" flag, since onDestroy sets it to null.
        mCallBack = (RecordDownloadCallBack) getActivity();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.record_download_layout, container, false);
    }

    @Override
    protected void onViewCreated(View view) {
        final RecordBook recordBook = mCallBack.getCurrRecordBook();
        if (recordBook == null) {
            getActivity().finish();
            return;
        }
        // Unfinished books get default intro and ending music before downloading; finished books
        // download right away.
        if (!recordBook.isFinished()) {
            new AsyncTask<Void, Exception, BackgroundMusic.BackgroundMusics>() {

                @Override
                protected BackgroundMusic.BackgroundMusics doInBackground(Void... params) {
                    UserInfo currUser = BookApplication.getInstance().getUserManager().getLocalUser();
                    BackgroundMusic.BackgroundMusics musics = null;
                    try {
                        // Any exception from the API is logged and becomes a null result, which
                        // onPostExecute treats as no music rather than as an error.
                        musics = BackgroundMusicApi.getUserBackgroundMusics(currUser);
                    } catch (Exception e) {
                        logger.error("getUserBackgroundMusics", e);
                    }
                    return musics;
                }

                @Override
                protected void onPostExecute(BackgroundMusic.BackgroundMusics backgroundMusics) {
                    if (backgroundMusics != null) {
                        List<BackgroundMusic> introBgms = backgroundMusics.introBgm;
                        List<BackgroundMusic> endingBgms = backgroundMusics.endingBgm;
                        // Only the first entry of each list is used. A null or empty list leaves
                        // the book's existing track unchanged.
                        if (introBgms != null && !introBgms.isEmpty()) {
                            recordBook.setIntroBgm(introBgms.get(0));
                        }
                        if (endingBgms != null && !endingBgms.isEmpty()) {
                            recordBook.setEndBgm(endingBgms.get(0));
                        }
                    }

                    // The download starts here, whether or not the music fetch succeeded, unless
                    // the fragment was destroyed meanwhile (onDestroy clears mCallBack).
                    if (mCallBack != null) {
                        initDownload(recordBook);
                    }
                }
            }.execute();
        } else {
            initDownload(recordBook);
        }
    }

    private void initDownload(final RecordBook recordBook) {
        // All four progress values are forwarded unchanged to updateAudioProgress; success and
        // failure map one-to-one onto the base handlers.
        BookApplication.getInstance().getRecordManager().downloadRecordBook(recordBook, new DownloadTask.DownLoadResultCallBack() {
            @Override
            public void onLoading(long count, long current, long segmentSize, long downloadedCount) {
                updateAudioProgress(count, current, segmentSize, downloadedCount);
            }

            @Override
            public void onSuccess() {
                onAudioSuccess();
            }

            @Override
            public void onFailure(Exception e) {
                onAudioFailed(e);
            }
        });
    }

    @Override
    public void onDestroy() {
        // mCallBack is nulled after the cancel so that a music fetch finishing later does not
        // start a new download.
        BookApplication.getInstance().getRecordManager().cancelDownload();
        mCallBack = null;
        super.onDestroy();
    }

    /**
     * Adds the current record book and book info on top of the base download callback.
     */
    public interface RecordDownloadCallBack extends DownloadBaseFragmentCallBack {
        RecordBook getCurrRecordBook();
        BookInfo getCurrBook();
    }
}
