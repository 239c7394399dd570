/*
 * Handles one scan result: after a beep and a 500 ms delay, the parsed type picks the path. A URI
 * is returned to the caller as a QR code, an ISBN is looked up on a background task, and TEXT is
 * read as a device-login request. Anything else, or a type the scan or user does not allow, shows
 * a not-a-book dialog whose button restarts scanning. Found books go to a chooser fragment when
 * there are several, and straight to the activity when there is one.
 */
package com.normeto.playbook.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;

import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.activity.UserActivity;
import com.normeto.playbook.ui.fragment.ScanAgreeLoginFragment;
import com.normeto.playbook.ui.fragment.SelectBookFragment;
import com.normeto.playbook.util.DialogManager;
import com.fenletro.app.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanResultHandle extends ScanResultBase {

	/**
	 * The ISBN lookup still running, if any; destroy() cancels it.
	 */
	private AsyncTask mTask;

	public ScanResultHandle(CaptureActivity activity) {
		super(activity);
	}

	public void doResult(final com.google.zxing.Result result, final int scanType) {
		playBeepSoundAndVibrate();
		// onResult runs 500 ms later on the activity's handler, after the beep has started.
		mActivity.getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				onResult(result, scanType);
			}
		}, 500);
	}

	private void onResult(com.google.zxing.Result result, int scanType) {
		UserInfo user = BookApplication.getInstance().getUserManager().getLocalUser();
		ParsedResultType type = ResultParser.parseResult(result).getType();
		switch (type) {
		case URI:
			// URIs are accepted only with no user, a logged-out user, or one whose book store id
			// is not above 0.
			if (user == null || !user.isLogged() || user.getBookStoreId() <= 0) {
				handlerQRCode(result);
			} else {
				showUnknownDialog();
			}
			break;
		case ISBN:
			// Only SCAN_ISBN or SCAN_ALL accepts an ISBN. Any other value shows the unknown dialog.
			if (scanType == CaptureActivity.SCAN_ISBN || scanType == CaptureActivity.SCAN_ALL) {
				handlerISBN(result);
			} else {
				showUnknownDialog();
			}
			break;
		case TEXT:
			// Login text is only read for a logged-in user.
			if (user != null && user.isLogged()) {
				handlerLogin(result);
			} else {
				showUnknownDialog();
			}
			break;
		default:
			showUnknownDialog();
			break;
		}
	}

	private void handlerLogin(com.google.zxing.Result result) {
		try {
			String text = result.getText();
			// Text must be a JSON object with string fields code and device_name; any other text
			// throws JSONException and shows the unknown dialog.
			JSONObject obj = new JSONObject(text);
			String code = obj.getString("code");
			String device_name = obj.getString("device_name");
			Bundle bundle = new Bundle();
			bundle.putString("code", code);
			bundle.putString("device_name", device_name);
			// A scan started for a login hands the code back to its caller, which asks to agree.
			if (mActivity.getIntent().getBooleanExtra("isLoginType", false)) {
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.putExtra("isLoginType", true);
				mActivity.setResult(Activity.RESULT_OK, intent);
				mActivity.finish();
				return;
			}
			// Otherwise the agreement screen opens here, sliding in from the bottom.
			ScanAgreeLoginFragment fragment = new ScanAgreeLoginFragment();
			fragment.setArguments(bundle);
			mActivity.addFragment(fragment, BaseActivity.AnimateType.Bottom_in);
		} catch (JSONException e) {
			showUnknownDialog();
		}
	}

	private void handlerQRCode(com.google.zxing.Result result) {
		String text = result.getText();
		// The text is returned to the caller as SCAN_QR_CODE only if it passes the filter. A
		// rejected code gets the filter's dialog instead.
		if (filterQRCode(text)) {
			Intent intent = new Intent();
			intent.putExtra(CaptureActivity.SCAN_RESULT, text);
			intent.putExtra(CaptureActivity.SCAN_TYPE, CaptureActivity.SCAN_QR_CODE);
			mActivity.setResult(Activity.RESULT_OK, intent);
			mActivity.finish();
		}
	}

	private boolean filterQRCode(String text) {
		boolean result = true;
		// A plain case-sensitive substring test anywhere in the text; the dialog's only button
		// restarts scanning.
		if (!text.contains("playbook")) {
			result = false;
			DialogManager.showOkDialog(mActivity, "哎呀，错啦！", "未知的二维码，请重新扫描", R.string.dialog_ok,
					new Runnable() {

						@Override
						public void run() {
							mActivity.restartScan();
						}
					});
		}
		return result;
	}

	private void handlerISBN(com.google.zxing.Result result) {
		final String isbn = result.getText();
		// Empty text skips the lookup.
		if (isbn.equals("")) {
			showUnknownDialog();
		} else {
			mActivity.showProgressDialog();
			mTask = new AsyncTask<String, Exception, List<BookInfo>>() {

				// Also a failure flag: onProgressUpdate clears it, so a failed search shows no
				// unknown-book dialog on top of the error handling.
				public String mIsbn;

				@Override
				protected List<BookInfo> doInBackground(String... params) {
					List<BookInfo> bookInfos = null;
					try {
						mIsbn = params[0];
						UserInfo user = BookApplication.getInstance().getUserManager()
								.getLocalUser();
						bookInfos = BookInfoApi.searchIsbn(user, mIsbn);
					} catch (Exception e) {
						publishProgress(e);
					}
					return bookInfos;
				}

				@Override
				protected void onProgressUpdate(Exception... values) {
					mActivity.filterException(values[0], new Runnable() {

						@Override
						public void run() {
							// After a lookup error the scanner is closed rather than restarted.
							mActivity.finish();
						}
					});
					mIsbn = null;
				}

				@Override
				protected void onPostExecute(List<BookInfo> result) {
					mActivity.dismissProgressDialog();
					// A null or empty list from a search that did not throw leads to the
					// unknown-book dialog.
					if (result != null && result.size() > 0) {
						onLoadedBooks(result);
					} else if (mIsbn != null) {
						showUnknownBookDialog();
					}
				}
			}.execute(isbn);
		}
	}

	private void onLoadedBooks(List<BookInfo> bookInfos) {
		if (bookInfos.size() > 1) {
			SelectBookFragment fragment = new SelectBookFragment();
			Bundle bundle = new Bundle();
			// The chooser gets the full list under Books, along with whether this scan is for
			// recording.
			bundle.putParcelableArrayList("Books", (ArrayList<? extends Parcelable>) bookInfos);
			bundle.putBoolean("scan_for_record", mActivity.isScanForRecord());
			fragment.setArguments(bundle);
			mActivity.replaceFragmentStack(fragment);
		} else if (bookInfos.size() == 1) {
			mActivity.onSelectedBook(bookInfos.get(0));
		}
	}

	private void showUnknownDialog() {
		playAudio(R.raw.not_a_book);
		UserInfo user = BookApplication.getInstance().getUserManager().getLocalUser();
		// Book store owners get the unknown-book dialog; everyone else gets the book-type dialog
		// at STATUS_WITH_NOTHING.
		if (user != null && user.isBookStoreOwner()) {
			DialogManager.showUnKnownBookDialog(mActivity, new Runnable() {

				@Override
				public void run() {
					mActivity.restartScan();
				}
			});
		} else {
			DialogManager.showBookTypeDialog(mActivity, BookInfo.STATUS_WITH_NOTHING, false, new Runnable() {

				@Override
				public void run() {
					mActivity.restartScan();
				}
			}, null);
		}
	}

	private void showUnknownBookDialog() {
		playAudio(R.raw.not_a_audio_book);
		UserInfo user = BookApplication.getInstance().getUserManager().getLocalUser();
		if (user != null && user.isBookStoreOwner()) {
			// Owners may open the feedback screen, which closes the scanner, or wait and rescan.
			DialogManager.showOkCancelDialog(mActivity, null, "这本书暂时不能配音", "联系我们", "再等等",
					new Runnable() {

						@Override
						public void run() {
							Intent intent = new Intent(mActivity, UserActivity.class);
							intent.putExtra("start_feedback", true);
							mActivity.startActivity(intent);
							mActivity.finish(false);
						}
					}, new Runnable() {

						@Override
						public void run() {
							mActivity.restartScan();
						}
					});
		} else {
			// Non-owners see the book-type dialog at STATUS_WITH_TITLE instead.
			DialogManager.showBookTypeDialog(mActivity, BookInfo.STATUS_WITH_TITLE, true, new Runnable() {

				@Override
				public void run() {
					mActivity.restartScan();
				}
			}, null);
		}
	}

	public void destroy() {
		super.destroy();
		if (mTask != null) {
			// Cancelling keeps onPostExecute from running after destroy.
			mTask.cancel(true);
		}
		mTask = null;
	}

}
