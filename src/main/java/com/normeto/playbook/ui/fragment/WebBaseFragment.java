/*
 * Hosts a WebView page and exposes a JavaScript bridge named _playbook, through which the page
 * opens books, shares, scans codes, toggles keep-screen-on, and favors, unfavors or likes books. A
 * subclass supplies the start URL through loadOpenUrl and onLoadedOpenUrl, and startLoadUrl
 * records the host that shouldOverrideUrlLoading keeps inside the WebView. Bridge calls arrive on
 * a background thread, so most of them hop to the UI thread with runOnUiThread before touching
 * views or starting tasks. Network work runs in AsyncTasks held in mTask, whose exceptions go
 * through publishProgress to filterException. The client callbacks track load state in
 * isStartLoading, mFailUrl and isLoadedSuccess, which drive the progress, error and back handling.
 */
package com.normeto.playbook.ui.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.InjectView;
import butterknife.OnClick;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.presenter.BookOperation;
import com.normeto.playbook.presenter.ShareProvider;
import com.normeto.playbook.ui.activity.HypnosisActivity;
import com.normeto.playbook.ui.activity.PlayActivity;
import com.normeto.playbook.ui.activity.UserActivity;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.GsonHelper;
import com.normeto.playbook.util.HttpHelper;
import com.normeto.playbook.view.WebRefreshViewHolder;
import com.fenletro.app.zxing.CaptureActivity;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the refresh layout's delegate, so a pull-to-refresh reloads the page exactly as
 * the reload button does.
 */
public abstract class WebBaseFragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {

    /**
     * These request codes are told apart in onActivityResult: a scan result feeds a page callback,
     * and a play result may finish the host activity.
     */
    private static final int SCAN_REQUEST_CODE = 100;
    private static final int PLAY_REQUEST_CODE = 200;

    @InjectView(R.id.web_content)
    WebView mWebView;

    @InjectView(R.id.swipe_layout)
    BGARefreshLayout mRefreshLayout;

    @InjectView(R.id.error_layout)
    View mErrorLayout;

    @InjectView(R.id.progress)
    View mProgress;

    /**
     * Set in onPageStarted and cleared by whichever comes first, 30% progress or page finished, so
     * the progress and refresh indicators are dismissed once per load.
     */
    protected boolean isStartLoading;
    /**
     * Latest background task; cancelOldTask cancels it before a favor, like or record task
     * replaces it, and onDestroy cancels it too.
     */
    protected AsyncTask mTask;
    /**
     * Set once onLoadedOpenUrl receives a URL; it decides whether reload reloads the WebView or
     * asks the subclass again, and whether back may walk page history.
     */
    private boolean isLoadedUrl;
    /**
     * URL of the last failed load, or null; while set, the WebView stays hidden, the load counts
     * as failed and back navigation is blocked, until a reload clears it.
     */
    private String mFailUrl;
    /**
     * Host of the URL passed to startLoadUrl; compared case-insensitively against every navigated
     * link.
     */
    private String mOpenHost;
    /**
     * Time of the last accepted loadBook call, used for its 2000 ms guard; starting at 0 lets the
     * first call through.
     */
    private long mLastClickedTime;
    private boolean isLoadedSuccess;

    /**
     * Name of the page function that receives the scan result, taken from the JSON passed to
     * scanCode.
     */
    private String mScanCallBack;

