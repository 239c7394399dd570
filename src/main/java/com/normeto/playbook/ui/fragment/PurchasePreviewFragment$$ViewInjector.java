/*
 * Binds PurchasePreviewFragment's three text views and wires five click targets to its handlers.
 * purchase_day and purchase_all serve both as fields and as buttons, so the same view is stored
 * and also given a listener, while the free, agreement and back buttons are only wired. reset
 * clears the three fields but leaves every listener attached.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class PurchasePreviewFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PurchasePreviewFragment target, Object source) {
    View view;
    // One lookup serves both the field and the click handler, as the description names both. A
    // layout without this id fails here.
    view = finder.findRequiredView(source, R.id.purchase_day, "field 'mPurchaseDay' and method 'onPurchaseDay'");
    target.mPurchaseDay = (TextView) view;
    // Debouncing keeps a rapid double tap from opening two purchase dialogs.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onPurchaseDay();
        }
      });
    view = finder.findRequiredView(source, R.id.purchase_all, "field 'mPurchaseAll' and method 'onPurchaseAll'");
    target.mPurchaseAll = (TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onPurchaseAll();
        }
      });
    view = finder.findRequiredView(source, R.id.reference_price, "field 'mReferencePrice'");
    target.mReferencePrice = (TextView) view;
    view = finder.findRequiredView(source, R.id.purchase_free, "method 'onPurchaseFree'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onPurchaseFree();
        }
      });
    view = finder.findRequiredView(source, R.id.purchase_agreement, "method 'onAgreementClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onAgreementClicked();
        }
      });
    // The back button calls onBackClicked, which finishes the host activity.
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

  public static void reset(PurchasePreviewFragment target) {
    target.mPurchaseDay = null;
    target.mPurchaseAll = null;
    target.mReferencePrice = null;
  }
}
