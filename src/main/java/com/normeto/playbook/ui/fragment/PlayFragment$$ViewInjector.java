/*
 * Binds PlayFragment's views from a source through ButterKnife's Finder. inject looks up the
 * pager, favor, optional share, back and more views and stores the first three in the fragment's
 * fields. It gives the favor, share, back and more views click listeners that call the matching
 * handler on the fragment, and reset nulls the three fields again. Required lookups pass a
 * description of the field or method, which findRequiredView uses in its error when the view is
 * absent.
 */
package com.normeto.playbook.ui.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class PlayFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.normeto.playbook.ui.fragment.PlayFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pager_view, "field 'mPage'");
    target.mPage = (ViewPager) view;
    view = finder.findRequiredView(source, R.id.favor, "field 'mFavor' and method 'onFavorClicked'");
    target.mFavor = (ImageView) view;
    // The listener captures the final target and calls onFavorClicked from doClick.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onFavorClicked();
        }
      });
    // Share may be absent from the layout; mShare then stays null, which PlayFragment checks
    // before setting its visibility.
    view = finder.findOptionalView(source, R.id.share);
    target.mShare = view;
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            View p0
          ) {
            target.onShareClicked();
          }
        });
    }
    view = finder.findRequiredView(source, R.id.back, "method 'onBackClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBackClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.more, "method 'onMoreClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onMoreClicked();
        }
      });
  }

  /**
   * Only the three field references are cleared; the click listeners set in inject stay on their
   * views.
   */
  public static void reset(com.normeto.playbook.ui.fragment.PlayFragment target) {
    target.mPage = null;
    target.mFavor = null;
    target.mShare = null;
  }
}
