/*
 * Shows the local user's profile: avatar, nickname, book count, read count, reading minutes, days
 * since account creation and an unread-reply badge. It opens account screens or hands actions to
 * the hosting activity, which must implement WeiXinUserCallBack. On attach it reads the cached
 * user and registers with the user manager for change notifications. After the view is created it
 * draws the cached user and asks the activity for a fresh profile, which is announced through the
 * manager. Changes that arrive while the fragment is not resumed are kept in mUserInfo and drawn
 * in onResume, where a pending reload flag also requests another refresh.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.content.Intent;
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
import com.normeto.playbook.data.IUserManager;
import com.normeto.playbook.model.UpdateObserver;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.activity.UserActivity;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.CircleTransform;
import com.normeto.playbook.util.DialogManager;
import com.normeto.playbook.util.ViewUtil;

public class WeiXinUserFragment extends BaseFragment implements UpdateObserver<String,UserInfo> {
    private WeiXinUserCallBack mCallBack;
    @InjectView(R.id.user_nickname)
    protected TextView mNickName;
    @InjectView(R.id.user_image)
    protected ImageView mImage;
    @InjectView(R.id.user_books)
    protected TextView mBooks;
    @InjectView(R.id.user_read_num)
    protected TextView mReadNum;
    @InjectView(R.id.user_read_day)
    protected TextView mReadDays;
    @InjectView(R.id.user_read_time)
    protected TextView mReadTimes;
    @InjectView(R.id.message_count)
    protected TextView mMessageCount;
    @InjectView(R.id.exchange_count)
    protected View mExchangeCount;

    @InjectView(R.id.my_class_layout)
    protected View mClassLayout;

    protected IUserManager mUserManager;
    protected UserInfo mUserInfo;
    /**
     * Set when the reply count may be stale: after opening messages while replies are unread, or
     * when a notification brings a different reply count. onResume consumes it once to fetch the
     * profile again.
     */
    private boolean isNeedReloaded;
    /**
     * True when onDataChanged stored a user while the fragment was not resumed. onResume then
     * redraws from mUserInfo and clears the flag.
     */
    private boolean isChanged;
    /**
     * Ensures the exchange-tip deletion request is sent at most once per fragment instance,
     * however many times the card is opened. It is written on the background thread of the card
     * task.
     */
    private boolean isDeleteTips;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement
        // WeiXinUserCallBack. Every later mCallBack call relies on this cast having succeeded.
        mCallBack = (WeiXinUserCallBack) getActivity();
        mUserManager = BookApplication.getInstance().getUserManager();
        mUserInfo = mUserManager.getLocalUser();
        // Paired with unRegisterOnUserChanged in onDestroy. Notifications that arrive before the
        // view exists go through the not-resumed branch of onDataChanged, which touches no views.
        mUserManager.registerOnUserChanged(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.weixin_user_layout, container, false);
    }

    @Override
    public void onViewCreated(View view) {
        // Read again because the manager's local user may have changed between onAttach and view
        // creation.
        mUserInfo = mUserManager.getLocalUser();

        // The refresh result is not drawn here. It is announced through the user manager and drawn
        // by whichever path onDataChanged takes.
        loadUserInfo();

        if (mUserInfo != null)
            updateInfo(mUserInfo);
    }

    private void loadUserInfo() {
        mCallBack.updateUserProfile(new CallBack<UserInfo>() {
            @Override
            public void doCallBack(UserInfo userInfo) {
                mUserInfo = userInfo;
                mUserManager.notifyUserChanged("WeiXinUserFragment");
            }
        });
    }

    @Override
    public void onDestroy() {
        mUserManager.unRegisterOnUserChanged(this);
        super.onDestroy();
    }

    private void updateHeadImage(UserInfo userInfo) {
        final String imageUrl = userInfo.getHeadImgUrl();
        ViewUtil.loadImage(getContext(), imageUrl)
                .placeholder(R.drawable.img_user_head)
                .transform(new CircleTransform())
                .into(mImage);
    }

    public void updateInfo(UserInfo userInfo) {
        // A null user leaves the current display and mUserInfo unchanged.
        if (userInfo == null) return;
        mUserInfo = userInfo;
        updateHeadImage(userInfo);
        String nickName = userInfo.getNickName();
        if (!TextUtils.isEmpty(nickName)) mNickName.setText(nickName);
        mClassLayout.setVisibility(userInfo.getMyClass() != null ? View.VISIBLE : View.GONE);
        mBooks.setText(String.format("%d", userInfo.getBookNum()));
        mReadNum.setText(String.format("%d", userInfo.getReadNum()));
        // Integer division by 60 truncates, so a reading time of 150 shows as 2.
        int minutes = userInfo.getReadTime() / 60;
        mReadTimes.setText(String.format("%d", minutes));
        // mUserInfo was set to userInfo just above, so both refer to the same user. The current
        // epoch time in seconds minus getCreatedAt is divided by 86400 and truncated. For example,
        // 200000 seconds gives 2.
        int days = ((int) (System.currentTimeMillis() / 1000) - mUserInfo.getCreatedAt()) / 3600 / 24;
        // The shown value never drops below 1, so an account created today, or a zero or negative
        // difference, reads 1 rather than 0.
        mReadDays.setText(String.format("%d", days > 0 ? days : 1));
        if (userInfo.getReplyCount() > 0) {
            mMessageCount.setVisibility(View.VISIBLE);
            mMessageCount.setText(String.format("%d", userInfo.getReplyCount()));
        } else {
            mMessageCount.setVisibility(View.GONE);
        }

        // The host activity is asked on every redraw, so the exchange marker follows its current
        // answer rather than a stored value.
        boolean isShow = mCallBack.hasFriendCard();
        if (isShow) {
            mExchangeCount.setVisibility(View.VISIBLE);
        } else {
            mExchangeCount.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.user_layout)
    public void onUserLayoutClicked() {
        Intent intent = new Intent(getContext(), UserActivity.class);
        // A logged-in user opens UserActivity with the header-setting extra. Anyone else gets the
        // plain screen with a slide-in from the bottom.
        if (mUserInfo != null && mUserInfo.isLogged()) {
            intent.putExtra("start_header_setting", true);
            getActivity().startActivity(intent);
        } else {
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_bottom_in, R.anim.stay);
        }
    }

    @OnClick(R.id.message)
    public void onMessageClicked() {
        if (mUserInfo != null && mUserInfo.isLogged()) {
            Intent intent = new Intent(getContext(), UserActivity.class);
            intent.putExtra("start_comment_web", true);
            getActivity().startActivity(intent);
            // Having read the replies, the badge would be stale, so the profile is fetched again
            // when this fragment resumes.
            if (mUserInfo.getReplyCount() > 0) isNeedReloaded = true;
        } else {
            // The prompt asks the user to bind an account first. Only the confirm button carries
            // an action, which is requestLogin.
            DialogManager.showOkCancelDialog(getContext(),
                    null, "查看留言和回复需要先绑定帐号哦！", "绑定", "取消",
                    new Runnable() {
                        @Override
                        public void run() {
                            requestLogin();
                        }
                    }, null);
        }
    }

    private void requestLogin() {
        Intent intent = new Intent(getContext(), UserActivity.class);
        intent.putExtra("finish_direct", true);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_bottom_in, R.anim.stay);
    }

    @OnClick(R.id.history)
    public void onHistoryClicked() {
        mCallBack.onHistoryClicked();
    }

    @OnClick(R.id.purchase)
    public void onPurchaseRecordClicked() {
        if (mUserInfo != null && mUserInfo.isLogged())
            mCallBack.onPurchaseRecordClicked();
        else
            requestLogin();
    }

    @OnClick(R.id.card)
    public void onFriendCardClicked() {
        if (mUserInfo != null && mUserInfo.isLogged()) {
            showProgressDialog();
            // A progress dialog is shown first and is dismissed in onPostExecute whether or not a
            // URL came back. The network calls run in doInBackground.
            new AsyncTask<Void, Exception, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                    String url = null;
                    try {
                        // hasFriendCard is called on the background thread here, unlike in
                        // updateInfo.
                        boolean isShow = mCallBack.hasFriendCard();
                        // isDeleteTips is set before the request. If deleteExchangeTip throws, the
                        // deletion is never retried, getCardUrl is skipped and url stays null.
                        if (isShow && !isDeleteTips) {
                            isDeleteTips = true;
                            UserInfoApi.deleteExchangeTip(userInfo);
                        }
                        url = UserInfoApi.getCardUrl(userInfo);
                    } catch (Exception e) {
                        // The exception travels to the main thread via publishProgress so
                        // filterException can handle it there. onPostExecute then receives null
                        // and only dismisses the dialog.
                        publishProgress(e);
                    }

                    return url;
                }

                @Override
                protected void onProgressUpdate(Exception... values) {
                    filterException(values[0], null);
                }

                @Override
                protected void onPostExecute(String url) {
                    dismissProgressDialog();
                    if (url != null) {
                        mCallBack.onFriendCardClicked(url);
                        // The exchange marker is hidden locally once the card opens, without
                        // waiting for a profile refresh.
                        mExchangeCount.setVisibility(View.GONE);
                    }
                }
            }.execute();
        } else {
            requestLogin();
        }
    }

    @OnClick(R.id.safe)
    public void onSafeClicked() {
        Intent intent = new Intent(getContext(), UserActivity.class);
        intent.putExtra("start_safe_account", true);
        getActivity().startActivity(intent);
    }

    @OnClick(R.id.feedback)
    public void onFeedBackClicked() {
        Intent intent = new Intent(getContext(), UserActivity.class);
        intent.putExtra("start_feedback", true);
        getActivity().startActivity(intent);
    }

    @OnClick(R.id.my_class_layout)
    public void onMyClassClicked() {
        // Reuses the card callback, passing the class value as the URL. The row is visible only
        // when getMyClass is non-null.
        mCallBack.onFriendCardClicked(mUserInfo.getMyClass());
    }

    @Override
    public void onDataChanged(String s, UserInfo userInfo) {
        // The flag is recomputed on every notification, so an unchanged reply count clears a
        // reload that onMessageClicked requested. Example: a held user with 3 replies and a new
        // one with 0 gives true.
        isNeedReloaded = userInfo != null && mUserInfo != null && userInfo.getReplyCount() != mUserInfo.getReplyCount();
        // Views are drawn only while resumed. Otherwise the user is stored and drawn on the next
        // onResume.
        if (isResumed())
            updateInfo(userInfo);
        else {
            mUserInfo = userInfo;
            isChanged = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored user is drawn first. A reload's result comes back later through
        // onDataChanged.
        if (isChanged) {
            updateInfo(mUserInfo);
            isChanged = false;
        }

        if (isNeedReloaded) {
            loadUserInfo();
            isNeedReloaded = false;
        }
    }

    public interface WeiXinUserCallBack {
        void onFriendCardClicked(String url);

        void updateUserProfile(CallBack<UserInfo> callBack);

        void onPurchaseRecordClicked();

        void onHistoryClicked();

        boolean hasFriendCard();
    }
}
