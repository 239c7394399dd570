/*
 * Binds WebFragment by first running the WebBaseFragment binder for inherited views, then
 * attaching a debounced click handler to go_history. reset only delegates to the base, since this
 * class binds no fields of its own.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class WebFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final WebFragment target, Object source) {
    WebBaseFragment$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.go_history, "method 'onGoHistoryClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onGoHistoryClicked();
        }
      });
  }

  public static void reset(WebFragment target) {
    WebBaseFragment$$ViewInjector.reset(target);

  }
}
