/*
 * Asks the user to confirm that an already bound account is theirs before logging in with it.
 * getInstance stores a JSON string and a phone-or-WeChat flag in the arguments. onViewCreated
 * parses that JSON to fill the nickname, round avatar and tip, and keeps the token and code.
 * Tapping login sends the token and code through the user manager's multi-device check on a
 * background thread. A logged-in result goes to the host activity's PhoneBindCallBack and is then
 * broadcast through the login observable.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.normeto.playbook.data.IUserManager;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.CircleTransform;
import com.normeto.playbook.util.ViewUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户确认是否使用该账号登录
 *
 */
public class ConfirmFragment extends BaseFragment {

	@InjectView(R.id.user_image)
	ImageView mUserImage;
	@InjectView(R.id.user_nickname)
	TextView mUserNickName;
	@InjectView(R.id.confirm_tip)
	TextView mTip;

	/**
	 * Token and code from the arguments' JSON. They stay null if parsing stops before them, and
	 * onLoginClicked sends them as they are.
	 */
	private String mToken;
	private String mCode;
	private PhoneBindFragment.PhoneBindCallBack mCallBack;

	public static ConfirmFragment getInstance(String json, boolean isPhone) {
		Bundle bundle = new Bundle();
		bundle.putString("json", json);
		bundle.putBoolean("isConfirmPhone", isPhone);
		ConfirmFragment fragment = new ConfirmFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement PhoneBindFragment.PhoneBindCallBack, or this cast
		// throws ClassCastException.
		mCallBack = (PhoneBindFragment.PhoneBindCallBack) getActivity();
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.user_confirm_layout, container, false);
	}

	@Override
	protected void onViewCreated(View view) {
		Bundle arguments = getArguments();
		if (arguments != null) {
			String json = arguments.getString("json");
			boolean isConfirmPhone = arguments.getBoolean("isConfirmPhone");
			// The flag only picks the word in the tip: true names the phone, false names WeChat.
			mTip.setText(String.format("该%s已经绑定过如上账号，请确认是否是你的账号。", isConfirmPhone ? "手机" : "微信"));
			try {
				// Each getString throws JSONException on a missing key, so a missing nickname or
				// avatar also leaves the token and code unset.
				JSONObject jsonObject = new JSONObject(json);
				String nickname = jsonObject.getString("nickname");
				mUserNickName.setText(nickname);

				String headimgurl = jsonObject.getString("headimgurl");
				ViewUtil.loadImage(getContext(), headimgurl)
						.placeholder(R.drawable.img_user_head)
						.transform(new CircleTransform())
						.into(mUserImage);
				mToken = jsonObject.getString("token");
				mCode = jsonObject.getString("code");

			} catch (JSONException e) {
				logger.error("Confirm json", e);
			}
		}
	}

	@OnClick(R.id.login)
	public void onLoginClicked() {
		showProgressDialog();
		new AsyncTask<Void, Exception, UserInfo>() {
			@Override
			protected UserInfo doInBackground(Void... params) {
				try {
					IUserManager manager = BookApplication.getInstance().getUserManager();
					// Only a non-null user that reports being logged in counts as success; any
					// other result returns null, and onPostExecute then only closes the dialog.
					UserInfo info = manager.checkMultiDeviceLogin(mToken, mCode);
					if (info != null && info.isLogged())
						return info;
				} catch (Exception e) {
					logger.error("error = ", e);
					// publishProgress hands the exception to onProgressUpdate on the main thread,
					// where filterException gets a fallback that leaves the screen.
					publishProgress(e);
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Exception... values) {
				filterException(values[0], new Runnable() {
					@Override
					public void run() {
						onBackClicked();
					}
				});
			}

			@Override
			protected void onPostExecute(UserInfo userInfo) {
				dismissProgressDialog();
				if (userInfo != null) {
					// On success the host callback runs first, then the toast, then the login
					// observers.
					mCallBack.onLoginOk(userInfo);
					showToast("绑定成功");
					BookApplication.getInstance().getLoginObservable().notifyLoginOk(userInfo);
				}
			}
		}.execute();
	}

	@OnClick({R.id.back, R.id.cancel})
	public void onBackClicked() {
		getActivity().onBackPressed();
	}

}
