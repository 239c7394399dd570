/*
 * Binds views for CommentWebFragment. It runs WebBaseFragment's injector first, then attaches a
 * debounced click listener to the back button that calls onBackClicked. reset only undoes the base
 * bindings.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class CommentWebFragment$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, final CommentWebFragment target, Object source) {
    // Base bindings come first, so the parent's fields are filled before this fragment's own
    // listener is added.
    WebBaseFragment$$ViewInjector.inject(finder, target, source);
    View view = finder.findRequiredView(source, R.id.back, "method 'onBackClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View paramView) {
        target.onBackClicked();
      }
    });
  }

  public static void reset(CommentWebFragment target) {
    WebBaseFragment$$ViewInjector.reset(target);
  }
}
