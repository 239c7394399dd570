/*
 * A login screen that hands every action to its host activity, which must implement
 * WeiXinLoginCallBack. The fragment registers with the application's login observable on attach
 * and unregisters on destroy. A login conflict reported while the fragment is not resumed is kept
 * in mOnLoginConflictedJson. It is passed on at the next onResumeToCheckState, but only if no
 * logged-in local user is found there; when one is found, onWeiXinLogged is reported instead and
 * the kept conflict is left in place.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.data.LoginObservable;
import com.normeto.playbook.data.LoginObserver;
import com.normeto.playbook.model.UserInfo;

public class WeiXinLoginFragment extends BaseFragment implements LoginObserver {

    private WeiXinLoginCallBack mCallBack;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement
        // WeiXinLoginCallBack.
        mCallBack = (WeiXinLoginCallBack) getActivity();
        BookApplication.getInstance().getLoginObservable().registerObserver(this);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.weixin_login_layout, container, false);
    }

    @Override
    public void onResumeToCheckState() {
        super.onResumeToCheckState();
        // Any progress dialog is closed on each resume before the login state is checked.
        dismissProgressDialog();

        UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
        if(userInfo != null && userInfo.isLogged()) {
            mCallBack.onWeiXinLogged(userInfo);
        }else{
            if(mOnLoginConflictedJson != null){
                mCallBack.onWeChatConflict(mOnLoginConflictedJson, false);
                // Cleared after it is delivered, so each stored conflict reaches the activity
                // once.
                mOnLoginConflictedJson = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The observable may be absent at this point, so it is checked for null before
        // unregistering.
        LoginObservable loginObservable = BookApplication.getInstance().peekLoginObservable();
        if(loginObservable != null){
            loginObservable.unregisterObserver(this);
        }
        dismissProgressDialog();
        super.onDestroy();
    }

    @OnClick(R.id.close)
    public void onCloseClicked(){
        getActivity().finish();
    }

    @OnClick(R.id.bind_wechat)
    public void onBindWChatClicked(){
        mCallBack.onBindWChatClicked();
    }

    @OnClick(R.id.bind_phone)
    public void onPhoneBindClicked(){
        mCallBack.onBindPhoneClicked();
    }

    @Override
    public void onLoginOk(UserInfo userInfo) {

    }

    /**
     * Holds the JSON of a conflict that arrived while the fragment was not resumed. It is null
     * when no conflict is waiting.
     */
    private String mOnLoginConflictedJson;

    @Override
    public void onLoginConflict(String json) {
        // The conflict is sent at once only while resumed; otherwise it waits for
        // onResumeToCheckState. The false argument is the isForce flag of onWeChatConflict.
        if(isResumed()){
            mCallBack.onWeChatConflict(json, false);
        }else{
            mOnLoginConflictedJson = json;
        }
    }

    /**
     * Must be implemented by any activity that hosts this fragment, since onAttach casts the
     * activity to this type.
     */
    public interface WeiXinLoginCallBack {
        void onBindWChatClicked();
        void onBindPhoneClicked();
        void onWeiXinLogged(UserInfo userInfo);
        void onWeChatConflict(String json, boolean isForce);
    }
}
