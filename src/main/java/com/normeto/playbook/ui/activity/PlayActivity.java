/*
 * Runs audio playback for the book held by BookApplication: a download fragment is shown first and
 * is then replaced by a play fragment in the same container. When the download fragment reports
 * success, the activity builds PlayPage objects from the book's page texts and the chosen
 * AudioInfo's files. It attaches decrypted picture paths to those pages and hands them to
 * PlayControl, which the play fragments drive through the callback methods here. Changing the
 * audio or the book tears down PlayControl, clears the cached pages and restarts from the download
 * fragment. Edits to the book's extra data are debounced and uploaded, finish records reading
 * statistics, and purchases run through WeChat or Alipay on background tasks.
 */
package com.normeto.playbook.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.alipay.sdk.app.PayTask;
import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.api.EventReportAPI;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.data.IBookDataManager;
import com.normeto.playbook.data.IUserManager;
import com.normeto.playbook.data.SDCardManager;
import com.normeto.playbook.model.AudioInfo;
import com.normeto.playbook.model.BackgroundMusic;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.PayResult;
import com.normeto.playbook.model.PictureInfo;
import com.normeto.playbook.model.UpdateObserver;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.player.PagePlayItem;
import com.normeto.playbook.player.PlayControl;
import com.normeto.playbook.player.PlayPage;
import com.normeto.playbook.presenter.BookOperation;
import com.normeto.playbook.presenter.WakeControl;
import com.normeto.playbook.ui.fragment.LoginDialogFragment;
import com.normeto.playbook.ui.fragment.PlayDownloadFragment;
import com.normeto.playbook.ui.fragment.PlayEndingFragment;
import com.normeto.playbook.ui.fragment.PlayFragment;
import com.normeto.playbook.ui.fragment.PlayPictureDownloadFragment;
import com.normeto.playbook.ui.fragment.PlayPictureFragment;
import com.normeto.playbook.ui.fragment.PlaySettingDialogFragment;
import com.normeto.playbook.ui.fragment.PurchaseDialogFragment;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.TextLineUtils;
import com.normeto.playbook.util.Utils;
import com.normeto.playbook.view.ScrollImageView;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as the single callback target for the download, play, purchase, login and settings
 * fragments, and observes the current book's extra data so that changes there trigger an upload.
 */
