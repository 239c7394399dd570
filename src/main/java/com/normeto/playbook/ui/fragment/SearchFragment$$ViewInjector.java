/*
 * Binds a SearchFragment's views from a source by resource id. Each required view is looked up
 * through the ButterKnife Finder, cast to its field's type and stored on the target. Three views
 * also get debounced click listeners that call the fragment's clear, onSearch and back methods.
 * reset nulls the same six fields so the fragment drops its view references; the click listeners
 * stay on the views themselves.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class SearchFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SearchFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.search_text, "field 'mSearchText'");
    target.mSearchText = (EditText) view;
    // The clear view is both stored in a field and given a listener, which is why its description
    // names a field and a method.
    view = finder.findRequiredView(source, R.id.clear, "field 'mBoxClear' and method 'clear'");
    target.mBoxClear = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.clear();
        }
      });
    target.mSearchList = (ListView) finder.findRequiredView(source, R.id.search_list, "field 'mSearchList'");
    view = finder.findRequiredView(source, R.id.search_empty, "field 'mEmptyType'");
    target.mEmptyType = (TextView) view;
    view = finder.findRequiredView(source, R.id.search_tip_layout, "field 'mTipLayout'");
    target.mTipLayout = view;
    target.mRecommendLayout = (LinearLayout) finder.findRequiredView(source, R.id.recommend_layout, "field 'mRecommendLayout'");
    // The search and back views are looked up only to attach listeners. No field keeps them, so
    // reset has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.search, "method 'onSearch'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onSearch();
        }
      });
    view = finder.findRequiredView(source, R.id.back, "method 'back'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.back();
        }
      });
  }

  public static void reset(SearchFragment target) {
    target.mSearchText = null;
    target.mBoxClear = null;
    target.mSearchList = null;
    target.mEmptyType = null;
    target.mTipLayout = null;
    target.mRecommendLayout = null;
  }
}
