/*
 * Wires three views found in source to click handlers on a PurchaseManager: the day purchase, the
 * full purchase and back. Each listener is a DebouncingOnClickListener, which drops rapid repeat
 * clicks. findRequiredView throws if a view id is absent. reset does nothing, because no view
 * fields are held.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class PurchaseManager$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PurchaseManager target, Object source) {
    View view;
    // The description string names the target method in the error raised when the view is missing.
    view = finder.findRequiredView(source, R.id.purchase_day, "method 'onPurchaseDay'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onPurchaseDay(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.purchase_all, "method 'onPurchaseAll'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onPurchaseAll(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.back, "method 'onBackClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          // Unlike the other two handlers, back passes no view, which matches onBackClicked()
          // taking no arguments.
          target.onBackClicked();
        }
      });
  }

  public static void reset(PurchaseManager target) {
  }
}
