/*
 * Binds the offline book list fragment's list and title views to its fields by id and wires the
 * back button to onBackClick through a debouncing listener. A missing id fails the lookup.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class OffLineBookFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final OffLineBookFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view, "field 'mSelectList'");
    target.mSelectList = (ListView) view;
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.back, "method 'onBackClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBackClick();
        }
      });
  }

  /**
   * Only the two view fields are cleared; the back button keeps its listener.
   */
  public static void reset(OffLineBookFragment target) {
    target.mSelectList = null;
    target.mTitle = null;
  }
}
