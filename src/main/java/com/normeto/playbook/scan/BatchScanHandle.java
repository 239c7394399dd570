/*
 * Drives batch ISBN scanning: each scan that parses as an ISBN is looked up in a background task,
 * added to the user's shelf and tallied, and the scanner restarts half a second later. A new scan
 * cancels the lookup still running. Tapping the batch button stops scanning and shows a summary of
 * the tallies, and offers the temporary shelf's web page when any book went there.
 */
package com.normeto.playbook.scan;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.api.BookStoreApi;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.DialogManager;
import com.fenletro.app.zxing.CaptureActivity;

import java.util.List;

import org.json.JSONObject;

public class BatchScanHandle extends ScanResultBase {

	/**
	 * Counts new library additions, new temporary-shelf additions and lookups; none is ever reset,
	 * so they cover the handler's whole life.
	 */
	private int mShelfCounts;
	private int mTmpCounts;
	private int mScanCounts;
	private AsyncTask mTask;

	public BatchScanHandle(CaptureActivity activity) {
		super(activity);
		mActivity.setOnScanBatchClicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showResultDialog();
			}
		});
	}

	public void doResult(com.google.zxing.Result result) {
		String isbn = result.getText();
		// Null text, or anything not parsed as an ISBN, gives a failure toast and a rescan after
		// 500 ms.
		if (isbn == null || ResultParser.parseResult(result).getType() != ParsedResultType.ISBN) {
			onError();
		} else {
			handlerISBN(isbn);
		}
	}

	public void destroy() {
		super.destroy();
		if (mTask != null) {
			mTask.cancel(true);
		}
	}

	private void handlerISBN(final String isbn) {
		playBeepSoundAndVibrate();
		mActivity.showToast("扫码成功");
		// A cancelled AsyncTask skips onPostExecute, so only the newest lookup dismisses the
		// dialog and restarts scanning.
		if (mTask != null) {
			mTask.cancel(true);
		}
		mActivity.showProgressDialog();
		mTask = new AsyncTask<String, Exception, BookInfo>() {

			@Override
			protected BookInfo doInBackground(String... params) {
				BookInfo book = null;
				try {
					String isbn = params[0];
					UserInfo user = BookApplication.getInstance().getUserManager()
							.getLocalUser();
					book = searchBook(isbn, user);
				} catch (Exception e) {
					// Set on the worker thread; onPostExecute then skips its own restart, leaving
					// filterException's callback to rescan.
					error = true;
					publishProgress(e);
				}
				return book;
			}

			boolean error = false;

			@Override
			protected void onProgressUpdate(final Exception... values) {
				mActivity.filterException(values[0], new Runnable() {

					@Override
					public void run() {
						mActivity.restartScan();
					}
				});
			}

			@Override
			protected void onPostExecute(BookInfo result) {
				mActivity.dismissProgressDialog();
				// Shown even after an error; mScanCounts only grows once searchIsbn has returned.
				mActivity.updateScanBatchResult(mScanCounts);
				if (!error) {
					onLoadedBook(result);
				}
			}

		}.execute(isbn);
	}

	private BookInfo searchBook(String isbn, UserInfo user) throws Exception {
		BookInfo book = null;
		List<BookInfo> bookInfos = BookInfoApi.searchIsbn(user, isbn);
		mScanCounts++;
		if (bookInfos != null && bookInfos.size() > 0) {
			book = bookInfos.get(0);
			boolean tmp = false;
			// Books below STATUS_WITH_OPEN_AUDIO go to the temporary shelf, the rest to the
			// library.
			if (book.getStatus() < BookInfo.STATUS_WITH_OPEN_AUDIO) {
				tmp = true;
			}
			String result = BookInfoApi.addBook(user, tmp, book);
			if (result != null) {
				JSONObject jObj = new JSONObject(result);
				int inShelf = jObj.getInt("already_in_bookshelf");
				// A value of 0 means newly added; any other value leaves both counters unchanged,
				// as does a null reply.
				if (inShelf == 0) {
					if (tmp) {
						mTmpCounts++;
					} else {
						mShelfCounts++;
						// Unix time in seconds, cast to int.
						book.getExtra().setDateLastRead((int) (System.currentTimeMillis() / 1000));
						BookInfoApi.updateBookExtra(user, book);
						// Only library additions are converted, stored locally and announced; a
						// temporary one is returned as the server sent it.
						book = BookApplication.getInstance().getBookManager()
								.convertBook(book, user);
						BookApplication.getInstance().getBookManager().persistBookInfo(book);
						BookApplication.getInstance().getBookManager().notifyBooksChanged();
					}
				}
			}
		} else {
			// No match: the ISBN is reported and null is returned, which onLoadedBook ignores.
			BookInfoApi.addUnKnownISBN(user, isbn);
		}
		return book;
	}

	private void onLoadedBook(BookInfo book) {
		BookApplication.getInstance().getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mActivity.restartScan();
			}
		}, 500);
	}

	private void onError() {
		mActivity.showToast("扫码失败");
		BookApplication.getInstance().getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mActivity.restartScan();
			}
		}, 500);
	}

	private void showResultDialog() {
		mActivity.stopScan();
		String button = mActivity.getString(R.string.scan_batch_result);
		String result = null;
		// With 5 scans, 2 library and 0 temporary additions, this picks the all-to-library
		// message.
		if (mShelfCounts == 0 || mTmpCounts == 0) {
			if (mShelfCounts + mTmpCounts == 0) {
				result = String.format("本次共扫描%d本绘本，都是曾经扫过的。", mScanCounts);
			} else if (mShelfCounts == 0) {
				result = String.format("本次共扫描%1$d本书，其中%2$d本是新增的绘本，全部收入暂存书架。", mScanCounts, mTmpCounts);
			} else {
				result = String.format("本次共扫描%1$d本书，其中%2$d本是新增的绘本，全部加入馆藏书库。", mScanCounts, mShelfCounts);
			}
		} else {
			result = String
					.format("本次共扫描%1$d本书，其中%2$d本是新增的绘本，%3$d本加入馆藏书库，%4$d本收入暂存书架。", mScanCounts, mShelfCounts
							+ mTmpCounts, mShelfCounts, mTmpCounts);
		}
		// Only when there are temporary additions does the dialog offer the shelf page; the other
		// button rescans.
		if (mTmpCounts > 0) {
			DialogManager.showOkCancelDialog(mActivity, button, result,
					R.string.scan_batch_result_show, R.string.dialog_ok, new Runnable() {

						@Override
						public void run() {
							showTempBookShelf();
						}
					}, new Runnable() {

						@Override
						public void run() {
							mActivity.restartScan();
						}
					});
		} else {
			DialogManager.showOkDialog(mActivity, button, result, R.string.dialog_ok,
					new Runnable() {

						@Override
						public void run() {
							mActivity.restartScan();
						}
					});
		}
	}

	private void showTempBookShelf() {
		mActivity.showProgressDialog();
		// Fetches the shelf URL off the main thread and opens it with ACTION_VIEW; on failure the
		// result is null and nothing opens.
		new AsyncTask<Void, Exception, String>() {

			@Override
			protected String doInBackground(Void... params) {
				UserInfo user = BookApplication.getInstance().getUserManager().getLocalUser();
				String result = null;
				try {
					result = BookStoreApi.getTmpBookShelfUrl(user);
				} catch (Exception e) {
					mActivity.logger.error("showTempBooks", e);
					this.publishProgress(e);
				}
				return result;
			}

			protected void onProgressUpdate(final Exception... values) {
				mActivity.filterException(values[0], null);
			};

			protected void onPostExecute(String result) {
				mActivity.dismissProgressDialog();
				if (result != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(result));
					mActivity.startActivity(intent);
				}
			};
		}.execute();
	}
}
