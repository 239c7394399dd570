/*
 * Binds HelperActivity's pager and page indicator fields to their views through the ButterKnife
 * finder, and reset sets both fields back to null.
 */
package com.normeto.playbook.ui.activity;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.normeto.playbook.R;
import com.normeto.playbook.view.PageIndicatorView;

public class HelperActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.normeto.playbook.ui.activity.HelperActivity target, Object source) {
    View view;
    // The quoted field name is used in the error that findRequiredView raises when the id is
    // absent from the layout.
    view = finder.findRequiredView(source, R.id.pager_view, "field 'mPager'");
    target.mPager = (ViewPager) view;
    view = finder.findRequiredView(source, R.id.pager_indicator, "field 'mIndicator'");
    target.mIndicator = (PageIndicatorView) view;
  }

  public static void reset(com.normeto.playbook.ui.activity.HelperActivity target) {
    target.mPager = null;
    target.mIndicator = null;
  }
}
