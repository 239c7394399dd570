/*
 * Binds DownloadBaseFragment's progress text, which may be absent from the layout, and wires the
 * required back button to onBack through a debounced listener. reset clears only the progress text
 * field.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class DownloadBaseFragment$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, final DownloadBaseFragment target, Object source) {
    // findOptionalView returns null instead of failing when the layout has no progress_text view.
    View view = finder.findOptionalView(source, R.id.progress_text);
    target.mProgressText = (TextView) view;

    view = finder.findRequiredView(source, R.id.back, "method 'onBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View paramView) {
        target.onBack();
      }
    });
  }

  public static void reset(DownloadBaseFragment target) {
    target.mProgressText = null;
  }
}