    /**
     * Pending job that clears keep-screen-on after an hour; non-null means the flag is set and the
     * job is queued on mErrorLayout.
     */
    private Runnable mShutScreenOffRunnable;
    private BookOperation mOperation;
    private ShareProvider mShareProvider;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.web_layout, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onInitData(View view) {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mRefreshLayout.endRefreshing();
                hideProgress();
                isStartLoading = false;
                onFinished();
                // mFailUrl is still set here when onReceivedError fired during this load, so a
                // failed page finishes with isLoadedSuccess false.
                isLoadedSuccess = (mFailUrl == null);
                // After every finished load, reloads included, the page's playbook.onReady
                // function is called to signal that the bridge can be used.
                mWebView.loadUrl("javascript:playbook.onReady();");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                isStartLoading = true;
                // A pull-to-refresh already shows its own indicator, so the separate progress view
                // is shown only for other loads.
                if (mRefreshLayout.getCurrentRefreshStatus() != BGARefreshLayout.RefreshStatus.REFRESHING) {
                    showProgress();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                logger.error("view = [" + view + "], handler = [" + handler + "], error = [" + error + "]");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Remembering the failing URL makes onFinished leave the WebView hidden and makes
                // onBackPressed return false until a reload clears it.
                mFailUrl = failingUrl;
                onError();
            }

            @SuppressLint("NewApi")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                final String url = request.getUrl().toString();
                // Both shouldInterceptRequest overloads funnel into one helper, so older and newer
                // WebView versions route resources the same way.
                return getWebResourceResponse(url);
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            private WebResourceResponse getWebResourceResponse(String url) {
                // With the HTTP DNS option on, static resources are fetched through HttpHelper
                // instead of by the WebView; every null return lets the WebView load the URL
                // itself.
                if (BookApplication.isOpenHttpDNS && !TextUtils.isEmpty(url)) {
                    // 判断Scheme，Scheme为http或https才做
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    String path = uri.getPath();

                    if (scheme != null && path != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                            && (path.contains(".html") || path.contains(".css") || path.contains(".js")
                            || path.contains(".jpg") || path.contains(".gif") || path.contains(".png"))) {
                        try {
                            ResponseBody body = HttpHelper.getResponseBodyFromURL(url);

                            // 从response中获取MIME和Encoding
                            MediaType mediaType = body.contentType();
                            // These defaults stand when the response has no content type, or a
                            // content type without a charset.
                            String mime = "text/html";
                            String encoding = "UTF-8";

                            if (mediaType != null) {
                                Charset charset = mediaType.charset();
                                if (charset != null) {
                                    encoding = charset.name();
                                }

                                // A media type prints like text/css; charset=utf-8, so the text
                                // before the first semicolon is the MIME type; a type without
                                // parameters is kept whole.
                                String[] parts = mediaType.toString().split(";");
                                if (parts.length > 0) {
                                    mime = parts[0];
                                }
                            }

                            // 重新封装一个WebResourceResponse
                            WebResourceResponse response = new WebResourceResponse(mime, encoding, body.byteStream());
                            return response;
                        } catch (IOException e) {
                            // On an I/O failure the helper falls through to null, and the WebView
                            // loads the URL on its own.
                            logger.error("getWebResourceResponse", e);
                        }
                    }
                }
                return null;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return getWebResourceResponse(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only pages of the opened page's host get the _playbook bridge: links elsewhere open outside the app.
                if (mOpenHost != null && mOpenHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
                    // Returning false lets the WebView follow the same-host link itself.
                    return false;
                }
                try {
                    // Any other URL goes to whichever app handles ACTION_VIEW; if none exists the
                    // error is only logged, and true still keeps the WebView from loading it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    logger.error("shouldOverrideUrlLoading", e);
                }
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
                // Past 30% progress the page counts as far enough along, so the indicators are
                // dismissed before onPageFinished; isStartLoading makes this happen once per load.
                if (newProgress > 30 && isStartLoading) {
                    isStartLoading = false;
                    mRefreshLayout.endRefreshing();
                    hideProgress();
                }
            }

        });

        mWebView.getSettings().setJavaScriptEnabled(true);

        // The shown code loads no page until the subclass passes a URL to onLoadedOpenUrl.
        loadOpenUrl();

