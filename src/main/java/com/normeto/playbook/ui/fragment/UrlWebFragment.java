/*
 * Web fragment that opens the single URL passed to getInstance, with pull-down refresh turned off.
 */
package com.normeto.playbook.ui.fragment;

import android.os.Bundle;

/**
 * 打开一个普通URL
 */
public class UrlWebFragment extends WebBaseFragment {

    public static UrlWebFragment getInstance(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        UrlWebFragment fragment = new UrlWebFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void loadOpenUrl() {
        mRefreshLayout.setPullDownRefreshEnable(false);
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                // Posting through mWebView runs the load on the UI thread after loadOpenUrl
                // returns. It reads the url from the same argument key that getInstance stored it
                // under.
                onLoadedOpenUrl(getArguments().getString("url"));
            }
        });
    }
}
