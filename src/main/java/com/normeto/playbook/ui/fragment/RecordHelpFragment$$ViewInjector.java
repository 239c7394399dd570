/*
 * Binds the help fragment's pager and page indicator into its fields, requiring both ids in the
 * source, and reset nulls both references again.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

public class RecordHelpFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, RecordHelpFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pager_view, "field 'mPager'");
    target.mPager = (android.support.v4.view.ViewPager) view;
    view = finder.findRequiredView(source, R.id.pager_indicator, "field 'mIndicator'");
    target.mIndicator = (com.normeto.playbook.view.PageIndicatorView) view;
  }

  /**
   * Counterpart of inject; clears the same two fields.
   */
  public static void reset(RecordHelpFragment target) {
    target.mPager = null;
    target.mIndicator = null;
  }
}
