/*
 * Binds StoreLogoSettingFragment's image and title views and its two click handlers through
 * ButterKnife's Finder. reset clears the two view fields only.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class StoreLogoSettingFragment$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final StoreLogoSettingFragment target, Object source) {
    View view;
    // Fails with the quoted description if the layout lacks store_logo. The cast expects whatever
    // view the fragment put in that stub.
    view = finder.findRequiredView(source, R.id.store_logo, "field 'mStoreLogo'");
    target.mStoreLogo = (ImageView) view;
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.select_logo, "method 'changeLogo'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.changeLogo();
        }
      });
    view = finder.findRequiredView(source, R.id.back, "method 'onClickedBack'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickedBack();
        }
      });
  }

  /**
   * Clears only the view references; the listeners on select_logo and back stay in place.
   */
  public static void reset(StoreLogoSettingFragment target) {
    target.mStoreLogo = null;
    target.mTitle = null;
  }
}
