/*
 * Joins the local user to a bookstore with a scanned token. The callback's progress dialog is
 * shown first, and an AsyncTask makes the join call off the UI thread. It then refreshes the user
 * and maps the server's reply string to a JoinResult. Back on the UI thread, processResult either
 * calls onJoinSuccess directly or shows a dialog whose action calls onJoinError. The Activity
 * passed in only hosts those dialogs.
 */
package com.normeto.playbook.presenter;

import android.app.Activity;
import android.os.AsyncTask;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BookStoreApi;
import com.normeto.playbook.base.IProgressDialog;
import com.normeto.playbook.data.IUserManager;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.DialogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JoinStoreProvider {
    private Activity mActivity;

    private JoinStoreCallBack mCallBack;

    private Logger logger = LoggerFactory.getLogger(JoinStoreProvider.class);

    /**
     * The callback both shows and hides progress (through IProgressDialog) and receives the final
     * outcome.
     */
    public JoinStoreProvider(Activity activity, final JoinStoreCallBack callBack) {
        mActivity = activity;
        mCallBack = callBack;
    }

    public void tryToJoinBookStore(final String token) {
        tryToJoinBookStore(token, false);
    }

    /**
     * isTmpToken only chooses which join endpoint is called. The progress dialog opened here is
     * closed in onPostExecute for every result.
     */
    public void tryToJoinBookStore(final String token, final boolean isTmpToken) {
        mCallBack.showProgressDialog();
        new AsyncTask<String, Void, JoinResult>() {
            @Override
            protected JoinResult doInBackground(String... params) {
                IUserManager userManager = BookApplication.getInstance().getUserManager();
                UserInfo userInfo = userManager.getLocalUser();
                String result;
                try {
                    // The token arrives through execute(token), not through the captured
                    // parameter.
                    String token = params[0];
                    if (isTmpToken) {
                        result = BookStoreApi.joinStoreWithTmpToken(userInfo, token);
                    } else {
                        result = BookStoreApi.joinStore(userInfo, token);
                    }
                    // The refresh runs after any reply that was not an exception. The
                    // ALREADY_OWNER and ALREADY_MEMBER dialog then reads the bookstore name from
                    // this refreshed local user.
                    userManager.updateUserInfoSync();
					// Replies are compared ignoring case, so "OK" and "ok" both give SUCCESS.
					if (result != null) {
						if (result.equalsIgnoreCase("invalid_token")) {
							return JoinResult.UNKNOWN_TOKEN;
						} else if (result.equalsIgnoreCase("ok")) {
							// Books are reloaded only on success, still on the background thread,
							// so they are loaded before onJoinSuccess runs.
							userManager.loadUserBooksSync();
							return JoinResult.SUCCESS;
						} else if (result.equalsIgnoreCase("already_bookstore_owner")) {
							return JoinResult.ALREADY_OWNER;
						} else if (result.equalsIgnoreCase("already_bookstore_member")) {
							return JoinResult.ALREADY_MEMBER;
						}
					}
                    // A null or unrecognised reply is treated the same as "invalid_token".
                    return JoinResult.UNKNOWN_TOKEN;
                } catch (Exception e) {
                    logger.error("error = ", e);
                    return JoinResult.NETWORK_ERROR;
                }
            }

            @Override
            protected void onPostExecute(JoinResult result) {
                mCallBack.dismissProgressDialog();
                processResult(result);
            }
        }.execute(token);
    }

    private void processResult(JoinResult result) {
        switch (result) {
            case NETWORK_ERROR:
                showUnknownBookStoreDialog();
                break;
            case UNKNOWN_TOKEN:
                showUnknownToken();
                break;
            case SUCCESS:
                mCallBack.onJoinSuccess();
                break;
            case ALREADY_OWNER:
            case ALREADY_MEMBER:
                // Both "already" cases share this branch. The dialog shows the bookstore the
                // refreshed user already belongs to, then reports an error.
                final UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                DialogManager.showCannotJoinDialog(mActivity, userInfo.getBookStore(),
                        new Runnable() {
                            @Override
                            public void run() {
                                mCallBack.onJoinError();
                            }
                        });
                break;
            // All five JoinResult constants have their own case, so this only guards against
            // values added later.
            default:
                showUnknownBookStoreDialog();
                break;
        }
    }

    /**
     * The dialog title and message are fixed strings here, not resources.
     */
    private void showUnknownToken() {
        DialogManager.showOkDialog(mActivity, "无效的二维码", "请检查您扫描的二维码是否正确", R.string.dialog_ok,
                new Runnable() {
                    @Override
                    public void run() {
                        mCallBack.onJoinError();
                    }
                });
    }

    /**
     * This method is public, so callers can show the same network-error dialog, which ends in
     * onJoinError, without running a join.
     */
    public void showUnknownBookStoreDialog() {
        DialogManager.showNetWorkErrorDialog(mActivity, new Runnable() {
            @Override
            public void run() {
                mCallBack.onJoinError();
            }
        });
    }

    public enum JoinResult {
        NETWORK_ERROR,
        UNKNOWN_TOKEN,
        SUCCESS,
        ALREADY_MEMBER,
        ALREADY_OWNER;
    }

    public interface JoinStoreCallBack extends IProgressDialog {
        void onJoinSuccess();

        void onJoinError();
    }
}
