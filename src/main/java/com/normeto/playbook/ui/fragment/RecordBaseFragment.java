/*
 * Drives a paged screen for recording and replaying audio clips on each page of a record book
 * taken from the host activity, while subclasses supply the layout, the recorder control and the
 * recording itself. Setup binds the adapter and wires a press-and-hold listener: pressing starts
 * recording and releasing stops it. The fragment then observes the visible page, so adds and
 * removals refresh its views. Taps on clip views drive one shared MediaPlayer, which moves on to
 * the next clip on completion. Drafts are saved when a clip is removed or the fragment pauses.
 */
package com.normeto.playbook.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;

import butterknife.InjectView;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.base.BasePagerAdapter;
import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.model.RecordItem;
import com.normeto.playbook.model.RecordPage;
import com.normeto.playbook.model.UpdateObserver;
import com.normeto.playbook.ui.adapter.RecordItemView;
import com.normeto.playbook.ui.adapter.RecordPagerItemView;
import com.normeto.playbook.util.DialogManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the adapter, the recorder view and the start and stop of recording; this class
 * keeps one observed page and one playback at a time.
 */
public abstract class RecordBaseFragment extends BaseFragment
        implements ActivityCompat.OnRequestPermissionsResultCallback, ViewPager.OnPageChangeListener,
        RecordPagerItemView.OnRecordItemListener, UpdateObserver<String, RecordItem> {

    /**
     * Host activity, cast in onAttach and cleared in onDestroy.
     */
    protected RecordCallBack mCallBack;

    @InjectView(R.id.pager_view)
    ViewPager mPager;

    protected OnTouchListener mRecordTouchListener;

    /**
     * Created lazily by preparePlayer and reused for every clip; released in onDestroy.
     */
    private MediaPlayer mMediaPlayer;

    private RecordBook mCurBook;
    /**
     * Clip currently loaded in the player, or null after a stop; a tap on this same clip toggles
     * pause and resume instead of reloading it.
     */
    private RecordItem mCurrRecordItem;
    /**
     * View of that clip, switched between its playing and stopped looks.
     */
    private RecordItemView mCurrPlayItem;

    /**
     * Per-page clip limit enforced by the recorder touch listener.
     */
    protected static final int MAX_SIZE = 20;

    /**
     * The only page this fragment is registered on; updatePageDataChange swaps it.
     */
    private RecordPage mCurPage;

    private BasePagerAdapter mAdapter;
    /**
     * Set by any add or remove; beforeBack persists the draft only while it is true.
     */
    private boolean isChanged;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_RECORD = 43;
    /**
     * True between press and release on the recorder; the pager's touch listener reads it to block
     * swiping.
     */
    private boolean isRecording;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement RecordCallBack, or this cast throws ClassCastException.
        mCallBack = (RecordCallBack) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.record_page_layout, container, false);
    }

    @Override
    protected void onInitData(View view) {
        RecordBook recordBook = mCallBack.getCurrRecordBook();
        mCurBook = recordBook;
        // Without a book there is nothing to show, so the activity is closed and the pager is left
        // unset.
        if (mCurBook == null) {
            getActivity().finish();
        } else {
            initPagerView(recordBook);
        }
    }

    /**
     * Hook run before the adapter is set; empty by default.
     */
    protected void prepareViewPage() {
    }

    private void initPagerView(final RecordBook recordBook) {
        prepareViewPage();
        mPager.setPageTransformer(true, null);
        // The adapter is made once and reused when setup reruns after a permission grant.
        if (mAdapter == null) {
            mAdapter = createAdapter();
        }
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(this);

        // 注册按住事件
        registerOnTouchEvent();

        // The subclass draws the recorder for all pages before any page is bound.
        renderRecorder(recordBook.getRecordPages());
        // This is posted so that page 0 is bound and observed only after the pager has built its
        // pages from the adapter; a page lacking audio is then shown.
        mPager.post(new Runnable() {
            @Override
            public void run() {
                updatePageDataChange(0);
                scrollToLackPage();
            }
        });

        // Asked after setup; a grant reruns initPagerView with the book fetched again from the
        // callback.
        requestRecordPermission();
    }

    protected abstract void startRecord();

    protected abstract BasePagerAdapter createAdapter();

    protected abstract void onUpdatePageData(RecordPage recordPage, int position);

    protected abstract void addRecordItemView(RecordItem recordItem);

    protected abstract void removeRecordItemView(RecordItem removeData);

    protected abstract View getRecorder();

    public abstract void renderRecorder(List<RecordPage> recordPages);

    protected abstract RecordItemView findNextPlayItemView(RecordItemView currPlayItem);

    protected abstract void stopRecord();


    protected BasePagerAdapter getAdapter() {
        return mAdapter;
    }

    protected RecordPage getCurPage() {
        return mCurPage;
    }

    private void registerOnTouchEvent() {
        mRecordTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With no page bound yet, the pager's current page is bound now and the size limit
                // is not checked for this event.
                if (mCurPage == null) {
                    updatePageDataChange(mPager.getCurrentItem());
                } else {
                    // A full page refuses the event, and returning false leaves it unconsumed.
                    // With MAX_SIZE 20, a page holding 20 clips blocks a 21st, and the format puts
                    // 20 into the toast.
                    if (mCurPage.getRecordSize() >= MAX_SIZE) {
                        showToast(String.format("最多%d条，请删除不满意的录音", MAX_SIZE));
                        return false;
                    }
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // The flag is set before startRecord, so the pager listener blocks swipes
                        // from the first event on.
                        isRecording = true;
                        startRecord();
                    }
                    break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        stopRecord();
                        isRecording = false;
                    }
                    break;


                    // While the finger moves, the pager and its parents are asked not to
                    // intercept, so a drag on the recorder does not become a page swipe.
                    case MotionEvent.ACTION_MOVE: {
                        mPager.requestDisallowInterceptTouchEvent(true);
                        break;
                    }
                }

                // Every other action is consumed too, so the recorder receives the whole gesture.
                return true;
            }
        };

        // getRecorder may return null; the listener stays reachable through
        // getRecordTouchListener.
        if (getRecorder() != null) {
            getRecorder().setOnTouchListener(mRecordTouchListener);
        }

        // While recording, touches on the pager are consumed and interception is blocked, so the
        // page cannot change mid-recording.
        mPager.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isRecording) {
                    mPager.requestDisallowInterceptTouchEvent(true);
                }
                return isRecording;
            }
        });
    }

    public OnTouchListener getRecordTouchListener() {
        return mRecordTouchListener;
    }

    private void scrollToLackPage() {
        // Only the first lacking page is shown; intro and ending pages never count as lacking, and
        // lacking means an empty file hash.
        if (!mCurBook.isLackPage()) {
            return;
        }

        List<RecordPage> recordPages = mCurBook.getRecordPages();
        for (int i = 0, size = recordPages.size(); i < size; i++) {
            RecordPage page = recordPages.get(i);
            if (page.isIntroPage() || page.isEndingPage()) {
                continue;
            }

            if (TextUtils.isEmpty(page.getFileSha1())) {
                mPager.setCurrentItem(i);
                showToast(R.string.record_toast_lack_tip);
                break;
            }
        }
    }

    private void requestRecordPermission() {
        int checkRecord = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
        if (checkRecord != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, only a toast is shown and no request is made on this pass.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.RECORD_AUDIO)) {
                mCallBack.showToast(R.string.permission_request_record);
            } else {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_RECORD);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RECORD: {
                // An empty result array, as from an interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    RecordBook recordBook = mCallBack.getCurrRecordBook();
                    initPagerView(recordBook);
                } else {
                    // On denial the dialog offers either the app's system settings page or leaving
                    // the screen through doBack.
                    DialogManager.showRequestPermissionDialog(getContext(), Manifest.permission.RECORD_AUDIO,
                            new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    doBack();
                                }
                            });
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen saves pending changes and stops playback.
        beforeBack();
    }

    public void doBack() {
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        // Teardown cancels pending downloads, detaches observers from every page, drops the
        // callback and releases the player before the base class runs.
        BookApplication.getInstance().getRecordManager().cancelDownload();
        if (mCurBook != null) {
            for (RecordPage recordPage : mCurBook.getRecordPages()) {
                recordPage.unregisterAll();
            }
            mCurBook = null;
        }

        mCallBack = null;

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean recording) {
        isRecording = recording;
    }

    public void beforeBack() {
        // Only a changed book is written, and the flag is reset so a later pause does not save
        // again.
        if (isChanged) {
            BookApplication.getInstance().getRecordManager().persistRecordDraft(mCurBook);
            isChanged = false;
        }
        stopPlayRecordState();
    }

    /**
     * Stops playback, then returns false after moving to the first required page left empty, or
     * true when every such page still has a clip.
     */
    public boolean checkOnNextClicked() {
        boolean check;
        stopPlayRecordState();
        int emptyPage = checkEmptyRecordPage();
        if (emptyPage >= 0) {
            mPager.setCurrentItem(emptyPage);
            showToast(R.string.record_toast_empty_tip);
            check = false;
        } else {
            check = true;
        }
        return check;
    }

    /**
     * Returns the index of the first page that is neither intro nor ending and keeps no clip whose
     * file exists, or -1. Clips with missing files are dropped from their page along the way.
     * Example: for pages intro, two clips, one clip whose file was deleted, ending, the third page
     * loses its clip and index 2 is returned.
     */
    private int checkEmptyRecordPage() {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            RecordPage recordPage = (RecordPage) mAdapter.getItem(i);
            if (recordPage.getRecordSize() > 0) {
                // Missing clips are gathered first and removed after the loop, so the list being
                // walked is not changed under it.
                ArrayList<RecordItem> emptyRecords = new ArrayList<>();
                List<RecordItem> recordItems = recordPage.getRecordItems();
                for (RecordItem record : recordItems) {
                    if (!new File(record.getRecordPath()).exists()) {
                        emptyRecords.add(record);
                    }
                }
                for (RecordItem record : emptyRecords) {
                    recordPage.removeRecord(record);
                }
            }

            if (recordPage.getRecordSize() <= 0 && !recordPage.isIntroPage() && !recordPage.isEndingPage()) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(final int position) {
        // The rebind is posted to the pager's queue while playback stops at once, so the old
        // page's clip does not keep playing after the swipe.
        mPager.post(new Runnable() {
            @Override
            public void run() {
                updatePageDataChange(position);
            }
        });
        stopPlayRecordState();
    }

    protected void updatePageDataChange(int position) {
        // The old page drops all its observers first, so only the shown page reports changes to
        // this fragment.
        if (mCurPage != null) {
            mCurPage.unregisterAll();
        }

        mCurPage = (RecordPage) mAdapter.getItem(position);
        mCurPage.registerAddOrRemove(this);
        onUpdatePageData(mCurPage, position);
    }

    @Override
    public void onDataChanged(String key, RecordItem recordItem) {
        // Any key other than remove is treated as an add. Removals are saved at once; adds are
        // saved later by beforeBack through isChanged.
        if (key.equals("remove")) {
            removeRecordItemView(recordItem);
            BookApplication.getInstance().getRecordManager().persistRecordDraft(mCurBook);
        } else {
            addRecordItemView(recordItem);
        }

        // The current page is handed back to the subclass after each change so it can redraw it.
        onUpdatePageData(mCurPage, mPager.getCurrentItem());
        isChanged = true;
    }

    @Override
    public void onItemClicked(RecordItem recordItem, RecordItemView itemView) {
        // A second tap on the loaded clip pauses it, or resumes from the paused spot without
        // reloading the file.
        if (recordItem.equals(mCurrRecordItem)) {
            if (isPlayingRecord()) {
                pausePlayRecordState();
            } else {
                startPlayRecord(); // resume status;
            }
            return;
        }

        // switch different item.
        stopPlayRecordState();

        mCurrRecordItem = recordItem;
        mCurrPlayItem = itemView;

        // play record
        mCurrPlayItem.showPlayingState();
        playRecord(recordItem.getRecordPath());
    }

    /**
     * Chains playback: on completion the subclass picks the view after the current one, and a null
     * ends the chain.
     */
    private void playNextItem() {
        RecordItemView itemView = findNextPlayItemView(mCurrPlayItem);
        if (itemView != null) {
            onItemClicked(itemView.getRecordItem(), itemView);
        }
    }

    @Override
    public void onDeleteClicked(final RecordItem recordItem) {
        // The record is removed only if the dialog's confirm action runs; playback is stopped
        // right away either way.
        DialogManager.showDeleteRecordDialog(getContext(), new Runnable() {
            @Override
            public void run() {
                mCurPage.removeRecord(recordItem);
            }
        }, null);

        stopPlayRecordState();
    }

    public void playRecord(String recordFile) {
        // A file that cannot be prepared is not started; its item shows as stopped.
        if (preparePlayer(recordFile)) {
            startPlayRecord();
        } else {
            stopPlayRecordState();
        }
    }

    private void startPlayRecord() {
        // Nothing starts unless a player and a target view exist. The completion listener reads
        // mCurrPlayItem only when the clip ends, so it acts on whichever view is current then.
        if (mMediaPlayer != null && mCurrPlayItem != null) {
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mCurrPlayItem.showStopState();
                    playNextItem();
                }
            });
            mMediaPlayer.start();
            mCurrPlayItem.showPlayingState();
        }
    }

    /**
     * The single player is reset before each load, returning it to its idle state so a new data
     * source may be set; prepare blocks until the file is ready. Only an IOException is caught,
     * and it is logged and reported as false.
     */
    private boolean preparePlayer(String recordFile) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }

        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(recordFile);
            mMediaPlayer.prepare();
            return true;
        } catch (IOException e) {
            logger.error("record = " + recordFile, e);
            return false;
        }
    }

    private void stopPlayRecord() {
        MediaPlayer player = mMediaPlayer;
        // Stops only a playing player; a paused one is left as it is.
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }

    public void pausePlayRecord() {
        MediaPlayer player = mMediaPlayer;
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public boolean isPlayingRecord() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * Stops the sound and shows the stopped look, but keeps the view reference.
     */
    protected void stopPlayRecordState() {
        stopPlayRecord();
        if (mCurrPlayItem != null) {
            mCurrPlayItem.showStopState();
        }
        // A stopped player must be prepared again, so the next click on this item plays it anew.
        mCurrRecordItem = null;
    }

    /**
     * Pausing keeps mCurrRecordItem, so the next tap on the same clip resumes rather than
     * restarts.
     */
    protected void pausePlayRecordState() {
        pausePlayRecord();
        if (mCurrPlayItem != null) {
            mCurrPlayItem.showStopState();
        }
    }


    /**
     * Contract the host activity must meet; in this class only getCurrRecordBook and showToast are
     * called.
     */
    public interface RecordCallBack {

        RecordBook getCurrRecordBook();

        void showToast(int resId);

        void onNextChecked();

        void onShowRecordTip(String tip);
    }
}
