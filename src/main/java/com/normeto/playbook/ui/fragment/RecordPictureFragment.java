/*
 * Drives the full-screen, reverse-landscape recording screen, where each pager page shows a
 * picture with its own back, list, next and record buttons plus countdown and volume indicators.
 * onUpdatePageData rebinds those controls from the page view now shown, so the fields always point
 * at the current page's widgets. Recording goes through the application's record manager:
 * startRecord passes callbacks that update the volume icon and countdown and stop at zero, and
 * stopRecord restores the controls once the manager reports back. A pop-up list shows the current
 * page's record items, numbered from 1, and the picture's down, tap, double-tap and scale gestures
 * close it.
 */
package com.normeto.playbook.ui.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.InjectView;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.model.RecordItem;
import com.normeto.playbook.model.RecordPage;
import com.normeto.playbook.ui.adapter.RecordItemView;
import com.normeto.playbook.ui.adapter.RecordPicturePageAdapter;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.SimpleAnimationListener;
import com.normeto.playbook.view.ScaleAnimationImageView;

import java.util.List;

public class RecordPictureFragment extends RecordBaseFragment implements ScaleAnimationImageView.OnGesturesCallBack, View.OnClickListener {
    private View mBack;
    private View mShowList;
    private View mNext;
    private View mRecorder;
    private TextView mRecordCountdown;
    private ImageView mRecordVolume;

