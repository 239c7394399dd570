/*
 * First-time flow for joining a book store by scanning a QR code. When the view is created, an
 * anonymous user is loaded if none exists. The join button opens the scanner, and the scanned
 * token is passed to JoinStoreProvider if the user is logged in; otherwise the login screen opens
 * and the token is kept so onResumeToCheckState can retry on return. Cancel and back both end in
 * the host's onJoinCancel, and isActivityResult makes the resume right after the scanner returns
 * skip that check.
 */
package com.normeto.playbook.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.data.IUserManager;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.presenter.JoinStoreProvider;
import com.normeto.playbook.ui.activity.UserActivity;
import com.normeto.playbook.util.CallBack;
import com.fenletro.app.zxing.CaptureActivity;

public class FirstJoinBookStoreFragment extends BaseFragment {

    /**
     * Matched in onActivityResult so only the scanner's result is handled.
     */
    private static final int SCANNING_REQUEST_CODE = 11;
    /**
     * Host activity cast in onAttach, which throws ClassCastException unless the host implements
     * FirstJoinBookStoreCallBack; the same host also gets the provider's results.
     */
    private FirstJoinBookStoreCallBack mCallBack;

    private JoinStoreProvider mProvider;
    /**
     * Kept across the login detour so the join can be retried on return.
     */
    private String mToken;
    /**
     * Set in onActivityResult, which runs before the following resume, so that resume skips the
     * token check and only clears the flag.
     */
    private boolean isActivityResult;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallBack = (FirstJoinBookStoreCallBack) getActivity();
        mProvider = new JoinStoreProvider(getActivity(), mCallBack);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the fullscreen flag on the host's window, which affects the whole activity, not
        // only this fragment.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams
                .FLAG_FULLSCREEN);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.join_store_layout, container, false);
    }

    @Override
    protected void onViewCreated(View view) {
        IUserManager userManager = BookApplication.getInstance().getUserManager();
        if (!userManager.isUserExistence()) {
            showProgressDialog();
            userManager.loadAnonymousUser(new CallBack<UserInfo>() {
                @Override
                public void doCallBack(UserInfo userInfo) {
                    dismissProgressDialog();
                    // Book data is initialized only after the anonymous user has loaded.
                    BookApplication.getInstance().getBookManager().initDatas();
                }
            });
        }
    }

    @OnClick(R.id.join_store)
    public void joinStore() {
        if (!isSucceed) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), CaptureActivity.class);
            intent.putExtra("scan_type", CaptureActivity.SCAN_QR_CODE);
            intent.putExtra("scan_tip1", getString(R.string.store_scan_tip));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, SCANNING_REQUEST_CODE);
        }
    }

    @OnClick(R.id.join_cancel)
    public void joinCancel() {
        mCallBack.onJoinCancel();
    }

    @Override
    public boolean onBackPressed() {
        joinCancel();
        // Returning true with joinCancel makes back behave exactly like the cancel button.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SCANNING_REQUEST_CODE) {
            isActivityResult = true;

            // A cancelled scan or a missing result intent does nothing; a result without a token
            // shows the unknown-store dialog.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String token = data.getStringExtra("scan_result");
                    if (token != null) {
                        tryToJoinBookStore(token);
                    } else {
                        showUnknownBookStoreDialog();
                    }
                }
            }
        }
    }

    private void tryToJoinBookStore(String token) {
        mToken = token;

        UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();

        // A logged-in user joins directly; anyone else is sent to the login screen first, and the
        // stored token waits for the resume.
        if (userInfo != null && userInfo.isLogged()) {
            mProvider.tryToJoinBookStore(token);
        } else {
            Intent intent = new Intent(getContext(), UserActivity.class);
            ((BaseActivity) getActivity()).startActivity(intent, false);
            getActivity().overridePendingTransition(R.anim.push_bottom_in, R.anim.fade_out);
        }
    }

    @Override
    public void onResumeToCheckState() {
        // For example, after returning from login with a token: a logged-in user with no store
        // retries the join, an existing store member ends in onJoinSuccess, and anyone else is
        // sent back.
        if (mToken != null && !isActivityResult) {
            UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
            if (userInfo != null) {
                if (userInfo.isLogged() && TextUtils.isEmpty(userInfo.getBookStore())) {
                    tryToJoinBookStore(mToken);
                } else if (userInfo.isBookStoreMember()) {
                    mCallBack.onJoinSuccess();
                } else {
                    getActivity().onBackPressed();
                }
            }
        } else {
            // Also runs when no token is stored, so the flag never carries over to a later resume.
            isActivityResult = false;
        }
    }

    /**
     * Package-visible flag read by joinStore; while it is true the scanner is not opened.
     */
    boolean isSucceed;

    private void showUnknownBookStoreDialog() {
        mProvider.showUnknownBookStoreDialog();
    }

    /**
     * Extends the provider's callback so one host receives both the join results and the cancel.
     */
    public interface FirstJoinBookStoreCallBack extends JoinStoreProvider.JoinStoreCallBack {
        void onJoinCancel();
    }
}
