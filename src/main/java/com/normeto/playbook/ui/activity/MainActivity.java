/*
 * Runs the main tabbed screen. A TabFragmentManager maps the web, record, favor and user tabs to
 * fragments, and the scan button opens CaptureActivity instead. Book clicks from fragments pass a
 * one-second guard and go into a BookOperation created on first need, which calls back into
 * startPlay. Scan results read the book that BookApplication holds, or hand a store QR token to
 * BookStoreActivity. The user tab icon shows a message state when there are replies or an exchange
 * tip, and leaving the screen by back needs two presses within two seconds.
 */
package com.normeto.playbook.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.EventReportAPI;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.data.IBookDataManager;
import com.normeto.playbook.data.IUserManager;
import com.normeto.playbook.exception.ForbiddenException;
import com.normeto.playbook.model.AdsBanner;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.presenter.BookOperation;
import com.normeto.playbook.presenter.RecordDataProvider;
import com.normeto.playbook.presenter.UpgradeHelper;
import com.normeto.playbook.ui.fragment.FavorBookFragment;
import com.normeto.playbook.ui.fragment.RecordManagerFragment;
import com.normeto.playbook.ui.fragment.WebFragment;
import com.normeto.playbook.ui.fragment.WeiXinUserAdapterFragment;
import com.normeto.playbook.ui.fragment.WeiXinUserFragment;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.DialogManager;
import com.fenletro.app.zxing.CaptureActivity;

