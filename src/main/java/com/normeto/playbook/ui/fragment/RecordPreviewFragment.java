/*
 * Shows a book's cover before recording, or skips straight to recording for books that have a
 * draft, are finished, or came from a scan. The host activity must implement
 * RecordPreviewCallBack; it provides the book and the scan flag and receives the start and login
 * requests. A user who is not logged in gets a dialog to bind an account or continue anyway.
 * Choosing to bind sets a flag, so the next resume checks the login and starts recording if it
 * succeeded.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.DialogManager;
import com.normeto.playbook.util.ViewUtil;

public class RecordPreviewFragment extends BaseFragment {
    private RecordPreviewCallBack mCallBack;
    @InjectView(R.id.book_image)
    ImageView mBookImage;
    private boolean isRequestLogined;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement
        // RecordPreviewCallBack.
        mCallBack = (RecordPreviewCallBack) getActivity();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {

        return inflater.inflate(R.layout.record_preview_layout, container, false);
    }

    @Override
    protected void onViewCreated(View view) {
        super.onViewCreated(view);
        RecordBook recordBook = mCallBack.getCurrRecordBook();
        if (recordBook == null) {
            // With no current book there is nothing to preview, so the host activity is closed.
            getActivity().finish();
        } else {
            if (recordBook.isHasDraft() || recordBook.isFinished() || mCallBack.isFromScan() ) {
                //还有草稿、已生成作品或来自扫描的绘本，直接进入录音
                 mCallBack.onStartRecord();
            } else {
                // An empty or null cover URL shows the blank-cover drawable. Otherwise the image
                // loads with a flat colour placeholder and falls back to the same blank-cover
                // drawable on error.
                if (TextUtils.isEmpty(recordBook.getBookCover())) {
                    mBookImage.setImageResource(R.drawable.book_cover_null_bg);
                } else {


                    ViewUtil.loadImage(getActivity(), recordBook.getBookCover())
                            .placeholder(new ColorDrawable(0xfff0f0f0))
                            .error(R.drawable.book_cover_null_bg)
                            .into(mBookImage);
                }


            }


        }
    }

    @OnClick({R.id.back, R.id.record_cancel})
    public void onBackClicked() {
        getActivity().onBackPressed();
    }

    @OnClick(R.id.record_start)
    public void onStartRecordClicked() {
        UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
        if (userInfo == null || !userInfo.isLogged()) {
            DialogManager.showOkCancelDialog(
                    getActivity(),
                    "我们推荐您绑定微信帐号",
                    "绑定微信帐号之后，您的录音将会免费、安全地保存在绘本大王的服务器上，更可以分享给亲朋好友一起听。请放心，绑定微信帐号不会泄露您的隐私信息。",
                    "现在绑定",
                    "还是要继续录音",
                    new Runnable() {
                        @Override
                        public void run() {
                            //请求登录
                            mCallBack.requestLogin();
                            // This flag makes onResumeToCheckState check the login when the user
                            // comes back.
                            isRequestLogined = true;

                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            // The second button starts recording without logging in.
                            mCallBack.onStartRecord();
                        }
                    });
        } else {
            mCallBack.onStartRecord();
        }
    }

    //请求登录后回到本界面时，已登录则开始录音
    @Override
    public void onResumeToCheckState() {
        super.onResumeToCheckState();
        if (isRequestLogined) {
            UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
            if (userInfo != null && userInfo.isLogged()) {
                mCallBack.onStartRecord();
            }
            // The flag is cleared whether or not login succeeded, so a failed login leaves the
            // user on the preview until start is pressed again.
            isRequestLogined = false;
        }

    }

    /**
     * Implemented by the host activity; onAttach casts the activity to this interface.
     */
    public interface RecordPreviewCallBack {
        boolean isFromScan();

        RecordBook getCurrRecordBook();

        void onStartRecord();

        void requestLogin();
    }
}
