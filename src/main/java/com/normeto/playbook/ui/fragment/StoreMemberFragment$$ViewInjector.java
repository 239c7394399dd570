/*
 * Binds the store-member fragment to its layout. inject stores the store logo and title views into
 * fields and wires the more button to showMore and the back button to onBack; showMore also
 * receives the tapped view. reset nulls the two stored fields.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class StoreMemberFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final StoreMemberFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.store_logo, "field 'mStoreLogo'");
    target.mStoreLogo = (ImageView) view;
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.more, "method 'showMore'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          // The tapped view is passed on so the popup can be shown anchored to it.
          target.showMore(p0);
        }
      });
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

  /**
   * The buttons are not kept in fields, so only the two stored views are cleared.
   */
  public static void reset(StoreMemberFragment target) {
    target.mStoreLogo = null;
    target.mTitle = null;
  }
}