public class MainActivity extends BaseActivity implements WebFragment.WebBooksCallBack,
		RecordManagerFragment.RecordManagerCallBack,WeiXinUserFragment.WeiXinUserCallBack,
		WeiXinUserAdapterFragment.WeiXinUserAdapterCallBack {

	public static final String FIRST_START = "FIRST_START";
	private static final int SCANNING_REQUEST_CODE = 1;
	/**
	 * Also used for the history and purchase screens, so their GO_RECORD results are handled the
	 * same way as play results.
	 */
	private static final int PLAY_REQUEST_CODE = 2;
	private static final int SEARCH_REQUEST_CODE = 3;
	/**
	 * Tab ids are view ids inside tab_layout. TAB_SCAN has no fragment mapped to it; it only
	 * carries a click listener.
	 */
	private static final int TAB_WEB = R.id.tab_web;
	private static final int TAB_RECORD = R.id.tab_record;
	private static final int TAB_SCAN = R.id.tab_scan;
	private static final int TAB_FAVOR = R.id.tab_favor;
	private static final int TAB_USER = R.id.tab_user;
	public static final String START_PLAY_BOOK = "start_play_book";

	private BookOperation mOperation;
	private TabFragmentManager mTabHost;
	private IBookDataManager mDataManager;
	private IUserManager mUserManager;
	/**
	 * Time of the last accepted book click, used by the one-second guard in onItemClicked.
	 */
	private long mLastClickedTime;
	/**
	 * Set by the exchange tip request and cleared when a friend card is opened.
	 */
	private boolean hasChangeTipCount;
	/**
	 * mBackCount and mLastTime count back presses for the two-press exit.
	 */
	private int mBackCount;
	private long mLastTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mDataManager = BookApplication.getInstance().getBookManager();
		mUserManager = BookApplication.getInstance().getUserManager();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab);
		initViews();
		// Open-app reporting and the upgrade check run only on a fresh start launched with
		// FIRST_START.
		if (savedInstanceState == null && getIntent().getBooleanExtra(FIRST_START, false)) {
			EventReportAPI.reportOpenApp(this, mUserManager.getLocalUser());
			EventReportAPI.reportUnCaughtException();
			checkUpgrade();
		}
		// Only on a fresh start: a recreated screen keeps the launching intent, but must not open
		// play again. Uses the book already held by the application.
		if (savedInstanceState == null && getIntent().getBooleanExtra(START_PLAY_BOOK, false)) {
			mTabHost.setCurrentTab(TAB_FAVOR);
			startPlay(BookApplication.getInstance().getCurrBook());

		}
	}

	private void initViews() {
		ViewGroup bottomBar = (ViewGroup) findViewById(R.id.tab_layout);
		mTabHost = new TabFragmentManager(this, R.id.simple_fragment, bottomBar);
		mTabHost.mapTab(WebFragment.class, TAB_WEB);
		mTabHost.mapTab(RecordManagerFragment.class, TAB_RECORD);
		mTabHost.mapTab(FavorBookFragment.class, TAB_FAVOR);
		mTabHost.mapTab(WeiXinUserAdapterFragment.class, TAB_USER);
		updateUserTabIcon();
		findViewById(TAB_SCAN).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onScanClicked();
			}
		});
		mTabHost.setCurrentTab(TAB_WEB);
	}

	private void checkUpgrade() {
		// The upgrade check runs only once the current time is at least upgradeDuration past this
		// fixed millisecond value.
		long curr = System.currentTimeMillis();
		long last = Long.valueOf("1487842151232");
		long diff = curr - last;
		// 5 days in milliseconds: 5 × 24 × 60 × 60 × 1000 = 432,000,000. This is computed in int
		// and stays below Integer.MAX_VALUE, so it does not overflow.
		long upgradeDuration = 5 * 24 * 60 * 60 * 1000;
		if (diff >= upgradeDuration) {
			UpgradeHelper helper = new UpgradeHelper(this);
			helper.checkUpgrade();
		}
	}

	@Override
	public RecordDataProvider getRecordDataProvider() {
		// Creates the operation if needed, so fragments can get the record provider before any
		// book has been clicked.
		initOperation();
		return mOperation.getRecordProvider();
	}

	@Override
	public void onRecordListItemClicked(BookInfo recordBook) {
		onItemClicked(recordBook);
	}

	private boolean isInRecordTab() {
		return mTabHost.getCurrentTabId() == TAB_RECORD;
	}

	@Override
	public void onScanClicked() {
		startScan(false);
	}

	private void startScan(boolean isForRecord) {
		// Clears the current book so that processBookInfo after the scan only sees a book set from
		// this point on.
		BookApplication.getInstance().setCurrBook(null);
		Intent intent = new Intent();
		intent.setClass(this, CaptureActivity.class);
		if(isForRecord){
			intent.putExtra("scan_for_record", true);
			intent.putExtra("scan_tip1", getString(R.string.store_owner_record_scan_tip1));
			intent.putExtra("scan_tip2", getString(R.string.store_owner_record_scan_tip2));
		}else{
			intent.putExtra("scan_tip1", getString(R.string.scan_tips1));
			intent.putExtra("scan_tip2", getString(R.string.scan_tips2));
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, SCANNING_REQUEST_CODE);
		overridePendingTransition(R.anim.push_bottom_in,R.anim.stay);
	}

	@Override
	public void onRecordScanClicked() {
		startScan(true);
	}

	@Override
	public void onBatchScanClicked() {
		BookApplication.getInstance().setCurrBook(null);
		Intent intent = new Intent();
		intent.setClass(this, CaptureActivity.class);
		intent.putExtra("scan_batch", true);
		intent.putExtra("scan_tip1", getString(R.string.scan_tips1));
		intent.putExtra("scan_tip2", getString(R.string.scan_tips2));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, SCANNING_REQUEST_CODE);
		overridePendingTransition(R.anim.push_bottom_in,R.anim.stay);
	}

	@Override
	public void onSearchClicked() {
		BookApplication.getInstance().setCurrBook(null);
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("record_room", isInRecordTab());
		startActivityForResult(intent, SEARCH_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results with data are handled. A missing scan_type reads as 0, which is the
		// book-scan case; 1 is a store's code, which the store screen joins.
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == SCANNING_REQUEST_CODE) {
				int scanAction = data.getIntExtra("scan_type", CaptureActivity.SCAN_ISBN);
				if (scanAction == CaptureActivity.SCAN_ISBN) {
					processBookInfo(data.getBooleanExtra("scan_for_record", false));
				} else if (scanAction == CaptureActivity.SCAN_QR_CODE) {
					Intent intent = new Intent(this, BookStoreActivity.class);
					intent.putExtra(BookStoreActivity.JOIN_TOKEN, data.getStringExtra("scan_result"));
					startActivity(intent);
				}
			} else if (requestCode == PLAY_REQUEST_CODE || requestCode == SEARCH_REQUEST_CODE) {
				BookInfo currBook = BookApplication.getInstance().getCurrBook();
				if (data.getBooleanExtra("GO_RECORD", false)) {
					mTabHost.setCurrentTab(R.id.tab_record);
					initOperation();
					mOperation.onPlayRecordClicked(currBook);
				}
			}
		}
	}

	/**
	 * Tags the scanned book as an ISBN scan and routes it as a record-room or shelf click with
	 * removal off. Nothing happens when no book is held.
	 */
	private void processBookInfo(boolean isForRecord) {
		final BookInfo bookInfo = BookApplication.getInstance().getCurrBook();
		if (bookInfo != null) {
			bookInfo.setSource("scan:isbn");
			onItemClicked(bookInfo, false, isForRecord);
		}
	}

	private void onNetWorkError() {
		DialogManager.showNetWorkErrorDialog(this, null);
	}

	@Override
	public void finish() {
		// Turns off the finish animation and reports that the main screen is closing before it
		// finishes.
		setIsNeedFinishAnimate(false);
		EventReportAPI.onMainActivityDestroy(this);
		super.finish();
	}

	@Override
	public void onItemClicked(BookInfo netBook) {
		// Books can be removed only from the favor tab, and clicks in the record tab go to the
		// record room.
		onItemClicked(netBook, mTabHost.getCurrentTabId() == TAB_FAVOR, isInRecordTab());
	}

	/**
	 * Builds the operation once, routes its start-play callback to startPlay and starts loading
	 * finished records. Every path that uses mOperation calls this first, except
	 * registerRecordChanged.
	 */
	private void initOperation() {
		if (mOperation == null) {
			mOperation = new BookOperation(this);
			mOperation.registerStartPlayBook(new CallBack<BookInfo>() {
				@Override
				public void doCallBack(BookInfo book) {
					startPlay(book);
				}
			});

			mOperation.getRecordProvider().loadFinishedRecords(null);
		}
	}

	private void onItemClicked(final BookInfo netBook, final boolean canRemoveBook, final boolean isForRecord) {
		long currTime = System.currentTimeMillis();
		// Ignores clicks less than 1000 ms after the last accepted click. For clicks at 0, 600 and
		// 1200 ms, the one at 600 is dropped and the one at 1200 passes, since 1200 − 0 ≥ 1000.
		// mLastClickedTime starts at 0, so the first click always passes.
		if (currTime - mLastClickedTime >= 1000) {
			mLastClickedTime = currTime;
			initOperation();
			if (isForRecord) {
				mOperation.onRecordRoomItemClicked(netBook);
			} else {
				mOperation.onBookShelfItemClicked(netBook, canRemoveBook);
			}
		}
	}

	@Override
	public void registerRecordChanged(Runnable onChanged) {
		// If no operation exists yet, the listener is dropped rather than stored.
		if (mOperation != null) {
			mOperation.registerRecordChanged(onChanged);
		}
	}

	@Override
	public void onAdsBannerClicked(AdsBanner adsBanner) {
		Intent intent = new Intent(this, UserActivity.class);
		intent.putExtra("start_ads_banner", true);
		intent.putExtra("ads_banner_url", adsBanner.getTarget());
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		mTabHost = null;
		cancelToast();
		super.onDestroy();
	}

	@Override
	public boolean filterException(Exception e) {
		// A ForbiddenException clears all user data and any other exception shows the network
		// error dialog. The method returns true for every exception.
		if (e instanceof ForbiddenException) {
			BookApplication.getInstance().getUserManager().clearAllData();
		} else {
			onNetWorkError();
		}
		return true;
	}

	private void startPlay(BookInfo netBook) {
		// PlayActivity opens only when prepareStartPlay accepts the book, and is_from_record tells
		// it whether the record tab is current.
		if (mDataManager.prepareStartPlay(netBook)) {
			Intent intent = new Intent(this, PlayActivity.class);
			intent.putExtra("is_from_record",isInRecordTab());
			startActivityForResult(intent, PLAY_REQUEST_CODE);
		}
	}

	@Override
	public void onGoOffLineClicked() {
		Intent intent = new Intent(this, UserActivity.class);
		intent.putExtra("start_offline_books", true);
		startActivity(intent);
	}

	@Override
	public void onLoadedUrlPage() {
		// Refreshes the profile, then fetches the exchange tip count off the main thread. A failed
		// request is logged and yields null.
		updateUserProfile(null);
		new AsyncTask<Void, Exception, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				UserInfo user = BookApplication.getInstance().getUserManager().getLocalUser();
				try {
					return UserInfoApi.hasExchangeTip(user);
				} catch (Exception e) {
					logger.error("hasExchangeTip", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Integer integer) {
				// Only a positive count sets the flag. Zero or null leaves the earlier value, so
				// the flag is cleared only by onFriendCardClicked.
				if (!isFinishing() && integer != null) {
					if(integer > 0){
						hasChangeTipCount = integer > 0;
						updateUserTabIcon();
					}

				}
			}

		}.execute();
	}

	@Override
	public void supportFinishAfterTransition() {
		long currTime = System.currentTimeMillis();
		// mLastTime starts at 0, so the first press resets the count and shows the exit tip. A
		// second press 1500 ms later raises the count to 1 and finishes. A press after a 2500 ms
		// gap resets the count and shows the tip again.
		if (currTime - mLastTime < 2000) {
			mBackCount++;
		} else {
			mBackCount = 0;
		}
		mLastTime = currTime;
		if (mBackCount < 1) {
			showToast(R.string.book_exit_tip);
		} else {
			super.supportFinishAfterTransition();
		}
	}

	private void updateUserTabIcon() {
		UserInfo user = mUserManager.getLocalUser();
		ViewGroup parent = (ViewGroup) findViewById(R.id.tab_layout);
		TextView tab_user = (TextView) parent.findViewById(TAB_USER);
		// The message icon shows when the user has replies or the exchange tip flag is set;
		// otherwise the plain icon shows.
		if (user != null && (user.getReplyCount() > 0  || hasChangeTipCount)) {
			tab_user.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_user_message_selector, 0, 0);
		} else {
			tab_user.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_user_selector, 0, 0);
		}
	}

	@Override
	public void updateUserProfile(final CallBack<UserInfo> userInfoCallBack) {
		// A caller's callback replaces the default notification tagged MainActivity, and the tab
		// icon refreshes either way. On error, only a ForbiddenException clears user data.
		mUserManager.updateUserProfile(new CallBack<UserInfo>() {
			@Override
			public void doCallBack(UserInfo userInfo) {
				if (userInfoCallBack != null) {
					userInfoCallBack.doCallBack(userInfo);
				} else {
					mUserManager.notifyUserChanged("MainActivity");
				}
				updateUserTabIcon();
			}
		}, new CallBack<Exception>() {
			@Override
			public void doCallBack(Exception e) {
				if(e instanceof ForbiddenException){
					BookApplication.getInstance().getUserManager().clearAllData();
				}
			}
		});
	}

	@Override
	public void onHistoryClicked() {
		Intent intent = new Intent(this, UserActivity.class);
		intent.putExtra("start_history", true);
		startActivityForResult(intent, PLAY_REQUEST_CODE);
	}

	@Override
	public void onPurchaseRecordClicked() {
		Intent intent = new Intent(this, UserActivity.class);
		intent.putExtra("start_purchase_web", true);
		startActivityForResult(intent, PLAY_REQUEST_CODE);
	}

	@Override
	public void onFriendCardClicked(String target) {
		// Clears the tip flag before opening the target, so the icon goes back to normal unless
		// replies remain.
		hasChangeTipCount = false;
		updateUserTabIcon();
		Intent intent = new Intent(this, UserActivity.class);
		intent.putExtra("start_ads_banner", true);
		intent.putExtra("ads_banner_url", target);
		startActivity(intent);
	}

	@Override
	public boolean hasFriendCard() {
		return hasChangeTipCount;
	}

	@Override
	public void onCancelLogin() {
		// When login is cancelled, the tab that was shown before is restored.
		mTabHost.setCurrentTab(mTabHost.getPreviousTabId());
	}
}
