/*
 * Shows a recommendation web page in a bottom dialog over the play fragment and lets that page's
 * script call back into the app. onInitData must run before anything else works: it sizes the
 * dialog from the recommendation's height, sets up the WebView clients and starts loading the URL.
 * The WebViewClient tracks the load in isStartLoading, mFailUrl and isLoadedSuccess, and
 * showRecommend opens the dialog only after a load has finished with no recorded error. The three
 * script-exposed methods move to the UI thread and act only while the WebView's current host
 * matches the recommendation's host. They then open a book, start recording or launch a view
 * intent.
 */
package com.normeto.playbook.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.RecommendInfo;
import com.normeto.playbook.model.UserInfo;

public class RecommendWebManager {
    private PlayFragment mPlayFragment;
    private AppCompatDialog mDialog;
    private WebView mWebView;
    private RecommendInfo mRecommendInfo;
    /**
     * Set in onPageFinished: true only when no failing URL has been recorded in mFailUrl.
     */
    private boolean isLoadedSuccess;
    /**
     * True from onPageStarted until onPageFinished, or until progress passes 30.
     */
    private boolean isStartLoading;
    /**
     * Failing URL from the last reported load error; null while none has occurred.
     */
    private String mFailUrl;

    public RecommendWebManager(PlayFragment fragment, RecommendInfo recommendInfo) {
        mPlayFragment = fragment;
        // The dialog is created here but given no content or size until onInitData.
        mDialog = new AppCompatDialog(mPlayFragment.getActivity(), R.style.choiceDialog);

        mRecommendInfo = recommendInfo;

    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void onInitData() {
        mDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.recommend_layout);
        Window dialogWindow = mDialog.getWindow();
        dialogWindow.getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The recommendation's height is treated as dp and converted to pixels; for example, 200
        // at density 2.0 gives a 400-pixel dialog.
        dialogWindow.getAttributes().height = (int) (mRecommendInfo.getHeight() * mPlayFragment.getResources().getDisplayMetrics().density);
        dialogWindow.setGravity(Gravity.BOTTOM);

        mWebView = (WebView) mDialog.findViewById(R.id.web_content);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                isStartLoading = false;
                // Success depends only on whether any error URL was recorded, not on the url
                // argument.
                isLoadedSuccess = mFailUrl == null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                isStartLoading = true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // remember the failure and replace the default error page with a blank one
                mFailUrl = failingUrl;
                view.loadData("", "text/html", "utf-8");
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation stays inside this WebView; returning true tells WebView that
                // the app has handled the request.
                view.loadUrl(url);
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Passing 30 clears the loading flag before onPageFinished does; nothing else
                // reacts to progress.
                if (newProgress > 30) {
                    if (isStartLoading) {
                        isStartLoading = false;

                    }
                }
            }
        });
        // JavaScript is needed for the page to call the _playbook interface.
        mWebView.getSettings()
                .setJavaScriptEnabled(true);

        startLoadUrl(mRecommendInfo.getUrl());
    }

    @SuppressLint("AddJavascriptInterface")
    private void startLoadUrl(String url) {
        mWebView.loadUrl(url);
        // Page scripts see this object as _playbook, and only its @JavascriptInterface methods are
        // callable from them.
        mWebView.addJavascriptInterface(this, "_playbook");
    }


    public void showRecommend() {
        // Until a load has finished without error this does nothing, and the call is not retried
        // later.
        if (isLoadSuccess()) {
            mDialog.show();
        }
    }

    public void hideRecommend() {
        // Dismisses the dialog only if it is currently showing.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }


    public boolean isLoadSuccess() {
        return isLoadedSuccess;
    }

    /**
     * Hosts are compared case-insensitively, so the same host with a different path passes. A null
     * current URL fails, and if the expected host is null, the current host must be null too.
     */
    private boolean isRecommendPage() {
        String current = mWebView.getUrl();
        if (current == null) {
            return false;
        }
        String host = Uri.parse(current).getHost();
        String expected = Uri.parse(mRecommendInfo.getUrl()).getHost();
        return expected != null ? expected.equalsIgnoreCase(host) : host == null;
    }

    private void loadBook(final int bookId, final String source) {
        mPlayFragment.showProgressDialog();

        // Failures are sent through publishProgress so that filterException runs on the UI thread;
        // doInBackground then returns null, which skips the callback in onPostExecute.
        AsyncTask<Integer, Exception, BookInfo> task = new AsyncTask<Integer, Exception, BookInfo>() {
            @Override
            protected BookInfo doInBackground(Integer... params) {
                BookInfo info = null;
                try {
                    UserInfo userInfo = BookApplication.getInstance()
                            .getUserManager()
                            .getLocalUser();
                    info = BookInfoApi.getBookInfo(userInfo, bookId);
                } catch (Exception e) {
                    publishProgress(e);
                }
                return info;
            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                // Only one exception is ever published, so just the first value is passed on.
                mPlayFragment.filterException(values[0], null);
            }

            @Override
            protected void onPostExecute(BookInfo bookInfo) {
                // The progress dialog and the recommendation are closed whether the book loaded or
                // not.
                mPlayFragment.dismissProgressDialog();
                hideRecommend();
                if (bookInfo != null) {
                    // The page-supplied source is attached before the book is handed to the play
                    // callback.
                    bookInfo.setSource(source);
                    mPlayFragment.getCallBack()
                            .onPlayBookInfo(bookInfo);
                }
            }
        };
        // execute is called with no params; bookId comes from the enclosing final argument.
        task.execute();
    }

    @JavascriptInterface
    public void openBook(final int bookId, final String source) {
        // WebView calls these methods on a background thread, so the work is posted to the UI
        // thread, where the WebView's URL can be read for the host check.
        mPlayFragment.getActivity()
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isRecommendPage()) {
                            return;
                        }
                        loadBook(bookId, source);
                    }
                });
    }

    @JavascriptInterface
    public void startRecordBook() {
        mPlayFragment.getActivity()
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isRecommendPage()) {
                            return;
                        }
                        // The dialog is closed before recording is requested.
                        mDialog.dismiss();
                        mPlayFragment.getCallBack()
                                .onRecordAudio();
                    }
                });

    }

    @JavascriptInterface
    public void openUrl(final String url) {
        mPlayFragment.getActivity()
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isRecommendPage()) {
                            return;
                        }
                        mDialog.dismiss();
                        // The page-supplied URL goes to whatever app handles ACTION_VIEW; if no
                        // app handles it, startActivity throws ActivityNotFoundException.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        mPlayFragment.getActivity()
                                .startActivity(intent);
                    }
                });
    }
}
