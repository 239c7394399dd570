/*
 * Binds DeviceInfoFragment's remove button, name field and back button, keeping all three as
 * fields. Debounced listeners on the two buttons call onRemoveDeviceSession and onBack. Every
 * lookup is required, so a layout missing any of these ids fails at bind time. reset nulls the
 * three fields.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class DeviceInfoFragment$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, final DeviceInfoFragment target, Object source) {
    View view = finder.findRequiredView(source, R.id.remove, "field 'mRemove' and method 'onRemoveDeviceSession'");
    target.mRemove = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View paramView) {
        target.onRemoveDeviceSession();
      }
    });
    // The name field gets no listener here; the fragment attaches its editor action listener
    // itself in onViewCreated.
    target.mDeviceName = (EditText) finder.findRequiredView(source, R.id.device_name, "field 'mDeviceName'");

    view = finder.findRequiredView(source, R.id.back, "field 'mBack' and method 'onBack'");
    target.mBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View paramView) {
        target.onBack();
      }
    });
  }

  public static void reset(DeviceInfoFragment target) {
    target.mRemove = null;
    target.mDeviceName = null;
    target.mBack = null;
  }
}
