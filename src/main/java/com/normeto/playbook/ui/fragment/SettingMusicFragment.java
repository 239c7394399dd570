/*
 * Shows which background, intro and end music the current record book uses, and sends taps on
 * those rows to the host activity. When its view is created it gets the book from the host. If
 * there is no book it finishes the activity; otherwise it downloads the book's background music
 * behind a progress dialog. If the download succeeds while the fragment is resumed, it fills the
 * three titles right away. Otherwise a flag holds the update until onResume. onDestroy cancels the
 * download and drops the host reference.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.DownloadTask;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.presenter.RecordBindMusicDataProvider;
import com.normeto.playbook.util.DialogManager;

public class SettingMusicFragment extends BaseFragment {

    @InjectView(R.id.bgm_title)
    TextView mBgmTitle;
    @InjectView(R.id.start_title)
    TextView mStartTitle;
    @InjectView(R.id.end_title)
    TextView mEndTitle;

    /**
     * Set in onAttach and cleared in onDestroy, so the handlers rely on being called between those
     * two points.
     */
    SettingMusicCallBack mCallBack;
    /**
     * Set only when the download succeeds while the fragment is not resumed; onResume reads it and
     * clears it so the titles are filled once.
     */
    private boolean isDownloadSuccess;

    /**
     * The contract the host activity must implement. It opens each music chooser, plays a preview,
     * and supplies the record book.
     */
    public interface SettingMusicCallBack{
        void onShowBgm();
        void onShowIntroBgm();
        void onShowEndBgm();
        void onTryAudioClicked();
        RecordBook getCurrRecordBook();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the hosting activity does not implement
        // SettingMusicCallBack.
        mCallBack = (SettingMusicCallBack) getActivity();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.setting_music_layout, container, false);
    }

    @Override
    protected void onViewCreated(View view) {
        RecordBook recordBook = mCallBack.getCurrRecordBook();
        // With no current book there is nothing to show, so the whole screen closes and no
        // download starts.
        if (recordBook == null) {
            getActivity().finish();
        } else {
            initDownload(recordBook);
        }
    }

    private void initDownload(final RecordBook recordBook) {
        showProgressDialog();
        BookApplication.getInstance().getRecordManager().downloadRecordBookBgMusic(recordBook,
                new DownloadTask.DownLoadResultCallBack() {
                    @Override
                    public void onLoading(long total, long current, long fileTotal, long fileCurrent) {

                    }

                    @Override
                    public void onSuccess() {
                        dismissProgressDialog();
                        // Touches the views only while resumed. Otherwise it records the success
                        // so onResume can apply it later.
                        if (isResumed()) {
                            onDownloadSuccess(recordBook);
                        } else {
                            isDownloadSuccess = true;
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // On failure the network error dialog's action finishes the activity, so
                        // the screen never shows without its music data.
                        DialogManager.showNetWorkErrorDialog(getContext(), new Runnable() {
                            @Override
                            public void run() {
                                getActivity().finish();
                            }
                        });
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isDownloadSuccess) {
            // Reads the book again from the host instead of the one captured by initDownload, so
            // the titles show whatever the host currently holds.
            RecordBook recordBook = mCallBack.getCurrRecordBook();
            onDownloadSuccess(recordBook);
            isDownloadSuccess = false;
        }
    }

    /**
     * Each title shows the filtered file name if the book has that music, and the none string
     * otherwise. For example, a book with only intro music shows none, the intro name, none.
     */
    private void onDownloadSuccess(RecordBook recordBook) {
        String defText = getString(R.string.none);
        mBgmTitle.setText(recordBook.isHasBgMusic() ? RecordBindMusicDataProvider.filterName(recordBook.getBgMusic()) : defText);
        mStartTitle.setText(recordBook.hasIntroBgm() ? RecordBindMusicDataProvider.filterName(recordBook.getIntroBgm()) : defText);
        mEndTitle.setText(recordBook.hasEndBgm() ? RecordBindMusicDataProvider.filterName(recordBook.getEndBgm()) : defText);
    }

    @OnClick(R.id.back)
    public void onBackClicked(){
        getFragmentManager().popBackStack();
    }

    @OnClick(R.id.bgm_item)
    public void onBgmItemClicked(){
        mCallBack.onShowBgm();
    }

    @OnClick(R.id.start_item)
    public void onStartItemClicked(){
        mCallBack.onShowIntroBgm();
    }

    @OnClick(R.id.end_item)
    public void onEndItemClicked(){
        mCallBack.onShowEndBgm();
    }

    @OnClick(R.id.try_audio)
    public void onTryAudioClicked(){
        mCallBack.onTryAudioClicked();
    }

    @Override
    public void onDestroy() {
        // Cancels the download before the host is cleared, so a late callback is less likely to
        // reach a fragment with no host.
        BookApplication.getInstance().getRecordManager().cancelDownload();
        mCallBack = null;
        super.onDestroy();
    }
}
