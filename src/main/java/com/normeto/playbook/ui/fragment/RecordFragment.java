/*
 * Records audio for the book page shown in a ViewPager. These overrides give RecordBaseFragment
 * the page adapter, the record button and the pager layout, and implement starting and stopping a
 * recording. A popup shows the live sound level and a countdown while recording. Page changes
 * update the page label, the record tip and the current page view, and item view changes are
 * passed to that page view. The help button fetches a tip URL in the background and hands it to
 * the host activity.
 */
package com.normeto.playbook.ui.fragment;

import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.base.BasePagerAdapter;
import com.normeto.playbook.model.RecordItem;
import com.normeto.playbook.model.RecordPage;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.adapter.RecordItemView;
import com.normeto.playbook.ui.adapter.RecordPageAdapter;
import com.normeto.playbook.ui.adapter.RecordPagerItemView;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.view.PopupRecorder;

import java.util.List;

public class RecordFragment extends RecordBaseFragment {
    @InjectView(R.id.pager_view)
    ViewPager mPager;
    @InjectView(R.id.record)
    View mRecorder;
    @InjectView(R.id.record_tip)
    TextView mRecordTip;
    @InjectView(R.id.pager_tip)
    TextView mPagerTip;

    private PopupRecorder mPopupView;
    private RecordPagerItemView mCurrView;

    @Override
    protected BasePagerAdapter createAdapter() {
        return new RecordPageAdapter(getContext(), this);
    }

    @Override
    protected View getRecorder() {
        return mRecorder;
    }

    @Override
    protected void prepareViewPage() {
        float density = getResources().getDisplayMetrics().density;
        // Example at density 2: side padding is 72 px and the page margin is 40 px. With
        // clipToPadding off, neighbouring pages stay visible inside that padding.
        int padding = (int) (36 * density);
        mPager.setClipToPadding(false);
        mPager.setPadding(padding, 0, padding, 0);
        int pageMargin = (int) (20 * density);
        mPager.setPageMargin(pageMargin);
    }

    @Override
    protected void startRecord() {
        mRecorder.setBackgroundResource(R.drawable.btn_record_pressed);
        // The popup is built once and is first shown, anchored to the pager, when a level value
        // arrives.
        if (mPopupView == null) {
            mPopupView = new PopupRecorder(getContext());
        }
        BookApplication.getInstance().getRecordManager().startRecord(getCurPage(), new CallBack<Float>() {
            @Override
            public void doCallBack(Float dB) {
                if (!mPopupView.isShowing()) {
                    mPopupView.show(mPager);
                }
                mPopupView.updateDB(dB);
            }
        }, new CallBack<Long>() {

            @Override
            public void doCallBack(Long value) {
                mPopupView.updateCountDownTime(value);
                // When the countdown reaches zero the recording stops on its own, the same way as
                // a manual stop.
                if (value <= 0) {
                    stopRecord();
                }
            }
        });
    }

    @Override
    protected void stopRecord() {
        // Nothing happens if no recording is running or if startRecord never created the popup.
        if (!isRecording() || mPopupView == null) {
            return;
        }
        BookApplication.getInstance().getRecordManager().stopRecord(getCurPage(), new CallBack<Boolean>() {
            @Override
            public void doCallBack(Boolean recordChanged) {
                // If the recording did not change, the warning stays up for 500 ms before
                // dismissing; otherwise the popup closes at once. The recording flag is cleared
                // only in this callback, while the button background resets immediately below.
                if (!recordChanged) {
                    mPopupView.showWarning();
                    mPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPopupView.dismiss();
                        }
                    }, 500);
                } else {
                    mPopupView.dismiss();
                }
                setRecording(false);
            }
        });
        mRecorder.setBackgroundResource(R.drawable.btn_record_normal);
    }


    @Override
    public void renderRecorder(List<RecordPage> pages) {
        // The cast relies on createAdapter returning a RecordPageAdapter.
        RecordPageAdapter adapter = (RecordPageAdapter) getAdapter();
        adapter.updateItems(pages);
    }


    @Override
    protected void addRecordItemView(RecordItem item) {
        // mCurrView is assigned only in onUpdatePageData, so these three item methods act on the
        // page most recently passed there.
        mCurrView.addRecordItemView(item);
    }

    @Override
    protected void removeRecordItemView(RecordItem item) {
        mCurrView.removeRecordItemView(item);
    }

    @Override
    protected RecordItemView findNextPlayItemView(RecordItemView currPlayItem) {
        return mCurrView.findNextPlayItem(currPlayItem);
    }

    @OnClick(R.id.back)
    public void onBackClicked() {
        doBack();
    }

    @OnClick(R.id.next)
    public void onNextClicked() {
        if (checkOnNextClicked()) {
            // Moves on only when checkOnNextClicked approves the current state.
            mCallBack.onNextChecked();
        }
    }

    @Override
    protected void onUpdatePageData(RecordPage page, int pos) {
        // Cover and back cover get fixed labels; other pages show pos as their number, so an
        // adapter count of 12 shows a total of 10.
        if (page.isIntroPage()) {
            mPagerTip.setText("封面");
        } else if (page.isEndingPage()) {
            mPagerTip.setText("封底");
        } else {
            // page count excludes the cover and back cover pages
            mPagerTip.setText(String.format("第%d页 · 共%d页", pos, getAdapter().getCount() - 2));
        }
        // The page view is located by its RecordPage tag.
        mCurrView = (RecordPagerItemView) mPager.findViewWithTag(page);
        int recordNum = page.getRecordSize();
        // At MAX_SIZE or more recordings on a page, the tip switches to the full message.
        int tipId = recordNum >= MAX_SIZE ? R.string.record_full_tip : R.string.record_press_tip;
        mRecordTip.setText(tipId);
        // The page view receives the same count that chose the tip.
        mCurrView.updateRecordState(recordNum);
    }

    @OnClick(R.id.help)
    public void showHelp() {
        // The progress dialog stays up during the request and is dismissed whatever the result.
        showProgressDialog();
        new AsyncTask<Void, Exception, String>() {

            @Override
            protected String doInBackground(Void... params) {
                UserInfo currUser = BookApplication.getInstance().getUserManager().getLocalUser();

                String tipUrl = null;
                try {
                    tipUrl = UserInfoApi.getRecordTipUrl(currUser);
                } catch (Exception e) {
                    logger.error("load record tip url", e);
                }
                return tipUrl;
            }

            @Override
            protected void onPostExecute(String tipUrl) {
                dismissProgressDialog();
                // A null URL, after a failed request that was logged, shows nothing. isResumed
                // skips the callback once the fragment has left the foreground.
                if (tipUrl != null && isResumed()) {
                    mCallBack.onShowRecordTip(tipUrl);
                }
            }
        }.execute();
    }

}
