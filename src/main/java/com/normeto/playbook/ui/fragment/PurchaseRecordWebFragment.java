/*
 * Web page of the user's purchase records. loadOpenUrl fetches the page URL in the background and
 * passes it to WebBaseFragment's onLoadedOpenUrl. Books handed to onLoadBook are forwarded to the
 * host activity, which must implement HistoryWebFragment.HistoryWebCallBack as cast in onAttach.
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
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.UserInfo;

public class PurchaseRecordWebFragment extends WebBaseFragment {

    private HistoryWebFragment.HistoryWebCallBack mCallBack;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallBack = (HistoryWebFragment.HistoryWebCallBack) getActivity();
    }

    @Override protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.web_purchase_record_layout, container, false);
    }

    @Override protected void loadOpenUrl() {
        new AsyncTask<Void, Exception, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // Any failure, including reading the local user, is logged and leaves openUrl
                // null, and that null is still passed on to onLoadedOpenUrl.
                String openUrl = null;
                try {
                    UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                    openUrl = UserInfoApi.getPurchaseRecordUrl(userInfo);
                } catch (Exception e) {
                    logger.error("loadOpenUrl", e);
                }

                return openUrl;
            }

            @Override
            protected void onPostExecute(String url) {
                PurchaseRecordWebFragment.this.onLoadedOpenUrl(url);
            }

        }.execute();
    }

    @OnClick(R.id.back)
    public void onBackClicked(){
        // This goes through the activity's own back handling rather than finishing it, so the
        // activity decides what back does.
        getActivity().onBackPressed();
    }

    @Override protected void onLoadBook(BookInfo bookInfo) {
        mCallBack.onItemClicked(bookInfo);
    }
}
