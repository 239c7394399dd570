package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

/**
 * Binds the two image views and the back click for LoginQRCodeFragment. Every id is required, so a
 * layout missing one fails at inject.
 */
public class LoginQRCodeFragment$$ViewInjector<T extends LoginQRCodeFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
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
   * Clears the view references. The listener stays set on the back view.
   */
  @Override public void reset(T target) {
    target.mQRCode = null;
    target.mLogo = null;
  }
}
