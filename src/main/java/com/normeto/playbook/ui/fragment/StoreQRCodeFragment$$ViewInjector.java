/*
 * Binds the QR code screen's four views to StoreQRCodeFragment fields and routes back clicks to
 * onBack through a debouncing listener. Every id is required, so inject only works on a fully
 * inflated layout; reset clears the same four fields.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

public class StoreQRCodeFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.normeto.playbook.ui.fragment.StoreQRCodeFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.store_qr_code, "field 'mQRCode'");
    target.mQRCode = (ImageView) view;
    view = finder.findRequiredView(source, R.id.store_logo, "field 'mLogo'");
    target.mLogo = (ImageView) view;
    view = finder.findRequiredView(source, R.id.limit_tip, "field 'mLimitTip'");
    target.mLimitTip = (TextView) view;
    view = finder.findRequiredView(source, R.id.count_tip, "field 'mCountTip'");
    target.mCountTip = (TextView) view;
    // Back is the only click handler on this screen; the QR image and tips take no clicks.
    view = finder.findRequiredView(source, R.id.back, "method 'onBack'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onBack();
        }
      });
  }

  public static void reset(com.normeto.playbook.ui.fragment.StoreQRCodeFragment target) {
    target.mQRCode = null;
    target.mLogo = null;
    target.mLimitTip = null;
    target.mCountTip = null;
  }
}
