/*
 * Wires PlayDownloadFragment's views by running the base class's bindings first and then adding a
 * debounced click on the back view that calls onBack. reset only undoes the base bindings, because
 * back is not stored in a field.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class PlayDownloadFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PlayDownloadFragment target, Object source) {
    // Binds the views declared in DownloadBaseFragment before this class adds its own.
    DownloadBaseFragment$$ViewInjector.inject(finder, target, source);
    View view;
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

  public static void reset(PlayDownloadFragment target) {
    DownloadBaseFragment$$ViewInjector.reset(target);
  }
}
