/*
 * Web fragment for an ad banner that opens the one URL it was created with, with pull-to-refresh
 * turned off.
 */
package com.normeto.playbook.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normeto.playbook.R;

public class AdsBannerWebFragment extends WebBaseFragment{


  /**
   * The URL is stored in the arguments under "url", where loadOpenUrl reads it back.
   */
  public static AdsBannerWebFragment getInstance(String url){
    Bundle bundle = new Bundle();
    bundle.putString("url", url);
    AdsBannerWebFragment webFragment = new AdsBannerWebFragment();
    webFragment.setArguments(bundle);
    return webFragment;
  }

  @Override
  protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
    return inflater.inflate(R.layout.web_ads_banner_layout, container, false);
  }

  @Override
  protected void loadOpenUrl() {
    mRefreshLayout.setPullDownRefreshEnable(false);
    // The load is posted to the web view's queue instead of running inline.
    mWebView.post(new Runnable() {
      @Override
      public void run() {
        onLoadedOpenUrl(getArguments().getString("url"));
      }
    });
  }
}
