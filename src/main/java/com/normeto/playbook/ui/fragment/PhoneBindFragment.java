/*
 * Runs a two-step phone binding screen. The user first types a phone number, and the server is
 * asked to send a code to it. On an ok reply the screen swaps to a code entry panel with a
 * 60-second resend countdown. The user then submits the phone number and the code, either to bind
 * or to switch the account's number, as chosen by the isSwitchPhone argument. Network calls run in
 * AsyncTasks, and the reply's "result" field picks the toast or action. The host activity must
 * implement PhoneBindCallBack, which receives number conflicts.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.data.IUserManager;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.GsonHelper;
import com.normeto.playbook.view.PhoneEditText;

import org.json.JSONObject;

public class PhoneBindFragment extends BaseFragment implements TextWatcher {
    @InjectView(R.id.input_phone_layout) View mInputLayout;
    @InjectView(R.id.input_phone) PhoneEditText mInputPhone;
    @InjectView(R.id.send_phone) View mSend;
    @InjectView(R.id.input_verify_layout) View mVerifyLayout;
    @InjectView(R.id.phone_number) TextView mPhoneNumber;
    @InjectView(R.id.input_verify) EditText mInputVerify;
    @InjectView(R.id.send_again) TextView mSendAgain;
    @InjectView(R.id.finish) View mFinish;

    private InputMethodManager mInputMethodManager;
    private boolean isSwitchPhone;
    /**
     * Holds the host activity, cast in onAttach. A host that does not implement PhoneBindCallBack
     * fails there with a ClassCastException.
     */
    private PhoneBindCallBack mCallBack;

    /**
     * Stores the mode in the arguments bundle, where onInitData reads it back.
     */
    public static PhoneBindFragment getInstance(boolean isSwitch) {
        Bundle args = new Bundle();
        args.putBoolean("isSwitchPhone", isSwitch);

        PhoneBindFragment fragment = new PhoneBindFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mCallBack = (PhoneBindCallBack) getActivity();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.phone_bind_layout, container, false);
    }

    @Override
    protected void onInitData(View view) {
        super.onInitData(view);

        // Starts in the phone entry state: the phone panel is shown, the code panel is hidden, and
        // both action buttons are disabled until their inputs are long enough.
        mInputLayout.setVisibility(View.VISIBLE);
        mSend.setEnabled(false);
        mInputPhone.setAfterChangedCallBack(new CallBack<Editable>() {
            @Override
            public void doCallBack(Editable data) {
                // Enables sending only when the edited text is exactly 13 characters long. Any
                // other length disables the button again.
                mSend.setEnabled(data.length() == 13);
            }
        });
        // Shows the soft keyboard for the phone field once 300 ms have passed, rather than
        // straight away.
        mInputPhone.postDelayed(new Runnable() {
            @Override
            public void run() {
                mInputMethodManager.showSoftInput(mInputPhone, 0);
            }
        }, 300);

        mInputVerify.addTextChangedListener(this);
        // Caps the code at 6 characters. Since afterTextChanged enables finish at a length of 6 or
        // more, finish is enabled exactly when 6 characters are typed.
        mInputVerify.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        mVerifyLayout.setVisibility(View.GONE);
        mFinish.setEnabled(false);

        // Without arguments the mode defaults to binding rather than switching.
        isSwitchPhone = getArguments() != null && getArguments().getBoolean("isSwitchPhone");
    }

    @OnClick(R.id.back)
    public void onBackClicked() {
        getActivity().onBackPressed();
    }

    @OnClick(R.id.send_phone)
    public void onSendPhone() {
        // Disabled while the request is in flight so the number cannot be sent twice.
        // onPostExecute enables it again.
        mSend.setEnabled(false);
        final String phone = mInputPhone.getTextValue();

        showProgressDialog();
        // The progress type is Exception, so errors raised on the background thread can reach
        // filterException on the UI thread through publishProgress.
        new AsyncTask<String, Exception, String>() {
            @Override
            protected String doInBackground(String... params) {
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();

                String result = null;
                try {
                    // A failed request leaves result null, and filterException tells the user.
                    result = UserInfoApi.sendPhoneNumber(userInfo, params[0]);
                } catch (Exception e) {
                    logger.error("send phone", e);
                    publishProgress(e);
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                filterException(values[0], null);
            }

            // A missing "result" key or an unknown status is ignored without a message. Bad JSON
            // is only logged.
            @Override
            protected void onPostExecute(String result) {
                dismissProgressDialog();
                // Enabled again so a failed send can be retried.
                mSend.setEnabled(true);
                if (result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("result")) {
                            String resultStatus = json.getString("result");
                            switch (resultStatus) {
                                case "ok":
                                    onSendPhoneOk();
                                    break;
                                case "fail":
                                    showToast("获取手机验证码失败，请重试！");
                                    break;
                                case "invalid_phone_number":
                                    showToast("您输入的手机号无效哦");
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        logger.error("obtainVerify json", e);
                    }
                }
            }
        }.execute(phone);
    }

    /**
     * Swaps to the code panel, copies the typed number into the label, starts the resend countdown
     * and moves focus and the keyboard to the code field.
     */
    private void onSendPhoneOk() {
        mInputLayout.setVisibility(View.GONE);
        mVerifyLayout.setVisibility(View.VISIBLE);

        mPhoneNumber.setText(mInputPhone.getText());
        updateSendAgain();

        mInputVerify.requestFocus();
        mInputVerify.postDelayed(new Runnable() {
            @Override
            public void run() {
                mInputMethodManager.showSoftInput(mInputVerify, 0);
            }
        }, 300);
    }

    /**
     * The posted Runnable keeps its own counter, starting at 60. Each tick after 1 s decrements it
     * and shows it, so the label reads 59, 58 … 0. The tick after 0 restores the label and enables
     * the button, which ends the chain about 61 s after the call.
     */
    private void updateSendAgain() {
        mSendAgain.postDelayed(new Runnable() {
            int second = 60;
            @Override
            public void run() {
                // Once the fragment is detached, the tick neither updates the label nor reposts
                // itself, so the countdown stops.
                if (!isDetached()) {
                    if (second > 0) {
                        second--;
                        mSendAgain.setText(String.format("重新发送（%d）", second));
                        // Drops any pending copy of this Runnable before reposting, so only one
                        // tick of this chain is ever queued.
                        mSendAgain.removeCallbacks(this);
                        mSendAgain.postDelayed(this, 1000);
                    } else {
                        mSendAgain.setTextColor(0xFF755A32);
                        mSendAgain.setText("发送验证码");
                        mSendAgain.setEnabled(true);
                    }
                }
            }
        }, 1000);

        // These lines run at once, well before the first tick, so the countdown starts at 60 with
        // the button greyed out and disabled.
        mSendAgain.setText(String.format("重新发送（%d）", 60));
        mSendAgain.setTextColor(0xFF999999);
        mSendAgain.setEnabled(false);
    }

    /**
     * Reuses the first-step request. An ok reply runs onSendPhoneOk again and starts a fresh
     * countdown.
     */
    @OnClick(R.id.send_again)
    public void onSendAgainClicked() {
        onSendPhone();
    }

    @OnClick(R.id.finish)
    public void onFinishClicked() {
        // The phone and the trimmed code are passed to the task as params[0] and params[1].
        final String phone = mInputPhone.getTextValue();
        final String verifyKey = mInputVerify.getText().toString().trim();

        showProgressDialog();
        new AsyncTask<String, Exception, String>() {
            @Override
            protected String doInBackground(String... params) {
                IUserManager userManager = BookApplication.getInstance().getUserManager();
                UserInfo userInfo = userManager.getLocalUser();

                String result = null;
                try {
                    // The mode picks between the switch and bind endpoints. Both take the same
                    // user, phone and code.
                    if (isSwitchPhone) {
                        //切换手机号
                        result = UserInfoApi.switchPhoneNumber(userInfo, params[0], params[1]);
                    }
                    else {
                        //请求绑定
                        result = UserInfoApi.bindPhoneNumber(userInfo, params[0], params[1]);
                    }
                    // The raw reply is parsed here on the background thread, so the local user is
                    // updated before onPostExecute runs.
                    JSONObject json = new JSONObject(result);
                    if (json.has("result") && json.getString("result").equals("ok")) {
                        if (isSwitchPhone) {
                            //切换手机号
                            UserInfo newUserInfo = GsonHelper.getGson().fromJson(result, UserInfo.class);
                            userManager.saveUserInfo(newUserInfo);
                            userManager.notifyUserChanged("switchPhone");
                            userInfo = newUserInfo;
                        }
                        else {
                            //更新UserInfo
                            userManager.updateUserInfoSync();
                        }
                    }
                } catch (Exception e) {
                    logger.error("send phone", e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                filterException(values[0], null);
            }

            @Override
            protected void onPostExecute(String result) {
                dismissProgressDialog();
                // Clearing the code also disables finish through afterTextChanged, because the
                // length drops to 0.
                mInputVerify.setText("");
                if (result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("result")) {
                            String resultStatus = json.getString("result");
                            switch (resultStatus) {
                                case "ok":
                                    // Leaves the screen first. It then reads the local user, which
                                    // the background step has already updated, and passes it to
                                    // the login observable.
                                    onBackClicked();
                                    showToast("绑定成功");

                                    UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                                    BookApplication.getInstance().getLoginObservable().notifyLoginOk(userInfo);

                                    break;

                                case "invalid_code":
                                    showToast("您输入的验证码不正确哦");
                                    break;

                                case "code_not_found":
                                    showToast("您输入的验证码已经超时了哦，验证码在5分钟内有效");
                                    break;

                                case "invalid_phone_number":
                                    showToast("您输入的手机号无效哦");
                                    break;

                                case "phone_number_conflict":
                                    // The raw reply is handed to the host activity to deal with
                                    // the conflict.
                                    mCallBack.onPhoneNumberConflict(result);
                                    break;

                                case "phone_number_not_bound":
                                    showToast("该手机号没绑定用户");
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        logger.error("bindPhoneNumber json", e);
                    }
                }
            }
        }.execute(phone, verifyKey);
    }

    @Override
    public void onDestroy() {
        mInputPhone.removeTextChangedListener(this);
        super.onDestroy();

        // Drops the reference to the host activity once the fragment is destroyed.
        mCallBack = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Watches only the code field, which onInitData registered this fragment on.
     */
    @Override
    public void afterTextChanged(Editable s) {
        int length = s.length();
        mFinish.setEnabled(length >= 6);
    }

    /**
     * Implemented by the host activity. onPhoneNumberConflict receives the full JSON reply of the
     * bind or switch request.
     */
    public interface PhoneBindCallBack {
        void onPhoneNumberConflict(String result);
        void onLoginOk(UserInfo userInfo);
    }
}
