/*
 * Routes a user into the book store flow. A join token from the launching intent, or from a QR
 * code scanned in CaptureActivity, goes to a JoinStoreProvider, which reports back through
 * onJoinSuccess or onJoinError. Without a token, owners get the owner fragment, members get the
 * member fragment and anyone else is sent to scan a store code. When the user is not logged in,
 * UserActivity is shown first; onResume picks up the flow afterwards using isNeedLogin and
 * isPaused. Fragment callbacks open setting, QR code and temp token fragments, member management
 * or sharing through a ShareProvider created on first use.
 */
package com.normeto.playbook.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.presenter.JoinStoreProvider;
import com.normeto.playbook.presenter.ShareProvider;
import com.normeto.playbook.ui.fragment.JoinSuccessFragment;
import com.normeto.playbook.ui.fragment.StoreHeadImageFragment;
import com.normeto.playbook.ui.fragment.StoreLogoSettingFragment;
import com.normeto.playbook.ui.fragment.StoreMemberFragment;
import com.normeto.playbook.ui.fragment.StoreOwnerFragment;
import com.normeto.playbook.ui.fragment.StoreQRCodeFragment;
import com.normeto.playbook.ui.fragment.StoreSettingFragment;
import com.normeto.playbook.ui.fragment.StoreTmpTokenFragment;
import com.fenletro.app.zxing.CaptureActivity;

