/*
 * Binds SelectBookFragment's list view by id into mSelectList and gives the back view a debounced
 * click listener that calls onBackClick with the clicked view. reset clears only mSelectList,
 * because the back view is not kept in a field.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class SelectBookFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SelectBookFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view, "field 'mSelectList'");
    target.mSelectList = (ListView) view;
    view = finder.findRequiredView(source, R.id.back, "method 'onBackClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBackClick(p0);
        }
      });
  }

  public static void reset(SelectBookFragment target) {
    target.mSelectList = null;
  }
}
