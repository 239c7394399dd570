/*
 * Wires WeiXinLoginFragment's close, bind_wechat and bind_phone views so that a debounced tap on
 * each calls the target's matching method. No view is kept in a field.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class WeiXinLoginFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.normeto.playbook.ui.fragment.WeiXinLoginFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.close, "method 'onCloseClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onCloseClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.bind_wechat, "method 'onBindWChatClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onBindWChatClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.bind_phone, "method 'onPhoneBindClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onPhoneBindClicked();
        }
      });
  }

  /**
   * Left empty because inject stores no view in the target.
   */
  public static void reset(com.normeto.playbook.ui.fragment.WeiXinLoginFragment target) {
  }
}
