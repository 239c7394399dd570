package com.normeto.playbook.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class CommentWebFragment$$ViewInjector<T extends CommentWebFragment> extends WebBaseFragment$$ViewInjector<T>
{
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // Base class views are bound first; this class only adds the back listener.
    super.inject(finder, target, source);
    View view = finder.findRequiredView(source, R.id.back, "method 'onBackClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View paramView) {
        target.onBackClicked();
      }
    });
  }

  /**
   * This class has no fields of its own to clear, so it defers to the base.
   */
  @Override public void reset(T target) {
    super.reset(target);
  }
}
