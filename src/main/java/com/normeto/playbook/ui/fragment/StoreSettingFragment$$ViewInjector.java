/*
 * Binds the store settings screen's four display views to StoreSettingFragment fields and attaches
 * debouncing click listeners for back and the four setting rows. Each lookup is required, so
 * inject needs a layout holding all nine ids. reset clears the four fields but leaves the
 * listeners on their views.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

public class StoreSettingFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.normeto.playbook.ui.fragment.StoreSettingFragment target, Object source) {
    View view;
    // store_logo is the same id the owner screen binds, here inside the settings layout.
    view = finder.findRequiredView(source, R.id.store_logo, "field 'mStoreLogo'");
    target.mStoreLogo = (ImageView) view;
    view = finder.findRequiredView(source, R.id.store_name, "field 'mStoreName'");
    target.mStoreName = (TextView) view;
    view = finder.findRequiredView(source, R.id.curator_head_image, "field 'mCuratorImage'");
    target.mCuratorImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.curator_name, "field 'mCuratorName'");
    target.mCuratorName = (TextView) view;
    view = finder.findRequiredView(source, R.id.back, "method 'onBack'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onBack();
        }
      });
    // Clicks are bound to the enclosing row layouts, not to the logo, name or image views, so
    // tapping anywhere in a row triggers its handler.
    view = finder.findRequiredView(source, R.id.store_logo_layout, "method 'showLogoSetting'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.showLogoSetting();
        }
      });
    // The store name row opens an edit dialog; it does not go through the activity listener the
    // way the image rows do.
    view = finder.findRequiredView(source, R.id.store_name_layout, "method 'changeStoreName'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.changeStoreName();
        }
      });
    view = finder.findRequiredView(source, R.id.curator_image_layout, "method 'showHeadImageSetting'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.showHeadImageSetting();
        }
      });
    // Same pattern as the store name row, but the dialog edits the curator name.
    view = finder.findRequiredView(source, R.id.curator_name_layout, "method 'changeCuratorName'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.changeCuratorName();
        }
      });
  }

  /**
   * Only the field references are cleared; the five click listeners still hold the fragment
   * through their views.
   */
  public static void reset(com.normeto.playbook.ui.fragment.StoreSettingFragment target) {
    target.mStoreLogo = null;
    target.mStoreName = null;
    target.mCuratorImage = null;
    target.mCuratorName = null;
  }
}
