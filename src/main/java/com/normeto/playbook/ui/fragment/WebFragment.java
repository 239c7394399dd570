/*
 * Library web page that fetches its URL for the current user and reloads it when the login changes
 * or a purchase happened. It registers as a login observer while attached. onLoginOk reloads at
 * once when the fragment is resumed, and otherwise sets isUserChanged for onResumeToCheckState to
 * act on. The JavaScript bridge methods search and scan, and the go-history button, all forward to
 * the host activity's WebBooksCallBack.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.data.LoginObserver;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.activity.PlayActivity;

/**
 * 书城页面
 */
public class WebFragment extends WebBaseFragment implements LoginObserver {
    /**
     * Set when a login arrives while the fragment is not resumed; consumed and cleared on the next
     * resume check.
     */
    private boolean isUserChanged;

    private WebBooksCallBack mCallBack;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallBack = (WebBooksCallBack) getActivity();
        BookApplication.getInstance().getLoginObservable().registerObserver(this);
    }

    @Override
    public void onDestroy() {
        BookApplication.getInstance().getLoginObservable().unregisterObserver(this);
        super.onDestroy();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.web_layout, container, false);
    }

    @Override
    protected void loadOpenUrl() {
        new AsyncTask<Void, Exception, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                    // Failures are logged and yield null, which is still passed to
                    // onLoadedOpenUrl. onLoadedUrlPage fires only for a non-null URL.
                    return BookInfoApi.getLibraryUrl(userInfo);
                } catch (Exception e) {
                    logger.error("loadOpenUrl", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String url) {
                onLoadedOpenUrl(url);
                if (url != null) {
                    mCallBack.onLoadedUrlPage();
                }
            }
        }.execute();
    }

    @JavascriptInterface
    public void search() {
        // JavaScript bridge methods run on a WebView background thread, so the callback is moved
        // onto the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallBack.onSearchClicked();
            }
        });
    }

    @JavascriptInterface
    public void scan() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallBack.onScanClicked();
            }
        });
    }

    @Override
    public void onResumeToCheckState() {
        super.onResumeToCheckState();

        if (isUserChanged) {
            isUserChanged = false;
            // History is cleared before reloading so back navigation can't return to pages loaded
            // for the previous user.
            mWebView.clearHistory();
            loadOpenUrl();
        }

        // PlayActivity.isPurchase is a static flag, cleared here before reloading so that one
        // purchase triggers one reload.
        if (PlayActivity.isPurchase) {
            PlayActivity.isPurchase = false;
            onReloadClicked();
        }
    }

    @OnClick(R.id.go_history)
    public void onGoHistoryClicked() {
        mCallBack.onGoOffLineClicked();
    }

    @Override
    protected void onLoadBook(BookInfo bookInfo) {
        mCallBack.onItemClicked(bookInfo);
    }

    @Override
    public void onLoginConflict(String conflict) {
    }

    @Override
    public void onLoginOk(UserInfo userInfo) {
        // mWebView may be null before the view exists, so an early login is deferred through
        // isUserChanged instead.
        if (isResumed() && mWebView != null) {
            mWebView.clearHistory();
            loadOpenUrl();
        } else {
            isUserChanged = true;
        }
    }

    public interface WebBooksCallBack extends BookFragment.BookShelfCallBack {
        void onGoOffLineClicked();

        void onLoadedUrlPage();
    }
}
