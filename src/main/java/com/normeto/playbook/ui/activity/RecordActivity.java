/*
 * Drives the recording flow for the application's current book: first-run help, download of the
 * book's material, recording, optional background music setup, and upload. Fragments call back
 * into this activity for the book, the record, provider objects and navigation, and each step
 * swaps in the next fragment. The choice between the picture and plain variants follows the book's
 * picture count. A user who is not logged in is offered login before upload. Results from the
 * help, login and scan screens come back through onActivityResult. The screen stays on while
 * shown, and the record manager's recording is destroyed when the activity ends.
 */
package com.normeto.playbook.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.model.AudioInfo;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.presenter.RecordBindMusicDataProvider;
import com.normeto.playbook.presenter.RecordDataProvider;
import com.normeto.playbook.presenter.ShareProvider;
import com.normeto.playbook.ui.fragment.IntroAddBgMusicFragment;
import com.normeto.playbook.ui.fragment.RecordBaseFragment;
import com.normeto.playbook.ui.fragment.RecordBindBgMusicFragment;
import com.normeto.playbook.ui.fragment.RecordDownloadFragment;
import com.normeto.playbook.ui.fragment.RecordFragment;
import com.normeto.playbook.ui.fragment.RecordPictureDownloadFragment;
import com.normeto.playbook.ui.fragment.RecordPictureFragment;
import com.normeto.playbook.ui.fragment.RecordTestingFragment;
import com.normeto.playbook.ui.fragment.RecordUploadFragment;
import com.normeto.playbook.ui.fragment.ScanAgreeLoginFragment;
import com.normeto.playbook.ui.fragment.SettingMusicFragment;
import com.normeto.playbook.ui.fragment.UrlWebFragment;
import com.normeto.playbook.util.DialogManager;
import com.fenletro.app.zxing.CaptureActivity;

import java.util.ArrayList;

