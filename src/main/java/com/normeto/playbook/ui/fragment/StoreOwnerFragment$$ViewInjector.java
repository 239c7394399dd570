/*
 * Binds the store owner screen's views to a StoreOwnerFragment. It looks up each id in the source,
 * stores the logo and title views in the fragment's fields, and attaches click listeners that call
 * the fragment's handler methods. Every lookup uses findRequiredView, so inject can only run once
 * the inflated layout holds all seven ids. reset clears only the two field references and leaves
 * the click listeners on the views.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

public class StoreOwnerFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.normeto.playbook.ui.fragment.StoreOwnerFragment target, Object source) {
    View view;
    // The quoted text names the field or method that needs this view; ButterKnife puts it in the
    // error it raises when the id is missing.
    view = finder.findRequiredView(source, R.id.store_logo, "field 'mStoreLogo'");
    // The cast assumes the layout's store_logo view is an ImageView; any other type fails here
    // with a ClassCastException.
    target.mStoreLogo = (ImageView) view;
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = (TextView) view;
    // The single local view is reused for each lookup, since each view is only needed long enough
    // to assign a field or attach a listener.
    view = finder.findRequiredView(source, R.id.back, "method 'onBack'");
    // DebouncingOnClickListener drops a click that comes right after another one, so a quick
    // double tap runs the handler once.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        // The clicked view is ignored; every handler is a no-argument method on the fragment.
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onBack();
        }
      });
    view = finder.findRequiredView(source, R.id.store_qr_code, "method 'showQRCode'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.showQRCode();
        }
      });
    view = finder.findRequiredView(source, R.id.store_tmp_token, "method 'showTmpToken'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.showTmpToken();
        }
      });
    view = finder.findRequiredView(source, R.id.store_member, "method 'showMember'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.showMember();
        }
      });
    // The setting view calls showPublishSetting, which in turn asks the listener for the store
    // settings screen.
    view = finder.findRequiredView(source, R.id.setting, "method 'showPublishSetting'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.showPublishSetting();
        }
      });
    view = finder.findRequiredView(source, R.id.store_temp_books, "method 'showTempBooks'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.showTempBooks();
        }
      });
    view = finder.findRequiredView(source, R.id.store_books_share, "method 'shareBooks'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.shareBooks();
        }
      });
  }

  /**
   * Only the field bindings are cleared here; the listeners set by inject still hold the fragment
   * until the views themselves are released.
   */
  public static void reset(com.normeto.playbook.ui.fragment.StoreOwnerFragment target) {
    target.mStoreLogo = null;
    target.mTitle = null;
  }
}
