/*
 * Hosts the personal-center screens in one activity. On a fresh start it reads boolean extras from
 * the launching intent to pick a single first fragment, and falls back to the WeChat login
 * fragment when none is set. It then acts as the callback target for the fragments it shows. Login
 * and bind callbacks set an OK result carrying REQUEST_LOGIN_OK, then either close or move on to
 * MainActivity. The device callbacks share mDeviceList and mCurrSession, so onDeviceItemClicked
 * must run before DeviceInfoFragment asks for the current session. Device loading and logout run
 * in AsyncTasks that report exceptions through progress updates and skip their success path on
 * failure.
 */
package com.normeto.playbook.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.MultiDeviceApi;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.data.IUserManager;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.DeviceSession;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.fragment.AdsBannerWebFragment;
import com.normeto.playbook.ui.fragment.CommentWebFragment;
import com.normeto.playbook.ui.fragment.ConfirmFragment;
import com.normeto.playbook.ui.fragment.DeviceInfoFragment;
import com.normeto.playbook.ui.fragment.FeedBackFragment;
import com.normeto.playbook.ui.fragment.HistoryWebFragment;
import com.normeto.playbook.ui.fragment.JoinSuccessFragment;
import com.normeto.playbook.ui.fragment.LoginQRCodeFragment;
import com.normeto.playbook.ui.fragment.OffLineBookFragment;
import com.normeto.playbook.ui.fragment.PhoneBindFragment;
import com.normeto.playbook.ui.fragment.PurchaseRecordWebFragment;
import com.normeto.playbook.ui.fragment.SafeAccountFragment;
import com.normeto.playbook.ui.fragment.SettingFragment;
import com.normeto.playbook.ui.fragment.StoreHeadImageFragment;
import com.normeto.playbook.ui.fragment.UserSettingFragment;
import com.normeto.playbook.ui.fragment.WeiXinBindLoginFragment;
import com.normeto.playbook.ui.fragment.WeiXinLoginFragment;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.DialogManager;
import com.normeto.playbook.wxapi.WXEntryActivity;

import java.util.List;

/**
 * <p/>
 * 功能描述: 个人中心界面 </br>
 * <br/>
 */
