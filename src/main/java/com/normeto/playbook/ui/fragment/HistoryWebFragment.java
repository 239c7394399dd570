/*
 * Shows the reading-history web page for the local user and hands book taps and the go_history
 * button to the host activity through HistoryWebCallBack. The page address is built on a
 * background thread and then handed to the base class. When the fragment resumes after something
 * was played, the page reloads.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.activity.PlayActivity;

public class HistoryWebFragment extends WebBaseFragment {

    private HistoryWebCallBack mCallBack;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This cast throws ClassCastException unless the activity implements HistoryWebCallBack.
        mCallBack = (HistoryWebCallBack) getActivity();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.web_history_layout, container, false);
    }

    @Override
    protected void loadOpenUrl() {
        // The address is built off the main thread. Any exception is logged, and null goes to
        // onLoadedOpenUrl.
        new AsyncTask<Void, Exception, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String url = null;
                try {
                    UserInfo userInfo = BookApplication.getInstance().getUserManager()
                            .getLocalUser();

                    url = BookInfoApi.getHistoryUrl(userInfo);
                } catch (Exception e) {
                    logger.error("loadOpenUrl", e);
                }
                return url;
            }

            @Override
            protected void onPostExecute(String url) {
                onLoadedOpenUrl(url);
            }
        }.execute();
    }

    @Override
    public void onResumeToCheckState() {
        super.onResumeToCheckState();

        // A reload happens only when the web view exists, no load is running, and the static
        // PlayActivity.isPlayed flag is set. The flag is cleared first, so one play causes one
        // reload.
        if (mWebView != null && !isStartLoading && PlayActivity.isPlayed) {
            PlayActivity.isPlayed = false;
            mWebView.reload();
        }
    }

    @Override
    protected void onLoadBook(BookInfo bookInfo) {
        // A book picked on the page goes to the activity.
        mCallBack.onItemClicked(bookInfo);
    }

    @OnClick(R.id.back)
    public void onBackClicked() {
        getActivity().onBackPressed();
    }

    @OnClick(R.id.go_history)
    public void onGoHistoryClicked() {
        // The go_history button calls the activity's onGoOffLineClicked.
        mCallBack.onGoOffLineClicked();
    }

    public interface HistoryWebCallBack {

        void onItemClicked(BookInfo bookInfo);

        void onGoOffLineClicked();
    }
}
