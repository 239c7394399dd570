/*
 * Plays a picture book page by page and locks it behind a purchase page once the trial pages run
 * out. The base PlayFragment supplies the pages: initAdapter wraps them in a PicturePageAdapter,
 * and bindTimeProgress refreshes the page label, text and progress for each page shown. Tapping
 * the picture shows or hides the top bar and the text panel, and a Runnable hides them three
 * seconds after setup. When a trial reader reaches a locked page, playback pauses and a purchase
 * fragment is added. This fragment then observes purchase results and polls the server in an
 * AsyncTask until the book no longer reports a trial. isNotifyPurchase records whether a purchase
 * callback has arrived since that page was shown.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.InjectView;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.data.PurchaseObservable;
import com.normeto.playbook.data.PurchaseObserver;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.PictureInfo;
import com.normeto.playbook.model.PicturePage;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.player.PlayPage;
import com.normeto.playbook.ui.activity.PlayActivity;
import com.normeto.playbook.ui.activity.UserActivity;
import com.normeto.playbook.ui.adapter.PicturePageAdapter;
import com.normeto.playbook.util.DialogManager;
import com.normeto.playbook.view.ScaleAnimationImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 绘本图片播放界面
 */
public class PlayPictureFragment extends PlayFragment implements ScaleAnimationImageView.OnGesturesCallBack,
        Runnable, PurchaseObserver {

    @InjectView(R.id.top_layout)
    View mTopLayout;

    @InjectView(R.id.pager_tip)
    TextView mPagerTip;

    @InjectView(R.id.play_time1)
    TextView mTime1;

    @InjectView(R.id.play_time2)
    TextView mTime2;

    @InjectView(R.id.play_progress)
    ProgressBar mPlayProgress;

    @InjectView(R.id.pager_text)
    TextView mPagerText;

    @InjectView(R.id.pager_scroller)
    ScrollView mScroller;

    /**
     * True while the book still reports a trial (getTrial() > 0). It is cleared once the purchase
     * is confirmed.
     */
    private boolean isTryRead;
    /**
     * The position, counted from zero, of the first locked page. For example, 3 leaves positions 0
     * to 2 free.
     */
    private int mMaxTryPages;
    private Animation mBottomIn, mBottomOut;
    private Animation mTopIn, mTopOut;

    private PicturePageAdapter mAdapter;

    /**
     * Screen density, used to turn dp values into pixels. For example, 12 dp at a density of 2.0
     * gives 24 px.
     */
    private float dip;

    /**
     * Set to false when the purchase page is shown and to true by every purchase callback. While
     * it stays false, onResumeToCheckState polls the server on its own.
     */
    private boolean isNotifyPurchase;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.play_picture_page_layout, container, false);
    }

    @Override
    protected void onInitData(View contentView) {
        // The base class runs first. mCallBack and the injected views are used below, so they must
        // be ready by this point.
        super.onInitData(contentView);

        BookInfo bookInfo = mCallBack.getCurrBook();
        if (bookInfo == null) {
            // With no book there is nothing to play. The activity closes, and the animations,
            // trial limits and density stay unset.
            getActivity().finish();
        } else {
            mBottomIn = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in);
            mBottomOut = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_out);

            mTopIn = AnimationUtils.loadAnimation(getContext(), R.anim.push_top_in);
            mTopOut = AnimationUtils.loadAnimation(getContext(), R.anim.push_top_out);

            // Schedules the first auto-hide of the top bar and text panel, three seconds after
            // setup.
            delayHideLayout();

            PictureInfo pictureInfo = bookInfo.getPictureInfo();
            isTryRead = pictureInfo.getTrial() > 0;
            mMaxTryPages = pictureInfo.getTrialPages();

            dip = getResources().getDisplayMetrics().density;
        }
    }

    @Override
    protected PagerAdapter initAdapter(List<PlayPage> pages) {
        List<PicturePage> items = new ArrayList<>();
        // An empty or null list leaves the intro and end flags at their previous values and gives
        // the adapter no items.
        if (pages != null && pages.size() > 0) {
            checkPage(pages);
            items.addAll(pages);
        }

        // The adapter is created once and then updated in place. The gesture callback is therefore
        // registered only one time.
        if (mAdapter == null) {
            mAdapter = new PicturePageAdapter(getContext(), items);
            mAdapter.setOnGesturesCallBack(this);
        } else {
            mAdapter.updateItems(items);
        }

        return mAdapter;
    }

    /**
     * Each flag is 1 or 0, so it can be used directly as an offset when counting pages.
     */
    private int mHaveIntroPage, mHaveEndPage;

    private void checkPage(List<PlayPage> pages) {
        // Only the first page can count as the intro page, and only the last page as the end page.
        mHaveIntroPage = pages.get(0).isIntroPage() ? 1 : 0;
        mHaveEndPage = pages.get(pages.size() - 1).isEndPage() ? 1 : 0;
    }

    @Override
    protected void updateFavorIcon(Boolean isFavor) {
        if (isFavor) {
            mFavor.setImageResource(R.drawable.ic_play_favorites_active);
            mCallBack.setStarred(1);
        } else {
            mFavor.setImageResource(R.drawable.ic_play_favorites_white);
            mCallBack.setStarred(0);
        }
        // The tag keeps the current favourite state as a Boolean, so it can be read back from the
        // view later.
        mFavor.setTag(isFavor);
    }

    @Override
    protected void bindScrollImage() {
    }

    @Override
    protected void scrollImage(int position, float offset) {
    }

    @Override
    protected void bindTimeProgress(int position) {
        PlayPage page = (PlayPage) mAdapter.getItem(position);

        // The size and gravity are reset on every bind because the cover page changes them.
        // Without the reset, the cover's large centred style would stay on later pages.
        mPagerText.setTextSize(15f);
        mPagerText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        if (page.isEndPage()) {
            mPagerTip.setText("封底");
        } else if (page.isIntroPage()) {
            mPagerTip.setText("封面");

            mPagerText.setTextSize(24f);
            mPagerText.setGravity(Gravity.CENTER);
        } else {
            // Positions are turned into reading page numbers that skip the cover. For example,
            // with 10 items including both a cover and a back page, position 1 shows page 1 of 8.
            final int pageIndex = position + 1 - mHaveIntroPage;
            final int pageNum = mAdapter.getCount() - mHaveIntroPage - mHaveEndPage;
            mPagerTip.setText(String.format("第%d页 · 共%d页", pageIndex, pageNum));
        }

        // Time and progress restart at zero for the new page until updateTimeProgress reports real
        // values.
        mTime1.setText(getFormatTime(0, false));
        mTime2.setText(getFormatTime(0, true));

        mPlayProgress.setProgress(0);

        // The text panel is scrolled back to the top, so a new page's text does not open part-way
        // down.
        mScroller.scrollTo(0, 0);
        mPagerText.setText(page.getPageText());
        // 文本底部预留间距
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int padding = (int) (12 * dip);
            mPagerText.setPadding(mPagerText.getPaddingLeft(), mPagerText.getPaddingTop(),
                    mPagerText.getPaddingRight(), padding);
        } else {
            int padding = (int) (6 * dip);
            mPagerText.setPadding(mPagerText.getPaddingLeft(), mPagerText.getPaddingTop(),
                    mPagerText.getPaddingRight(), padding);
        }

        // 绘本试读页码为零也会显示购买页面
        if (isTryRead && position >= mMaxTryPages) {
            mCallBack.pausePlay();

            mPage.setEnabled(false);
            isNotifyPurchase = false;
            // showPurchaseFragment checks the fragment tag, so later binds past the limit do not
            // add a second purchase page.
            showPurchaseFragment();
        }
    }

    @Override
    protected void popEndingFragment() {
        // The screen is locked to portrait before the base class shows its ending fragment.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.popEndingFragment();
    }

    private void showPurchaseFragment() {
        FragmentManager fm = getChildFragmentManager();
        final String tag = PurchasePreviewFragment.class.getName();
        Fragment fragment = fm.findFragmentByTag(tag);

        // The observer is registered only when the purchase page is actually added. onDestroy
        // unregisters it.
        if (fragment == null) {
            BookApplication.getInstance().getPurchaseObservable().registerObserver(this);

            FragmentTransaction ft = fm.beginTransaction();
            PurchasePreviewFragment previewFragment = new PurchasePreviewFragment();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            // The purchase page is added on top of this fragment's content, inside the container
            // that has the content view's id.
            ft.add(getContentView().getId(), previewFragment, tag);
            // commitAllowingStateLoss does not throw if the activity's state has already been
            // saved. The transaction may then be lost on restore.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    protected void updateTimeProgress(int[] value) {
        // The update is dropped once the views have been cleared, for example after the injector's
        // reset.
        if (mTime1 == null || mPlayProgress == null || mTime2 == null)
            return;
        // value[0] is the total and value[1] the elapsed amount. The second label shows what
        // remains: a total of 60 and an elapsed 15 show 15 and 45.
        mTime1.setText(getFormatTime(value[1], false));
        mTime2.setText(getFormatTime(value[0] - value[1], true));
        mPlayProgress.setMax(value[0]);
        mPlayProgress.setProgress(value[1]);
    }

    @Override
    public void onDown() {

    }

    @Override
    public void onSingleTap() {
        // Only the top bar's visibility decides the toggle. The text panel follows it in
        // showLayout and hideLayout.
        if (mTopLayout.getVisibility() == View.VISIBLE) {
            hideLayout();
        } else {
            showLayout();
        }
    }

    private void showLayout() {
        // The visibility guard keeps repeated calls from restarting the enter animation.
        if (mTopLayout.getVisibility() != View.VISIBLE) {
            mTopLayout.setVisibility(View.VISIBLE);
            mTopLayout.startAnimation(mTopIn);

            mScroller.setVisibility(View.VISIBLE);
            mScroller.startAnimation(mBottomIn);
        }
    }

    private void delayHideLayout() {
        // Any pending hide is removed first, so only one delayed hide is queued at a time.
        mTopLayout.removeCallbacks(this);
        mTopLayout.postDelayed(this, 3000);
    }

    private void hideLayout() {
        // Hiding happens only if the bar is visible, so taps, zooms and the delayed run can all
        // call this safely.
        if (mTopLayout.getVisibility() == View.VISIBLE) {
            mTopLayout.setVisibility(View.GONE);
            mTopLayout.startAnimation(mTopOut);

            mScroller.setVisibility(View.GONE);
            mScroller.startAnimation(mBottomOut);
        }
    }

    @Override
    public void onDoubleTap() {
        hideLayout();
    }

    @Override
    public void onScale() {
        hideLayout();
    }

    @Override
    public void run() {
        hideLayout();
    }

    @Override
    public void onPurchaseOk() {
        // Marks that a purchase result has arrived, so onResumeToCheckState will not start its own
        // poll.
        isNotifyPurchase = true;

        // 购买成功后重新加载bookinfo信息
        showProgressDialog();

        // Any poll already running, including the quieter one from onResumeToCheckState, is
        // cancelled before a new one of up to 20 attempts starts.
        cancelFreshTask();
        mTask = new FreshPurchase(20) {
            @Override
            protected void onProgressUpdate(Exception... values) {
                // filterException comes from the base class. The error dialog appears only when it
                // returns false for the exception.
                if (!filterException(values[0])) {
                    showErrorDialog();
                }
            }

            private void showErrorDialog() {
                final String msg = "非常抱歉，购买没有成功哦！\n请放心，您的资金并不会丢失。";
                // The first button leaves for the feedback screen. The second calls onPurchaseOk
                // again, which cancels this task and starts a fresh poll.
                DialogManager.showOkCancelDialog(getContext(), "支付异常", msg, "申请退款", "重试",
                        new Runnable() {
                            @Override
                            public void run() {
                                doFeedback();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                onPurchaseOk();
                            }
                        });
            }

            @Override
            protected void onPostExecute(BookInfo result) {
                dismissProgressDialog();
                // A null result means the server still reported a trial after every attempt, or
                // the poll stopped on an exception.
                if (result != null) {
                    onPurchaseBookOk(result);
                } else {
                    showErrorDialog();
                }
            }
        }.execute();
    }

    /**
     * The result is not read. The book held by mCallBack is marked as purchased by setting its
     * trial to 0 and saving it locally.
     */
    private void onPurchaseBookOk(BookInfo result) {
        showToast("购买成功！");

        isTryRead = false;
        // A static flag on PlayActivity that records a purchase made in this run of the app.
        PlayActivity.isPurchase = true;

        BookInfo bookInfo = mCallBack.getCurrBook();
        PictureInfo pictureInfo = bookInfo.getPictureInfo();
        pictureInfo.setTrial(0);
        BookApplication.getInstance().getBookManager().persistBookInfo(bookInfo);

        removePurchaseFragment();

        // Playback was paused when the purchase page opened, so it is resumed after the purchase
        // page is removed.
        mCallBack.resumePlay();
    }

    private void doFeedback() {
        Intent intent = new Intent(getActivity(), UserActivity.class);
        intent.putExtra("start_feedback", true);
        getActivity().startActivity(intent);
        // The player activity closes after the feedback screen is launched.
        getActivity().finish();
    }

    private void removePurchaseFragment() {
        FragmentManager fm = getChildFragmentManager();
        final String tag = PurchasePreviewFragment.class.getName();
        Fragment fragment = fm.findFragmentByTag(tag);

        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onPurchaseCancel() {
        // Stops any poll in progress. A cancelled AsyncTask delivers neither onProgressUpdate nor
        // onPostExecute.
        cancelFreshTask();
        isNotifyPurchase = true;
        showToast("购买已取消！");
    }

    private void cancelFreshTask() {
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    @Override
    public void onPurchaseError(String message) {
        cancelFreshTask();
        isNotifyPurchase = true;
        showToast("购买失败：" + message);
    }

    /**
     * Polls the server until the book no longer reports a trial. The result type is BookInfo, and
     * exceptions are passed on as progress values.
     */
    class FreshPurchase extends AsyncTask<Void, Exception, BookInfo> {

        int updateTimes = 20;

        public FreshPurchase(int times) {
            this.updateTimes = times;
        }

        @Override
        protected BookInfo doInBackground(Void... params) {
            // 查询新的bookinfo
            UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
            BookInfo bookInfo = mCallBack.getCurrBook();

            try {
                // There are at most updateTimes requests, three seconds apart. So 20 attempts take
                // about 60 seconds and 5 attempts about 15.
                for (int i = 0; i < updateTimes; i++) {
                    BookInfo newBook = BookInfoApi.getPictureBookInfo(userInfo, bookInfo.getId());
                    if (newBook != null) {
                        PictureInfo pictureInfo = newBook.getPictureInfo();
                        // Success means the server reports a trial of zero or less. A null book or
                        // null picture info counts as not yet purchased.
                        if (pictureInfo != null && pictureInfo.getTrial() <= 0) {
                            return bookInfo;
                        }
                    }
                    Thread.sleep(3000);
                }
            } catch (Exception e) {
                logger.error("onPurchaseOk load book", e);
                publishProgress(e);
            }
            return null;
        }
    }

    private AsyncTask mTask;

    @Override
    public void onResumeToCheckState() {
        super.onResumeToCheckState();

        // 弹出购买页面，然后按返回，走这里
        if (!isNotifyPurchase && isTryRead) {
            mTask = new FreshPurchase(5) {
                @Override
                protected void onPostExecute(BookInfo result) {
                    if (result != null) {
                        onPurchaseBookOk(result);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onDestroy() {
        cancelFreshTask();
        // peekPurchaseObservable is used rather than getPurchaseObservable, so a null result is
        // allowed here and checked before unregistering.
        PurchaseObservable observable = BookApplication.getInstance().peekPurchaseObservable();
        if (observable != null) {
            observable.unregisterObserver(this);
        }
        super.onDestroy();
    }
}
