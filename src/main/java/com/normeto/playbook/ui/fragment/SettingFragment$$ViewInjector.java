/*
 * Binds SettingFragment's device list, current-device text, current-device row and logout row by
 * id into the target's fields. It also gives the back and logout views debounced click listeners
 * that call onBack and onLogout. reset nulls the four bound fields; the two clickable views are
 * not stored.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class SettingFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SettingFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.device_list, "field 'mDeviceList'");
    target.mDeviceList = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.current_device, "field 'mCurrentDevice'");
    target.mCurrentDevice = (TextView) view;
    view = finder.findRequiredView(source, R.id.current_layout, "field 'mCurrentLayout'");
    target.mCurrentLayout = view;
    view = finder.findRequiredView(source, R.id.logout_layout, "field 'mLogoutLayout'");
    target.mLogoutLayout = view;
    // These two views are found only to attach listeners, but both are still required ids.
    view = finder.findRequiredView(source, R.id.back, "method 'onBack'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBack();
        }
      });
    view = finder.findRequiredView(source, R.id.logout, "method 'onLogout'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onLogout();
        }
      });
  }

  public static void reset(SettingFragment target) {
    target.mDeviceList = null;
    target.mCurrentDevice = null;
    target.mCurrentLayout = null;
    target.mLogoutLayout = null;
  }
}
