/*
 * Binds the record manager fragment's views and click handlers. inject looks up each required view
 * by id in the source and casts it into the fragment's field. It then attaches listeners that
 * forward list item clicks, banner clicks and clicks on the two add buttons to the fragment's
 * methods. reset clears those fields again.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

public class RecordManagerFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.normeto.playbook.ui.fragment.RecordManagerFragment target, Object source) {
    View view;
    // The quoted description names the field and method that need this view, so a missing id can
    // be reported by name.
    view = finder.findRequiredView(source, R.id.record_list, "field 'mListView' and method 'onItemClicked'");
    target.mListView = (android.widget.ListView) view;
    ((android.widget.AdapterView<?>) view).setOnItemClickListener(
      new android.widget.AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          android.widget.AdapterView<?> p0,
          android.view.View p1,
          int p2,
          long p3
        ) {
          // Only the clicked position is passed on, and the fragment resolves it against its own
          // record list. The clicked view and row id are dropped.
          target.onItemClicked(p2);
        }
      });
    view = finder.findRequiredView(source, R.id.record_empty, "field 'mEmptyView'");
    target.mEmptyView = view;
    target.mPlayTip = (android.widget.TextView) finder.findRequiredView(source, R.id.play_count_tip, "field 'mPlayTip'");
    view = finder.findRequiredView(source, R.id.ads_banner, "field 'mBanner' and method 'onAdsBannerClicked'");
    target.mBanner = (android.widget.ImageView) view;
    // ButterKnife's debouncing listener ignores repeated clicks that arrive in quick succession.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onAdsBannerClicked(p0);
        }
      });
    target.mAdvice = (android.widget.TextView) finder.findRequiredView(source, R.id.record_advice, "field 'mAdvice'");
    view = finder.findRequiredView(source, R.id.add_record, "method 'showAddType'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.showAddType();
        }
      });
    // Both the record view and the add_record view lead to the same showAddType handler.
    view = finder.findRequiredView(source, R.id.record, "method 'showAddType'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.showAddType();
        }
      });
  }

  /**
   * Only the field references are cleared here. Listeners already attached to the views are left
   * in place.
   */
  public static void reset(com.normeto.playbook.ui.fragment.RecordManagerFragment target) {
    target.mListView = null;
    target.mEmptyView = null;
    target.mPlayTip = null;
    target.mBanner = null;
    target.mAdvice = null;
  }
}
