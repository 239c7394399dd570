/*
 * Binds StoreTmpTokenFragment's views and click handlers from a layout source, and clears them
 * again. inject looks up each id through the finder and casts where the field is a TextView. Each
 * click handler is wrapped in DebouncingOnClickListener, so rapid repeated taps collapse into one
 * call. reset nulls the five view fields but leaves the listeners attached.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class StoreTmpTokenFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final StoreTmpTokenFragment target, Object source) {
    View view;
    // findRequiredView fails with the given description when the id is absent, so every id looked
    // up here must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.tmp_token, "field 'mTmpToken'");
    target.mTmpToken = (TextView) view;
    view = finder.findRequiredView(source, R.id.tmp_token_ok, "field 'mOkCover'");
    target.mOkCover = view;
    view = finder.findRequiredView(source, R.id.share_tmp_token, "field 'mShareBtn' and method 'onShareTmpTokenClicked'");
    target.mShareBtn = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onShareTmpTokenClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.refresh_tmp_token, "field 'mRefreshBtn' and method 'onRefreshTmpTokenClicked'");
    target.mRefreshBtn = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onRefreshTmpTokenClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.limit_tip, "field 'mLimitTip'");
    target.mLimitTip = (TextView) view;
    // The back view is bound only to a click handler, so it has no field and reset has nothing to
    // clear for it.
    view = finder.findRequiredView(source, R.id.back, "method 'onBackClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBackClicked();
        }
      });
  }

  public static void reset(StoreTmpTokenFragment target) {
    target.mTmpToken = null;
    target.mOkCover = null;
    target.mShareBtn = null;
    target.mRefreshBtn = null;
    target.mLimitTip = null;
  }
}
