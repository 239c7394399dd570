/*
 * Shows the store's invite QR code and membership counts. onViewCreated loads the store detail in
 * the background and asks for a token and renders a QR bitmap only when the store has collected at
 * least 9 books. The main thread then shows a limit tip, or the QR code with a member count. While
 * the fragment is resumed and the limit tip stays hidden, a runnable posted on mLimitTip fetches
 * the detail again every second and refreshes the counts. It stops once no member slots remain,
 * the fragment is no longer resumed, or a fetch fails. userInfo is set in onViewCreated and read
 * by both the first load and every poll.
 */
package com.normeto.playbook.ui.fragment;

import android.graphics.Bitmap;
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
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.StoreDetail;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.QRCodeUtil;
import com.normeto.playbook.util.ViewUtil;

public class StoreQRCodeFragment extends BaseFragment {
  @InjectView(R.id.store_qr_code) ImageView mQRCode;
  @InjectView(R.id.store_logo) ImageView mLogo;
  @InjectView(R.id.limit_tip) TextView mLimitTip;
  @InjectView(R.id.count_tip) TextView mCountTip;

  /**
   * Assigned in onViewCreated before either background task starts, so the poll runnable never
   * reads it unset.
   */
  private UserInfo userInfo;

  /**
   * Carries the detail together with an optional bitmap; bitmap is null whenever detail is null or
   * the store has fewer than 9 books.
   */
  class LoadResult {
    StoreDetail storeDetail;
    Bitmap bitmap;

    public LoadResult(final StoreDetail storeDetail, final Bitmap bitmap) {
      this.storeDetail = storeDetail;
      this.bitmap = bitmap;
    }
  }

  @Nullable @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container) {
    return inflater.inflate(R.layout.store_qr_code_layout, container, false);
  }

  @Override public void onViewCreated(final View view) {
    // The logo stays hidden until the QR code is shown, even though the image load starts right
    // away.
    mLogo.setVisibility(View.GONE);

    userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
    String imageUrl = userInfo.getBookStoreLogo();
    ViewUtil.loadImage(getContext(), imageUrl).into(mLogo);

    // The QR size is read from layout params before layout has run, so it is a pixel size only
    // when the layout gives fixed dimensions; MATCH_PARENT and WRAP_CONTENT come back as the
    // negative constants -1 and -2.
    final int qrWidth = mQRCode.getLayoutParams().width;
    final int qrHeight = mQRCode.getLayoutParams().height;

    showProgressDialog();

    new AsyncTask<Void, Exception, LoadResult>() {
      @Override protected LoadResult doInBackground(final Void... voids) {
        try {
          StoreDetail detail = BookStoreApi.getStoreDetail(userInfo);
          // Example: with 8 collected books this returns the detail without a bitmap and never
          // requests a token, and onPostExecute then shows the not-enough-books tip unless no
          // member slots remain.
          if (detail == null || detail.getCollectedBookNum() < 9) {
            return new LoadResult(detail, null);
          }

          String token = BookStoreApi.getStoreToken(userInfo);
          // An empty token is turned into an exception so it takes the same catch path as a
          // network failure.
          if (TextUtils.isEmpty(token)) {
            throw new NullPointerException("token null");
          }

          Bitmap bitmap = QRCodeUtil.createQRCode(token, qrWidth, qrHeight, null);
          return new LoadResult(detail, bitmap);
        } catch (Exception e) {
          logger.error("error = ", e);
          // The caught exception goes to the main thread; the method then returns null, so
          // onPostExecute shows nothing and starts no polling.
          publishProgress(e);
        }

        return null;
      }

      @Override protected void onProgressUpdate(final Exception... values) {
        // filterException gets a Runnable that calls onBack, tying the error handling to leaving
        // this screen.
        filterException(values[0], new Runnable() {
          @Override public void run() {
            onBack();
          }
        });
      }

      @Override protected void onPostExecute(final LoadResult result) {
        dismissProgressDialog();
        if (result != null && result.storeDetail != null) {
          int members = result.storeDetail.getJoinedMemberNum();
          int remains = result.storeDetail.getRemainMemberNum();
          int books = result.storeDetail.getCollectedBookNum();

          // The member limit is checked before the book count. Example: remains 0 with 5 books
          // shows the limit tip formatted with the joined member count, not the books tip.
          if (remains <= 0) {
            mLimitTip.setVisibility(View.VISIBLE);
            mLimitTip.setText(
                getString(R.string.store_owner_qr_code_limit_tip_f, members));
          } else if (books < 9) {
            mLimitTip.setVisibility(View.VISIBLE);
            mLimitTip.setText(R.string.store_owner_books_not_enough);
          } else {
            mLogo.setVisibility(View.VISIBLE);
            // createQRCode's result is checked anyway; without a bitmap the image view keeps
            // whatever it showed before.
            if (result.bitmap != null) {
              mQRCode.setImageBitmap(result.bitmap);
            }
            mCountTip.setText(
                getString(R.string.store_owner_qr_code_count_tip_f, members, remains));
          }

          // wait for next loop.
          waitForCheck();
        }
      }
    }.execute();
  }

  /**
   * Posted through mLimitTip, so it starts on the main thread and each run starts a new AsyncTask
   * for the network call.
   */
  private Runnable checkStoreMembersLimit = new Runnable() {
    @Override public void run() {
      new AsyncTask<Void, Void, StoreDetail>() {
        @Override protected StoreDetail doInBackground(final Void... voids) {
          try {
            return BookStoreApi.getStoreDetail(userInfo);
          } catch (Exception e) {
            // Failures are only logged; the null result that follows ends the poll chain, because
            // onPostExecute reschedules only on success.
            logger.error("error = ", e);
          }
          return null;
        }

        @Override protected void onPostExecute(final StoreDetail storeDetail) {
          // The isResumed check keeps a late result from updating views after the fragment has
          // paused, and also stops the chain until onResumeToCheckState starts it again.
          if (storeDetail != null && isResumed()) {
            int members = storeDetail.getJoinedMemberNum();
            int remains = storeDetail.getRemainMemberNum();
            // Once no slots remain the limit tip is shown and no further check is posted;
            // waitForCheck would refuse anyway, since the tip is now visible.
            if (remains <= 0) {
              mLimitTip.setVisibility(View.VISIBLE);
              mLimitTip.setText(
                  getString(R.string.store_owner_qr_code_limit_tip_f, members));
            } else {
              mCountTip.setText(
                  getString(R.string.store_owner_qr_code_count_tip_f, members, remains));
              waitForCheck();
            }
          }
        }
      }.execute();
    }
  };

  private void waitForCheck() {
    // Polling continues only while the limit tip is GONE, so either tip being shown ends it for
    // good.
    if (isResumed() && mLimitTip.getVisibility() == View.GONE) {
      // Removing any pending copy first keeps at most one check queued, even when onPostExecute
      // and onResumeToCheckState both call this.
      mLimitTip.removeCallbacks(checkStoreMembersLimit);
      mLimitTip.postDelayed(checkStoreMembersLimit, 1000);
    }
  }

  @Override public void onResumeToCheckState() {
    // Restarts the one-second poll, which the isResumed checks stop while the fragment is paused.
    waitForCheck();
  }

  @OnClick(R.id.back) public void onBack() {
    getFragmentManager().popBackStack();
  }
}
