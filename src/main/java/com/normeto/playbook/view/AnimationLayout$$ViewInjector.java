package com.normeto.playbook.view;

import android.view.View;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

public class AnimationLayout$$ViewInjector<T extends com.normeto.playbook.view.AnimationLayout> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.from_image, "field 'fromImage'");
    target.fromImage = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.to_image, "field 'toImage'");
    target.toImage = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.item_image, "field 'itemImage'");
    target.itemImage = (android.widget.ImageView) view;
  }

  /**
   * Clears the references so the views are no longer held.
   */
  @Override public void reset(T target) {
    target.fromImage = null;
    target.toImage = null;
    target.itemImage = null;
  }
}
