/*
 * Feedback screen that offers a QQ group entry which opens QQ or copies the group number, a
 * copyable WCHAR account, an HTTP DNS toggle, a log upload with a progress dialog and an optional
 * web entry. onCreate builds defaults from constants; onViewCreated shows them, then starts two
 * background loads whose results replace the QQ group info and show or hide the admin entry. The
 * upload dialog and task are fields shared by the click handler, the upload callbacks and
 * onDestroy, which cancels the task and dismisses the dialog.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.EventReportAPI;
import com.normeto.playbook.api.UploadTask;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.QQGroupInfo;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.ClipboardUtil;
import com.normeto.playbook.util.DialogManager;
import com.normeto.playbook.view.PopupDialogTips;
import com.tencent.tauth.Tencent;

public class FeedBackFragment extends BaseFragment {

    /**
     * WCHAR is both shown and copied on tap; QQ is the group number shown until the server returns
     * group info.
     */
    private static final String WCHAR = "sample_account";
    private static final String QQ = "123456789";

    private String mWCharStr;
    private String mQQStr;
    /**
     * Whether the Tencent SDK reports SSO login support; updateView combines it with the group key
     * to pick the one-tap label.
     */
    private boolean mHaveQQ;

    @InjectView(R.id.feed_qq)
    TextView mFeedQQ;
    @InjectView(R.id.feed_wchar)
    TextView mFeedWChar;

    @InjectView(R.id.feedback_activity_entry)
    TextView mActivityEntry;

    @InjectView(R.id.http_dns_switch)
    SwitchCompat mHttpDnsSwitch;

    ClipboardUtil mClipService;
    private Tencent mTencent;
    /**
     * Starts with only the number and no key, so until loadQQGroupInfo replaces it a tap on the QQ
     * entry copies the number.
     */
    private QQGroupInfo mQQGroupInfo;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClipService = new ClipboardUtil(getContext());
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getActivity());
        mHaveQQ = mTencent.isSupportSSOLogin(getActivity());
        mQQStr = mHaveQQ ? "一键加入我们的Q群" : "加入我们的Q群";
        mWCharStr = getString(R.string.wei_char);
        mQQGroupInfo = new QQGroupInfo();
        mQQGroupInfo.setQq(QQ);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.feedback_layout, container, false);
    }

    @Override
    protected void onViewCreated(View view) {
        // Shows the default group first so the entry has text before the network answer arrives.
        updateView(mQQGroupInfo);
        loadQQGroupInfo();
        loadAdminEntryUrl();
        String wcharTip = String.format("%s：%s", mWCharStr, WCHAR);
        mFeedWChar.setText(wcharTip);
        // The state is set before the listener is attached, so initializing the switch does not
        // call changeHttpDNS or show the restart toast.
        mHttpDnsSwitch.setChecked(BookApplication.isOpenHttpDNS);
        mHttpDnsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BookApplication.getInstance().changeHttpDNS(isChecked);

                // The toast asks the user to close and reopen the app for the HTTP DNS change to
                // take effect.
                showToast("请关闭绘本大王APP并再次打开，以使HTTP DNS的变化生效~", false);
            }
        });
    }

    private void loadQQGroupInfo() {

        showProgressDialog();

        new AsyncTask<Void, Exception, QQGroupInfo>() {
            @Override
            protected QQGroupInfo doInBackground(Void... params) {
                // Errors are only logged here, with no publishProgress, so a failed load silently
                // keeps the default group info.
                QQGroupInfo qqGroup = null;
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                try {
                    qqGroup = UserInfoApi.getQQGroup(userInfo);
                } catch (Exception e) {
                    logger.error("loadQQGroupInfo", e);
                }
                return qqGroup;
            }

            @Override
            protected void onPostExecute(QQGroupInfo qqGroupInfo) {
                dismissProgressDialog();
                if (qqGroupInfo != null) {
                    mQQGroupInfo = qqGroupInfo;
                    updateView(mQQGroupInfo);
                }
            }
        }.execute();
    }

    private void loadAdminEntryUrl() {
        new AsyncTask<Void, Exception, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String url = null;
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                try {
                    url = UserInfoApi.getAdminEntryUrl(userInfo);
                } catch (Exception e) {
                    logger.error("loadQQGroupInfo", e);
                }
                return url;
            }

            @Override
            protected void onPostExecute(String url) {
                if (url != null) {
                    // The URL is kept as the view's tag, where onAdminEntryClicked reads it.
                    mActivityEntry.setTag(url);
                    mActivityEntry.setVisibility(View.VISIBLE);
                } else {
                    mActivityEntry.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    private void updateView(QQGroupInfo qqGroupInfo) {
        // The one-tap label needs both QQ support and a group key; for example, with QQ installed
        // but a null key the plain label is used.
        mQQStr = mHaveQQ && qqGroupInfo.getKey() != null ? "一键加入我们的Q群" : "加入我们的Q群";
        String qqTip = String.format("%s：%s", mQQStr, qqGroupInfo.getQq());
        mFeedQQ.setText(qqTip);
    }

    @OnClick(R.id.back)
    public void onClickBack() {
        getActivity().onBackPressed();
    }

    @OnClick(R.id.feed_qq)
    public void onClickQQ() {
        // Copies the group number shown when there is no key or when the QQ link could not be opened.
        if (TextUtils.isEmpty(mQQGroupInfo.getKey()) || !joinQQGroup(mQQGroupInfo.getKey())) {
            mClipService.setClipboardText(mQQGroupInfo.getQq());
            String tip = "已复制QQ群号到剪贴板";
            showToast(tip);
        }
    }

    @OnClick(R.id.feed_wchar)
    public void onClickWChar() {
        mClipService.setClipboardText(WCHAR);
        String tip = getString(R.string.feedback_copy_tip_f, mWCharStr);
        showToast(tip);
    }


    /**
     * Holds the most recent upload task so onDestroy can cancel it; a new tap replaces the
     * reference.
     */
    private AsyncTask mTask;
    private PopupDialogTips mUploadTips;


    @OnClick(R.id.feedback_error_upload)
    public void onClickUpload() {
        // One dialog is reused across uploads and dismissed and dropped in onDestroy.
        if (mUploadTips == null) {
            mUploadTips = new PopupDialogTips(getContext());
        }
        mUploadTips.show(getString(R.string.uploading));
        UploadTask.UploadResultCallBack uploadCallBack = new UploadTask.UploadResultCallBack() {
            @Override
            public void onUploading(long total, long current) {
                // 此百分比是%
                int percent = (int) (current * 100.0F / total);
                // percent is current*100/total in float, truncated by the int cast; for example
                // current 512 of total 2048 gives 25.
                String progress = getString(R.string.uploading_f, percent);
                // Callbacks can arrive after pause or destroy, so progress is shown only while the
                // dialog is set and the fragment is resumed. The end of the upload dismisses it
                // whenever it is set.
                if (mUploadTips != null && isResumed()) {
                    mUploadTips.updateProgress(progress);
                }
            }

            @Override
            public void onSuccess() {
                // Checked because onDestroy nulls the dialog and a result can arrive after that.
                if (mUploadTips != null) {
                    mUploadTips.dismiss();
                }
                showToast(R.string.feedback_upload_success);
            }

            @Override
            public void onFailure(String error) {
                if (mUploadTips != null) {
                    mUploadTips.dismiss();
                }
                DialogManager.showOkDialog(getContext(), "上传失败", "请检查您的网络，或重试", R.string.dialog_ok, null);
            }
        };
        // execute returns the task itself, which is kept for cancelling.
        mTask = EventReportAPI.createUploadLogTask(uploadCallBack).execute();

    }


    @OnClick(R.id.feedback_activity_entry)
    public void onAdminEntryClicked(View v) {
        // The tag is null until loadAdminEntryUrl succeeds, and the entry is hidden when it fails.
        if (v == null || v.getTag() == null) {
            return;
        }
        BaseActivity activity = (BaseActivity) getActivity();
        String url = (String) v.getTag();
        activity.replaceFragmentStack(UrlWebFragment.getInstance(url));
    }

    @Override
    public void onDestroy() {
        // cancel(true) also allows the running upload thread to be interrupted.
        if (mTask != null) {
            mTask.cancel(true);
        }
        if (mUploadTips != null) {
            mUploadTips.dismiss();
        }
        mUploadTips = null;
        super.onDestroy();
    }

    /****************
     *
     * 发起添加群流程。
     *
     * @param key 由官网生成的key
     * @return 返回true表示呼起手Q成功，返回false表示呼起失败
     ******************/
    private boolean joinQQGroup(String key) {
        Intent intent = new Intent();
        // The key is appended to a fixed join link; any exception from the launch is caught and
        // reported as false, which makes onClickQQ copy the number instead.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            ((BaseActivity) getActivity()).startActivity(intent, false);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
