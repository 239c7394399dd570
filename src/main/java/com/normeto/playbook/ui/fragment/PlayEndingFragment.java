/*
 * Shows an end-of-playback web page in a bottom sheet-style fragment and bridges it to the player
 * activity. The URL comes from the arguments set by initFragment. show and remove run animated
 * transactions, and show also pushes the star state into the page. Methods marked
 * @JavascriptInterface are called from the page and forward to the host's PlayFragmentCallBack on
 * the UI thread.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.webkit.JavascriptInterface;

import com.normeto.playbook.R;
import com.normeto.playbook.model.BookInfo;

public class PlayEndingFragment extends WebBaseFragment {
    private PlayFragment.PlayFragmentCallBack mCallBack;
    private String mUrl;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallBack = (PlayFragment.PlayFragmentCallBack) getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments, so the fragment must be built through initFragment. Otherwise
        // getArguments is null and this call throws.
        mUrl = getArguments().getString("url");
    }

    public static PlayEndingFragment initFragment(String url) {
        Bundle bd = new Bundle();
        bd.putString("url", url);
        PlayEndingFragment fragment = new PlayEndingFragment();
        fragment.setArguments(bd);
        return fragment;
    }

    public void show() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.push_bottom_in, R.anim.stay, 0, R.anim.push_bottom_out);
        ft.show(this);
        ft.commitAllowingStateLoss();

        // A negative value skips the page update. For example, 1 loads
        // "javascript:playbook.onStarChange(1)".
        int isStarred = mCallBack.isStarred();
        if (isStarred >= 0) {
            mWebView.loadUrl(String.format("javascript:playbook.onStarChange(%d)", isStarred));
        }
    }

    public void remove() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Only an exit animation is set for the removal. The enter animation is 0.
        ft.setCustomAnimations(0, R.anim.push_bottom_out);
        ft.remove(this);
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void loadOpenUrl() {
        onLoadedOpenUrl(mUrl);
        // Pull-down refresh is turned off for this page.
        mRefreshLayout.setPullDownRefreshEnable(false);
    }

    @Override
    protected void onLoadBook(final BookInfo bookInfo) {
        // Dismisses the page first and then asks the host to play the chosen book 300 ms later,
        // posted on the WebView's queue.
        remove();
        mWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCallBack.onPlayBookInfo(bookInfo);
            }
        }, 300);
    }

    /**
     * WebView calls JavaScript bridge methods on a background thread, so the host callback is
     * moved to the UI thread with runOnUiThread.
     */
    @JavascriptInterface
    public void startRecordBook() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallBack.onRecordAudio();
            }
        });
    }
    
    @JavascriptInterface
    public void shareBook(String json) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sharing happens only when the host reports that it can share. The json argument
                // is not read.
                if (mCallBack.canShare()) {
                    mCallBack.onShareClicked();
                }
            }
        });
    }
}
