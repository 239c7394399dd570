/*
 * Hooks the three buttons of LoginDialogFragment, bind_wechat, bind_phone and close, to its
 * handlers.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

public class LoginDialogFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final LoginDialogFragment target, Object source) {
    View view;
    // Every id must exist in the dialog's layout, or findRequiredView fails.
    view = finder.findRequiredView(source, R.id.bind_wechat, "method 'onBindWeChat'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onBindWeChat();
        }
      });
    // Every button gets its own DebouncingOnClickListener, so quick repeated taps on it fire once.
    view = finder.findRequiredView(source, R.id.bind_phone, "method 'onBindPhone'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onBindPhone();
        }
      });
    // The close button only reaches onCloseClicked, which dismisses the dialog.
    view = finder.findRequiredView(source, R.id.close, "method 'onCloseClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onCloseClicked();
        }
      });
  }

  /**
   * No fields are bound, so there is nothing to clear.
   */
  public static void reset(LoginDialogFragment target) {
  }
}
