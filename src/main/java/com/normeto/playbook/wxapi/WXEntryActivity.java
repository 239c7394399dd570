/*
 * Handles WeChat SDK callbacks for login and account binding. onCreate registers the API and
 * passes it the launching intent; when REQUEST_LOGIN is set, it sends an authorization request
 * tagged with a fresh state string. onResp compares the returned state with mCurrentState, then
 * onUserAgree exchanges the code with the server on a background thread. Success or conflict is
 * published through the application's login observable, and each path in this class ends by
 * finishing the activity. Subclasses decide, through parseOtherRequest, what happens on launches
 * that are not login requests.
 */
package com.normeto.playbook.wxapi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.data.IUserManager;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.GsonHelper;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    /**
     * When this is set and a logged-in local user exists, the returned code switches the bound
     * account instead of binding one.
     */
    public static final String CHANGE_WECHAT = "change_wechat";
    public static final String REQUEST_LOGIN = "requestLogin";

    protected IWXAPI mApi;
    private boolean isChange;
    private String mCurrentState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        super.onCreate(savedInstanceState);

        mApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        mApi.registerApp("YOUR_WECHAT_APP_ID");
        mApi.handleIntent(getIntent(), this);

        setIsNeedStartAnimate(false);
        setIsNeedFinishAnimate(false);

        isChange = getIntent().getBooleanExtra(CHANGE_WECHAT, false);
        if (getIntent().getBooleanExtra(REQUEST_LOGIN, false)) {
            requestLogin();
        } else {
            // Launches without REQUEST_LOGIN go to parseOtherRequest, which in this class simply
            // closes the screen.
            parseOtherRequest();
        }
    }

    protected void parseOtherRequest() {
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest delivery before the SDK parses it.
        setIntent(intent);
        mApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        showToast(req.toString());
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any response that is not an authorization response just closes the screen.
        if (!(resp instanceof SendAuth.Resp)) {
            finish();
        } else {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK: {
                    //同意
                    SendAuth.Resp res = (SendAuth.Resp) resp;
                    // The returned state must match the one generated in requestLogin; on a
                    // mismatch the code is not used and the attempt is reported as a login error.
                    if (res.state.equals(mCurrentState)) {
                        String code = res.code;
                        onUserAgree(code);
                    } else {
                        onLoginError();
                    }
                    break;
                }
                // Cancel, denial and any other code all end the same way as a login error.
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                default:
                    onLoginError();
                    break;
            }
        }
    }

    protected boolean checkInstall() {
        // 检查微信是否安装
        if (!mApi.isWXAppInstalled()) {
            showToast(R.string.weixin_no_install);
            finish();
            return false;
        }
        return true;
    }

    public void requestLogin() {
        if (checkInstall()) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // The millisecond timestamp makes each request's state differ, so a reply carrying
            // another request's state fails the check in onResp.
            mCurrentState = "state_" + System.currentTimeMillis();
            req.state = mCurrentState;
            mApi.sendReq(req);
        }
    }

    private void onUserAgree(String code) {
        // The background task returns a UserInfo when the server reports ok and the parsed user is
        // logged in, the raw JSON string otherwise, and null on any exception. onPostExecute maps
        // these to login ok, login conflict and login error.
        new AsyncTask<String, Exception, Object>() {
            @Override
            protected Object doInBackground(String... params) {
                try {
                    String code = params[0];
                    IUserManager userMgr = BookApplication.getInstance().getUserManager();
                    UserInfo userInfo = userMgr.getLocalUser();
                    String json;
                    // Switching needs a logged-in local user plus the CHANGE_WECHAT flag; every
                    // other case binds, even when the local user is null.
                    if (userInfo != null && userInfo.isLogged() && isChange) {
                        json = UserInfoApi.switchWeChat(userInfo, code);
                    } else {
                        json = UserInfoApi.bindWeChat(userInfo, code);
                    }
                    JSONObject result = new JSONObject(json);
                    if (result.getString("result").equals("ok")) {
                        UserInfo info = GsonHelper.getGson().fromJson(json, UserInfo.class);
                        if (info != null && info.isLogged()) {
                            // The user is saved and the change announced on the background thread,
                            // before onPostExecute notifies the login observable.
                            userMgr.saveUserInfo(info);
                            userMgr.notifyUserChanged("bindWeChat");
                            return info;
                        }
                    }
                    return json;
                } catch (Exception e) {
                    logger.error("error = ", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result != null) {
                    // The screen is closed before observers are told the outcome.
                    finish(false);
                    if (result instanceof UserInfo) {
                        BookApplication.getInstance().getLoginObservable().notifyLoginOk((UserInfo) result);
                    } else if (result instanceof String) {
                        BookApplication.getInstance().getLoginObservable().notifyLoginConflict((String) result);
                    }
                } else {
                    onLoginError();
                }
            }
        }.execute(code);

    }

    private void onLoginError() {
        showToast(R.string.weixin_login_err);
        finish();
    }
}
