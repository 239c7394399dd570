/*
 * Binds RecordPagerItemView's four layout fields. inject looks up each id in source through the
 * finder; it casts pageText to TextView and recordList to ViewGroup and keeps the other two as
 * plain views. reset sets all four back to null.
 */
package com.normeto.playbook.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

// Generated code from Butter Knife. Do not modify!
public class RecordPagerItemView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.normeto.playbook.ui.adapter.RecordPagerItemView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pager_text, "field 'pageText'");
    target.pageText = (TextView) view;

    view = finder.findRequiredView(source, R.id.can_empty_tip, "field 'canEmptyTip'");
    target.canEmptyTip = view;

    view = finder.findRequiredView(source, R.id.list_empty_tip, "field 'listEmptyTip'");
    target.listEmptyTip = view;

    view = finder.findRequiredView(source, R.id.record_list, "field 'recordList'");
    target.recordList = (ViewGroup) view;
  }

  /**
   * Clears the same four fields that inject fills.
   */
  public static void reset(com.normeto.playbook.ui.adapter.RecordPagerItemView target) {
    target.pageText = null;
    target.canEmptyTip = null;
    target.listEmptyTip = null;
    target.recordList = null;
  }
}
