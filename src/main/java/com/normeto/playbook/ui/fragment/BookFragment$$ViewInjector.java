/*
 * Binds BookFragment's five view fields to the views with matching ids in the source, failing with
 * the quoted field name when a view is absent. It also wires the add button to onAddBook, and
 * reset sets every field back to null so the fragment holds no old views.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;
import com.normeto.playbook.base.view.ClickRecyclerView;

public class BookFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final BookFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.book_grid, "field 'mGridView'");
    target.mGridView = (ClickRecyclerView) view;
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.tip, "field 'mTip'");
    target.mTip = (TextView) view;
    view = finder.findRequiredView(source, R.id.tip_layout, "field 'mTipLayout'");
    target.mTipLayout = view;
    view = finder.findRequiredView(source, R.id.add_books, "field 'mAddView' and method 'onAddBook'");
    target.mAddView = view;
    // The debouncing listener ignores repeat clicks that come in quick succession, so a fast
    // double tap calls onAddBook once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onAddBook();
        }
      });
  }

  public static void reset(BookFragment target) {
    target.mGridView = null;
    target.mTitle = null;
    target.mTip = null;
    target.mTipLayout = null;
    target.mAddView = null;
  }
}
