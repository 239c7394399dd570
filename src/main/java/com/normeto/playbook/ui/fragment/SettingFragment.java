/*
 * Shows this device's name, the user's other device sessions and a logout row that appears only
 * for a logged-in local user. The hosting activity, as SettingCallBack, loads sessions
 * asynchronously through a CallBack. The list is rebuilt when the view is created and again on
 * each resume check. Taps on session rows and on the logout button go back to the activity. The
 * local user read in onAttach decides which session counts as the current device.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.DeviceSession;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.CallBack;

import java.util.List;

public class SettingFragment extends BaseFragment implements View.OnClickListener {

    @InjectView(R.id.current_device)
    TextView mCurrentDevice;

    @InjectView(R.id.current_layout)
    View mCurrentLayout;

    @InjectView(R.id.device_list)
    LinearLayout mDeviceList;

    @InjectView(R.id.logout_layout)
    View mLogoutLayout;

    UserInfo userInfo;

    private LayoutInflater mInflater;
    private SettingCallBack mCallBack;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read once on attach. With no local user, createDeviceList lists every session.
        userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
        mCallBack = (SettingCallBack) getActivity();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        mInflater = inflater;
        return inflater.inflate(R.layout.setting_layout, container, false);
    }

    @Override
    protected void onViewCreated(View view) {
        mCurrentDevice.setText(BookApplication.getInstance().getPhoneName());
        // The first load has no isResumed check, unlike the load in onResumeToCheckState.
        mCallBack.loadDeviceList(new CallBack<List<DeviceSession>>() {
            @Override
            public void doCallBack(List<DeviceSession> value) {
                if (value != null) {
                    createDeviceList(value);
                }
            }
        });
        mLogoutLayout.setVisibility(userInfo != null && userInfo.isLogged() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResumeToCheckState() {
        super.onResumeToCheckState();
        mCallBack.loadDeviceList(new CallBack<List<DeviceSession>>() {
            @Override
            public void doCallBack(List<DeviceSession> value) {
                // isResumed drops results that arrive after the fragment has left the resumed
                // state.
                if (value != null && isResumed()) {
                    createDeviceList(value);
                }
            }
        });
    }

    /**
     * Clears and rebuilds the list each time. A session with no alias falls back to its device
     * name, and a session with neither is skipped. The session matching the local user's session
     * id fills the current-device row instead of the list; for example, sessions A (current) and B
     * give one list row for B plus its divider.
     */
    private void createDeviceList(List<DeviceSession> deviceSessions) {
        mDeviceList.removeAllViews();
        for (DeviceSession deviceSession : deviceSessions) {
            String deviceName;
            if (TextUtils.isEmpty(deviceSession.getAlias())) {
                deviceName = deviceSession.getDeviceName();
            } else {
                deviceName = deviceSession.getAlias();
            }
            if (!TextUtils.isEmpty(deviceName)) {
                if (userInfo == null || !deviceSession.getSessionId().equals(userInfo.getSessionId())) {
                    View deviceItem = mInflater.inflate(R.layout.device_item, mDeviceList, false);
                    deviceItem.setOnClickListener(this);
                    deviceItem.setTag(deviceSession);
                    TextView deviceText = (TextView) deviceItem.findViewById(R.id.device_name);
                    deviceText.setText(deviceName);
                    mDeviceList.addView(deviceItem);
                    View lineView = new View(getContext());
                    // Adds a full-width 1 px divider after each listed device.
                    lineView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    lineView.setBackgroundResource(R.color.line_color);
                    mDeviceList.addView(lineView);
                } else {
                    // The current row becomes clickable only once its session is found, since
                    // onClick reads the session from its tag.
                    mCurrentLayout.setTag(deviceSession);
                    mCurrentLayout.setOnClickListener(this);
                    mCurrentDevice.setText(deviceName);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Both the listed rows and the current-device row carry a DeviceSession tag, which is
        // passed on to the activity.
        DeviceSession deviceSession = (DeviceSession) view.getTag();
        mCallBack.onDeviceItemClicked(deviceSession);
    }

    @OnClick(R.id.back)
    public void onBack() {
        getActivity().onBackPressed();
    }

    @OnClick(R.id.logout)
    public void onLogout() {
        mCallBack.onUserLogout();
    }

    /**
     * Implemented by the hosting activity and cast in onAttach. loadDeviceList may answer with
     * null, and both callers then skip rebuilding.
     */
    public interface SettingCallBack {

        void loadDeviceList(CallBack<List<DeviceSession>> callBack);

        void onDeviceItemClicked(DeviceSession deviceSession);

        void onUserLogout();
    }
}