    private LayoutInflater mInflater;
    private TextView mRecordCount;
    @InjectView(R.id.record_list_layout)
    View mListLayout;
    @InjectView(R.id.record_scroller)
    ScrollView mScroller;
    @InjectView(R.id.record_list)
    LinearLayout mRecordList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Full-screen and reverse landscape are set on the activity before the base class builds
        // the view; doNext undoes both when leaving.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Kept for building record rows and the empty-list message when the list is opened.
        mInflater = inflater;
        return inflater.inflate(R.layout.record_picture_page_layout, container, false);
    }

    @Override
    protected RecordPicturePageAdapter createAdapter() {
        // The adapter starts with no items; renderRecorder fills it later through updateItems.
        // Gesture callbacks from the page images come back to this fragment.
        RecordPicturePageAdapter adapter = new RecordPicturePageAdapter(getContext(), null);
        adapter.setOnGesturesCallBack(this);
        return adapter;
    }

    @Override
    protected View getRecorder() {
        return mRecorder;
    }

    @Override
    protected void prepareViewPage() {
        float dip = getResources().getDisplayMetrics().density;
        // Gap between pages is 10 dip, so on a screen with density 2 it is 20 px.
        mPager.setPageMargin((int) (10 * dip));
    }


    @Override
    protected void startRecord() {


        // Switches to the recording look. Hiding the list also stops any record playback, and the
        // countdown stays hidden until the first countdown callback shows it.
        mRecorder.setBackgroundResource(R.drawable.btn_voice_pressed);
        mBack.setVisibility(View.GONE);
        mRecordVolume.setVisibility(View.VISIBLE);
        hideRecordList();

        mRecordCountdown.setVisibility(View.GONE);

        //开始录音并维护页面UI
        BookApplication.getInstance().getRecordManager().startRecord(getCurPage(), new CallBack<Float>() {
            @Override
            public void doCallBack(Float dB) {
                updateDB(dB);
            }
        }, new CallBack<Long>() {
            @Override
            public void doCallBack(Long countdown) {
                updateCountDown(countdown);
                //录音时间到自动停止录音。
                if (countdown <= 0) {
                    // A countdown at or below zero stops recording through the same stopRecord
                    // path as a manual stop.
                    stopRecord();
                }

            }
        });
    }

    public void updateCountDown(Long countdown) {
        // countdown is in milliseconds: 75500 gives 75 s, shown as "01:15". Minutes wrap at 60,
        // so hours are never shown.
        int second = (int) (countdown / 1000);
        int ss = second % 60;
        int mm = (second / 60) % 60;
        // Needed because startRecord and stopRecord hide the countdown, so the first update must
        // show it again.
        if (mRecordCountdown.getVisibility() == View.GONE) {
            mRecordCountdown.setVisibility(View.VISIBLE);
        }

        mRecordCountdown.setText(String.format("%02d:%02d", mm, ss));

    }

    private void updateDB(float dB) {

        //更新分贝图标
        int resId;
        // Maps loudness to six icons in 5 dB steps: 40 or below gives v0, 52 gives v3, and 60 or
        // more gives v5.
        if (dB <= 40) {
            resId = R.drawable.img_voice_v0;
        } else if (40 < dB && dB < 45) {
            resId = R.drawable.img_voice_v1;
        } else if (45 <= dB && dB < 50) {
            resId = R.drawable.img_voice_v2;
        } else if (50 <= dB && dB < 55) {
            resId = R.drawable.img_voice_v3;
        } else if (55 <= dB && dB < 60) {
            resId = R.drawable.img_voice_v4;
        } else {
            resId = R.drawable.img_voice_v5;
        }
        mRecordVolume.setImageResource(resId);

    }

    @Override
    protected void stopRecord() {

        // Only acts while recording. The controls are restored and setRecording(false) is called
        // inside the manager's callback, so isRecording stays true until the manager reports back.
        if (isRecording()) {
            BookApplication.getInstance().getRecordManager().stopRecord(getCurPage(), new CallBack<Boolean>() {
                @Override
                public void doCallBack(Boolean changed) {

                    // If the recording did not change the page, a "too short" toast is shown, but
                    // the controls are still reset below.
                    if (!changed) {
                        showToast("时间太短", false);
                    }


                    //根据录音情况更新UI
                    mRecorder.setBackgroundResource(R.drawable.btn_voice_normal);
                    mBack.setVisibility(View.VISIBLE);
                    mRecordVolume.setVisibility(View.GONE);
                    mRecordCountdown.setVisibility(View.GONE);
                    setRecording(false);
                }
            });
        }

    }

    @Override
    public void renderRecorder(List<RecordPage> recordPages) {
        RecordPicturePageAdapter adapter = (RecordPicturePageAdapter) getAdapter();
        // If the last page is the ending page, it gets the ending picture before the adapter sees
        // it. A null or empty list goes straight to updateItems.
        if (recordPages != null && recordPages.size() > 0) {
            RecordPage recordPage = recordPages.get(recordPages.size() - 1);
            if (recordPage.isEndingPage()) {
                recordPage.setPictureRes(R.drawable.end_page_record);
            }
        }
        adapter.updateItems(recordPages);
    }


    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // resetScale is posted so it runs after the pager has handled the new selection. It resets
        // every child page view, not only the selected one.
        resetScale();

    }

    private void resetScale() {
        mPager.post(new Runnable() {
            @Override
            public void run() {
                RecordPicturePageAdapter adapter = (RecordPicturePageAdapter) getAdapter();
                int childCount = mPager.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View contentView = mPager.getChildAt(i);
                    adapter.resetOldViewScale(contentView);
                }
            }
        });
    }

    @Override
    protected void onUpdatePageData(RecordPage curPage, int position) {
        // Relies on the adapter tagging each page view with its RecordPage, so the page view must
        // already be attached to the pager when this runs.
        View currPageView = mPager.findViewWithTag(curPage);
        mBack = currPageView.findViewById(R.id.back);
        mShowList = currPageView.findViewById(R.id.record_show);
        mNext = currPageView.findViewById(R.id.record_next);
        mRecordCountdown = (TextView) currPageView.findViewById(R.id.record_countdown);
        mRecordCount = (TextView) currPageView.findViewById(R.id.record_count);
        mRecordVolume = (ImageView) currPageView.findViewById(R.id.record_volume);
        mRecorder = currPageView.findViewById(R.id.record);
        // Listeners are set again each time because the fields now point at the new page's
        // widgets.
        mRecorder.setOnTouchListener(getRecordTouchListener());
        mBack.setOnClickListener(this);
        mShowList.setOnClickListener(this);
        mNext.setOnClickListener(this);


    }


    private void doNext() {
        if (checkOnNextClicked()) {
            //出去读故事界面解绑全屏，并切换为竖屏
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mCallBack.onNextChecked();
        }

    }

    private void onRecordShowClicked() {


        // Works as a toggle. Opening clears the rows and rebuilds them, so the list always shows
        // the current page's items in their current order.
        if (mListLayout.getVisibility() == View.VISIBLE) {
            hideRecordList();
        } else {
            mListLayout.setVisibility(View.VISIBLE);
            mRecordList.removeAllViews();

            RecordItemView lastView = null;
            if (getCurPage() != null && getCurPage().getRecordSize() > 0) {
                for (RecordItem recordItem : getCurPage().getRecordItems()) {
                    RecordItemView itemView = createRecordItemView(recordItem);
                    lastView = itemView;
                    mRecordList.addView(itemView);
                }

                if (lastView != null)
                {
                    // The last row's first child loses its bottom margin so the list has no gap at
                    // the end; this assumes that child uses FrameLayout parameters.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) lastView.getChildAt(0).getLayoutParams();
                    layoutParams.bottomMargin = 0;
                }
            } else {
                // A page with no records shows the empty-message layout inside the list instead.
                mInflater.inflate(R.layout.record_empty_messge, mRecordList);
            }

        }
    }




    @Override
    protected void addRecordItemView(RecordItem recordItem) {
        //做个放大缩小的动画
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_big);
        animation.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The count changes at the end of the grow animation and then the shrink animation
                // plays, so the new number appears at the peak of the pulse.
                mRecordCount.setText(String.format("%d", getCurPage().getRecordSize()));
                Animation shrinkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_small);
                mRecordCount.startAnimation(shrinkAnimation);
            }
        });
        // Keeps the enlarged state after the grow animation until the shrink animation replaces
        // it.
        animation.setFillAfter(true);
        mRecordCount.setVisibility(View.VISIBLE);
        mRecordCount.startAnimation(animation);
    }

    @NonNull
    private RecordItemView createRecordItemView(RecordItem recordItem) {
        RecordItemView itemView = new RecordItemView(getContext(), mInflater);
        itemView.setRecordItem(recordItem);
        itemView.setTag(recordItem);
        itemView.setOnRecordClickListener(this);
        // The index is one more than the current row count, so the first row gets 1. Rows must
        // therefore be added to the list right after creation, in order.
        itemView.setRecordIndex(mRecordList.getChildCount() + 1);
        return itemView;
    }

    @Override
    protected void removeRecordItemView(RecordItem recordItem) {


        // Finds the row by the tag set in createRecordItemView. If the row is not in the list, for
        // example because the list was never opened, it is skipped.
        View view = mRecordList.findViewWithTag(recordItem);
        if (view != null) {
            mRecordList.removeView(view);
        }

        RecordItemView lastItemView = null;
        // Renumbers the remaining rows: removing row 2 of 4 leaves rows numbered 1, 2 and 3.
        for (int i = 0; i < mRecordList.getChildCount(); i++) {
            RecordItemView itemView = (RecordItemView) mRecordList.getChildAt(i);
            itemView.setRecordIndex(i + 1);
            lastItemView = itemView;
        }

        if (lastItemView != null)
        {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) lastItemView.getChildAt(0).getLayoutParams();
            layoutParams.bottomMargin = 0;
        }


        int recordSize = getCurPage().getRecordSize();
        mRecordCount.setText(String.format("%d", recordSize));

        // When no records are left, both the count badge and the list are hidden.
        if (recordSize <= 0) {
            mRecordCount.setVisibility(View.GONE);
            hideRecordList();
        } else {
            mRecordCount.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected RecordItemView findNextPlayItemView(RecordItemView currPlayItem) {
        if (currPlayItem!=null)
        {
            int indexOfChild = mRecordList.indexOfChild(currPlayItem);
            // A next row exists only if the current row is in the list and is not the last one;
            // otherwise null is returned.
            if (indexOfChild>=0&&indexOfChild<mRecordList.getChildCount()-1)
            {
                RecordItemView nextItemView = (RecordItemView) mRecordList.getChildAt(indexOfChild + 1);
                // Gives the next row's bottom relative to the visible scroller area. For example,
                // a list top of 0, a row bottom of 500 and scrollY 100 give 400; with a scroller
                // bottom of 350 it scrolls by 50 so the row comes fully into view.
                int nextRowBottom = mRecordList.getTop() + nextItemView.getBottom() - mScroller.getScrollY();
                int scrollerBottom = mScroller.getBottom();
                if (nextRowBottom>scrollerBottom)
                {
                    mScroller.smoothScrollBy(0,nextRowBottom-scrollerBottom);
                }
                return nextItemView;
            }
        }
        return null;
    }

    @Override
    public void onDown() {
        hideRecordList();
    }

    @Override
    public void onSingleTap() {
        hideRecordList();
    }

    private void hideRecordList() {
        // Hiding also stops playback of records through the base class, and it does nothing if the
        // list is already hidden.
        if (mListLayout.getVisibility() == View.VISIBLE) {
            stopPlayRecordState();
            mListLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDoubleTap() {
        hideRecordList();
    }

    @Override
    public void onScale() {
        hideRecordList();

    }

    @Override
    public void onClick(View v) {
        // Compares against the current page's widgets bound in onUpdatePageData, so clicks on
        // another page's buttons match nothing here.
        if (v == mBack) {
            doBack();
        } else if (v == mNext) {
            doNext();
        } else if (v == mShowList) {
            onRecordShowClicked();
        }

    }
}