public class PlayActivity extends BaseActivity implements PlayDownloadFragment.DownloadFragmentCallBack
        , PlayFragment.PlayFragmentCallBack, PurchaseDialogFragment.PurchaseDialogCallBack
        , LoginDialogFragment.LoginDialogCallBack, PlaySettingDialogFragment.PlaySettingCallBack
        , UpdateObserver<String ,Object> {

    /**
     * Intent extra read in onCreate; when true, getCurrAudio skips the last-voice lookup and
     * finish leaves the saved last voice id untouched.
     */
    public static final String KEY_IS_FROM_RECORD = "is_from_record";
    /**
     * Result extra set to true by onRecordAudio before finishing with RESULT_OK, so the caller can
     * tell that recording was requested.
     */
    public static final String KEY_GO_RECORD = "GO_RECORD";
    /**
     * Public static flags shared with other classes; onCreate sets isPlayed to true, and the other
     * two are never written in this class.
     */
    public static boolean isPlayed = true;
    public static boolean isFavorChanged = false;
    public static boolean isPurchase = false;

    /**
     * Static, so the tip and auto-play choices made through the settings dialog outlive this
     * activity and apply to every later instance in the same process; both start true.
     */
    private static boolean isPlayTip = true;
    private static boolean isAutoPlay = true;

    /**
     * Handler from BookApplication, passed to PlayControl and also used to debounce uploads of the
     * book's extra data.
     */
    private Handler mHandler;
    private BookInfo mCurrBook;
    private AudioInfo mCurrAudio;
    /**
     * Cached pages built lazily by getPlayPages; forceChangedAudio sets this to null so the next
     * call rebuilds them for the new audio.
     */
    private List<PlayPage> mPlayPages;
    /**
     * True when the book reports pictures; selects the landscape picture fragments over the
     * portrait text fragments.
     */
    private boolean isPictureBook;
    private IBookDataManager mDataManager;
    private IUserManager    mUserManager;
    /**
     * Wall-clock start in milliseconds, from which finish derives the elapsed seconds added to the
     * total read time.
     */
    private long mStartReadTime;
    private PlayControl mPlayControl;
    private WakeControl wakeControl;
    private BookOperation mBookOperation;
    private boolean isFromRecord;
    private UserInfo mUserInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags are added before super.onCreate and setContentView, keeping the screen on
        // during playback and hiding the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_root_layout);
        isFromRecord = getIntent().getBooleanExtra(KEY_IS_FROM_RECORD, false);
        mDataManager = BookApplication.getInstance().getBookManager();
        mUserManager = BookApplication.getInstance().getUserManager();
        mHandler = BookApplication.getInstance().getHandler();
        mUserInfo = mUserManager.getLocalUser();
        mCurrBook = BookApplication.getInstance().getCurrBook();
        // mCurrBook may be null here, in which case onResume finishes the activity; existing
        // observers are removed so that only this activity listens to the extra data.
        if (mCurrBook != null){
            mCurrBook.getExtra().unregisterAll();
            mCurrBook.getExtra().registerObserver(this);
            isPictureBook = mCurrBook.getWithPictures() > 0;
        }
        mStartReadTime = System.currentTimeMillis();
        mPlayControl = new PlayControl(this, mHandler);
        wakeControl = new WakeControl(this);

        // On recreation the fragment manager restores the existing fragments, so the download
        // fragment is added only on a fresh start.
        if (savedInstanceState == null) {
            startDownload();
        }
        isPlayed = true;
    }

    private void startDownload() {
        // Adds the book to the user's shelf every time a download starts, then shows the download
        // fragment.
        addBookShelfIfNeed();
        startFragment(createDownFragment());
    }

    private PlayDownloadFragment createDownFragment(){
        PlayDownloadFragment downloadFragment;
        // Also sets orientation and scroll image visibility to match the fragment chosen: picture
        // books get reverse landscape with the scroll image hidden, text books get portrait with
        // it shown.
        if (isPictureBook){
            getScrollImage().setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            downloadFragment = new PlayPictureDownloadFragment();
        } else {
            getScrollImage().setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            downloadFragment = new PlayDownloadFragment();
        }
        return downloadFragment;
    }

    private PlayFragment createPlayFragment() {
        PlayFragment playFragment;
        if (isPictureBook){
            playFragment = new PlayPictureFragment();
        } else{
            playFragment = new PlayFragment();
        }
        Bundle bundle = new Bundle();
        // Both kinds of play fragment receive the same ANIMATION flag.
        bundle.putBoolean("ANIMATION", true);
        playFragment.setArguments(bundle);
        return playFragment;
    }

    /**
     * Builds the ordered page list: an optional intro page, one page per page text, and always an
     * end page. Each audio path comes from audioInfo's local files, falling back to the cache file
     * at the same index when the local file is missing. For example, with getIntro() returning 1
     * and three page texts, the intro uses file 0, the pages use files 1, 2 and 3, and the ending
     * uses the last file.
     */
    private List<PlayPage> createPlayPage(BookInfo bookInfo, AudioInfo audioInfo) {
        int level = audioInfo.getLevel();
        String imageUrl = audioInfo.getHeadImgUrl();
        // Value passed to setMaxDuration on the intro-music tip items; the ending tip item is
        // given no such limit.
        int MAX_DURATION = 15000;
        List<String> audioFiles = audioInfo.getLocateFiles();
        List<String> audioCacheFiles = audioInfo.getLocateCacheFiles();
        List<PlayPage> pages = new ArrayList<>();

        BackgroundMusic introBgm = audioInfo.getIntroBgm();
        // Picture books always get an intro page, even without intro audio, which shifts their
        // page list by one; sendCollection compensates for that case.
        if (isPictureBook || audioInfo.hasIntro()) {
            PlayPage introPage = new PlayPage();
            introPage.setIntroPage(true);
            introPage.setPageText(String.format("《%s》", bookInfo.getTitle()));
            introPage.setLevel(level);
            introPage.setHeaderUrl(imageUrl);
            // The intro music is added only when a local path exists; it is marked not to update
            // and is queued before the intro narration.
            if (introBgm != null) {
                String localExistPath = introBgm.getLocalExistPath();
                if (!TextUtils.isEmpty(localExistPath)) {
                    PagePlayItem tipItem = new PagePlayItem();
                    tipItem.setCanBgm(false);
                    tipItem.setNeedUpdate(false);
                    tipItem.setMaxDuration(MAX_DURATION);
                    tipItem.setFilePath(localExistPath);

                    tipItem.setPage(introPage);
                    introPage.addPlayItem(tipItem);
                }
            }
            // The intro narration is always at index 0 of both the locate and cache lists.
            if (audioInfo.hasIntro()) {
                PagePlayItem introItem = new PagePlayItem();
                introItem.setCanBgm(false);
                introItem.setPage(introPage);
                String audioFilePath = audioFiles.get(0);
                File file = new File(audioFilePath);
                if (file.exists()) {
                    introItem.setFilePath(audioFilePath);
                } else {
                    introItem.setFilePath(audioCacheFiles.get(0));
                }
                introPage.addPlayItem(introItem);
            }
            pages.add(introPage);
        }

        // Number of leading files taken by the intro; page i reads file fileIndex + i, so the file
        // lists must hold at least fileIndex + pageTexts.size() entries.
        int fileIndex = audioInfo.getIntro();
        ArrayList<String> pageTexts = bookInfo.getPageTexts();

        // Text books show a summary of each page text produced by TextLineUtils; picture books
        // keep the full text.
        TextLineUtils textLineUtils = null;
        if (!isPictureBook){
            textLineUtils = new TextLineUtils();
        }

        for (int i = 0; i < pageTexts.size(); i++) {
            PlayPage page = new PlayPage();
            if (textLineUtils != null){
                String summaryText = textLineUtils.getSummaryText(pageTexts.get(i));
                page.setPageText(summaryText);
            } else {
                page.setPageText(pageTexts.get(i));
            }

            // When there is no intro audio (fileIndex 0), a text book plays the intro music as a
            // tip on its first page instead; picture books already received it on their intro
            // page.
            if (i == 0 && fileIndex == 0 && introBgm != null) {
                if (!isPictureBook) {
                    String localExistPath = introBgm.getLocalExistPath();
                    if (!TextUtils.isEmpty(localExistPath)) {
                        PagePlayItem tipItem = new PagePlayItem();
                        tipItem.setCanBgm(false);
                        tipItem.setNeedUpdate(false);
                        tipItem.setMaxDuration(MAX_DURATION);
                        tipItem.setFilePath(localExistPath);

                        tipItem.setPage(page);
                        page.addPlayItem(tipItem);
                    }
                }
            }

            PagePlayItem playItem = new PagePlayItem();
            playItem.setPage(page);
            String audioFilePath = audioFiles.get(fileIndex + i);
            if (new File(audioFilePath).exists()) {
                playItem.setFilePath(audioFilePath);
            } else {
                playItem.setFilePath(audioCacheFiles.get(fileIndex + i));
            }

            page.addPlayItem(playItem);
            page.setLevel(level);
            page.setHeaderUrl(imageUrl);
            pages.add(page);
        }

        // The end page is always added with the fixed end text; the ending narration, when
        // present, is the last entry in each file list.
        boolean hasEnding = audioInfo.hasEnding();
        PlayPage endPage = new PlayPage();
        endPage.setEndPage(true);
        endPage.setPageText(getResources().getString(R.string.play_end_content));

        if (hasEnding) {
            PagePlayItem endItem = new PagePlayItem();
            endItem.setCanBgm(false);
            endItem.setPage(endPage);
            String audioFilePath = audioFiles.get(audioFiles.size() - 1);
            if (new File(audioFilePath).exists()) {
                endItem.setFilePath(audioFilePath);
            } else {
                endItem.setFilePath(audioCacheFiles.get(audioCacheFiles.size() - 1));
            }

            endPage.addPlayItem(endItem);
        }

        endPage.setLevel(level);
        endPage.setHeaderUrl(imageUrl);
        // The ending music tip item is added whenever the music object exists, queued after any
        // ending narration.
        BackgroundMusic endingBgm = audioInfo.getEndingBgm();
        if (endingBgm != null) {
            String localExistPath = endingBgm.getLocalExistPath();
            PagePlayItem tipItem = new PagePlayItem();
            tipItem.setCanBgm(false);
            tipItem.setNeedUpdate(false);
            tipItem.setFilePath(localExistPath);

            tipItem.setPage(endPage);
            endPage.addPlayItem(tipItem);
        }

        pages.add(endPage);
        return pages;
    }

    /**
     * Gives each page the picture key, decrypted with the user's secret key, and the local image
     * path for the URL at the same index. Only the shorter of the two lists is covered: 10 URLs
     * and 12 pages fill pages 0 to 9 and leave the last two without a picture. Any exception is
     * logged, and pages already filled keep their values.
     */
    private void appendPicturePath(BookInfo bookInfo, List<PlayPage> pages){
        PictureInfo pictureInfo = bookInfo.getPictureInfo();
        if (pictureInfo != null && pictureInfo.getSecretKey() != null && pages != null) {
            try {
                // mUserInfo is the local user loaded in onCreate.
                String decryptedKey = Utils.decryptAES(pictureInfo.getSecretKey(), mUserInfo.getSecretKey());
                List<String> urls = pictureInfo.getUrls();
                if (decryptedKey != null && urls != null){
                    SDCardManager sdCardManager = BookApplication.getInstance().getSDCardManager();
                    int pageCount = urls.size() >= pages.size() ? pages.size() : urls.size();
                    for (int index = 0; index < pageCount; index++) {
                        PlayPage page = pages.get(index);
                        page.setSecretKey(decryptedKey);
                        String picturePath = sdCardManager.getLocalImagePath(urls.get(index));
                        page.setPicturePath(picturePath);
                    }
                }
            } catch (Exception e){
                logger.error("appendPicturePath", e);
            }
        }
    }

    /**
     * Creates the BookOperation only once; its startRecord override calls finish(false) after
     * starting recording. canShare calls this method before it uses mBookOperation.
     */
    @Override
    public void initSetting() {
        if (mBookOperation == null) {
            mBookOperation = new BookOperation(this) {
                @Override
                public void startRecord(BookInfo bookInfo) {
                    super.startRecord(bookInfo);
                    PlayActivity.this.finish(false);
                }
            };
        }
    }

    /**
     * Writes the shared static setting, so the change also applies to later instances of this
     * activity.
     */
    @Override
    public void onChangedPlayTip(boolean isTip) {
        if (isPlayTip != isTip) {
            isPlayTip = isTip;
        }
    }

    @Override
    public void onChangedAutoPlay(boolean isAutoPlay) {
        if (PlayActivity.isAutoPlay != isAutoPlay){
            PlayActivity.isAutoPlay = isAutoPlay;
        }
    }

    @Override
    public boolean isPlayTip() {
        return isPlayTip;
    }

    @Override
    public boolean isAutoPlay() {
        return isAutoPlay;
    }

    /**
     * Compares by reference: choosing the same AudioInfo object again does nothing, while any
     * other object rebuilds playback.
     */
    @Override
    public void onChangedAudio(AudioInfo audioInfo) {
        if (mCurrAudio != audioInfo) {
            forceChangedAudio(audioInfo);
        }
    }

    /**
     * Stops playback, clears the cached pages and removes every fragment held by the manager,
     * including shown dialogs, before adding a new download fragment. That fragment's success
     * callback then rebuilds the pages through getPlayPages. commitAllowingStateLoss lets this run
     * even after the activity's state has been saved.
     */
    private void forceChangedAudio(AudioInfo audioInfo){
        mPlayControl.destroy();
        mCurrAudio = audioInfo;
        mPlayPages = null;
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        List<Fragment> fragments = manager.getFragments();
        for (int i = 0; fragments != null && i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment != null) {
                ft.remove(fragment);
            }
        }
        PlayDownloadFragment downFragment = createDownFragment();
        ft.add(R.id.simple_fragment, downFragment, downFragment.getClass().getName());
        ft.commitAllowingStateLoss();
    }
    @Override
    public void onRecordAudio() {
        // Stops playback and returns RESULT_OK with KEY_GO_RECORD to the caller rather than
        // opening recording from here.
        mPlayControl.destroy();
        Intent intent = new Intent();
        intent.putExtra(KEY_GO_RECORD, true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void updateTimeProgress(CallBack<int[]> updateCallBack) {
        mPlayControl.setUpdateCallBack(updateCallBack);
    }

    /**
     * Starts at -1 and holds whatever value a fragment last passed to setStarred; the activity
     * itself never interprets it.
     */
    private int isStarred = -1;

    @Override
    public int isStarred() {
        return isStarred;
    }

    @Override
    public void setStarred(int isStarred) {
        this.isStarred = isStarred;
    }

    @Override
    public void pausePlay() {
        mPlayControl.pausePlay();
    }

    @Override
    public void resumePlay() {
        mPlayControl.resumePlay();
    }

    @Override
    public void onShowWeb(String url) {
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("start_ads_banner", true);
        intent.putExtra("ads_banner_url", url);
        startActivity(intent);
    }

    @Override
    public boolean isCanPlay() {
        return mPlayControl.isCanPlay();
    }

    @Override
    public BookInfo getCurrBook() {
        return mCurrBook;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a current book there is nothing to play, so the activity closes as soon as it
        // resumes.
        if (mCurrBook == null){
            finish();
        }
    }

    /**
     * Chooses the audio once and caches the choice. Unless the activity was opened from record, a
     * picture book takes the first public audio, and a text book takes the audio whose anchor id
     * matches the saved last voice id, ignoring case. Failing that, the first audio in list order
     * that is private or VIP is chosen, and otherwise the first audio. Returns null when there is
     * no book or no audios.
     */
    @Override
    public AudioInfo getCurrAudio() {
        if (mCurrBook != null && mCurrAudio == null) {
            List<AudioInfo> audios = mCurrBook.getAudios();
            if (audios != null && audios.size() > 0) {
                String lastVoiceId = mCurrBook.getExtra().getLastVoiceId();
                if (!isFromRecord) {
                    for (AudioInfo audioInfo : audios) {
                        if (isPictureBook) {
                            if (audioInfo.getLevel() == AudioInfo.LEVEL_PUBLIC) {
                                mCurrAudio = audioInfo;
                                break;
                            }
                        } else {
                            String anchorId = audioInfo.getAnchorId();
                            if (anchorId != null) {
                                if (anchorId.equalsIgnoreCase(lastVoiceId)) {
                                    mCurrAudio = audioInfo;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (mCurrAudio == null) {
                    for (AudioInfo audioInfo : audios) {
                        if (audioInfo.getLevel() == AudioInfo.LEVEL_PRIVATE) {
                            mCurrAudio = audioInfo;
                            break;
                        }
                        if (audioInfo.getLevel() == AudioInfo.LEVEL_VIP) {
                            mCurrAudio = audioInfo;
                            break;
                        }
                    }
                }
                if (mCurrAudio == null) {
                    mCurrAudio = audios.get(0);
                }
            }
        }
        return mCurrAudio;
    }

    @Override
    public boolean isPlayPicture() {
        return isPictureBook;
    }

    @Override
    public List<PlayPage> getPlayPages() {
        // Built lazily from the current book and audio, with picture paths attached; returns null
        // while either is missing.
        if (mPlayPages == null && mCurrBook != null && getCurrAudio() != null) {
            mPlayPages = createPlayPage(mCurrBook, getCurrAudio());
            appendPicturePath(mCurrBook, mPlayPages);
        }
        return mPlayPages;
    }

    @Override
    public ScrollImageView getScrollImage() {
        // Looks the view up on every call instead of caching it.
        return (ScrollImageView) findViewById(R.id.scroll_image);
    }

    @Override
    public void onMoreClicked() {
        PlaySettingDialogFragment playSetting = new PlaySettingDialogFragment();
        playSetting.show(getSupportFragmentManager(), PlaySettingDialogFragment.class.getName());
    }

    @Override
    public void playAudio(int pageIndex, boolean isDrag) {
        mPlayControl.startPlayAudio(pageIndex, isDrag);
        // Only a non-drag start at page 0 is reported, so dragging back to the first page does not
        // count as a new play.
        if (pageIndex == 0 && !isDrag) {
            EventReportAPI.reportPlayAudio(mUserInfo, mCurrAudio.getAnchorId(), mCurrBook);
        }
    }

    @Override
    public void pageIndexChanged(CallBack<Integer> pageChangedCallBack) {
        mPlayControl.pageIndexChanged(pageChangedCallBack);
    }

    @Override
    public void onDownloadSuccess() {
        // Pages are built only after the download fragment reports success, and they are given to
        // PlayControl before the play fragment replaces the download fragment.
        mPlayControl.setPlayPages(getPlayPages());
        replaceFragment(createPlayFragment(), false);
    }

    private void addBookShelfIfNeed(){
        mUserManager.addBook(mCurrBook, null);
    }

    /**
     * Records statistics before leaving: the read count goes up by one, the elapsed seconds are
     * added to the total, and the last-read time is stored in epoch seconds. For example,
     * finishing 95,000 ms after onCreate with a total of 300 stores 395. The book is then moved to
     * index 0 of the list returned by loadAllBooks, and its observers are removed so later extra
     * changes no longer reach this activity.
     */
    @Override
    public void finish() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Cancels any download still in progress before anything else.
        mDataManager.cancelDownload();

        if (mCurrBook != null) {
            long currTime = System.currentTimeMillis();
            int totalReadTime = mCurrBook.getExtra().getTotalReadTime();
            int readNum = mCurrBook.getExtra().getReadNum();
            readNum += 1;
            totalReadTime += (int) (currTime - mStartReadTime) / 1000;
            mCurrBook.getExtra().setTotalReadTime(totalReadTime);
            mCurrBook.getExtra().setDateLastRead((int) (currTime / 1000));
            mCurrBook.getExtra().setReadNum(readNum);
            // An audio chosen while opened from record is not saved as the last voice.
            if (mCurrAudio != null && !isFromRecord) {
                mCurrBook.getExtra().setLastVoiceId(mCurrAudio.getAnchorId());
            }
            mDataManager.loadAllBooks().remove(mCurrBook);
            mDataManager.loadAllBooks().add(0, mCurrBook);
            mCurrBook.getExtra().unregisterAll();
        }
        if (mPlayControl != null) {
            // onDestroy also calls destroy, so playback is stopped whichever path ends the
            // activity.
            mPlayControl.destroy();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Releases the wake control, stops playback and saves audio info through the data manager
        // as the activity goes away.
        if (wakeControl != null) {
            wakeControl.destroy();
            wakeControl = null;
        }
        if (mPlayControl != null){
            mPlayControl.destroy();
        }
        mDataManager.persistAudioInfo();
        super.onDestroy();
    }

    public void sendCollection(int pageNum, int readTime){
        // For a picture book without intro audio, the intro page still occupies the first slot, so
        // the reported page number is reduced by one; page 3 is reported as 2.
        if ((isPictureBook && !mCurrAudio.hasIntro())){
            pageNum = pageNum-1;
        }
        EventReportAPI.reportPlayPage(mUserInfo, mCurrBook, mCurrAudio, pageNum, readTime);
    }

    /**
     * A single shared Runnable lets onDataChanged cancel a pending upload before posting it again.
     */
    private Runnable postData = new Runnable() {
        @Override
        public void run() {
            updateBookExtra();
        }
    };

    /**
     * Debounces changes to the book's extra data: each change restarts a 300 ms delay, so a burst
     * of edits leads to one upload. Nothing is sent when there is no local user.
     */
    @Override
    public void onDataChanged(String s, Object o) {
        if (mUserInfo != null) {
            mHandler.removeCallbacks(postData);
            mHandler.postDelayed(postData, 300L);
        }
    }

    /**
     * Uploads the extra data off the main thread; the book is persisted locally only when the
     * result is true, and any exception counts as failure.
     */
    private void updateBookExtra() {
        new AsyncTask<Void, String, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean isSuccess;
                try {
                    isSuccess = BookInfoApi.updateBookExtra(mUserInfo, mCurrBook);
                } catch (Exception e) {
                    logger.error("error = ", e);
                    isSuccess = false;
                }
                return isSuccess;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                if (ok) {
                    mDataManager.persistBookInfo(mCurrBook);
                }
            }
        }.execute();
    }

    /**
     * Swaps in the given book: the old book loses its observers, and the new one is converted for
     * the current user, stored as the application's current book and observed. Audio selection is
     * then redone from scratch, and playback is rebuilt through forceChangedAudio.
     */
    @Override
    public void onPlayBookInfo(BookInfo bookInfo) {
        if (bookInfo == null && !isResuming()){
            return ;
        }
        if (mCurrBook != null) {
            mCurrBook.getExtra().unregisterAll();
        }
        BookInfo book = mDataManager.convertBook(bookInfo, mUserInfo);
        BookApplication.getInstance().setCurrBook(book);
        mCurrBook = book;
        mCurrBook.getExtra().registerObserver(this);
        // Clearing mCurrAudio first forces getCurrAudio to choose again for the new book instead
        // of returning the cached audio.
        mCurrAudio = null;
        mCurrAudio = getCurrAudio();
        // The flag can only stay true or become false here, so a book with pictures opened from a
        // text book keeps text playback.
        isPictureBook = isPictureBook && mCurrBook.getWithPictures() > 0;
        forceChangedAudio(mCurrAudio);
    }

    @Override
    public boolean canShare() {
        // Makes sure mBookOperation exists before the share check; onShareClicked relies on this
        // or an earlier initSetting call having created it.
        initSetting();
        return mBookOperation.canShareAudio(getCurrAudio());
    }

    @Override
    public void onShareClicked() {
        mBookOperation.startShareAudio(getCurrBook(), getCurrAudio());
    }

    @Override
    protected void doFinishAnimate() {
        // When the ending fragment is present and visible, the activity leaves with a push-down
        // animation; otherwise the base animation is used.
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(PlayEndingFragment.class.getName());
        if (oldFragment != null && !oldFragment.isHidden()){
            overridePendingTransition(R.anim.stay, R.anim.push_bottom_out);
        } else {
            super.doFinishAnimate();
        }
    }

    /**
     * Requests a WeChat order for the book with payment code 3 in the background and fills a
     * PayReq from the response fields. Failures are logged, and the progress dialog is dismissed
     * without sending anything. The request is sent only when WeChat is installed; otherwise a
     * toast is shown.
     */
    private void purchaseWX(int bookId, final int purchaseType) {
        showProgressDialog();
        new AsyncTask<Integer, Exception, PayReq>() {

            @Override
            protected PayReq doInBackground(Integer... params) {
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                try {
                    String json = BookInfoApi.purchaseBook(userInfo, params[0], 3, params[1]);
                    JSONObject jsonObject = new JSONObject(json);
                    // A response without appid yields null, which onPostExecute treats as nothing
                    // to send.
                    if (jsonObject.has("appid")) {
                        PayReq req = new PayReq();
                        req.appId = jsonObject.getString("appid");
                        req.partnerId = jsonObject.getString("partnerid");
                        req.prepayId = jsonObject.getString("prepayid");
                        req.nonceStr = jsonObject.getString("noncestr");
                        req.timeStamp = jsonObject.getString("timestamp");
                        req.packageValue = jsonObject.getString("package");
                        req.sign = jsonObject.getString("sign");
                        return req;
                    }
                } catch (Exception e) {
                    logger.error("purchaseWX", e);
                    publishProgress(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(PayReq payReq) {
                dismissProgressDialog();
                if (payReq != null) {
                    IWXAPI mApi = WXAPIFactory.createWXAPI(PlayActivity.this, "YOUR_WX_APP_ID", false);
                    boolean wxInstalled = mApi.isWXAppInstalled();
                    if (!wxInstalled) {
                        showToast(R.string.weixin_no_install);
                    } else {
                        mApi.sendReq(payReq);
                    }
                }
            }

        }.execute(bookId, purchaseType);
    }

    /**
     * Requests an Alipay order with payment code 2 and calls PayTask.pay inside doInBackground,
     * off the main thread. The resultStatus, memo and result values are then cut out of the string
     * it returns.
     */
    private void purchaseAliPay(int bookId, final int purchaseType) {
        showProgressDialog();
        new AsyncTask<Integer, Exception, PayResult>() {

            @Override
            protected PayResult doInBackground(Integer... params) {
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                try {
                    String json = BookInfoApi.purchaseBook(userInfo, params[0], 2, params[1]);
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("orderinfo")) {
                        PayTask aliPay = new PayTask(PlayActivity.this);
                        String orderInfo = jsonObject.getString("orderinfo");
                        String pay = aliPay.pay(orderInfo, true);
                        Map<String , String> result = new HashMap<>();
                        // Each added offset equals the length of its marker, so each start points
                        // just past the opening brace and each value runs to the next closing
                        // brace; for "memo={ok}" the memo value is "ok".
                        int resultStatusIndex = pay.indexOf("resultStatus={") + 14;
                        int resultStatusEnd = pay.indexOf("}", resultStatusIndex);
                        int memoIndex = pay.indexOf("memo={") + 6;
                        int memoEnd = pay.indexOf("}", memoIndex);
                        int resultIndex = pay.indexOf("result={") + 8;
                        int resultEnd = pay.indexOf("}", resultIndex);

                        result.put("resultStatus", pay.substring(resultStatusIndex, resultStatusEnd));
                        result.put("memo", pay.substring(memoIndex, memoEnd));
                        result.put("result", pay.substring(resultIndex, resultEnd));
                        return new PayResult(result);
                    }
                } catch (Exception e) {
                    logger.error("purchaseAliPay", e);
                    publishProgress(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(PayResult payResult) {
                dismissProgressDialog();
                if (payResult != null) {
                    // A matching status code notifies purchase success to the application's
                    // purchase observers; any other status passes the memo along as the error
                    // message.
                    if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                        BookApplication.getInstance().getPurchaseObservable().notifyPurchaseOk();
                    } else {
                        BookApplication.getInstance().getPurchaseObservable().notifyPurchaseError(payResult.getMemo());
                    }
                }
            }

        }.execute(bookId, purchaseType);
    }

    @Override
    public void onPurchaseWX(int purchaseType) {
        // Both purchase entry points charge for the current book by its id.
        purchaseWX(mCurrBook.getId(), purchaseType);
    }

    @Override
    public void onPurchaseAliPay(int purchaseType) {
        purchaseAliPay(mCurrBook.getId(), purchaseType);
    }

    @Override
    public void onBindWeChat() {
        // Opens UserActivity with a WeChat binding request and the finish_direct extra.
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("finish_direct", true);
        intent.putExtra("start_bind_wx", true);
        startActivity(intent, false);
    }

    @Override
    public void onBindPhone() {
        // Opens UserActivity with a phone binding request and the finish_direct extra.
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("finish_direct", true);
        intent.putExtra("start_bind_phone", true);
        startActivity(intent, false);
    }



}
