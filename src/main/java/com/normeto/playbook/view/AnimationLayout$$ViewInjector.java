/*
 * Binds AnimationLayout's three image views by their layout ids and clears them again in reset.
 */
package com.normeto.playbook.view;

import android.view.View;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

public class AnimationLayout$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.normeto.playbook.view.AnimationLayout target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when no view has the id, so the
    // layout must contain all three views.
    view = finder.findRequiredView(source, R.id.from_image, "field 'fromImage'");
    target.fromImage = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.to_image, "field 'toImage'");
    target.toImage = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.item_image, "field 'itemImage'");
    target.itemImage = (android.widget.ImageView) view;
  }

  public static void reset(com.normeto.playbook.view.AnimationLayout target) {
    target.fromImage = null;
    target.toImage = null;
    target.itemImage = null;
  }
}
