/*
 * Headless screen that starts the WeiXin bind flow and, on each resume, checks whether the user
 * ended up logged in. onInitData asks the host activity to start binding. onLoginConflict reports
 * a conflict straight away, or stores it in mOnLoginConflictedJson if the fragment is paused.
 * onResumeToCheckState reports a logged-in user first, then any stored conflict, and otherwise
 * backs out.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.data.LoginObservable;
import com.normeto.playbook.data.LoginObserver;
import com.normeto.playbook.model.UserInfo;

/**
 * 微信绑定登录
 */
public class WeiXinBindLoginFragment extends BaseFragment implements LoginObserver {

    private WeiXinLoginFragment.WeiXinLoginCallBack mCallBack;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement WeiXinLoginFragment.WeiXinLoginCallBack. Registering
        // here lets conflicts reach this fragment while binding is under way.
        mCallBack = (WeiXinLoginFragment.WeiXinLoginCallBack) getActivity();
        BookApplication.getInstance().getLoginObservable().registerObserver(this);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // An empty View is returned, so nothing is drawn.
        return new View(getContext());
    }

    @Override
    public void onResumeToCheckState() {
        super.onResumeToCheckState();
        dismissProgressDialog();

        UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
        if (userInfo != null && userInfo.isLogged()) {
            mCallBack.onWeiXinLogged(userInfo); // 用户已经登录
        } else if (mOnLoginConflictedJson != null) {
            // A conflict that came while WeChat was in front is shown now, once.
            mCallBack.onWeChatConflict(mOnLoginConflictedJson, false);
            mOnLoginConflictedJson = null;
        } else {
            getActivity().onBackPressed(); // 未登录，退出界面
        }
    }

    @Override
    protected void onInitData(View view) {
        super.onInitData(view);
        mCallBack.onBindWChatClicked(); // 调起微信进行绑定流程
    }

    @Override
    public void onDestroy() {
        // peekLoginObservable is null-checked, so unregistering is skipped when it returns null.
        LoginObservable loginObservable = BookApplication.getInstance().peekLoginObservable();
        if (loginObservable != null) {
            loginObservable.unregisterObserver(this);
        }
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Holds at most one pending conflict. A later conflict while paused overwrites it, and the
     * resume check clears it after reporting.
     */
    private String mOnLoginConflictedJson;

    @Override
    public void onLoginConflict(String conflictedJson) {
        // While paused the screen can't change, so the conflict waits for the resume check.
        if (isResumed()) {
            mCallBack.onWeChatConflict(conflictedJson, false);
        } else {
            mOnLoginConflictedJson = conflictedJson;
        }
    }

    @Override
    public void onLoginOk(UserInfo userInfo) {
    }
}
