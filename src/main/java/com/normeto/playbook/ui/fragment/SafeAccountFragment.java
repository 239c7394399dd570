/*
 * Shows, for the locally stored user, whether WeChat and a phone number are bound, and forwards
 * taps to the hosting activity through SafeAccountCallBack. The fragment registers as a login
 * observer in onAttach and unregisters in onDestroy, and login results arrive through onLoginOk
 * and onLoginConflict. A conflict that arrives while the fragment is not resumed is parked in
 * mOnLoginConflictedJson and handed over by onResumeToCheckState. Otherwise that method re-reads
 * the user and redraws both rows. A row that is already bound is disabled so it can't be tapped
 * again.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.data.LoginObservable;
import com.normeto.playbook.data.LoginObserver;
import com.normeto.playbook.model.ImageItem;
import com.normeto.playbook.model.OperationItem;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.DialogManager;

import java.util.ArrayList;

public class SafeAccountFragment extends BaseFragment implements LoginObserver {

    /**
     * Filled by ButterKnife from the inflated layout, so the state methods below can run only once
     * views exist.
     */
    @InjectView(R.id.bind_wechat)
    View mBindWChat;
    @InjectView(R.id.bind_wechat_icon)
    ImageView mWChatIcon;
    @InjectView(R.id.bind_wechat_tip)
    TextView mWChatTip;
    @InjectView(R.id.bind_wechat_state)
    TextView mWChatState;

    @InjectView(R.id.bind_phone)
    View mBindPhone;
    @InjectView(R.id.bind_phone_icon)
    ImageView mPhoneIcon;
    @InjectView(R.id.bind_phone_tip)
    TextView mPhoneTip;
    @InjectView(R.id.bind_phone_state)
    TextView mPhoneState;

    /**
     * Cast from the host activity in onAttach; an activity that does not implement
     * SafeAccountCallBack makes attaching throw ClassCastException.
     */
    private SafeAccountCallBack mCallBack;
    /**
     * A non-null value means one conflict is still waiting to be delivered; it is cleared right
     * after hand-off, so it goes out only once.
     */
    private String mOnLoginConflictedJson;//onResume to check conflict data

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallBack = (SafeAccountCallBack) getActivity();
        // Paired with the unregister in onDestroy, so login results reach this fragment for its
        // whole attached life.
        BookApplication.getInstance().getLoginObservable().registerObserver(this);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.safe_account_layout, container, false);
    }

    @Override
    protected void onInitData(View view) {
        super.onInitData(view);
        // Runs after the views are bound, because updateUserState writes straight into them.
        updateUserState();
    }

    /**
     * Each channel is decided on its own, and a null local user shows both as unbound. For
     * example, a user with only a phone gets an enabled WeChat row with an arrow, and a disabled
     * phone row showing the number.
     */
    private void updateUserState() {
        UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
        if (userInfo != null && userInfo.isLoggedWX()) {
            activityWChatState();
        } else {
            normalWChatState();
        }

        if (userInfo != null && userInfo.isLoggedPhone()) {
            activityPhoneState(userInfo.getPhone());
        } else {
            normalPhoneState();
        }
    }


    private void normalWChatState() {
        mWChatIcon.setImageResource(R.drawable.ic_list_wechat_normal);
        mWChatTip.setText("绑定微信");
        mWChatState.setText("未绑定");

        // The right-side arrow marks the row as tappable, and the bound states pass 0 everywhere
        // to remove it.
        mWChatState.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow, 0);
        mBindWChat.setEnabled(true);
    }


    private void activityWChatState() {
        mWChatIcon.setImageResource(R.drawable.ic_list_wechat_active);
        mWChatTip.setText("已绑定");
        mWChatState.setText("微信");

        mWChatState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Disabling the row stops clicks, so an already bound WeChat can't start another bind from
        // here.
        mBindWChat.setEnabled(false);
    }

    private void normalPhoneState() {
        mPhoneIcon.setImageResource(R.drawable.ic_list_phone_normal);
        mPhoneTip.setText("绑定手机号");
        mPhoneState.setText("未绑定");

        mPhoneState.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow, 0);
        mBindPhone.setEnabled(true);
    }

    /**
     * The number is displayed exactly as getPhone returns it, with no formatting.
     */
    private void activityPhoneState(String phone) {
        mPhoneIcon.setImageResource(R.drawable.ic_list_phone_active);
        mPhoneTip.setText("已绑定");
        mPhoneState.setText(phone);

        mPhoneState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        mBindPhone.setEnabled(false);
    }

    @OnClick(R.id.bind_wechat)
    public void onWChatClicked() {
        mCallBack.onBindWChatClicked();

    }

    /**
     * Either delivers a parked conflict to the activity, or refreshes both rows, never both. In
     * the conflict case the rows keep their old state.
     */
    @Override
    public void onResumeToCheckState() {
        super.onResumeToCheckState();
        dismissProgressDialog();
        if (mOnLoginConflictedJson != null) {
            mCallBack.onWeChatConflict(mOnLoginConflictedJson, false);
            mOnLoginConflictedJson = null;
        } else {
            updateUserState();
        }
    }

    @Override
    public void onDestroy() {
        // Uses peek with a null check rather than the getter, so destroying the fragment never
        // depends on an observable being present.
        LoginObservable observable = BookApplication.getInstance().peekLoginObservable();
        if (observable != null) {
            observable.unregisterObserver(this);
        }
        dismissProgressDialog();
        super.onDestroy();
    }

    @OnClick(R.id.bind_phone)
    public void onPhoneClicked() {
        mCallBack.onBindPhoneClicked();
    }

    @OnClick(R.id.change_account)
    public void onChangeAccountClicked() {
        // Builds the two options of a bottom choice dialog, one for WeChat and one for phone; each
        // item's click only forwards to the matching callback method.
        ArrayList<ImageItem> items = new ArrayList<>();
        ImageItem imageItem = new ImageItem();
        imageItem.setImageRes(R.drawable.ic_login_wechat_big);
        imageItem.setClicked(new OperationItem.OnOperationItemClickListener() {
            @Override
            public void onItemClicked(OperationItem item) {
                mCallBack.onChangeWeChat();
            }
        });
        imageItem.setText("微信");
        items.add(imageItem);
        imageItem = new ImageItem();
        imageItem.setImageRes(R.drawable.ic_login_phone_big);
        imageItem.setClicked(new OperationItem.OnOperationItemClickListener() {
            @Override
            public void onItemClicked(OperationItem item) {
                mCallBack.onChangePhone();
            }
        });
        imageItem.setText("手机号");
        items.add(imageItem);
        DialogManager.showBottomChoiceDialog(getContext(), R.layout.login_choice_dialog, items);

    }

    @OnClick(R.id.back)
    public void onBack() {
        getActivity().onBackPressed();
    }

    @Override
    public void onLoginConflict(String conflictedJson) {

        dismissProgressDialog();
        // When the fragment is not resumed, only the latest conflict is kept, so a second one
        // before resume overwrites the first.
        if (isResumed()) {
            mCallBack.onWeChatConflict(conflictedJson, false);
        } else {
            mOnLoginConflictedJson = conflictedJson;
        }
    }

    @Override
    public void onLoginOk(UserInfo userInfo) {
        dismissProgressDialog();
        showToast("绑定成功");
        // Re-reading the user after a successful bind disables whichever row has just become
        // bound.
        updateUserState();
    }

    /**
     * onBindWChatClicked, onBindPhoneClicked and onWeChatConflict, called on mCallBack above, are
     * inherited from WeiXinLoginCallBack; this interface adds only the two change-account actions.
     */
    public interface SafeAccountCallBack extends WeiXinLoginFragment.WeiXinLoginCallBack {
        void onChangePhone();

        void onChangeWeChat();
    }
}
