package com.normeto.playbook.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

/**
 * Both views are required and inject throws if either id is missing; reset only nulls the two
 * fields.
 */
public class RecordHelpFragment$$ViewInjector<T extends RecordHelpFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pager_view, "field 'mPager'");
    target.mPager = (android.support.v4.view.ViewPager) view;
    view = finder.findRequiredView(source, R.id.pager_indicator, "field 'mIndicator'");
    target.mIndicator = (com.normeto.playbook.view.PageIndicatorView) view;
  }

  @Override public void reset(T target) {
    target.mPager = null;
    target.mIndicator = null;
  }
}
