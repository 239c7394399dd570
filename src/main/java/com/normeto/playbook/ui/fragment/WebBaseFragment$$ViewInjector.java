/*
 * Binds WebBaseFragment's four views by resource id, casting each to its field type, and wires the
 * reload button to onReloadClicked. inject needs the fragment's layout to exist already, because
 * findRequiredView fails on a missing id. reset nulls the same fields once the views are gone.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class WebBaseFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.normeto.playbook.ui.fragment.WebBaseFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.web_content, "field 'mWebView'");
    target.mWebView = (android.webkit.WebView) view;
    view = finder.findRequiredView(source, R.id.swipe_layout, "field 'mRefreshLayout'");
    target.mRefreshLayout = (cn.bingoogolapple.refreshlayout.BGARefreshLayout) view;
    view = finder.findRequiredView(source, R.id.error_layout, "field 'mErrorLayout'");
    target.mErrorLayout = view;
    view = finder.findRequiredView(source, R.id.progress, "field 'mProgress'");
    target.mProgress = view;
    // The description string only names the field or method in the failure message; the debouncing
    // listener drops rapid repeat taps before they reach onReloadClicked.
    view = finder.findRequiredView(source, R.id.reload, "method 'onReloadClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onReloadClicked();
        }
      });
  }

  public static void reset(com.normeto.playbook.ui.fragment.WebBaseFragment target) {
    target.mWebView = null;
    target.mRefreshLayout = null;
    target.mErrorLayout = null;
    target.mProgress = null;
  }
}
