/*
 * Binds views from WeiXinUserFragment's layout to its fields and sends taps on its rows to its
 * handler methods. inject looks up each view by id in source through the Finder and casts it where
 * the field is narrower than View. For clickable rows it attaches a DebouncingOnClickListener that
 * calls the matching method on target. reset nulls exactly the fields that inject filled, so it
 * belongs after the fragment's views are released.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class WeiXinUserFragment$$ViewInjector {
  /**
   * Every lookup uses findRequiredView, so a layout missing any of these ids makes inject fail at
   * once instead of leaving a null field. The quoted text names the field or method that needed
   * the view, so the failure message points at the binding.
   */
  public static void inject(ButterKnife.Finder finder, final com.normeto.playbook.ui.fragment.WeiXinUserFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_nickname, "field 'mNickName'");
    target.mNickName = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.user_image, "field 'mImage'");
    target.mImage = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.user_books, "field 'mBooks'");
    target.mBooks = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.user_read_num, "field 'mReadNum'");
    target.mReadNum = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.user_read_day, "field 'mReadDays'");
    target.mReadDays = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.user_read_time, "field 'mReadTimes'");
    target.mReadTimes = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.message_count, "field 'mMessageCount'");
    target.mMessageCount = (android.widget.TextView) view;
    // mExchangeCount is declared as a plain View, so no cast is applied here, unlike the TextView
    // and ImageView fields above.
    view = finder.findRequiredView(source, R.id.exchange_count, "field 'mExchangeCount'");
    target.mExchangeCount = view;
    // This one lookup serves two bindings: the view is stored in mClassLayout and also gets the
    // click listener that calls onMyClassClicked.
    view = finder.findRequiredView(source, R.id.my_class_layout, "field 'mClassLayout' and method 'onMyClassClicked'");
    target.mClassLayout = view;
    // DebouncingOnClickListener suppresses repeated clicks in quick succession, so a double tap
    // calls the target method once rather than opening a screen twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onMyClassClicked();
        }
      });
    // From here on each view is only wired to a handler and never stored in a field, which is why
    // reset has no entries for them.
    view = finder.findRequiredView(source, R.id.user_layout, "method 'onUserLayoutClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onUserLayoutClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.message, "method 'onMessageClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onMessageClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.history, "method 'onHistoryClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onHistoryClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.purchase, "method 'onPurchaseRecordClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onPurchaseRecordClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.card, "method 'onFriendCardClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onFriendCardClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.safe, "method 'onSafeClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onSafeClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.feedback, "method 'onFeedBackClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onFeedBackClicked();
        }
      });
  }

  /**
   * Only fields are cleared here. The listeners set in inject stay on the views and still reach
   * target through their anonymous classes.
   */
  public static void reset(com.normeto.playbook.ui.fragment.WeiXinUserFragment target) {
    target.mNickName = null;
    target.mImage = null;
    target.mBooks = null;
    target.mReadNum = null;
    target.mReadDays = null;
    target.mReadTimes = null;
    target.mMessageCount = null;
    target.mExchangeCount = null;
    target.mClassLayout = null;
  }
}
