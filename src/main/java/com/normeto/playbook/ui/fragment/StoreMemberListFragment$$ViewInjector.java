/*
 * Binds the member-list fragment to its layout. inject stores the list, empty view, open-rate text
 * and title into fields, and forwards list item clicks to OnItemClick with only the tapped
 * position. It wires the sort and back buttons to showSortType and onBack, and reset nulls the
 * four stored fields.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class StoreMemberListFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final StoreMemberListFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.member_list, "field 'mListView' and method 'OnItemClick'");
    target.mListView = (ListView) view;
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          // The adapter view, row view and row id are dropped; the fragment finds the member from
          // the position through its adapter.
          target.OnItemClick(p2);
        }
      });
    view = finder.findRequiredView(source, R.id.member_empty, "field 'mEmptyView'");
    target.mEmptyView = view;
    view = finder.findRequiredView(source, R.id.member_open_rate, "field 'mOpenRate'");
    target.mOpenRate = (TextView) view;
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = (TextView) view;
    // The sort button's view is passed on so the sort popup can anchor to it.
    view = finder.findRequiredView(source, R.id.sort_more, "method 'showSortType'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showSortType(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.back, "method 'onBack'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBack();
        }
      });
  }

  /**
   * Only views that inject stored are cleared; the two buttons were never kept.
   */
  public static void reset(StoreMemberListFragment target) {
    target.mListView = null;
    target.mEmptyView = null;
    target.mOpenRate = null;
    target.mTitle = null;
  }
}
