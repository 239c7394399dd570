/*
 * Attaches SafeAccountFragment's eight view fields and its four click handlers to views found in
 * the given source, and reset drops those field references again. Four ids (bind_wechat,
 * bind_phone, change_account and back) get a listener, and only the two bind rows are also stored
 * in fields. Because every lookup is required, inject must run on a source whose layout already
 * holds all these ids.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class SafeAccountFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SafeAccountFragment target, Object source) {
    View view;
    // The quoted text only names the field and method for the error ButterKnife raises when the id
    // is absent, so a layout missing this view fails at inject time rather than leaving a null
    // field.
    view = finder.findRequiredView(source, R.id.bind_wechat, "field 'mBindWChat' and method 'onWChatClicked'");
    target.mBindWChat = view;
    // DebouncingOnClickListener suppresses rapid repeat taps, so a quick double tap calls the
    // handler once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onWChatClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.bind_wechat_icon, "field 'mWChatIcon'");
    target.mWChatIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.bind_wechat_tip, "field 'mWChatTip'");
    target.mWChatTip = (TextView) view;
    view = finder.findRequiredView(source, R.id.bind_wechat_state, "field 'mWChatState'");
    target.mWChatState = (TextView) view;
    view = finder.findRequiredView(source, R.id.bind_phone, "field 'mBindPhone' and method 'onPhoneClicked'");
    target.mBindPhone = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onPhoneClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.bind_phone_icon, "field 'mPhoneIcon'");
    target.mPhoneIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.bind_phone_tip, "field 'mPhoneTip'");
    target.mPhoneTip = (TextView) view;
    view = finder.findRequiredView(source, R.id.bind_phone_state, "field 'mPhoneState'");
    target.mPhoneState = (TextView) view;
    // change_account and back are looked up only to attach listeners; no field keeps them, so
    // reset has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.change_account, "method 'onChangeAccountClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onChangeAccountClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.back, "method 'onBack'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onBack();
        }
      });
  }

  /**
   * Nulls exactly the eight fields inject assigned, so the fragment stops holding views of a
   * torn-down layout; the click listeners remain on the views themselves.
   */
  public static void reset(SafeAccountFragment target) {
    target.mBindWChat = null;
    target.mWChatIcon = null;
    target.mWChatTip = null;
    target.mWChatState = null;
    target.mBindPhone = null;
    target.mPhoneIcon = null;
    target.mPhoneTip = null;
    target.mPhoneState = null;
  }
}
