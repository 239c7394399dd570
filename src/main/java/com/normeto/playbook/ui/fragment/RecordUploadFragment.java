/*
 * Uploads a recorded book and shows its outcome. Once the view is created, the book and background
 * volume come from the host activity (RecordUploadCallBack) and go to a RecordPageUploader, which
 * reports back through onUploading, onUploadSuccess, showLoading and onUploadError. On success, if
 * sending is on, the audio is contributed on a background thread, first asking for a QQ number
 * when the user has none; otherwise the success view appears at once. Errors raise one
 * retry-or-cancel dialog at a time, and back closes the activity only when the uploader allows it.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.AudioRecordApi;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.presenter.RecordPageUploader;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.DialogManager;

public class RecordUploadFragment extends BaseFragment {
    @InjectView(R.id.uploading_progress)
    ProgressBar mProgressBar;
    @InjectView(R.id.top_layout)
    View mTopLayout;
    @InjectView(R.id.top2_layout)
    View mTop2Layout;
    @InjectView(R.id.commit_success)
    ImageView mCommitSuccess;
    private RecordUploadCallBack mCallBack;
    private RecordPageUploader mUploader;
    /**
     * Set while an error dialog is open so that further errors do not stack dialogs; either button
     * clears it.
     */
    private boolean isShowingError;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallBack = (RecordUploadCallBack) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.record_upload_layout, container, false);
    }

    @Override
    public void onViewCreated(View view) {
        RecordBook recordBook = mCallBack.getCurrRecordBook();
        // Without a book there is nothing to upload, so the host activity is closed.
        if (recordBook == null) {
            getActivity().finish();
            return;
        }
        startUpload(recordBook);
    }

    /**
     * One uploader instance is kept and reused on retry; setFragment is called every time before
     * submitting.
     */
    private void startUpload(RecordBook book) {
        if (mUploader == null) {
            mUploader = new RecordPageUploader(this);
        }
        float bgVolume = mCallBack.getBgmVolume();
        mUploader.setFragment(this);
        mUploader.submitRecordPages(book, bgVolume);
    }

    /**
     * Progress is a percentage, since the max is reset to 100 on each call.
     */
    public void onUploading(int progress) {
        mProgressBar.setMax(100);
        mProgressBar.setProgress(progress);
    }

    /**
     * With sending on and no stored QQ number, the dialog's confirm handler contributes with the
     * entered text and its other handler contributes with null. Marking the book as having no
     * draft runs straight away, before any contribution finishes.
     */
    public void onUploadSuccess(final int audioId) {
        UserInfo localUser = BookApplication.getInstance().getUserManager().getLocalUser();
        if (mCallBack.isSendToOffice()) {
            if (TextUtils.isEmpty(localUser.getQq())) {
                DialogManager.showInputDialog(getContext(),
                        "投稿成功！", "请留下QQ号，我们将通过QQ号邀请您加入绘本大王社区。", "", new CallBack<String>() {
                            @Override
                            public void doCallBack(String value) {
                                contributeAudio(value, audioId);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                contributeAudio(null, audioId);
                            }
                        });
            } else {
                contributeAudio(localUser.getQq(), audioId);
            }
        } else {
            showSuccessView();
        }
        mCallBack.getCurrRecordBook().setHasDraft(false);
    }

    /**
     * The animation is loaded and started in a runnable posted to the ImageView, after the layouts
     * have been switched.
     */
    private void showSuccessView() {
        mTopLayout.setVisibility(View.GONE);
        mTop2Layout.setVisibility(View.VISIBLE);
        mCommitSuccess.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable drawable = (AnimationDrawable) ContextCompat.getDrawable(getContext(),
                        R.drawable.commit_success_anim);
                mCommitSuccess.setImageDrawable(drawable);
                drawable.start();
            }
        });
    }

    /**
     * The QQ number is sent only when it is non-empty and differs from the stored one, and the
     * user is refetched only if that update succeeds. The user is returned only when
     * contributeAudio returns true. An exception is published to the main thread for
     * filterException and leaves the result null, so no success view is shown; with a null qq the
     * update is skipped and only the contribution runs.
     */
    private void contributeAudio(final String qq, final int audioId) {
        showProgressDialog();
        new AsyncTask<Void, Exception, UserInfo>() {
            @Override
            protected UserInfo doInBackground(Void... params) {
                UserInfo userInfo = null;
                UserInfo localUser = BookApplication.getInstance().getUserManager().getLocalUser();
                try {
                    if (!TextUtils.isEmpty(qq) && !qq.equals(localUser.getQq())) {
                        if (UserInfoApi.updateUserInfo(localUser, qq)) {
                            localUser = BookApplication.getInstance().getUserManager().updateUserInfoSync();
                        }
                    }
                    if (AudioRecordApi.contributeAudio(localUser, audioId)) {
                        userInfo = localUser;
                    }

                } catch (Exception e) {
                    publishProgress(e);
                }

                return userInfo;
            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                filterException(values[0], null);
            }

            @Override
            protected void onPostExecute(UserInfo userInfo) {
                dismissProgressDialog();
                if (userInfo != null) {
                    showSuccessView();
                }
            }
        }.execute();
    }

    /**
     * Shows the bar as full by reporting 100 percent.
     */
    public void showLoading() {
        onUploading(100);
    }

    /**
     * Acts only while resumed and with no dialog already open; NONE matches no case and leaves the
     * title null. Retry destroys the current uploader's work and calls startUpload, which reuses
     * the same instance because mUploader is not nulled.
     */
    public void onUploadError(ErrorType type) {
        System.out.println("RecordUploadFragment.onUploadError");
        if (isResumed() && !isShowingError) {
            isShowingError = true;
            String title = null;
            switch (type) {
                case REQUEST:
                case UPLOAD_FILE:
                    title = "提交失败";
                    break;

                case MERGE:
                case COMMIT:
                    title = "保存失败";
                    break;
            }
            DialogManager.showOkCancelDialog(getContext(), title, "请检查您的网络，或稍后再试",
                    "重试", "取消", new Runnable() {
                        @Override
                        public void run() {
                            if (mUploader != null) {
                                mUploader.onDestroy();
                                RecordBook book = mCallBack.getCurrRecordBook();
                                startUpload(book);
                            }
                            isShowingError = false;
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            getFragmentManager().popBackStack();
                            isShowingError = false;
                        }
                    });
        }
    }

    @OnClick({R.id.back, R.id.cancel})
    public void onBackClicked() {
        onBackPressed();
    }

    /**
     * Always returns true, so the press is consumed even when canBack refuses and nothing happens.
     */
    @Override
    public boolean onBackPressed() {
        if (mUploader != null && mUploader.canBack()) {
            getActivity().finish();
        }
        return true;
    }

    /**
     * The uploader is released before the base class is destroyed, and the reference is dropped so
     * the error retry skips it.
     */
    @Override
    public void onDestroy() {
        if (mUploader != null) {
            mUploader.onDestroy();
        }
        mUploader = null;
        super.onDestroy();
    }

    @OnClick(R.id.share)
    public void onShareClicked() {
        mCallBack.onShareClicked();
    }

    /**
     * REQUEST and UPLOAD_FILE share one dialog title, MERGE and COMMIT another.
     */
    public enum ErrorType {
        NONE,
        REQUEST,
        UPLOAD_FILE,
        COMMIT,
        MERGE
    }

    /**
     * Implemented by the host activity, which supplies the book, the send flag and the volume
     * chosen in the testing step.
     */
    public interface RecordUploadCallBack {
        boolean isSendToOffice();

        RecordBook getCurrRecordBook();

        float getBgmVolume();

        void onShareClicked();
    }
}
