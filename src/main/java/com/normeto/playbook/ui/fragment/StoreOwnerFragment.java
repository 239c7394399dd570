/*
 * Shows the store owner's home screen. On view creation it reads the locally cached user and shows
 * the store logo, or the user's head image when there is no logo, with the store name. Most
 * buttons just forward to the hosting activity, which must implement StoreOwnerListener because
 * onAttach casts it; back finishes the whole activity. The temporary-books button fetches a URL
 * off the main thread behind a progress dialog and passes it to the listener only when the fetch
 * returned one.
 */
package com.normeto.playbook.ui.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BookStoreApi;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.ViewUtil;

public class StoreOwnerFragment extends BaseFragment {
  @InjectView(R.id.store_logo) ImageView mStoreLogo;
  @InjectView(R.id.title) TextView mTitle;

  /**
   * Set in onAttach and used by every click handler except onBack and showTempBooks' error path.
   */
  private StoreOwnerListener mListener;

  public interface StoreOwnerListener {
    void showTmpToken();

    void showQRCode();

    void showChangeHeadImage();

    void showChangeLogo();

    void showTempBooks(final String url);

    void shareBooks();

    void showStoreSetting();

    void showMembers();
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    // An activity that does not implement StoreOwnerListener makes this cast throw, so hosting the
    // fragment elsewhere fails at attach time.
    mListener = (StoreOwnerListener) activity;
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container) {
    return inflater.inflate(R.layout.store_owner_layout, container, false);
  }

  @Override public void onViewCreated(View view) {
    UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();

    // The fallback applies only when the logo is null; an empty logo string is still passed to
    // loadImage.
    String url = userInfo.getBookStoreLogo() != null ? userInfo.getBookStoreLogo()
        : userInfo.getHeadImgUrl();

    ViewUtil.loadImage(getContext(), url).into(mStoreLogo);
    mTitle.setText(userInfo.getBookStore());
  }

  @OnClick(R.id.back) public void onBack() {
    // Back closes the host activity instead of popping a fragment, unlike the QR code and settings
    // screens.
    getActivity().finish();
  }

  @OnClick(R.id.store_qr_code) public void showQRCode() {
    mListener.showQRCode();
  }

  @OnClick(R.id.store_tmp_token) public void showTmpToken() {
    mListener.showTmpToken();
  }

  @OnClick(R.id.store_member) public void showMember() {
    mListener.showMembers();
  }

  @OnClick(R.id.setting) public void showPublishSetting() {
    mListener.showStoreSetting();
  }

  @OnClick(R.id.store_temp_books) public void showTempBooks() {
    // The dialog stays up until onPostExecute, which dismisses it whether or not a URL came back.
    showProgressDialog();

    // fetch the temporary bookshelf url in background.
    (new AsyncTask<Void, Exception, String>() {
      @Override protected String doInBackground(Void... params) {
        UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
        try {
          // Runs on a worker thread because the API call does network work; the local user is read
          // again here rather than captured from onViewCreated.
          return BookStoreApi.getTmpBookShelfUrl(userInfo);
        } catch (Exception e) {
          logger.error("showTempBooks", e);
          // publishProgress hands the exception to onProgressUpdate on the main thread, where
          // filterException can touch the UI; the method then falls through and returns null.
          publishProgress(e);
        }
        return null;
      }

      @Override protected void onProgressUpdate(Exception... values) {
        // A null follow-up means filterException runs nothing extra after handling the error.
        filterException(values[0], null);
      }

      @Override protected void onPostExecute(String s) {
        dismissProgressDialog();
        // A null result comes either from a caught exception or from the API returning null, and
        // in both cases the listener is not called.
        if (s != null) {
          mListener.showTempBooks(s);
        }
      }
    }).execute();
  }

  @OnClick(R.id.store_books_share) public void shareBooks() {
    mListener.shareBooks();
  }
}
