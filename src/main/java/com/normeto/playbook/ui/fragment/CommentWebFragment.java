/*
 * Shows the comment web page. It inflates its own layout, and on a background task builds the page
 * URL from the local user. The URL goes to the base class through onLoadedOpenUrl, and the back
 * button defers to the activity's back handling.
 */
package com.normeto.playbook.ui.fragment;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.model.UserInfo;

/**
 * 评论的Fragment
 */
public class CommentWebFragment extends WebBaseFragment {

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.web_comment_layout, container, false);
	}

	@Override
	protected void loadOpenUrl() {
		// Any exception while reading the user or building the URL is logged and becomes a null
		// URL, which is still passed on to onLoadedOpenUrl on the main thread.
		new AsyncTask<Void, Exception, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
					return UserInfoApi.getCommentUrl(userInfo);
				} catch (Exception e) {
					logger.error("loadOpenUrl", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(String s) {
				onLoadedOpenUrl(s);
			}
		}.execute();
	}

	@OnClick(R.id.back)
	public void onBackClicked() {
		getActivity().onBackPressed();
	}
}