public class UserActivity extends BaseActivity
        implements SafeAccountFragment.SafeAccountCallBack,
        PhoneBindFragment.PhoneBindCallBack,
        LoginQRCodeFragment.LoginQRCallBack,
        SettingFragment.SettingCallBack,
        DeviceInfoFragment.DeviceInfoCallBack,
        JoinSuccessFragment.ShowBooksCallBack,
        UserSettingFragment.UserSettingCallBack,
        HistoryWebFragment.HistoryWebCallBack {

    /**
     * Request code for the PlayActivity launch; onActivityResult matches on it to pass a GO_RECORD
     * result back up.
     */
    private static final int PLAY_REQUEST_CODE = 1;
    /**
     * Extra key holding the URL given to AdsBannerWebFragment when START_ADS_BANNER is set; the
     * START_ keys are boolean flags read in onCreate.
     */
    public static final String ADS_BANNER_URL = "ads_banner_url";
    public static final String START_FEEDBACK = "start_feedback";
    public static final String START_PURCHASE_WEB = "start_purchase_web";
    public static final String START_COMMENT_WEB = "start_comment_web";
    public static final String START_SETTING = "start_setting";
    /**
     * Extra key set to true in the OK result by createRequestOk, so the caller can tell that a
     * login or bind finished.
     */
    public static final String REQUEST_LOGIN_OK = "request_login_ok";
    public static final String START_HEADER_SETTING = "start_header_setting";
    public static final String START_OFFLINE_BOOKS = "start_offline_books";
    public static final String START_HISTORY = "start_history";
    public static final String START_ADS_BANNER = "start_ads_banner";
    /**
     * When this extra is true, onSessionLogged closes this activity instead of opening
     * MainActivity.
     */
    public static final String FINISH_DIRECT = "finish_direct";
    public static final String START_SAFE_ACCOUNT = "start_safe_account";
    public static final String START_BIND_WX = "start_bind_wx";
    public static final String START_BIND_PHONE = "start_bind_phone";

    /**
     * Same list object that was passed to the loadDeviceList callback, so removals in
     * onRemoveSession are seen by whoever holds it; stays null until a load succeeds.
     */
    private List<DeviceSession> mDeviceList;
    /**
     * Session picked in the settings list, returned later by getCurrentSession.
     */
    private DeviceSession mCurrSession;

    /**
     * True only when the default login fragment was the entry point; it selects the slide-down
     * finish animation in doFinishAnimate and is cleared once a session logs in.
     */
    private boolean isDoLogin;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragments are chosen only on first creation; on a restore the fragment manager brings
        // back the saved fragments, so adding one again would duplicate it.
        if (savedInstanceState == null) {
            // Flags are checked in this fixed order and only the first true one counts; for
            // example, an intent with both START_SETTING and START_HISTORY opens SettingFragment.
            if (getIntent().getBooleanExtra(START_FEEDBACK, false)) {
                startFragment(FeedBackFragment.class);
            }
            else if (getIntent().getBooleanExtra(START_SETTING, false)) {
                startFragment(SettingFragment.class);
            }
            else if (getIntent().getBooleanExtra(START_HEADER_SETTING, false)) {
                startFragment(UserSettingFragment.class);
            }
            else if (getIntent().getBooleanExtra(START_HISTORY, false)) {
                startFragment(HistoryWebFragment.class);
            }
            else if (getIntent().getBooleanExtra(START_OFFLINE_BOOKS, false)) {
                startFragment(OffLineBookFragment.class);
            }
            else if (getIntent().getBooleanExtra(START_COMMENT_WEB, false)) {
                startFragment(CommentWebFragment.class);
            }
            else if (getIntent().getBooleanExtra(START_PURCHASE_WEB, false)) {
                startFragment(PurchaseRecordWebFragment.class);
            }
            else if (getIntent().getBooleanExtra(START_SAFE_ACCOUNT, false)) {
                startFragment(SafeAccountFragment.class);
            }
            else if (getIntent().getBooleanExtra(START_BIND_WX, false)) {
                startFragment(WeiXinBindLoginFragment.class);
            }
            else if (getIntent().getBooleanExtra(START_BIND_PHONE, false)) {
                startFragment(PhoneBindFragment.class);
            }
            else if (getIntent().getBooleanExtra(START_ADS_BANNER, false)) {
                // Null when the extra is absent; it is passed on unchanged.
                String url = getIntent().getStringExtra(ADS_BANNER_URL);
                startFragment(AdsBannerWebFragment.getInstance(url));
            }
            else {
                // No known flag set means the activity was opened to log in.
                startFragment(WeiXinLoginFragment.class);
                isDoLogin = true;
            }
        }
    }

    /**
     * 微信登录回调接口
     */
    @Override public void onBindWChatClicked() {
        // Shows a progress dialog, then hands the WeChat login to WXEntryActivity with
        // requestLogin set; onChangeWeChat sends the same intent plus change_wechat.
        showProgressDialog();
        Intent intent = new Intent(UserActivity.this, WXEntryActivity.class);
        intent.putExtra("requestLogin", true);
        startActivity(intent, false);
    }

    @Override public void onWeiXinLogged(UserInfo userInfo) {
        onSessionLogged(userInfo);
    }

    /**
     * Shows a ConfirmFragment built from the conflict JSON; addStack decides whether it goes on
     * the back stack. The second getInstance argument is false here and true in
     * onPhoneNumberConflict.
     */
    @Override public void onWeChatConflict(String json, boolean addStack) {
        if (addStack) {
            replaceFragmentStack(ConfirmFragment.getInstance(json, false));
        }
        else {
            replaceFragment(ConfirmFragment.getInstance(json, false), false);
        }
    }

    @Override public void onPhoneNumberConflict(String json) {
        replaceFragment(ConfirmFragment.getInstance(json, true), true);
    }

    /**
     * Common end of a successful bind or login: clears isDoLogin, records the OK result, then
     * closes with the slide-down animation when FINISH_DIRECT is set, or opens MainActivity
     * through showBookFragment.
     */
    @Override public void onSessionLogged(UserInfo userInfo) {
        isDoLogin = false;
        showToast("绑定成功");
        // The result has to be set before finishing, or the caller would not receive it.
        createRequestOk();
        boolean finishDirect = getIntent().getBooleanExtra(FINISH_DIRECT, false);
        if (finishDirect) {
            finish(false);
            overridePendingTransition(R.anim.fade_in, R.anim.push_bottom_out);
        }
        else {
            showBookFragment();
        }
    }

    /**
     * Builds the OK result shared by onSessionLogged and onLoginOk; a later setResult, such as the
     * GO_RECORD one in onActivityResult, replaces it.
     */
    private void createRequestOk() {
        Intent intent = new Intent();
        intent.putExtra(REQUEST_LOGIN_OK, true);
        setResult(RESULT_OK, intent);
    }

    /**
     * While the login flow is the entry point, the screen closes with the slide-down pair instead
     * of the base animation.
     */
    @Override protected void doFinishAnimate() {
        if (isDoLogin) {
            overridePendingTransition(R.anim.fade_in, R.anim.push_bottom_out);
        }
        else {
            super.doFinishAnimate();
        }
    }

    /**
     * Looks the login fragment up with its class name as tag. If it is found, the activity
     * finishes with the OK result; otherwise it only goes back one step.
     */
    @Override public void onLoginOk(UserInfo userInfo) {
        createRequestOk();
        if (getSupportFragmentManager().findFragmentByTag(WeiXinLoginFragment.class.getName()) != null) {
            finish();
        }
        else {
            onBackPressed();
        }
    }

    /**
     * SafeAccountFragment 回调接口
     */
    @Override public void onBindPhoneClicked() {
        // Pushed on the back stack so Back returns to the account screen; onChangePhone opens the
        // same fragment built with getInstance(true).
        replaceFragmentStack(PhoneBindFragment.class);
    }

    @Override public void onChangeWeChat() {
        showProgressDialog();
        Intent intent = new Intent(UserActivity.this, WXEntryActivity.class);
        intent.putExtra("requestLogin", true);
        intent.putExtra("change_wechat", true);
        startActivity(intent, false);
    }

    @Override public void onChangePhone() {
        replaceFragmentStack(PhoneBindFragment.getInstance(true));
    }

    /**
     *  SettingFragment 回调接口
     */
    @Override public void onDeviceItemClicked(DeviceSession session) {
        // Must be stored before DeviceInfoFragment is shown, since that fragment reads it back
        // through getCurrentSession.
        mCurrSession = session;
        replaceFragmentStack(DeviceInfoFragment.class);
    }

    /**
     * Loads the sessions off the main thread. The callback gets the list only on success; on
     * failure the error goes to filterException with a Back action and the callback is never
     * called.
     */
    @Override public void loadDeviceList(final CallBack<List<DeviceSession>> callBack) {
        showProgressDialog();
        new AsyncTask<Void, Exception, List<DeviceSession>>() {

            // Written on the worker thread and read in onPostExecute; AsyncTask synchronizes its
            // callbacks, so the write is visible there.
            boolean error;

            @Override protected List<DeviceSession> doInBackground(Void... params) {
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                try {
                    return MultiDeviceApi.getDeviceSessions(userInfo);
                }
                catch (Exception e) {
                    logger.error("error = ", e);
                    error = true;
                    // Hands the exception to onProgressUpdate on the main thread; null is returned
                    // afterwards.
                    publishProgress(e);
                }
                return null;
            }

            @Override protected void onProgressUpdate(final Exception... values) {
                // Only one exception is ever published, so values[0] is it; the Runnable passed
                // along goes Back.
                filterException(values[0], new Runnable() {
                    @Override public void run() {
                        onBackPressed();
                    }
                });
            }

            @Override protected void onPostExecute(List<DeviceSession> sessions) {
                // The dialog is dismissed on both paths; on error the list and callback are left
                // untouched.
                dismissProgressDialog();
                if(!error) {
                    mDeviceList = sessions;
                    callBack.doCallBack(sessions);
                }
            }
        }.execute();
    }

    /**
     * Asks for confirmation first; only the confirm action runs doLogout, and no action is given
     * for the other choice.
     */
    @Override public void onUserLogout() {
        UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
        DialogManager.showUserLogoutDialog(this,
                        userInfo, 
                        new Runnable() {
                            @Override  public void run() {
                                doLogout();
                            }
                        },
                        null);
    }

    /**
     * Logs out off the main thread and opens MainActivity only when userLogout returned true.
     */
    private void doLogout() {
        showProgressDialog();
        new AsyncTask<Void, Exception, Boolean>() {

            @Override protected Boolean doInBackground(Void... params) {
                IUserManager userManager = BookApplication.getInstance().getUserManager();
                try {
                    return userManager.userLogout();
                }
                catch (Exception e) {
                    logger.error("error = ", e);
                    publishProgress(e);
                }
                return null;
            }

            @Override protected void onProgressUpdate(final Exception... values) {
                filterException(values[0], new Runnable() {
                    @Override public void run() {
                        onBackPressed();
                    }
                });
            }

            @Override protected void onPostExecute(Boolean aBoolean) {
                dismissProgressDialog();
                // The null check keeps a null Boolean, returned after an exception, from throwing
                // on unboxing; false or null only closes the dialog.
                if(aBoolean != null && aBoolean) {
                    showBookFragment();
                }
            }
        }.execute();

    }

    /**
     *  回调获取当前Session
     */
    @Override public DeviceSession getCurrentSession() {
        return mCurrSession;
    }

    /**
     *  回调移除Session
     */
    @Override public void onRemoveSession(DeviceSession session) {
        // Removes the session by equals and does nothing before the first successful load.
        if(mDeviceList != null) {
            mDeviceList.remove(session);
        }
    }

    /**
     *  JoinSuccessFragment 回调显示书城
     */
    @Override public void showBookFragment() {
        // With CLEAR_TOP, an existing MainActivity lower in the task is brought forward and the
        // activities above it are finished, instead of a second copy being stacked.
        Intent intent = new Intent(UserActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent, false);
        finish(false);
        // Calls the base animation directly, so the normal transition is used even while isDoLogin
        // is true.
        super.doFinishAnimate();
    }

    /**
     *  UserSettingFragment 回调显示编辑头像
     */
    @Override public void showChangeHeadImage() {
        StoreHeadImageFragment fragment = new StoreHeadImageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("TITLE", "设定头像");
        fragment.setArguments(bundle);
        replaceFragmentStack(fragment);
    }

    @Override public void onGoOffLineClicked() {
        replaceFragmentStack(OffLineBookFragment.class);
    }

    @Override public void onItemClicked(BookInfo book) {
        // Opens the player only if the book manager accepts the book; a false return leaves the
        // screen as it is.
        if(BookApplication.getInstance().getBookManager().prepareStartPlay(book)) {
            Intent intent = new Intent(this, PlayActivity.class);
            startActivityForResult(intent, PLAY_REQUEST_CODE);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the player that carries GO_RECORD is forwarded. This activity
        // sets the same extra as its own result and closes, so the flag passes one level further
        // up.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == PLAY_REQUEST_CODE) {
                if (data.getBooleanExtra("GO_RECORD", false)) {
                    Intent intent = new Intent();
                    intent.putExtra("GO_RECORD", true);
                    setResult(RESULT_OK, intent);
                    finish(false);
                }
            }
        }
    }
}
