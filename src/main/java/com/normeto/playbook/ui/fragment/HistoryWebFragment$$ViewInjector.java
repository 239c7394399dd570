/*
 * Wires HistoryWebFragment's click handlers to the back and go_history views, after first running
 * the base class's injector.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

public class HistoryWebFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final HistoryWebFragment target, Object source) {
    // The base class's views are injected first, so its fields are ready as well.
    WebBaseFragment$$ViewInjector.inject(finder, target, source);

    View view;
    // findRequiredView fails if the layout has no view with this id.
    view = finder.findRequiredView(source, R.id.back, "method 'onBackClicked'");
    // Butter Knife's DebouncingOnClickListener passes on only the first of clicks that come in
    // quick succession.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onBackClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.go_history, "method 'onGoHistoryClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onGoHistoryClicked();
        }
      });
  }

  /**
   * This class binds no fields of its own, so reset only hands off to the base class.
   */
  public static void reset(HistoryWebFragment target) {
    WebBaseFragment$$ViewInjector.reset(target);
  }
}
