/*
 * Binds ConfirmFragment's avatar, nickname and tip views by id, and wires three buttons through
 * debounced listeners. Login calls onLoginClicked, while back and cancel both call onBackClicked.
 * Each lookup is required, so binding fails when the inflated layout lacks any of these ids. reset
 * clears only the three view fields and leaves the listeners on the views.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class ConfirmFragment$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, final ConfirmFragment target, Object source) {
    View view = finder.findRequiredView(source, R.id.user_image, "field 'mUserImage'");
    target.mUserImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.user_nickname, "field 'mUserNickName'");
    target.mUserNickName = (TextView) view;
    view = finder.findRequiredView(source, R.id.confirm_tip, "field 'mTip'");
    target.mTip = (TextView) view;

    view = finder.findRequiredView(source, R.id.login, "method 'onLoginClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View paramView) {
        target.onLoginClicked();
      }
    });

    view = finder.findRequiredView(source, R.id.back, "method 'onBackClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View paramView) {
        target.onBackClicked();
      }
    });

    // Cancel shares the back handler, so both buttons just leave the screen.
    view = finder.findRequiredView(source, R.id.cancel, "method 'onBackClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View paramView) {
        target.onBackClicked();
      }
    });
  }

  /**
   * Only the view references are nulled; no listener is removed here.
   */
  public static void reset(ConfirmFragment target) {
    target.mUserImage = null;
    target.mUserNickName = null;
    target.mTip = null;
  }
}
