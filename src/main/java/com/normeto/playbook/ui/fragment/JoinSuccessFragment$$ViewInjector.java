/*
 * Binds JoinSuccessFragment's logo and name fields and its join_success click handler.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

public class JoinSuccessFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final JoinSuccessFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.store_logo, "field 'mStoreLogo'");
    // The view is cast to ImageView; a view of a different type causes ClassCastException.
    target.mStoreLogo = (ImageView) view;
    view = finder.findRequiredView(source, R.id.store_name, "field 'mStoreName'");
    target.mStoreName = (TextView) view;
    view = finder.findRequiredView(source, R.id.join_success, "method 'joinSuccess'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          // Debounced, so quick repeated taps reach joinSuccess only once.
          target.joinSuccess();
        }
      });
  }

  /**
   * The bound views are set to null so that the fragment no longer holds views after its layout is
   * gone.
   */
  public static void reset(JoinSuccessFragment target) {
    target.mStoreLogo = null;
    target.mStoreName = null;
  }
}
