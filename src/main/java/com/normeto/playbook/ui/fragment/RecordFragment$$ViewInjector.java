/*
 * Binds RecordFragment to its layout. The RecordBaseFragment bindings are applied first; then the
 * pager, record button and two tip text views are assigned to fields. The back, next and help
 * views get debouncing click listeners that call onBackClicked, onNextClicked and showHelp. reset
 * clears the base bindings first, then the four fields of this class.
 */
package com.normeto.playbook.ui.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class RecordFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final RecordFragment target, Object source) {
    // Base bindings come first, so fields declared in RecordBaseFragment are set before this
    // class's own.
    RecordBaseFragment$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.pager_view, "field 'mPager'");
    target.mPager = (ViewPager) view;
    view = finder.findRequiredView(source, R.id.record, "field 'mRecorder'");
    // The record view is stored as a plain View, so no cast is needed.
    target.mRecorder = view;
    view = finder.findRequiredView(source, R.id.record_tip, "field 'mRecordTip'");
    target.mRecordTip = (TextView) view;
    view = finder.findRequiredView(source, R.id.pager_tip, "field 'mPagerTip'");
    target.mPagerTip = (TextView) view;
    // The back, next and help views are not kept in fields; each only carries a listener.
    view = finder.findRequiredView(source, R.id.back, "method 'onBackClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBackClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.next, "method 'onNextClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onNextClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.help, "method 'showHelp'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showHelp();
        }
      });
  }

  public static void reset(RecordFragment target) {
    RecordBaseFragment$$ViewInjector.reset(target);
    target.mPager = null;
    target.mRecorder = null;
    target.mRecordTip = null;
    target.mPagerTip = null;
  }
}