public class BookStoreActivity extends BaseActivity implements StoreOwnerFragment.StoreOwnerListener, StoreMemberFragment.StoreMemberListener,
		JoinStoreProvider.JoinStoreCallBack, JoinSuccessFragment.ShowBooksCallBack, StoreTmpTokenFragment.StoreTmpTokenCallBack {

	/**
	 * Intent extra keys read only on a fresh start. A non-null join token skips the owner or
	 * member choice and goes straight to joining.
	 */
	public static final String JOIN_TOKEN = "joinToken";
	public static final String IS_TMP_TOKEN = "isTmpToken";
	/**
	 * onActivityResult checks this code to pick out the store QR scan result.
	 */
	private static final int SCANNING_REQUEST_CODE = 1;
	private String mJoinToken;
	private boolean isTmpToken;
	/**
	 * Set only by doLogin and cleared once onResume has handled a logged-in user, so the login
	 * check in onResume runs at most once per login.
	 */
	private boolean isNeedLogin;
	/**
	 * Becomes true at the first onPause and is never reset.
	 */
	private boolean isPaused;
	private JoinStoreProvider mJoinStoreProvider;
	private ShareProvider mShareProvider;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);

		// On recreation none of this routing runs, and mJoinToken and isTmpToken keep their
		// default values.
		if (saveInstanceState == null) {
			mJoinToken = getIntent().getStringExtra(JOIN_TOKEN);
			isTmpToken = getIntent().getBooleanExtra(IS_TMP_TOKEN, false);
			UserInfo user = BookApplication.getInstance().getUserManager().getLocalUser();
			if (user != null && user.isLogged()) {
				if (mJoinToken == null) {

					if (user.isBookStoreOwner()) {
						startFragment(new StoreOwnerFragment());
					} else if (user.isBookStoreMember()) {
						startFragment(new StoreMemberFragment());
					} else {
						scanStoreQRCode();
					}
				} else {
					tryToJoinBookStore(mJoinToken);
				}
			} else {
				// Not logged in: onResume picks the flow once the login screen returns.
				doLogin();
			}
		}
	}

	private void doLogin() {
		isNeedLogin = true;
		Intent intent = new Intent(this, UserActivity.class);
		startActivity(intent, false);
		overridePendingTransition(R.anim.push_bottom_in, R.anim.fade_out);
	}

	private void scanStoreQRCode() {
		Intent intent = new Intent();
		intent.setClass(this, CaptureActivity.class);
		intent.putExtra("scan_type", CaptureActivity.SCAN_QR_CODE);
		intent.putExtra("scan_tip1", getString(R.string.store_scan_tip));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, SCANNING_REQUEST_CODE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// isPaused skips the first onResume after onCreate, which runs before the login screen is
		// shown. After login a pending token is retried; without one the flow onCreate picks starts.
		if (isPaused && isNeedLogin) {
			UserInfo user = BookApplication.getInstance().getUserManager().getLocalUser();
			// If a store owner logs in while a token is pending, this check fails and the screen
			// closes. Without a token, any logged-in user passes.
			if (user != null && user.isLogged() && (mJoinToken == null || !user.isBookStoreOwner())) {
				isNeedLogin = false;
				if (mJoinToken != null) {
					tryToJoinBookStore(mJoinToken);
				} else if (user.isBookStoreOwner()) {
					startFragment(new StoreOwnerFragment());
				} else if (user.isBookStoreMember()) {
					startFragment(new StoreMemberFragment());
				} else {
					scanStoreQRCode();
				}
			} else {
				// Reached when login was cancelled or failed, or when the owner case above was
				// rejected.
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled scans and other request codes are ignored and leave the activity open. An OK
		// result with no data closes it, and data with no scan_result shows the unknown store
		// dialog.
		if (resultCode == RESULT_OK && requestCode == SCANNING_REQUEST_CODE) {
			if (data != null) {
				String token = data.getStringExtra("scan_result");
				if (token != null) {
					tryToJoinBookStore(token);
				} else {
					showUnknownBookStoreDialog();
				}
			} else {
				finish();
			}
		}
	}

	/**
	 * The provider is created once and reused. isTmpToken comes only from the launching intent, so
	 * a scanned token is sent with that same flag.
	 */
	private void tryToJoinBookStore(String token) {
		if (mJoinStoreProvider == null) {
			mJoinStoreProvider = new JoinStoreProvider(this, this);
		}
		mJoinStoreProvider.tryToJoinBookStore(token,isTmpToken);
	}

	private void showUnknownBookStoreDialog() {
		// Shares the provider that tryToJoinBookStore creates on first use.
		if (mJoinStoreProvider == null) {
			mJoinStoreProvider = new JoinStoreProvider(this, this);
		}
		mJoinStoreProvider.showUnknownBookStoreDialog();
	}

	@Override
	public void showQRCode() {
		replaceFragmentStack(new StoreQRCodeFragment());
	}

	@Override
	public void showTmpToken() {
		replaceFragmentStack(StoreTmpTokenFragment.class);
	}

	@Override
	public void showMembers() {
		startActivity(MemberManagerActivity.class);
	}

	@Override
	public void showStoreSetting() {
		replaceFragmentStack(StoreSettingFragment.class);
	}

	@Override
	public void showChangeLogo() {
		replaceFragmentStack(StoreLogoSettingFragment.class);
	}

	@Override
	public void showChangeHeadImage() {
		replaceFragmentStack(StoreHeadImageFragment.class);
	}

	@Override
	public void showTempBooks(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	@Override
	public void shareBooks() {
		if (mShareProvider == null) {
			mShareProvider = new ShareProvider(this);
		}
		mShareProvider.onShareBooks();
	}

	@Override
	public void listenerNow(BookInfo book) {
		BookApplication.getInstance().setCurrBook(book);
		startActivity(PlayActivity.class);
	}

	/**
	 * The join outcome from the provider either shows the success fragment or closes this screen.
	 */
	@Override
	public void onJoinSuccess() {
		startFragment(new JoinSuccessFragment());
	}

	@Override
	public void onJoinError() {
		finish();
	}

	@Override
	public void showBookFragment() {
		// Returns to an existing MainActivity, clearing the activities above it, and then closes
		// this one.
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish(false);
	}

	@Override
	public void shareTmpToken(String tmpTokenMessage) {
		// Uses the same share provider as shareBooks, created on whichever call comes first.
		if (mShareProvider == null) {
			mShareProvider = new ShareProvider(this);
		}
		mShareProvider.onShareTmpToken(tmpTokenMessage);
	}
}
