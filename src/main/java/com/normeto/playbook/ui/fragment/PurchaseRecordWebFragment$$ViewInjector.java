/*
 * Wires the back button of PurchaseRecordWebFragment after binding everything WebBaseFragment
 * declares. reset goes through the same base binder, since this class adds no bound fields of its
 * own.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class PurchaseRecordWebFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PurchaseRecordWebFragment target, Object source) {
    // The base bindings run first, so inherited fields are set before this subclass's listener is
    // attached.
    WebBaseFragment$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.back, "method 'onBackClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onBackClicked();
        }
      });
  }

  public static void reset(PurchaseRecordWebFragment target) {
    WebBaseFragment$$ViewInjector.reset(target);

  }
}
