package com.normeto.playbook.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class WebBaseFragment$$ViewInjector<T extends com.normeto.playbook.ui.fragment.WebBaseFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.web_content, "field 'mWebView'");
    target.mWebView = (android.webkit.WebView) view;
    view = finder.findRequiredView(source, R.id.swipe_layout, "field 'mRefreshLayout'");
    target.mRefreshLayout = (cn.bingoogolapple.refreshlayout.BGARefreshLayout) view;
    view = finder.findRequiredView(source, R.id.error_layout, "field 'mErrorLayout'");
    target.mErrorLayout = view;
    view = finder.findRequiredView(source, R.id.progress, "field 'mProgress'");
    target.mProgress = view;
    view = finder.findRequiredView(source, R.id.reload, "method 'onReloadClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onReloadClicked();
        }
      });
  }

  @Override public void reset(T target) {
    target.mWebView = null;
    target.mRefreshLayout = null;
    target.mErrorLayout = null;
    target.mProgress = null;
  }
}
