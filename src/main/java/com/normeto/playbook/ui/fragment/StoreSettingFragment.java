/*
 * Lets the store owner view and edit the store logo, store name, curator head image and curator
 * name. Views are filled from the locally cached user. Logo and head image changes are handed to
 * the hosting activity's StoreOwnerListener. Name changes open a dialog and then commit off the
 * main thread: the new value is sent to the server, the user info is fetched again synchronously,
 * and the fetched value is shown. A changed curator name also triggers a user-changed
 * notification.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;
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
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.CircleTransform;
import com.normeto.playbook.util.DialogManager;
import com.normeto.playbook.util.ViewUtil;

public class StoreSettingFragment extends BaseFragment {
  @InjectView(R.id.store_logo) ImageView mStoreLogo;
  @InjectView(R.id.store_name) TextView mStoreName;
  @InjectView(R.id.curator_head_image) ImageView mCuratorImage;
  @InjectView(R.id.curator_name) TextView mCuratorName;

  /**
   * Taken from getActivity in onAttach, so the host activity must implement StoreOwnerListener or
   * the cast throws at attach time.
   */
  private StoreOwnerFragment.StoreOwnerListener mCallBack;

  @Override public void onAttach(final Context context) {
    super.onAttach(context);
    mCallBack = (StoreOwnerFragment.StoreOwnerListener) getActivity();
  }

  @Nullable @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container) {
    return inflater.inflate(R.layout.store_setting_layout, container, false);
  }

  @Override public void onViewCreated(final View view) {
    UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();

    ViewUtil.loadImage(getContext(), userInfo.getBookStoreLogo()).into(mStoreLogo);
    mStoreName.setText(userInfo.getBookStore());

    // Only the curator's head image goes through CircleTransform; the store logo is loaded as is.
    ViewUtil.loadImage(getContext(), userInfo.getHeadImgUrl())
        .transform(new CircleTransform())
        .into(mCuratorImage);
    mCuratorName.setText(userInfo.getNickName());
  }

  @OnClick(R.id.back) public void onBack() {
    getFragmentManager().popBackStack();
  }

  @OnClick(R.id.store_logo_layout) public void showLogoSetting() {
    mCallBack.showChangeLogo();
  }

  @OnClick(R.id.store_name_layout) public void changeStoreName() {
    UserInfo info = BookApplication.getInstance().getUserManager().getLocalUser();
    // The dialog starts with the current store name, read from the cached user at click time.
    DialogManager.showChangeNameDialog(getContext(),
        R.string.store_owner_setting_name, info.getBookStore(),
        new CallBack<String>() {
          @Override public void doCallBack(final String value) {
            // A null or empty entry is dropped without a request, so a name can't be cleared to
            // blank here.
            if (!TextUtils.isEmpty(value)) {
              commitChangeName(value);
            }
          }
        },
        null);
  }

  /**
   * The progress dialog opened here is dismissed in onPostExecute on every path, including
   * failure.
   */
  private void commitChangeName(final String value) {
    showProgressDialog();
    new AsyncTask<String, Exception, UserInfo>() {
      @Override protected UserInfo doInBackground(final String... params) {
        UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
        try {
          // If updateStoreName returns false, the task returns null and the old name stays on
          // screen with no error shown.
          if (BookStoreApi.updateStoreName(userInfo, params[0])) {
            // The refreshed user comes from the server rather than from the typed value, so the
            // label shows whatever name the server stored.
            return BookApplication.getInstance().getUserManager().updateUserInfoSync();
          }
        } catch (Exception e) {
          // Unlike the other fragments, the exception is not logged here; it is only passed to
          // filterException on the main thread.
          publishProgress(e);
        }
        return null;
      }

      @Override protected void onProgressUpdate(final Exception... values) {
        filterException(values[0], null);
      }

      @Override protected void onPostExecute(final UserInfo info) {
        dismissProgressDialog();
        if (info != null) {
          // Only the name label is updated; the logo and curator views keep what onViewCreated
          // loaded.
          mStoreName.setText(info.getBookStore());
        }
      }
    }.execute(value);
  }

  @OnClick(R.id.curator_image_layout) public void showHeadImageSetting() {
    mCallBack.showChangeHeadImage();
  }

  @OnClick(R.id.curator_name_layout) public void changeCuratorName() {
    UserInfo info = BookApplication.getInstance().getUserManager().getLocalUser();
    // Same dialog as the store name, started with the user's current nick name.
    DialogManager.showChangeNameDialog(getContext(),
        R.string.store_owner_setting_curator_name, info.getNickName(),
        new CallBack<String>() {
          @Override public void doCallBack(final String value) {
            if (!TextUtils.isEmpty(value)) {
              commitChangeCuratorName(value);
            }
          }
        },
        null);
  }

  private void commitChangeCuratorName(final String value) {
    showProgressDialog();
    new AsyncTask<String, Exception, UserInfo>() {
      @Override protected UserInfo doInBackground(final String... params) {
        UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
        try {
          // The curator name goes through the user info API rather than the store API, with a null
          // second argument.
          if (UserInfoApi.updateUserInfo(userInfo, params[0], null)) {
            return BookApplication.getInstance().getUserManager().updateUserInfoSync();
          }
        } catch (Exception e) {
          publishProgress(e);
        }
        return null;
      }

      @Override protected void onProgressUpdate(final Exception... values) {
        filterException(values[0], null);
      }

      @Override protected void onPostExecute(final UserInfo info) {
        dismissProgressDialog();
        if (info != null) {
          mCuratorName.setText(info.getNickName()); // update the name directly.
          // Only the curator name path announces the change, under the key "userName"; a store
          // name change notifies no one.
          BookApplication.getInstance().getUserManager().notifyUserChanged("userName");
        }
      }
    }.execute(value);
  }
}
