/*
 * Shows a store owner's temporary join token and lets the owner share or refresh it. onViewCreated
 * hides the result cover, clears the text, disables both buttons and starts createTmpToken. Its
 * AsyncTask fetches the store detail and, when enough books are collected, a token plus the
 * official book count, and formats them into one share message. onPostExecute then shows a limit
 * tip, a not-enough-books tip or the token. Only the token case enables the buttons and stores
 * mTmpTokenMessage, which sharing hands to the activity callback.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BookStoreApi;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.StoreDetail;
import com.normeto.playbook.model.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 书店临时口令界面
 */
public class StoreTmpTokenFragment extends BaseFragment {
    @InjectView(R.id.tmp_token)
    TextView mTmpToken;
    @InjectView(R.id.tmp_token_ok)
    View mOkCover;
    @InjectView(R.id.share_tmp_token)
    View mShareBtn;
    @InjectView(R.id.refresh_tmp_token)
    View mRefreshBtn;
    @InjectView(R.id.limit_tip)
    TextView mLimitTip;

    /**
     * Set in onAttach by casting the host activity, so the activity must implement
     * StoreTmpTokenCallBack or attaching throws ClassCastException.
     */
    private StoreTmpTokenCallBack mCallBack;
    private UserInfo mUserInfo;
    /**
     * Null until the first successful load. Once set, it enables sharing and marks every later
     * load as a refresh that earns a toast.
     */
    private String mTmpTokenMessage;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallBack = (StoreTmpTokenCallBack) getActivity();
        mUserInfo = BookApplication.getInstance().getUserManager().getLocalUser();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.store_tmp_token_layout, container, false);
    }

    @Override
    protected void onViewCreated(View view) {
        mOkCover.setVisibility(View.GONE);
        mTmpToken.setText("");

        mRefreshBtn.setEnabled(false);
        mShareBtn.setEnabled(false);

        createTmpToken();
    }

    /**
     * Holds the store detail and, in tmpTokenMessage, the whole formatted share message rather
     * than the bare token.
     */
    private class LoadResult {
        StoreDetail storeDetail;
        String tmpTokenMessage;

        public LoadResult(StoreDetail storeDetail, String tmpTokenMessage) {
            this.storeDetail = storeDetail;
            this.tmpTokenMessage = tmpTokenMessage;
        }
    }

    private void createTmpToken() {
        showProgressDialog();
        new AsyncTask<Void, Exception, LoadResult>() {

            @Override
            protected LoadResult doInBackground(Void... params) {
                try {
                    StoreDetail storeDetail = BookStoreApi.getStoreDetail(mUserInfo);
                    // The threshold of 9 collected books matches the check in onPostExecute. Below
                    // it no token is requested and the result carries a null message, which leads
                    // to the not-enough-books tip.
                    if (storeDetail != null && storeDetail.getCollectedBookNum() >= 9) {
                        String result = BookStoreApi.getTmpJoinToken(mUserInfo);
                        int officialBooks = BookStoreApi.getOfficialBooks(mUserInfo);
                        if (result != null) {
                            JSONObject json = new JSONObject(result);
                            String tmpToken = json.getString("tmp_token");
                            // expire_at is read as seconds and scaled to milliseconds for Date.
                            // The 1000L makes the product long: 3000000 seconds becomes 3000000000
                            // ms, which is past the int maximum of 2147483647.
                            long expireAt = json.getInt("expire_at") * 1000L;
                            SimpleDateFormat format = new SimpleDateFormat("M月d日HH:mm", Locale.CHINA);
                            String expireTime = format.format(new Date(expireAt));

                            String tmpTokenMessage = getString(R.string.store_owner_tmp_token_text_f,
                                    mUserInfo.getNickName(), mUserInfo.getBookStore(),
                                    officialBooks, tmpToken, expireTime);
                            return new LoadResult(storeDetail, tmpTokenMessage);
                        }
                    }
                    // Reached when the store detail is null, books are too few, or the token call
                    // returned null. In these cases only the detail's counts can produce a tip in
                    // onPostExecute.
                    return new LoadResult(storeDetail, null);
                } catch (Exception e) {
                    logger.error("createTmpToken", e);
                    // The exception goes to onProgressUpdate on the UI thread and doInBackground
                    // returns null, so onPostExecute only dismisses the dialog.
                    publishProgress(e);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                // The runnable given to filterException pops this fragment off the back stack.
                filterException(values[0], new Runnable() {
                    @Override
                    public void run() {
                        onBackClicked();
                    }
                });
            }

            @Override
            protected void onPostExecute(LoadResult result) {
                dismissProgressDialog();
                if (result != null && result.storeDetail != null) {
                    int members = result.storeDetail.getJoinedMemberNum();
                    int remains = result.storeDetail.getRemainMemberNum();
                    int books = result.storeDetail.getCollectedBookNum();
                    // Order matters: a full member quota outranks everything else. With remains 0
                    // and 12 books, the limit tip shows even though a token message was built, and
                    // the buttons keep their earlier state.
                    if (remains <= 0) {
                        mLimitTip.setVisibility(View.VISIBLE);
                        mLimitTip.setText(getString(R.string.store_owner_qr_code_limit_tip_f, members));
                    } else if (books < 9) {
                        mLimitTip.setVisibility(View.VISIBLE);
                        mLimitTip.setText(R.string.store_owner_books_not_enough);
                    } else if (result.tmpTokenMessage != null) {
                        // A previous message means this run came from the refresh button, so only
                        // then is the success toast shown.
                        if (mTmpTokenMessage != null) {
                            showToast(R.string.store_owner_refresh_tmp_token_ok);
                        }
                        mTmpTokenMessage = result.tmpTokenMessage;
                        mTmpToken.setText(getString(R.string.store_owner_tmp_token_prefix_f, mTmpTokenMessage));
                        mOkCover.setVisibility(View.VISIBLE);
                        mRefreshBtn.setEnabled(true);
                        mShareBtn.setEnabled(true);
                    }
                }
            }

        }.execute();
    }

    @OnClick(R.id.back)
    public void onBackClicked() {
        getFragmentManager().popBackStack();
    }

    @OnClick(R.id.share_tmp_token)
    public void onShareTmpTokenClicked() {
        // Ignores taps that arrive before any token has loaded.
        if (mTmpTokenMessage != null) {
            mCallBack.shareTmpToken(mTmpTokenMessage);
        }
    }

    @OnClick(R.id.refresh_tmp_token)
    public void onRefreshTmpTokenClicked() {
        createTmpToken();
    }

    public interface StoreTmpTokenCallBack {
        void shareTmpToken(String message);
    }
}
