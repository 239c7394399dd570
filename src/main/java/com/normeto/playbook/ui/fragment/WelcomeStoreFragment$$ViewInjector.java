/*
 * Binds the splash layout's logo ImageView and two top views to WelcomeStoreFragment by id,
 * failing inside inject if an id is absent. reset nulls the same three fields. Only mLogo is cast,
 * since mTop1 and mTop2 are plain Views.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

public class WelcomeStoreFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.normeto.playbook.ui.fragment.WelcomeStoreFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.store_logo, "field 'mLogo'");
    target.mLogo = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.top1, "field 'mTop1'");
    target.mTop1 = view;
    view = finder.findRequiredView(source, R.id.top2, "field 'mTop2'");
    target.mTop2 = view;
  }

  public static void reset(com.normeto.playbook.ui.fragment.WelcomeStoreFragment target) {
    target.mLogo = null;
    target.mTop1 = null;
    target.mTop2 = null;
  }
}
