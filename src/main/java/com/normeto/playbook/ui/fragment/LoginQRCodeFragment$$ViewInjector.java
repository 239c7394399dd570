/*
 * Binds the QR login fragment's views to its fields by id and wires the back button to its onBack
 * method through a debouncing listener. Any of the three ids missing from the source makes the
 * lookup fail.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class LoginQRCodeFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final LoginQRCodeFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.login_qr_code, "field 'mQRCode'");
    target.mQRCode = (ImageView) view;
    view = finder.findRequiredView(source, R.id.login_logo, "field 'mLogo'");
    target.mLogo = (ImageView) view;
    view = finder.findRequiredView(source, R.id.back, "method 'onBack'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBack();
        }
      });
  }

  /**
   * Only the two image fields are cleared here; the back button's listener stays attached.
   */
  public static void reset(LoginQRCodeFragment target) {
    target.mQRCode = null;
    target.mLogo = null;
  }
}
