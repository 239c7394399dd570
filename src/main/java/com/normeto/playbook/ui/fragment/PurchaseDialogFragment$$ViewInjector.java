/*
 * Binds the four text views of PurchaseDialogFragment and wires its three buttons once the layout
 * exists, and unbinds the text views on reset. inject looks up each id in source through finder,
 * then either casts the view to TextView and stores it on target or attaches a click listener that
 * calls back into target. reset only nulls the fields and leaves the listeners on the views.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class PurchaseDialogFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PurchaseDialogFragment target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when this id is absent, so every id used
    // here must exist in the dialog layout.
    view = finder.findRequiredView(source, R.id.pay_money, "field 'mPayMoney'");
    target.mPayMoney = (TextView) view;
    view = finder.findRequiredView(source, R.id.book_name, "field 'mBookName'");
    target.mBookName = (TextView) view;
    view = finder.findRequiredView(source, R.id.purchase_type, "field 'mPurchaseType'");
    target.mPurchaseType = (TextView) view;
    view = finder.findRequiredView(source, R.id.purchase_tip, "field 'mPurchaseTip'");
    target.mPurchaseTip = (TextView) view;
    view = finder.findRequiredView(source, R.id.purchase_wchat, "method 'onPurchaseWChat'");
    // DebouncingOnClickListener filters rapid repeat taps, so a quick double tap does not call
    // onPurchaseWChat twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onPurchaseWChat();
        }
      });
    view = finder.findRequiredView(source, R.id.purchase_alipay, "method 'onPurchaseAliPay'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onPurchaseAliPay();
        }
      });
    view = finder.findRequiredView(source, R.id.close, "method 'onCloseClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onCloseClicked();
        }
      });
  }

  public static void reset(PurchaseDialogFragment target) {
    target.mPayMoney = null;
    target.mBookName = null;
    target.mPurchaseType = null;
    target.mPurchaseTip = null;
  }
}
