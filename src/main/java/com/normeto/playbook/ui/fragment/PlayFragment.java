/*
 * Shows the playback screen for the current book as a ViewPager of pages. The host activity
 * supplies the book, audio, pages and playback actions through PlayFragmentCallBack. onInitData
 * checks book and audio and starts background tasks for the ending-page URL and the favorite
 * state; onViewCreated fills the adapter, registers the page listener and gives the host callbacks
 * for page jumps and time progress. Page changes start audio after a user drag, rebind the
 * per-page time labels and progress bar, and on the last page show a hidden ending fragment once
 * it has loaded and the fragment is resumed.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.AudioInfo;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.player.PlayPage;
import com.normeto.playbook.presenter.AnimateControl;
import com.normeto.playbook.ui.activity.PlayActivity;
import com.normeto.playbook.ui.adapter.PlayPageAdapter;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.view.ScrollImageView;

import java.util.List;

public class PlayFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    public static final String IS_ANIMATION = "ANIMATION";
    @InjectView(R.id.pager_view)
    ViewPager mPage;

    @InjectView(R.id.favor)
    ImageView mFavor;
    @InjectView(R.id.share)
    @Optional
    View mShare;

    /**
     * Set from the host activity in onAttach; the cast throws ClassCastException if the activity
     * does not implement PlayFragmentCallBack.
     */
    protected PlayFragmentCallBack mCallBack;
    private PagerAdapter mAdapter;
    /**
     * Page count used by onPageSelected to detect the last page; set on the first scroll callback
     * or when initAdapter refills an existing adapter.
     */
    private int mPageSize;
    private PlayEndingFragment mEndingFragment;
    /**
     * Last page list seen by checkAudioChanged, compared by reference, so a new list object counts
     * as a change even with equal contents.
     */
    private List<PlayPage> mPlayPages;
    /**
     * True once a drag has started and until onPageSelected consumes it or the host moves the
     * pager, so only user-driven page changes start audio.
     */
    private boolean isDragged;
    /**
     * Latest favorite-state query or favorite toggle, kept so onFavorClicked can cancel it.
     */
    private AsyncTask mTask;

    private TextView mTime1, mTime2;
    private ProgressBar mPlayProgress;

    private ScrollImageView mScrollImage;
    /**
     * Records that the last page was reached while the ending page could not be shown, so onResume
     * can retry.
     */
    private boolean isScrollEnded;
    /**
     * Gates the last-page check; off after onViewCreated sets the adapter, on once
     * checkAudioChanged accepts a new page list.
     */
    private boolean canScrollListener;
    private boolean isFirstStart = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallBack = (PlayFragmentCallBack) getActivity();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.play_page_layout, container, false);
    }

    @Override
    protected void onInitData(View view) {
        mPage.setPageTransformer(true, null);
        BookInfo bookInfo = mCallBack.getCurrBook();
        AudioInfo audioInfo = mCallBack.getCurrAudio();
        // Without both there is nothing to play, so the activity is closed and neither background
        // task starts.
        if (bookInfo == null || audioInfo == null) {
            getActivity().finish();
            return;
        }
        loadEndingUrl();

        if (mShare != null) {
            mShare.setVisibility(mCallBack.canShare() ? View.VISIBLE : View.GONE);
        }

        // Asks whether the book is favored; on an exception the task returns null and the favor
        // button is not made visible here.
        mTask = new AsyncTask<Void, Exception, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                try {
                    BookInfo info = mCallBack.getCurrBook();
                    return BookInfoApi.isBookFavored(userInfo, info.getId(), info.getWithPictures());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean isFavor) {
                if (isFavor != null) {
                    updateFavorIcon(isFavor);
                    mFavor.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    /**
     * The state is also stored as the button's tag, which onFavorClicked passes to its task to
     * choose between favoring and unfavoring; the host gets it as 1 or 0.
     */
    protected void updateFavorIcon(Boolean isFavor) {
        if (isFavor) {
            mFavor.setImageResource(R.drawable.ic_play_favorites_active);
            mCallBack.setStarred(1);
        } else {
            mFavor.setImageResource(R.drawable.ic_play_favorites);
            mCallBack.setStarred(0);
        }
        mFavor.setTag(isFavor);
    }

    /**
     * Fetches the ending-page URL off the main thread; the ending fragment is added only if a URL
     * came back and the fragment is still resumed, otherwise mEndingFragment stays null and the
     * last page shows nothing extra.
     */
    private void loadEndingUrl() {
        new AsyncTask<Void, Exception, String>() {
            @Override
            protected String doInBackground(Void... params) {
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                try {
                    BookInfo bookInfo = mCallBack.getCurrBook();
                    return BookInfoApi.getPlayEndingUrl(userInfo, bookInfo,
                            mCallBack.getCurrAudio().getAnchorId());
                } catch (Exception e) {
                    logger.error("loadEndingUrl", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String endingUrl) {
                if (endingUrl != null && isResumed()) {
                    addAndHideEndingFragment(endingUrl);
                }
            }
        }.execute();
    }

    /**
     * Removes any ending fragment already attached under the class-name tag so only one is
     * present, then adds the new one to the content view hidden until popEndingFragment shows it.
     */
    private void addAndHideEndingFragment(String endingUrl) {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        Fragment fragment = manager.findFragmentByTag(PlayEndingFragment.class.getName());
        if (fragment != null) {
            ft.remove(fragment);
        }
        mEndingFragment = PlayEndingFragment.initFragment(endingUrl);
        ft.add(getContentView().getId(), mEndingFragment,
                PlayEndingFragment.class.getName());
        ft.hide(mEndingFragment);
        ft.commit();
    }

    @Override
    protected void onViewCreated(View view) {
        // Nothing is set up while the host has no pages.
        List<PlayPage> items = mCallBack.getPlayPages();
        if (items != null) {
            canScrollListener = false;
            mAdapter = initAdapter(items);
            mPage.setAdapter(mAdapter);
            // Clearing first keeps this fragment from being registered twice when the view is
            // recreated.
            mPage.clearOnPageChangeListeners();
            mPage.addOnPageChangeListener(this);
            mCallBack.pageIndexChanged(new CallBack<Integer>() {
                @Override
                public void doCallBack(Integer pageIndex) {
                    // Host-driven jumps are marked as not dragged so onPageSelected does not start
                    // audio again for that page.
                    isDragged = false;
                    mPage.setCurrentItem(pageIndex, true);
                }
            });
            bindScrollImage();
            mCallBack.updateTimeProgress(new CallBack<int[]>() {
                @Override
                public void doCallBack(int[] ints) {
                    updateTimeProgress(ints);
                }
            });
        }
    }

    /**
     * Reuses an existing adapter across view recreation by swapping its items and refreshing
     * mPageSize; only the first call creates one.
     */
    protected PagerAdapter initAdapter(List<PlayPage> items) {
        if (mAdapter == null) {
            mAdapter = new PlayPageAdapter(this,
                    mCallBack.getCurrBook().getTitle(), items);
        } else {
            ((PlayPageAdapter) mAdapter).updateItems(items);
            mPageSize = mAdapter.getCount();
        }
        return mAdapter;
    }

    /**
     * The scroll image gets the page count so it can map pager offsets; it is optional and skipped
     * when the host returns null.
     */
    protected void bindScrollImage() {
        mScrollImage = mCallBack.getScrollImage();
        if (mScrollImage != null) {
            mScrollImage.setPageCount(mAdapter.getCount());
        }
    }

    @Override
    public void onDestroyView() {
        mPage.removeOnPageChangeListener(this);
        super.onDestroyView();
    }

    /**
     * On the first call only, animates the child at index position, records the page count and
     * binds the time views of the current page; later calls only forward the offset to the scroll
     * image.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        scrollImage(position, positionOffset);
        if (isFirstStart) {
            AnimateControl.startPageLeftAnimate(mPage.getChildAt(position));
            mPageSize = mAdapter.getCount();
            bindTimeProgress(mPage.getCurrentItem());
        }
        isFirstStart = false;
    }

    protected void scrollImage(int position, float positionOffset) {
        if (mScrollImage != null) {
            mScrollImage.onPageScroll(position, positionOffset);
        }
    }

    /**
     * A selection after a drag plays the new page with delay; reaching index mPageSize - 1 (page 9
     * of 10) triggers the ending page when enabled; the time views then rebind to the selected
     * page.
     */
    @Override
    public void onPageSelected(int position) {
        if (isDragged) {
            isDragged = false;
            mCallBack.playAudio(position, true);
        }
        if (canScrollListener && position >= mPageSize - 1) {
            onScrollEnded();
        }
        bindTimeProgress(position);
    }

    /**
     * Finds the page view tagged with the Integer position and makes its labels and bar the
     * targets of updateTimeProgress, reset to 00:00, -00:00 and 0; when no view has that tag the
     * previous targets stay.
     */
    protected void bindTimeProgress(int position) {
        View v = mPage.findViewWithTag(position);
        if (v != null) {
            mTime1 = (TextView) v.findViewById(R.id.play_time1);
            mTime2 = (TextView) v.findViewById(R.id.play_time2);
            mPlayProgress = (ProgressBar) v.findViewById(R.id.play_progress);
            mTime1.setText(getFormatTime(0, false));
            mTime2.setText(getFormatTime(0, true));
            mPlayProgress.setProgress(0);
        }
    }

    /**
     * ints[0] is the total and ints[1] the elapsed time in milliseconds: {95000, 30000} shows
     * 00:30 and -01:05 with the bar at 30000 of 95000. Nothing happens until bindTimeProgress has
     * found page views.
     */
    protected void updateTimeProgress(int[] ints) {
        if(mTime1 == null || mPlayProgress == null || mTime2 == null) {
            return;
        }
        mTime1.setText(getFormatTime(ints[1], false));
        mTime2.setText(getFormatTime(ints[0] - ints[1], true));
        mPlayProgress.setMax(ints[0]);
        mPlayProgress.setProgress(ints[1]);
    }

    /**
     * Truncates to whole seconds and never wraps minutes into hours, so 3725000 ms gives 62:05;
     * negative only adds a leading minus.
     */
    protected String getFormatTime(int millis, boolean negative) {
        int seconds = millis / 1000;
        int ss = seconds % 60;
        int mm = seconds / 60;
        return String.format(negative ? "-%02d:%02d" : "%02d:%02d", mm, ss);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Latches to true on drag start; other states never clear it.
        isDragged = isDragged || state == ViewPager.SCROLL_STATE_DRAGGING;
    }

    /**
     * When the host's list object differs from the last one seen, rewinds to the first page,
     * enables last-page detection and, if the host allows, plays the current page without delay.
     */
    private void checkAudioChanged() {
        List<PlayPage> items = mCallBack.getPlayPages();
        if (mPlayPages != items) {
            mPlayPages = items;
            mPage.setCurrentItem(0);
            canScrollListener = true;
            if (mCallBack.isCanPlay()) {
                mCallBack.playAudio(mPage.getCurrentItem(), false);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after the view exists, so the pager and adapter from onViewCreated are ready for
        // checkAudioChanged.
        checkAudioChanged();
    }

    /**
     * Shows the ending page only while resumed and after it loaded; otherwise the flag defers it
     * to onResume.
     */
    private void onScrollEnded() {
        if (isResumed() && mEndingFragment != null
                && mEndingFragment.isLoadSuccess()) {
            popEndingFragment();
        } else {
            isScrollEnded = true;
        }
    }

    protected void popEndingFragment() {
        // Waits 500 ms on the pager's handler; if by then the fragment is paused or the ending
        // fragment is gone, the flag is set again so a later onResume retries.
        mPage.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isResumed() || mEndingFragment == null) {
                    isScrollEnded = true;
                } else {
                    mEndingFragment.show();
                }
            }
        }, 500);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Retries only when an ending fragment exists.
        if (isScrollEnded && mEndingFragment != null) {
            isScrollEnded = false;
            popEndingFragment();
        }
    }

    @OnClick(R.id.back)
    public void onBackClicked() {
        // The ending fragment is removed unless it is already being removed, then the activity
        // closes.
        if (mEndingFragment != null && !mEndingFragment.isRemoving()) {
            mEndingFragment.remove();
        }
        getActivity().finish();
    }

    @OnClick(R.id.more)
    public void onMoreClicked() {
        mCallBack.onMoreClicked();
    }

    @OnClick(R.id.favor)
    public void onFavorClicked() {
        // Cancelling stops a pending state query or earlier toggle, so its result does not reach
        // onPostExecute and change the icon.
        cancelOldTask();
        // result: 1 = favored, 2 = unfavored, -1 = failed
        mTask = new AsyncTask<Object, Exception, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                // The tag is null until the favorite state has loaded, so the book then counts as
                // not favored and the click favors it.
                Boolean isFavored = false;
                if (params != null && params[0] != null) {
                    isFavored = (Boolean) params[0];
                }
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                try {
                    BookInfo bookInfo = mCallBack.getCurrBook();
                    if (isFavored) {
                        if (BookInfoApi.unSignFavorBook(userInfo, bookInfo.getId(), bookInfo.getWithPictures())) {
                            return 2;
                        }
                    } else {
                        if (BookInfoApi.signFavorBook(userInfo, bookInfo.getId(), bookInfo.getWithPictures())) {
                            return 1;
                        }
                    }
                } catch (Exception e) {
                    // Exceptions go through publishProgress so filterException runs on the main
                    // thread.
                    publishProgress(e);
                }
                return -1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result == 1) {
                    showToast("收藏成功");
                    updateFavorIcon(true);
                } else if (result == 2) {
                    showToast("取消收藏");
                    updateFavorIcon(false);
                }
                // Set for every outcome, failures included.
                PlayActivity.isFavorChanged = true;
            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                filterException(values[0], null);
            }
        }.execute(mFavor.getTag());
    }

    @Optional
    @OnClick(R.id.share)
    public void onShareClicked() {
        mCallBack.onShareClicked();
    }

    private void cancelOldTask() {
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    public PlayFragmentCallBack getCallBack() {
        return mCallBack;
    }

    /**
     * Contract the host activity implements; the fragment reads data and triggers playback and
     * navigation through it, and registers its own listeners through pageIndexChanged and
     * updateTimeProgress.
     */
    public interface PlayFragmentCallBack {
        AudioInfo getCurrAudio();

        BookInfo getCurrBook();

        void pageIndexChanged(CallBack<Integer> callBack);

        ScrollImageView getScrollImage();

        List<PlayPage> getPlayPages();

        boolean isCanPlay();

        void playAudio(int page, boolean delay);

        void onPlayBookInfo(BookInfo data);

        void onRecordAudio();

        void pausePlay();

        void resumePlay();

        void onMoreClicked();

        void setStarred(int starred);

        int isStarred();

        void updateTimeProgress(CallBack<int[]> callBack);

        boolean canShare();

        void onShareClicked();

        void onShowWeb(String url);
    }
}
