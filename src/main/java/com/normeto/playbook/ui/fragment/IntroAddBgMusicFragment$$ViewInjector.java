/*
 * Connects the scan_add and back views of IntroAddBgMusicFragment to its onScanClicked and onBack
 * handlers.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

public class IntroAddBgMusicFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final IntroAddBgMusicFragment target, Object source) {
    View view;
    // Each required view must be in the layout, or findRequiredView fails.
    view = finder.findRequiredView(source, R.id.scan_add, "method 'onScanClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onScanClicked();
        }
      });
    // A separate debouncing listener is attached to each view.
    view = finder.findRequiredView(source, R.id.back, "method 'onBack'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onBack();
        }
      });
  }

  /**
   * Nothing to clear, because no fields are injected.
   */
  public static void reset(IntroAddBgMusicFragment target) {
  }
}
