/*
 * User settings screen showing the local user's avatar and nickname, with rows to change each.
 * Avatar changes are handed to the host activity through UserSettingCallBack. A name change goes
 * through a dialog, then an AsyncTask that sends the new name and synchronously refreshes the
 * local user. On success the task updates the label and notifies listeners.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.CircleTransform;
import com.normeto.playbook.util.DialogManager;
import com.normeto.playbook.util.ViewUtil;

/**
 * 用户设置界面
 */
public class UserSettingFragment extends BaseFragment {
    @InjectView(R.id.head_image)
    ImageView mHeadImage;
    @InjectView(R.id.user_name)
    TextView mUserName;

    private UserSettingCallBack mCallBack;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement UserSettingCallBack, or the cast throws when attaching.
        mCallBack = (UserSettingCallBack) getActivity();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.user_setting_layout, container, false);
    }

    @Override
    protected void onViewCreated(View view) {
        // Relies on a local user being present. Its head image loads with a small user placeholder
        // and is cropped round by CircleTransform.
        UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
        ViewUtil.loadImage(getContext(), userInfo.getHeadImgUrl())
                .placeholder(R.drawable.ic_user_small)
                .transform(new CircleTransform())
                .into(mHeadImage);
        mUserName.setText(userInfo.getNickName());
    }

    @OnClick(R.id.back)
    public void onBackClicked() {
        // Back finishes the whole host activity rather than popping a fragment.
        getActivity().finish();
    }

    @OnClick(R.id.head_layout)
    public void onHeadLayoutClicked() {
        mCallBack.showChangeHeadImage();
    }

    @OnClick(R.id.name_layout)
    public void onNameLayoutClicked() {
        UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
        // Seeds the dialog with the current nickname. The callback drops null or empty input, so
        // only a non-empty name starts an update.
        DialogManager.showChangeNameDialog(getContext(), "名称", userInfo.getNickName(),
                new CallBack<String>() {
                    @Override
                    public void doCallBack(String value) {
                        if (!TextUtils.isEmpty(value)) {
                            commitChangeUserName(value);
                        }
                    }
                }, null);
    }

    private void commitChangeUserName(String userName) {
        showProgressDialog();
        new AsyncTask<String, Exception, UserInfo>() {
            @Override
            protected UserInfo doInBackground(String... params) {
                UserInfo localUser = BookApplication.getInstance().getUserManager().getLocalUser();
                UserInfo userInfo = null;
                try {
                    // The user is re-read only when the update reports success. A false result or
                    // an exception leaves userInfo null, so onPostExecute changes nothing.
                    if (UserInfoApi.updateUserInfo(localUser, params[0], null)) {
                        userInfo = BookApplication.getInstance().getUserManager().updateUserInfoSync();
                    }
                } catch (Exception e) {
                    // filterException receives the exception on the UI thread with no follow-up
                    // action.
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
                    mUserName.setText(userInfo.getNickName());
                    // Other screens learn of the new name through this notification, keyed
                    // userName.
                    BookApplication.getInstance().getUserManager().notifyUserChanged("userName");
                }
            }
        }.execute(userName);
    }

    public interface UserSettingCallBack {
        void showChangeHeadImage();
    }
}