public class RecordActivity extends BaseActivity implements RecordDownloadFragment.RecordDownloadCallBack, RecordBaseFragment.RecordCallBack,
        RecordUploadFragment.RecordUploadCallBack, SettingMusicFragment.SettingMusicCallBack,
        RecordBindBgMusicFragment.BindBgMusicCallBack, IntroAddBgMusicFragment.AddBgMusicCallBack,
        ScanAgreeLoginFragment.ScanAgreeLoginCallback, RecordTestingFragment.RecordSettingCallBack {

    /**
     * This key in the activity's private preferences holds the send-to-office choice.
     * onStartRecord reads it and changeSendToOffice writes it.
     */
    private static final String IS_SEND_TO_OFFICE = "isSendToOffice";
    private BookInfo mCurrBook;
    private RecordBook mCurrRecord;
    /**
     * Set only by onFinishClicked, so getBgmVolume returns 0 until the user finishes recording.
     */
    private float mBgmVolume;
    private RecordDataProvider mProvider;
    private RecordBindMusicDataProvider mMusicProvider;
    /**
     * These three request codes tell apart the scan, login and help results in onActivityResult.
     */
    private static final int SCANNING_REQUEST_CODE = 1;
    private static final int LOGIN_REQUEST_CODE = 2;
    private static final int HELP_REQUEST_CODE = 3;
    private boolean isSendToOffice;
    /**
     * Set and cleared by the scan-login fragment's callbacks and reported by isLoggedStore.
     */
    private boolean isLogged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The book is read from the application once here; onShareClicked may later replace it
        // with a newer one.
        mCurrBook = BookApplication.getInstance().getCurrBook();
        mProvider = new RecordDataProvider(this);
        // Runs only on a fresh start. Without a record book, for example when there is no local
        // user, the activity closes at once.
        if (savedInstanceState == null) {
            RecordBook book = getCurrRecordBook();
            if (book == null) {
                finish();
            } else {
                onStartRecord();
            }
        }
    }

    public void onStartRecord() {
        // getPreferences returns storage private to this activity class, shared by the help flag
        // and the send-to-office choice.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // The help screen is shown only once. The flag is stored immediately, and download starts
        // when help returns, however it is left (see onActivityResult).
        if (!preferences.getBoolean("isShowedHelp", false)) {
            onShowHelp();
            preferences.edit().putBoolean("isShowedHelp", true).apply();
        } else {
            startDownload();
        }
        // The saved choice is reloaded on each call, whichever branch ran above.
        isSendToOffice = preferences.getBoolean(IS_SEND_TO_OFFICE, false);
    }

    private void startDownload() {
        // Any positive picture count selects the picture variant. onDownloadSuccess applies the
        // same test, so the matching recording fragment follows the download.
        if (mCurrBook.getWithPictures() > 0) {
            startFragment(RecordPictureDownloadFragment.class);
        } else {
            startFragment(new RecordDownloadFragment());
        }
    }

    private void onShowHelp() {
        Intent intent = new Intent(this, HelperActivity.class);
        startActivityForResult(intent, HELP_REQUEST_CODE);
        // The help screen slides up from the bottom while this one fades. Its result comes back
        // under HELP_REQUEST_CODE.
        overridePendingTransition(R.anim.push_bottom_in, R.anim.fade_out);
    }

    @Override
    public BookInfo getCurrBook() {
        return mCurrBook;
    }

    @Override
    public RecordBook getCurrRecordBook() {
        // Built lazily and cached after that. A null result, as with no local user, is not cached,
        // so the next call tries again.
        if (mCurrRecord == null) {
            UserInfo user = BookApplication.getInstance().getUserManager().getLocalUser();
            if (user != null) {
                mCurrRecord = mProvider.getCurrRecordBook(mCurrBook, user.getSecretKey());
            }
        }
        return mCurrRecord;
    }

    @Override
    public float getBgmVolume() {
        return mBgmVolume;
    }

    @Override
    public void onShareClicked() {
        // The book is refreshed from the application, keeping the old one when the application
        // returns null.
        BookInfo newBook = BookApplication.getInstance().getCurrBook();
        if (newBook != null) {
            mCurrBook = newBook;
        }
        ArrayList<AudioInfo> audios = mCurrBook.getAudios();
        // Only the first audio is shared; with no audios nothing happens.
        if (audios != null && audios.size() > 0) {
            new ShareProvider(this).onShareAudio(mCurrBook, audios.get(0));
        }
    }

    @Override
    public void onFinishClicked(float bgmVolume) {
        mBgmVolume = bgmVolume;
        UserInfo user = BookApplication.getInstance().getUserManager().getLocalUser();
        // A null or logged-out user gets a two-button dialog. The first button goes to login and
        // the second uploads without logging in.
        if (user == null || !user.isLogged()) {
            DialogManager.showOkCancelDialog(this, "我们推荐您绑定账号", "绑定账号之后，您的录音将会安全地保存在服务器上", "绑定并安全保存", "就不", new Runnable() {
                @Override
                public void run() {
                    requestLogin();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    startToUpload();
                }
            });
        } else {
            startToUpload();
        }
    }

    private void startToUpload() {
        // Upload is pushed onto the stack, so the user can navigate back from it to recording.
        replaceFragmentStack(RecordUploadFragment.class);
    }

    private void requestLogin() {
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("finish_direct", true);
        // The result returns under LOGIN_REQUEST_CODE, and only a user who is then logged in goes
        // on to upload.
        startActivityForResult(intent, LOGIN_REQUEST_CODE);
        overridePendingTransition(R.anim.push_bottom_in, R.anim.stay);
    }

    @Override
    public boolean isSendToOffice() {
        return isSendToOffice;
    }

    @Override
    public void changeSendToOffice(boolean isSendToOffice) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // The choice is persisted for the next onStartRecord and also cached in the field for
        // isSendToOffice.
        preferences.edit().putBoolean(IS_SEND_TO_OFFICE, isSendToOffice).apply();
        this.isSendToOffice = isSendToOffice;
    }

    @Override
    public void onShowRecordTip(String url) {
        addFragment(UrlWebFragment.getInstance(url), AnimateType.Left_Right);
    }

    @Override
    public void onOpenUrl(String url) {
        addFragment(UrlWebFragment.getInstance(url), AnimateType.Left_Right);
    }

    @Override
    public void onShowBgm() {
        // The three background-music entry points open the same fragment. They differ only in
        // which boolean argument key (BGM_TYPE, INTRO_BGM_TYPE or END_BGM_TYPE) is set to true.
        RecordBindBgMusicFragment fragment = new RecordBindBgMusicFragment();
        Bundle args = new Bundle();
        args.putBoolean("BGM_TYPE", true);
        fragment.setArguments(args);
        replaceFragmentStack(fragment);
    }

    @Override
    public void onShowIntroBgm() {
        RecordBindBgMusicFragment fragment = new RecordBindBgMusicFragment();
        Bundle args = new Bundle();
        args.putBoolean("INTRO_BGM_TYPE", true);
        fragment.setArguments(args);
        replaceFragmentStack(fragment);
    }

    @Override
    public void onShowEndBgm() {
        RecordBindBgMusicFragment fragment = new RecordBindBgMusicFragment();
        Bundle args = new Bundle();
        args.putBoolean("END_BGM_TYPE", true);
        fragment.setArguments(args);
        replaceFragmentStack(fragment);
    }

    @Override
    public RecordBindMusicDataProvider getDataProvider() {
        // Created on first use and then reused, so every music fragment and onNextChecked share
        // one provider.
        if (this.mMusicProvider == null) {
            this.mMusicProvider = new RecordBindMusicDataProvider(this);
        }
        return this.mMusicProvider;
    }

    @Override
    public void onDownloadSuccess() {
        // Uses the same picture test as startDownload, so the recording fragment matches the
        // download that just finished.
        if (mCurrBook.getWithPictures() > 0) {
            replaceFragment(new RecordPictureFragment(), false);
        } else {
            replaceFragment(new RecordFragment(), false);
        }
    }

    @Override
    public void onNextChecked() {
        // Background music starts loading through the shared provider before the settings fragment
        // appears.
        getDataProvider().loadBgMusic();
        replaceFragmentStack(SettingMusicFragment.class);
    }

    @Override
    public void onTryAudioClicked() {
        replaceFragmentStack(RecordTestingFragment.class);
    }

    @Override
    public void onAddBgMusic() {
        addFragment(new IntroAddBgMusicFragment(), AnimateType.Bottom_in);
    }


    @Override
    public void onScanToLoginStore() {
        Intent intent = new Intent();
        intent.setClass(this, CaptureActivity.class);
        // The scan result is acted on only when its returned data carries isLoginType set to true.
        intent.putExtra("scan_tip1", getString(R.string.store_scan_login_tip));
        intent.putExtra("isLoginType", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, SCANNING_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are acted on, except that help left with back still starts the
        // download. A cancelled login leaves the user on the current screen without uploading.
        if (resultCode == RESULT_OK || requestCode == HELP_REQUEST_CODE) {
            if (requestCode == SCANNING_REQUEST_CODE) {
                if (data != null) {
                    // A scan result without the login flag is ignored.
                    boolean isLogin = data.getBooleanExtra("isLoginType", false);
                    if (isLogin) {
                        processLogin(data);
                    }
                }
            } else if (requestCode == LOGIN_REQUEST_CODE) {
                // The user is read again here, because the login screen may have changed who the
                // local user is.
                UserInfo user = BookApplication.getInstance().getUserManager().getLocalUser();
                if (user != null && user.isLogged()) {
                    startToUpload();
                }
            } else if (requestCode == HELP_REQUEST_CODE) {
                startDownload();
            }
        }
    }

    private void processLogin(Intent data) {
        ScanAgreeLoginFragment fragment = new ScanAgreeLoginFragment();
        // All scan extras are forwarded as the fragment's arguments. It replaces the intro, which
        // checks the login when it comes back.
        fragment.setArguments(data.getExtras());
        replaceFragmentStack(fragment);
    }

    @Override
    public void onScanAgreeLogged() {
        isLogged = true;
    }

    @Override
    public void onScanLoginCancel() {
        isLogged = false;
    }

    @Override
    public boolean isLoggedStore() {
        return isLogged;
    }

    @Override
    protected void onDestroy() {
        // The recording is released before the base class tears the activity down.
        BookApplication.getInstance().getRecordManager().destroyRecord();
        super.onDestroy();
    }
}
