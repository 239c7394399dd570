/*
 * Shows a web page for one topic, which is chosen by the topic id passed to getInstance. The
 * address is built on a background thread from the local user and that id, and then handed to the
 * base class. Pull-down refresh is turned off.
 */
package com.normeto.playbook.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.model.UserInfo;

public class HypnosisWebFragment extends WebBaseFragment {

    private static final String KEY_TOPIC_ID = "topic_id";

    /**
     * The topic id is stored in the fragment's arguments, so it is still there when the system
     * recreates the fragment.
     */
    public static HypnosisWebFragment getInstance(String topicId) {
        Bundle args = new Bundle();
        args.putString(KEY_TOPIC_ID, topicId);

        HypnosisWebFragment fragment = new HypnosisWebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.web_hypnosis_layout, container, false);
    }

    @Override
    protected void loadOpenUrl() {
        new AsyncTask<Void, Exception, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String url = null;
                try {
                    UserInfo userInfo = BookApplication.getInstance().getUserManager()
                            .getLocalUser();

                    // getArguments is null if the fragment was made without getInstance. The
                    // exception that follows is caught, and a null address is passed on.
                    String topicId = getArguments().getString(KEY_TOPIC_ID);

                    url = BookInfoApi.getHypnosisUrl(userInfo, topicId);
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
    protected void onInitData(View view) {
        super.onInitData(view);

        // Pull-down refresh is turned off after the base setup has run.
        mRefreshLayout.setPullDownRefreshEnable(false);
    }
}
