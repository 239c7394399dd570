/*
 * Binds the device_name text view to ScanAgreeLoginFragment.mNameView and routes taps to its
 * handlers. login calls onAgreeLogin, and both back and cancel call onBackClick. reset clears the
 * single field that inject stored.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class ScanAgreeLoginFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ScanAgreeLoginFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.device_name, "field 'mNameView'");
    target.mNameView = (TextView) view;
    view = finder.findRequiredView(source, R.id.login, "method 'onAgreeLogin'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onAgreeLogin();
        }
      });
    // back and cancel share one handler, so both exit paths notify the callback the same way.
    view = finder.findRequiredView(source, R.id.back, "method 'onBackClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onBackClick();
        }
      });
    view = finder.findRequiredView(source, R.id.cancel, "method 'onBackClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onBackClick();
        }
      });
  }

  /**
   * Only mNameView is a field; the three buttons carry listeners alone, so nothing else needs
   * clearing.
   */
  public static void reset(ScanAgreeLoginFragment target) {
    target.mNameView = null;
  }
}
