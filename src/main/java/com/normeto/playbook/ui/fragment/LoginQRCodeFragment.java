/*
 * Shows a QR code for signing in from another device, then polls until that sign-in completes.
 * When the view is created, a background task fetches a token and code, encodes the code and this
 * phone's name as JSON into a bitmap, and starts polling. Each round is a runnable posted on the
 * QR view one second later; it runs a background check and, if no logged-in user comes back,
 * schedules the next round. A logged-in result goes to the hosting activity, which must implement
 * LoginQRCallBack.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.MultiDeviceApi;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.data.IUserManager;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.DialogManager;
import com.normeto.playbook.util.GsonHelper;
import com.normeto.playbook.util.QRCodeUtil;

import java.util.HashMap;
import java.util.Map;

public class LoginQRCodeFragment extends BaseFragment {

    /**
     * 扫描登陆框，加载完成后回调
     */
    public interface LoginQRCallBack {
        void onSessionLogged(UserInfo userInfo);
    }

    @InjectView(R.id.login_qr_code)
    ImageView mQRCode;

    @InjectView(R.id.login_logo)
    ImageView mLogo;

    /**
     * Set in onAttach by casting the activity; a host that doesn't implement LoginQRCallBack fails
     * there with a ClassCastException.
     */
    private LoginQRCallBack mCallBack;

    /**
     * Written by the fetch task with the "token" and "code" entries; while it is null, waitLogin
     * schedules no polling.
     */
    private Map<String, String> mLoginMap;

    /**
     * Holds whichever task started last, the code fetch or the latest check, so onDestroy cancels
     * only that one.
     */
    private AsyncTask mTask;

    /**
     * True while a check is in flight, so waitLogin doesn't queue another round on top of it.
     */
    private boolean isChecking;

    private Runnable checkLoggedRunnable = new Runnable() {
        @Override
        public void run() {
            isChecking = true;
            mTask = new AsyncTask<Void, Void, UserInfo>() {

                @Override
                protected UserInfo doInBackground(Void... voids) {
                    String token = mLoginMap.get("token");
                    String code = mLoginMap.get("code");
                    try {
                        IUserManager userManager = BookApplication.getInstance().getUserManager();
                        UserInfo userInfo = userManager.checkMultiDeviceLogin(token, code);
                        // Only a non-null user reporting isLogged counts; a failed or pending
                        // check returns null.
                        if (userInfo != null && userInfo.isLogged()) {
                            return userInfo;
                        }
                    } catch (Exception e) {
                        logger.error("error = ", e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(UserInfo userInfo) {
                    isChecking = false;
                    // A null result goes back through waitLogin, which is how the one-second
                    // polling loop keeps going.
                    if(null != userInfo) {
                        mCallBack.onSessionLogged(userInfo);
                    } else {
                        waitLogin();
                    }
                }
            }.execute();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallBack = (LoginQRCallBack) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.login_qr_code_layout, container, false);
    }

    @Override
    public void onViewCreated(View view) {
        mLogo.setVisibility(View.GONE);

        // The bitmap is drawn at the size set in the layout params, read here on the main thread
        // before the background work starts.
        ViewGroup.LayoutParams params = mQRCode.getLayoutParams();
        final int width = params.width;
        final int height = params.height;
        ((BaseActivity) getActivity()).showProgressDialog();
        mTask = new AsyncTask<Void, String, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap result = null;
                try {
                    // 获取登陆Qrcode和token
                    Map<String, String> loginMap = MultiDeviceApi.getLoginToken();
                    mLoginMap = loginMap;
                    if(null != loginMap) {
                        // 组成需要的数据，转化为json
                        String code = loginMap.get("code");
                        String deviceName = BookApplication.getInstance().getPhoneName();
                        Map<String, String> qrData = new HashMap<>();
                        // Only the code and the device name go into the QR payload; the token
                        // stays in mLoginMap for the checks.
                        qrData.put("device_name", deviceName);
                        qrData.put("code", code);
                        String data = GsonHelper.getGson().toJson(qrData);

                        // 生成二维码图片
                        result = QRCodeUtil.createQRCode(data, width, height, null);
                    }
                } catch (Exception e) {
                    logger.error("error = ", e);
                    // Hands the error to the main thread, where onProgressUpdate shows the network
                    // error dialog whose action goes back.
                    publishProgress(e.getMessage());
                }
                return result;
            }


            @Override
            protected void onProgressUpdate(String... values) {
                DialogManager.showNetWorkErrorDialog(getContext(), new Runnable() {
                    @Override
                    public void run() {
                        onBack();
                    }
                });
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                ((BaseActivity) getActivity()).dismissProgressDialog();
                // With no bitmap and no exception, the dialog just closes: no code is shown and no
                // polling starts.
                if(null != bitmap) {
                    mLogo.setVisibility(View.VISIBLE);
                    mQRCode.setImageBitmap(bitmap);
                    waitLogin();
                }
            }
        }.execute();
    }

    private void waitLogin() {
        // After a pause, a round already queued still runs but doesn't schedule another;
        // onResumeToCheckState restarts the loop.
        if(isResumed() && !isChecking && mLoginMap != null) {
            // 定时去拉取是否扫描登陆完成
            mQRCode.removeCallbacks(checkLoggedRunnable);
            mQRCode.postDelayed(checkLoggedRunnable, 1000);
        }
    }

    @Override
    public void onResumeToCheckState() {
        waitLogin();
    }

    /**
     * Also run from the network error dialog.
     */
    @OnClick(R.id.back)
    public void onBack() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onDestroy() {
        // Drops any queued round, and cancelling the code's fetch or the check keeps its
        // onPostExecute from calling back later; the fetch's progress dialog closes here instead.
        mQRCode.removeCallbacks(checkLoggedRunnable);
        if (mTask != null) {
            mTask.cancel(true);
        }
        dismissProgressDialog();
        super.onDestroy();
    }
}
