/*
 * Lets the user rename one device session and remove sessions other than the current one. The
 * session comes from the host activity through DeviceInfoCallBack. The field shows its alias, or
 * the device name when the alias is empty. Pressing done on the keyboard saves the new alias on
 * the server in the background. Removing asks for confirmation, deletes the session on the server,
 * tells the callback and pops the back stack. Errors in either task go through filterException,
 * whose fallback also pops back.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.MultiDeviceApi;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.DeviceSession;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.DialogManager;

/**
 * 修改设备别名Fragment
 */
public class DeviceInfoFragment extends BaseFragment implements TextView.OnEditorActionListener {

	@InjectView(R.id.remove)
	View mRemove;
	@InjectView(R.id.device_name)
	EditText mDeviceName;
	@InjectView(R.id.back)
	View mBack;

	/**
	 * Set in onAttach from the host activity, which must implement DeviceInfoCallBack or the cast
	 * throws.
	 */
	private DeviceInfoCallBack mCallBack;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mCallBack = (DeviceInfoCallBack) getActivity();
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.device_name_layout, container, false);
	}

	@Override
	protected void onViewCreated(View view) {
		DeviceSession deviceSession = mCallBack.getCurrentSession();
		String alias = TextUtils.isEmpty(deviceSession.getAlias()) ? deviceSession.getDeviceName() : deviceSession.getAlias();
		mDeviceName.setText(alias);
		mDeviceName.setOnEditorActionListener(this);
		UserInfo localUser = BookApplication.getInstance().getUserManager().getLocalUser();
		// The remove button is hidden for the session this device is logged in with, so only other
		// devices can be removed from this screen.
		if (localUser.getSessionId().equals(deviceSession.getSessionId())) {
			mRemove.setVisibility(View.GONE);
		} else {
			mRemove.setVisibility(View.VISIBLE);
		}
	}

	@OnClick(R.id.back)
	public void onBack() {
		getFragmentManager().popBackStack();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			String alias = mDeviceName.getText().toString();
			// An empty alias consumes the action without saving; returning true also stops the
			// default done handling, so the keyboard stays open.
			if (TextUtils.isEmpty(alias)) {
				return true;
			}
			updateDeviceAliasName(alias);
		}
		return false;
	}

	private void updateDeviceAliasName(String alias) {
		showProgressDialog();
		new AsyncTask<String, Exception, DeviceSession>() {
			@Override
			protected DeviceSession doInBackground(String... params) {
				String name = params[0];
				DeviceSession session = mCallBack.getCurrentSession();
				// The alias is written into the callback's session object before the server call,
				// and the old one is put back if the call fails.
				String oldAlias = session.getAlias();
				session.setAlias(name);
				UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
				try {
					boolean b = MultiDeviceApi.updateDeviceSession(userInfo, session);
					if (b) return session;
				} catch (Exception e) {
					logger.error("error = ", e);
					publishProgress(e);
				}
				session.setAlias(oldAlias);
				return null;
			}

			@Override
			protected void onProgressUpdate(Exception... values) {
				filterExceptionNetWork(values[0]);
			}

			@Override
			protected void onPostExecute(DeviceSession session) {
				dismissProgressDialog();
				// Focus moves off the name field whether or not the update worked. After a failure
				// the session holds the old alias again, but the field still shows the typed text.
				mBack.requestFocus();
			}
		}.execute(alias);
	}

	@OnClick(R.id.remove)
	public void onRemoveDeviceSession() {
		DialogManager.showRemoveDeviceDialog(getContext(), new Runnable() {
			@Override
			public void run() {
				doRemoveDevice();
			}
		}, null);
	}

	public void filterExceptionNetWork(Exception e) {
		super.filterException(e, new Runnable() {
			@Override
			public void run() {
				onBack();
			}
		});
	}

	private void doRemoveDevice() {
		showProgressDialog();
		new AsyncTask<DeviceSession, Exception, Boolean>() {
			@Override
			protected Boolean doInBackground(DeviceSession... params) {
				DeviceSession session = mCallBack.getCurrentSession();
				// b stays null when the call throws, and onPostExecute treats null the same as
				// false.
				Boolean b = null;
				UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
				try {
					b = MultiDeviceApi.deleteDevice(userInfo, session.getSessionId());
				} catch (Exception e) {
					logger.error("error = ", e);
					publishProgress(e);
				}
				return b;
			}

			@Override
			protected void onProgressUpdate(Exception... values) {
				filterExceptionNetWork(values[0]);
			}

			@Override
			protected void onPostExecute(Boolean b) {
				dismissProgressDialog();
				if (b != null && b) {
					// The callback gets the session that was just deleted, and then the screen
					// closes.
					mCallBack.onRemoveSession(mCallBack.getCurrentSession());
					onBack();
				}
			}
		}.execute();
	}

	/**
	 * Implemented by the host activity. getCurrentSession is called on the main thread and also
	 * inside the background tasks.
	 */
	public interface DeviceInfoCallBack {
		DeviceSession getCurrentSession();
		void onRemoveSession(DeviceSession session);
	}
}