        mRefreshLayout.setDelegate(this);
        mRefreshLayout.setRefreshViewHolder(new WebRefreshViewHolder(getContext(), false));
    }

    /**
     * True only after a finished load that recorded no failure; false before the first page
     * finishes.
     */
    public boolean isLoadSuccess() {
        return isLoadedSuccess;
    }

    /**
     * A null URL shows the error layout, and because isLoadedUrl stays false, the reload button
     * calls loadOpenUrl again instead of reloading the WebView.
     */
    protected final void onLoadedOpenUrl(final String openUrl) {
        if (openUrl != null) {
            startLoadUrl(openUrl);
            isLoadedUrl = true;
        } else {
            hideProgress();
            mErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("AddJavascriptInterface")
    private void startLoadUrl(String url) {
        if (mWebView != null) {
            // The host is captured before loading, so shouldOverrideUrlLoading can keep links to
            // this host inside the WebView.
            mOpenHost = Uri.parse(url).getHost();
            mWebView.loadUrl(url);
            // Exposes this fragment's @JavascriptInterface methods to the page as the _playbook
            // object.
            mWebView.addJavascriptInterface(this, "_playbook");
        }
    }

    @JavascriptInterface
    public void onClose(String callback) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().onBackPressed();
            }
        });
    }

    @JavascriptInterface
    public void shareWebUrl(final String iconUrl, final String title, final String summary, final String url) {
        if (url != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mShareProvider == null) {
                        mShareProvider = new ShareProvider((BaseActivity) getActivity());
                    }
                    mShareProvider.onShare(iconUrl, title, summary, url);
                }
            });
        }
    }

    @JavascriptInterface
    public void scanCode(String json) {
        Intent intent = new Intent(getActivity(),
                CaptureActivity.class);
        intent.putExtra("scan_for_hypnosis", true);
        startActivityForResult(intent, SCAN_REQUEST_CODE);

        try {
            mScanCallBack = new JSONObject(json).getString("callback");
        } catch (JSONException e) {
            logger.error("scanForHypnosis", e);
        }
    }

    @JavascriptInterface
    public void openBook(final int bookId) {
        openBook(bookId, null);
    }

    @JavascriptInterface
    public void openBook(final int bookId, final String source) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadBook(bookId, source);
            }
        });
    }

    @JavascriptInterface
    public void openPictureBook(final String json) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    final int bookId = jsonObject.getInt("book_id");
                    String source = null;
                    if (jsonObject.has("source")) {
                        source = jsonObject.getString("source");
                    }
                    loadBook(bookId, source, true);
                } catch (JSONException e) {
                    logger.error("openPictureBook json", e);
                }
            }
        });
    }

    @JavascriptInterface
    public void setAgeType(final int ageType) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                postUserAge(ageType);
            }
        });
    }

    @JavascriptInterface
    public void keepScreenOn(String json) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (mShutScreenOffRunnable != null) {
                    // mErrorLayout only carries the timer on its message queue, so the same view
                    // must be used to post and to remove it.
                    mErrorLayout.removeCallbacks(mShutScreenOffRunnable);
                    mShutScreenOffRunnable = null;
                }

                mShutScreenOffRunnable = new Runnable() {
                    @Override
                    public void run() {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        mShutScreenOffRunnable = null;
                    }
                };

                mErrorLayout.postDelayed(mShutScreenOffRunnable, 60 * 60 * 1000l);
            }
        });
    }

    @JavascriptInterface
    public void shutScreenOff(String json) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mShutScreenOffRunnable != null) {
                    mErrorLayout.removeCallbacks(mShutScreenOffRunnable);
                    mShutScreenOffRunnable = null;
                }

                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Shows a blocking dialog while the age type is sent along with the local user; the dialog
     * closes whether the call succeeds or fails, and failures reach filterException through
     * Loader.
     */
    private void postUserAge(final int ageType) {
        showProgressDialog();
        new Loader<Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Integer... params) {
                try {
                    UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                    return UserInfoApi.updateUserInfo(userInfo, params[0]);
                } catch (Exception e) {
                    logger.error("postUserAge", e);
                    // publishProgress hands the exception to Loader.onProgressUpdate on the UI
                    // thread; null is then returned.
                    publishProgress(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                dismissProgressDialog();
            }
        }.execute(ageType);
    }

    @JavascriptInterface
    public void openHypnosisPage(String json) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String topicId = jsonObject.getString("topic_id");
                    startHypnosis(topicId);
                } catch (JSONException e) {
                    logger.error("openHypnosisPage json", e);
                }
            }
        });
    }

    private void startHypnosis(final String topicId) {
        Intent intent = new Intent(getActivity(), HypnosisActivity.class);
        intent.putExtra("topic_id", topicId);
        startActivity(intent);
    }

    @JavascriptInterface
    public void startFeedback(String json) {
        Intent intent = new Intent(getContext(), UserActivity.class);
        intent.putExtra("start_feedback", true);
        getActivity().startActivity(intent);
    }

    @JavascriptInterface
    public void openUrl(final String url) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                getActivity().startActivity(i);
            }
        });
    }

    @JavascriptInterface
    public void favorBook(final String json) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doFavorBook(json);
                PlayActivity.isFavorChanged = true;
            }
        });
    }

    private void doFavorBook(final String json) {
        // Requests cancellation of any running task first, so two quick favors leave only the
        // later request as mTask.
        cancelOldTask();
        mTask = new Loader<String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                try {
                    JSONObject jsonObject = new JSONObject(params[0]);
                    int bookId = jsonObject.getInt("book_id");
                    // with_pictures is optional and defaults to 0: {"book_id":7} favors book 7
                    // with type 0, and {"book_id":7,"with_pictures":1} uses type 1.
                    int type = jsonObject.has("with_pictures") ? jsonObject.getInt("with_pictures") : 0;
                    return BookInfoApi.signFavorBook(userInfo, bookId, type);
                } catch (Exception e) {
                    logger.error("favorBook", e);
                    // The failure is reported through publishProgress, and the task returns false.
                    publishProgress(e);
                }
                return false;
            }

        }.execute(json);
    }

    @JavascriptInterface
    public void unFavorBook(final String json) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doUnFavorBook(json);
                PlayActivity.isFavorChanged = true;
            }
        });
    }

    private void doUnFavorBook(final String json) {
        // Same JSON shape and with_pictures default as doFavorBook; any running task is cancelled
        // first.
        cancelOldTask();
        mTask = new Loader<String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                try {
                    JSONObject jsonObject = new JSONObject(params[0]);
                    int bookId = jsonObject.getInt("book_id");
                    int type = jsonObject.has("with_pictures") ? jsonObject.getInt("with_pictures") : 0;
                    return BookInfoApi.unSignFavorBook(userInfo, bookId, type);
                } catch (Exception e) {
                    logger.error("unFavorBook", e);
                    publishProgress(e);
                }
                return false;
            }

        }.execute(json);
    }

    @JavascriptInterface
    public void likeBook(final String json) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doLikeBook(json);
            }
        });
    }

    private void doLikeBook(final String json) {
        // Cancels the previous task so that only the latest like request stays in mTask.
        cancelOldTask();
        mTask = new Loader<String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                try {
                    JSONObject jsonObject = new JSONObject(params[0]);
                    int bookId = jsonObject.getInt("book_id");
                    return BookInfoApi.likeBook(userInfo, bookId);
                } catch (Exception e) {
                    logger.error("likeBook", e);
                    publishProgress(e);
                }
                return false;
            }

        }.execute(json);
    }

    @JavascriptInterface
    public void startRecordBook(String json) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doStartRecordBook(json);
            }
        });
    }

    protected void doStartRecordBook(final String json) {
        // Fetches the book's info, then hands it to BookOperation as a record-room click with the
        // source "web record".
        cancelOldTask();
        mTask = new Loader<String, BookInfo>() {
            @Override
            protected BookInfo doInBackground(String... params) {
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                try {
                    JSONObject jsonObject = new JSONObject(params[0]);
                    int bookId = jsonObject.getInt("book_id");
                    return BookInfoApi.getBookInfo(userInfo, bookId);
                } catch (Exception e) {
                    logger.error("doStartRecordBook", e);
                    publishProgress(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(BookInfo result) {
                // Skipped when the fetch failed or the fragment is no longer resumed by the time
                // it ends, so no screen starts behind a paused page.
                if (result != null && isResumed()) {
                    initOperation();
                    result.setSource("web record");
                    mOperation.onRecordRoomItemClicked(result);
                }
            }
        }.execute(json);
    }

    private void initOperation() {
        // Created once; its start-play callback routes back to onLoadBook, so playback started
        // from a record flow also returns under PLAY_REQUEST_CODE.
        if (mOperation == null) {
            mOperation = new BookOperation((BaseActivity) getActivity());
            mOperation.registerStartPlayBook(new CallBack<BookInfo>() {
                @Override
                public void doCallBack(BookInfo value) {
                    onLoadBook(value);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled screens and results without data are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == SCAN_REQUEST_CODE) {
                String code = data.getStringExtra("scan_for_hypnosis");
                // The name must be a dotted list of identifiers before it is spliced into a
                // script: onScan and app.onScan pass, while a(1) or a..b fail.
                if (mScanCallBack != null && isCallbackName(mScanCallBack)) {
                    // Gson turns the scanned code into a quoted JSON string literal, and a null
                    // code into null, so the page receives a plain value, e.g.
                    // playbook.onScan("AB12").
                    mWebView.loadUrl(String.format("javascript:playbook.%s(%s);", mScanCallBack, GsonHelper.getGson().toJson(code)));
                }
            } else if (requestCode == PLAY_REQUEST_CODE) {
                // When the play screen asks to go to recording, that request is passed on as this
                // activity's own result and the host activity finishes.
                if (data.getBooleanExtra("GO_RECORD", false)) {
                    Intent i = new Intent();
                    i.putExtra("GO_RECORD", true);
                    BaseActivity activity = (BaseActivity) getActivity();
                    activity.setResult(Activity.RESULT_OK, i);
                    activity.finish(false);
                }
            }
        }
    }

    /**
     * Accepts dot-separated parts that each start with a letter, _ or $ and continue with letters,
     * digits, _ or $. The -1 limit keeps trailing empty parts, so a.b. yields an empty last part
     * and is rejected; an empty name is rejected up front.
     */
    private static boolean isCallbackName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        for (String part : name.split("\\.", -1)) {
            if (part.isEmpty()) {
                return false;
            }
            char first = part.charAt(0);
            if (!(Character.isLetter(first) || first == '_' || first == '$')) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                char c = part.charAt(i);
                if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$')) {
                    return false;
                }
            }
        }
        return true;
    }

    private void onError() {
        // INVISIBLE hides the page but keeps its space; the WebView stays hidden until a later
        // finished load with no failure recorded.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.setVisibility(View.INVISIBLE);
                mErrorLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void onFinished() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Leaves the WebView hidden while a failure is recorded, so the WebView's own
                // error page stays behind the error layout.
                if (mFailUrl == null) {
                    mWebView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView.onPause and onResume exist only from Honeycomb on, and mWebView is null after
        // onDestroy.
        if (mWebView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onResume();
        }
    }

    /**
     * Uses cancel(true), which may interrupt the worker thread; mTask keeps its reference, and
     * cancelling a task that has already finished has no effect.
     */
    protected void cancelOldTask() {
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        // A non-null runnable means the one-hour timer is still pending and the flag is still set,
        // so both are cleared here.
        if (mShutScreenOffRunnable != null) {
            mErrorLayout.removeCallbacks(mShutScreenOffRunnable);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        cancelOldTask();
        if (mWebView != null) {
            // Nulling the field after destroy makes startLoadUrl, onPause and onResume skip the
            // dead WebView.
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    @OnClick(R.id.reload)
    public void onReloadClicked() {
        // Once a URL has been loaded, clearing mFailUrl before reload lets onFinished show the
        // WebView again; otherwise the subclass is asked for the URL once more.
        mErrorLayout.setVisibility(View.GONE);
        if (isLoadedUrl) {
            mFailUrl = null;
            mWebView.reload();
        } else {
            loadOpenUrl();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only to step back in the history of a page that loaded without failure;
        // false leaves the back press to the caller.
        if (isLoadedUrl && mFailUrl == null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // A pull-down does the same as tapping reload; onPageFinished or 30% progress ends the
        // refresh.
        this.onReloadClicked();
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returning false declines load-more, so only pull-to-refresh is used.
        return false;
    }

    protected void loadBook(int bookId, String source) {
        loadBook(bookId, source, false);
    }

    protected void loadBook(final int bookId, final String source, final boolean isPictureBook) {
        long clickTime = System.currentTimeMillis();
        // Calls within 2000 ms of the last accepted one are dropped: taps at 0, 1500 and 2100 ms
        // start loads only at 0 and 2100.
        if (clickTime - mLastClickedTime >= 2000) {
            mLastClickedTime = clickTime;
            showProgressDialog();
            // Kept in mTask so that onDestroy or the next cancelOldTask can cancel it; picture
            // books use a separate info call.
            mTask = new AsyncTask<Integer, Exception, BookInfo>() {
                @Override
                protected BookInfo doInBackground(Integer... params) {
                    try {
                        UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                        return isPictureBook ? BookInfoApi.getPictureBookInfo(userInfo, bookId) : BookInfoApi.getBookInfo(userInfo, bookId);
                    } catch (Exception e) {
                        logger.error("loadBook", e);
                        publishProgress(e);
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(Exception... exceptions) {
                    // The error is passed to filterException on the UI thread, while
                    // doInBackground goes on to return null.
                    filterException(exceptions[0], null);
                }

                @Override
                protected void onPostExecute(BookInfo result) {
                    dismissProgressDialog();
                    // A null result was already reported through onProgressUpdate, so only the
                    // dialog is closed; a non-empty source overrides the book's own.
                    if (result != null) {
                        if (source != null && source.length() > 0) {
                            result.setSource(source);
                        }
                        onLoadBook(result);
                    }
                }
            }.execute();
        }
    }

    protected void onLoadBook(BookInfo info) {
        // PlayActivity starts only if the book manager accepts the book, and its result comes back
        // under PLAY_REQUEST_CODE.
        if (BookApplication.getInstance().getBookManager().prepareStartPlay(info)) {
            Intent intent = new Intent(getActivity(), PlayActivity.class);
            startActivityForResult(intent, PLAY_REQUEST_CODE);
        }
    }

    /**
     * The page loads only when the subclass passes a URL to onLoadedOpenUrl; passing null there
     * shows the error layout.
     */
    protected abstract void loadOpenUrl();

    /**
     * Time of the last showProgress call; hideProgress measures how long the indicator has been
     * visible from it.
     */
    private long startProgressAt;

    private void showProgress() {
        // The indicator appears only after a 200 ms delay, so loads that end sooner never show it;
        // pending show or dismiss jobs are removed first so they cannot overlap.
        startProgressAt = System.currentTimeMillis();
        mProgress.removeCallbacks(delayDismissProgress);
        mProgress.removeCallbacks(delayShowProgress);
        mProgress.postDelayed(delayShowProgress, 200);
    }

    private void hideProgress() {
        mProgress.removeCallbacks(delayDismissProgress);
        mProgress.removeCallbacks(delayShowProgress);
        long currTime = System.currentTimeMillis();
        long deltaTime = currTime - startProgressAt;
        // If the indicator has been visible only briefly, past 200 ms but under 600 ms, it stays
        // another 400 ms so it does not blink: a hide at 350 ms makes it go at 750 ms. Below 200
        // ms the pending show was removed, and from 600 ms it goes at once.
        if (deltaTime > 200 && deltaTime < 600) {
            mProgress.postDelayed(delayDismissProgress, 400);
        } else {
            mProgress.setVisibility(View.GONE);
        }
    }

    private Runnable delayShowProgress = new Runnable() {
        @Override
        public void run() {
            // The delayed jobs may run after reset has nulled the view, hence the null check.
            if (mProgress != null) {
                mProgress.setVisibility(View.VISIBLE);
            }
        }
    };

    private Runnable delayDismissProgress = new Runnable() {
        @Override
        public void run() {
            if (mProgress != null) {
                mProgress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Base class for the bridge's background tasks: exceptions published from doInBackground reach
     * filterException on the UI thread. It is an inner class so it can reach the fragment's logger
     * and filterException.
     */
    abstract class Loader<Param, Result> extends AsyncTask<Param, Exception, Result> {
        @Override
        protected void onProgressUpdate(Exception... exceptions) {
            filterException(exceptions[0], null);
        }
    }

}
