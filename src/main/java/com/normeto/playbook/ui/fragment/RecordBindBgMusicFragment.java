/*
 * Lets the user pick a background, intro or ending track for the current recording from a music
 * list, and previews the pick by playing it in a loop. The host activity supplies the record book
 * and a data provider through BindBgMusicCallBack. onViewCreated registers with the provider,
 * reads from the arguments which slot is being edited, and fills the adapter. A tap stores the
 * track on the record book, then plays a local copy or downloads it first behind a progress popup.
 * One MediaPlayer and one popup are created lazily and reused across picks; onBack and onDestroy
 * stop playback and detach the provider.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.DownloadTask;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.base.IProgressDialog;
import com.normeto.playbook.model.BackgroundMusic;
import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.presenter.RecordBindMusicDataProvider;
import com.normeto.playbook.ui.adapter.AddBgMusicAdapter;
import com.normeto.playbook.util.DialogManager;
import com.normeto.playbook.view.PopupBgMusicDownload;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class RecordBindBgMusicFragment extends BaseFragment {
    /**
     * Argument keys, each holding a boolean flag that names which slot of the record book this
     * screen edits.
     */
    public static final String BGM_TYPE = "BGM_TYPE";
    public static final String INTRO_BGM_TYPE = "INTRO_BGM_TYPE";
    public static final String END_BGM_TYPE = "END_BGM_TYPE";

    @InjectView(R.id.bg_music_list)
    ListView mListView;
    @InjectView(R.id.title)
    TextView mTitle;
    private AddBgMusicAdapter mAdapter;
    private BackgroundMusic mCurrMusic;
    private BindBgMusicCallBack mCallBack;
    private RecordBindMusicDataProvider mProvider;
    private MediaPlayer mMediaPlayer;
    private PopupBgMusicDownload mPopupBgMusicDownload;
    private boolean isBgmType;
    private boolean isIntroType;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement BindBgMusicCallBack, or this cast throws
        // ClassCastException when the fragment attaches.
        mCallBack = (BindBgMusicCallBack) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.add_bg_music_layout, container, false);
    }

    @Override
    public void onViewCreated(View view) {
        RecordBook recordBook = mCallBack.getCurrRecordBook();
        mProvider = mCallBack.getDataProvider();
        // Without a record book or provider there is nothing to bind, so the whole activity is
        // closed instead of showing an empty list.
        if (recordBook == null || mProvider == null) {
            getActivity().finish();
            return;
        }

        mProvider.setMusicFragment(this);
        mProvider.loadBgMusic();

        mTitle.setText("从乐库选择");

        // The flags are read in the order bgm, intro, end, so if several are true the last one
        // decides mCurrMusic. With none set, mCurrMusic stays null.
        Bundle bundle = getArguments();
        isBgmType = bundle.getBoolean(BGM_TYPE);
        if (isBgmType) {
            mCurrMusic = recordBook.getBgMusic();
        }
        isIntroType = bundle.getBoolean(INTRO_BGM_TYPE);
        if (isIntroType) {
            mCurrMusic = recordBook.getIntroBgm();
        }
        boolean isEndType = bundle.getBoolean(END_BGM_TYPE);
        if (isEndType) {
            mCurrMusic = recordBook.getEndBgm();
        }
        mProvider.setSelectedMusic(mCurrMusic);

        // The adapter is built only on the first onViewCreated and kept afterwards; the list view
        // gets it again each time the view is recreated.
        if (mAdapter == null) {
            mAdapter = new AddBgMusicAdapter(getContext(), mProvider.getSelectedMusics(mCurrMusic), mProvider.canAddBgMusic());
        }
        mListView.setAdapter(mAdapter);

        // A track that was already chosen is fetched with play false, so it is downloaded but not
        // started.
        if (mCurrMusic != null) {
            downloadBgMusic(mCurrMusic, false);
        }
    }

    @Override
    public void onResumeToCheckState() {
        super.onResumeToCheckState();
        // mProvider is null after onBack or onDestroy, so update checks are skipped once the
        // screen has been left.
        if (mProvider != null) {
            mProvider.checkedMusicUpdate();
        }
    }

    public void renderList(List<BackgroundMusic> musics) {
        // Items arriving before the adapter exists are ignored.
        if (mAdapter != null) {
            mAdapter.updateItems(musics);
        }
    }

    public void addBgMusic() {
        mCallBack.onAddBgMusic();
    }

    /**
     * Example: with 5 items and adding allowed, position 4 opens the add flow. Positions 0 to 3,
     * or any position when adding is not allowed, select a track.
     */
    @SuppressWarnings("unused")
    @OnItemClick(R.id.bg_music_list)
    public void OnItemClick(int position) {
        // the last item is the "add music" entry when adding is allowed
        if (position >= mAdapter.getCount() - 1 && mProvider.canAddBgMusic()) {
            onAddItemClicked();
        } else {
            onMusicItemClicked(position);
        }
    }


    /**
     * The adapter highlight, the provider's selection and the record book slot are all updated
     * before any playback. Unlike onViewCreated, the ending slot is the default here when neither
     * the bgm nor the intro flag is set.
     */
    private void onMusicItemClicked(int position) {
        mAdapter.setItemSelected(position);
        BackgroundMusic music = mAdapter.getItem(position);
        mCurrMusic = music;
        mProvider.setSelectedMusic(mCurrMusic);
        if(isBgmType) {
            mCallBack.getCurrRecordBook().setBgMusic(mCurrMusic);
        } else if(isIntroType) {
            mCallBack.getCurrRecordBook().setIntroBgm(mCurrMusic);
        } else {
            mCallBack.getCurrRecordBook().setEndBgm(mCurrMusic);
        }

        // The previous preview and any open download popup are ended first, so only the new pick
        // is heard.
        stopPlay();
        dismissPopupDownload();

        // A track without a URL is still saved as the choice, but it is never played or
        // downloaded.
        if (music.getUrl() == null) {
            return;
        }

        String localFile = music.getLocalExistPath();

        // The stored path is used only if the file still exists on disk; otherwise the track is
        // downloaded and then played.
        if (localFile != null && new File(localFile).exists()) {
            playBgMusic(localFile);
        } else {
            downloadBgMusic(music, true);
        }
    }

    private void downloadBgMusic(BackgroundMusic music, final boolean play) {
        // The book manager's current download is cancelled before this one starts and the popup is
        // shown. The play flag decides whether the finished file is played.
        BookApplication.getInstance().getBookManager().cancelDownload();

        showPopupDownload();
        BookApplication.getInstance().getBookManager().loadBgMusicFile(music, new DownloadTask.DownLoadResultCallBack() {
            @Override
            public void onLoading(long count, long current, long segmentSize, long downloadedCount) {
                // each segment accounts for an equal share of 100 percent
                float segmentPercent = 100F / segmentSize;
                // Example: segmentSize 4, downloadedCount 1, current 50 of count 100 gives 25 * (1
                // + 0.5) = 37.5, truncated to 37. The 1F forces float division, so partial
                // progress is not lost.
                int percent = (int) ((downloadedCount + 1F * current / count) * segmentPercent);
                updateDownloadPercent(percent);
            }

            @Override
            public void onSuccess() {
                dismissPopupDownload();
                if (play) {
                    // Plays the path of mCurrMusic, the latest selection, not the music argument.
                    playBgMusic(mCurrMusic.getLocalExistPath());
                }
            }

            @Override
            public void onFailure(Exception e) {
                dismissPopupDownload();
                // On failure a network error dialog is shown, and its action leaves this screen
                // through onBack.
                DialogManager.showNetWorkErrorDialog(getContext(),"背景音乐下载失败", new Runnable() {
                    @Override
                    public void run() {
                        onBack();
                    }
                });
            }
        });
    }

    /**
     * The add entry ends preview and popup, then hands control to the activity's onAddBgMusic.
     */
    private void onAddItemClicked() {
        stopPlay();
        dismissPopupDownload();
        addBgMusic();
    }

    private void showPopupDownload() {
        // The popup is built once and reused for later downloads.
        if (mPopupBgMusicDownload == null) {
            mPopupBgMusicDownload = new PopupBgMusicDownload(getContext());
        }
        mPopupBgMusicDownload.show();
    }

    private void updateDownloadPercent(int percent) {
        // Reached only from download progress, after showPopupDownload has created the popup.
        mPopupBgMusicDownload.updateProgress(percent);
    }

    private void dismissPopupDownload() {
        if (mPopupBgMusicDownload != null && mPopupBgMusicDownload.isShowing()) {
            mPopupBgMusicDownload.dismiss();
        }
    }

    /**
     * A single MediaPlayer is reused. reset clears the previous source so setDataSource can be
     * called again, and the track loops until stopPlay. prepare blocks until ready; an IOException
     * is only logged and nothing plays.
     */
    public void playBgMusic(String musicPath) {
        if(mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        final MediaPlayer player = mMediaPlayer;
        try {
            player.reset();
            player.setDataSource(musicPath);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (IOException e) {
            logger.error("error = ", e);
        }
    }

    public void stopPlay() {
        MediaPlayer player = mMediaPlayer;
        // stop is called only while playing. The player is kept for reuse and released only in
        // onDestroy.
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: stop audio, cancel the download and close its popup, stop the provider's
        // update checks, then release the player and null it so the released instance is never
        // touched again.
        stopPlay();
        BookApplication.getInstance().getBookManager().cancelDownload();
        dismissPopupDownload();
        if (mProvider != null) {
            mProvider.stopCheckUpdate();
        }
        mProvider = null;
        if(mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }


    /**
     * The contract the host activity fulfils: it owns the record book and the data provider and
     * handles the add-music flow, and IProgressDialog adds progress dialog methods.
     */
    public interface BindBgMusicCallBack extends IProgressDialog {
        RecordBook getCurrRecordBook();

        RecordBindMusicDataProvider getDataProvider();

        void onAddBgMusic();
    }

    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.back)
    public void onBack() {
        // The player is stopped but kept until onDestroy releases it. mProvider is cleared so
        // onResumeToCheckState no longer uses it, then the back stack is popped.
        stopPlay();
        if (mProvider != null) {
            mProvider.stopCheckUpdate();
        }
        mProvider = null;
        getFragmentManager().popBackStack();
    }


}
