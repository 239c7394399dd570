/*
 * Binds the view with id pager_view to the fragment's mPager field, failing through the finder
 * when it is absent; reset sets that field back to null.
 */
package com.normeto.playbook.ui.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

public class RecordBaseFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final RecordBaseFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pager_view, "field 'mPager'");
    target.mPager = (ViewPager) view;
  }

  public static void reset(RecordBaseFragment target) {
    target.mPager = null;
  }
}
