/*
 * Uploads a recorded book in stages and reports progress and errors to a fragment on the Handler's
 * thread. submitRecordPages finds the pages whose audio changed and queues their merges on a fixed
 * pool. It then queues a task that mixes every recorded page with the background music and effects
 * into one share file, and either a page upload that ends in a commit or, when nothing changed,
 * the commit alone. Two latches order the stages: the page latch gates the mix and the page
 * upload, and the audio latch gates the page upload and the share upload inside the commit. Merge
 * tasks fill mCommitInfo.file_keys by page index. Any failure goes through reportError, which
 * stops the pool and the commit task, and each stage checks isFinished before it goes on.
 */
package com.normeto.playbook.presenter;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.normeto.audiomixing.FFAudioMixing;
import com.normeto.playbook.BookApplication;
import com.normeto.playbook.api.AudioRecordApi;
import com.normeto.playbook.api.BackgroundMusicApi;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.api.CommitInfo;
import com.normeto.playbook.api.UploadTask;
import com.normeto.playbook.data.IBookDataManager;
import com.normeto.playbook.model.BackgroundMusic;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.model.RecordItem;
import com.normeto.playbook.model.RecordPage;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.fragment.RecordUploadFragment;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordPageUploader extends Handler{
    /**
     * Only used to bound the pool size in the constructor.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private static final boolean DEBUG = true;
    /**
     * Message codes: UPDATE_PROGRESS carries a ProgressPercent, ERROR tells the view to show
     * mErrorType.
     */
    private static final int UPDATE_PROGRESS = 0;
    private static final int ERROR = 1;
    private RecordUploadFragment view;
    private List<RecordPage> mCurrPages;
    private CommitInfo mCommitInfo;
    private RecordBook mUploadingRecordBook;
    private float mBgmVolume;
    /**
     * Counted down once per successfully merged page; stays null when a submission had no changed
     * pages.
     */
    private CountDownLatch mMergePageCountDown;
    private ExecutorService mThreadPool;
    /**
     * Holds a count of one, released by the mixing task when the share file is ready, reused or
     * failed.
     */
    private CountDownLatch mMergeAudioCountDown;
    private boolean isDestroyed;
    /**
     * False while mixing runs, true once a waiter has passed the audio latch.
     */
    private boolean canBack;
    private Logger logger = LoggerFactory.getLogger(RecordPageUploader.class);
    /**
     * NONE means no failure so far; any other value makes isFinished true until setFragment resets
     * it.
     */
    private RecordUploadFragment.ErrorType mErrorType = RecordUploadFragment.ErrorType.NONE;
    /**
     * Base percent that byte-level progress builds on: 30 after page merging starts, 60 after
     * pages upload, or 50 when no page changed.
     */
    private int mCurrProgress;
    private int mMaxPools;
    /**
     * The commit AsyncTask, kept so reportError and onDestroy can cancel it.
     */
    private AsyncTask mCurrentTask;

    public RecordPageUploader(RecordUploadFragment view) {
        this.view = view;
        // Caps the worker count at three, so 8 cores give 3 threads and 2 cores give 2.
        mMaxPools = CPU_COUNT <= 3 ? CPU_COUNT : 3;
    }

    @Override
    public void handleMessage(Message msg) {
        // Clears any pending progress tick first, so at most one timed progress chain runs, and a
        // new updateProgress(duration, percent) or an error replaces the running chain.
        removeMessages(UPDATE_PROGRESS);
        if (view != null) {
            switch (msg.what) {
                case UPDATE_PROGRESS:
                    // Each tick adds 600 ms of assumed elapsed time and shows the target scaled by
                    // elapsed/duration. With duration 3000 and percent 30 the ticks show 6, 12, 18
                    // and 24, and the fifth reaches 3000 and shows 30 before the chain stops.
                    ProgressPercent p = (ProgressPercent) msg.obj;
                    int delayMillis = 600;
                    p.usedTime += delayMillis;
                    if (p.usedTime < p.duration) {
                        int percent = (int) (p.percent * p.usedTime * 1.0f / p.duration);
                        view.onUploading(percent);
                        // Message.obtain(msg) copies the message with the same ProgressPercent, so
                        // the next tick sees the advanced usedTime.
                        sendMessageDelayed(Message.obtain(msg), delayMillis);
                    } else {
                        view.onUploading(p.percent);
                    }
                    break;
                case ERROR:
                    view.onUploadError(mErrorType);
                    break;
            }
        }
    }

    /**
     * State of one timed progress animation: the total time in ms, the target percent, and the
     * time counted so far.
     */
    private class ProgressPercent{
        long duration;
        int percent;
        long usedTime;
    }

    /**
     * Starts an animation that moves the shown percent toward the target over the given time,
     * driven by handleMessage.
     */
    private void updateProgress(long duration, int percent) {
        ProgressPercent progressPercent = new ProgressPercent();
        progressPercent.duration = duration;
        progressPercent.percent = percent;
        Message message = new Message();
        message.obj = progressPercent;
        message.what = UPDATE_PROGRESS;
        sendMessage(message);
    }

    /**
     * Records the failure before stopping the workers so that any task still running sees
     * isFinished true. shutdownNow interrupts threads blocked on a latch, and cancel(true)
     * interrupts the commit task.
     */
    private void reportError(RecordUploadFragment.ErrorType errorType) {
        mErrorType = errorType;
        sendEmptyMessage(ERROR);
        if (mThreadPool != null) {
            mThreadPool.shutdownNow();
        }
        if (mCurrentTask != null) {
            mCurrentTask.cancel(true);
        }
    }

    /**
     * Reattaches a view and clears the destroyed flag and the error, which must happen before a
     * new submission after onDestroy or after a failure.
     */
    public void setFragment(RecordUploadFragment recordUploadFragment) {
        view = recordUploadFragment;
        isDestroyed = false;
        mErrorType = RecordUploadFragment.ErrorType.NONE;
    }

    /**
     * Precondition: the book has at least one page, since the first page is read without a size
     * check.
     */
    public synchronized void submitRecordPages(RecordBook recordBook, float bgmVolume) {
        view.showLoading();
        this.mUploadingRecordBook = recordBook;
        this.mBgmVolume = bgmVolume;
        List<RecordPage> currPages = recordBook.getRecordPages();
        this.mCurrPages = currPages;
        CommitInfo commitInfo = new CommitInfo();
        this.mCommitInfo = commitInfo;
        commitInfo.book_id = recordBook.getBookId();
        RecordPage introPage = currPages.get(0);
        // have_intro_page and have_ending_page are set to 1 only when the first or last page is
        // marked as such and holds recordings.
        if (introPage.isIntroPage()) {
            int introCount = introPage.getRecordSize();
            commitInfo.have_intro_page = introCount > 0 ? 1 : 0;
        }
        RecordPage endPage = currPages.get(currPages.size() - 1);
        if (endPage.isEndingPage()) {
            int endCount = endPage.getRecordSize();
            commitInfo.have_ending_page = endCount > 0 ? 1 : 0;
        }
        // One key slot per page. Pages without recordings keep null, which commitUpdate drops
        // before sending.
        commitInfo.file_keys = new String[currPages.size()];
        Map<Integer, RecordPage> changedPages = new Hashtable<Integer, RecordPage>();
        int duration = 0;
        for (int i = 0; i < currPages.size(); i++) {
            RecordPage recordPage = currPages.get(i);
            int currRecordSize = recordPage.getRecordSize();
            if (currRecordSize > 0) {
                List<RecordItem> recordItems = recordPage.getRecordItems();
                for (int j = 0; j < currRecordSize; j++) {
                    RecordItem recordItem = recordItems.get(j);
                    // Sums every recording's duration; the commit takes it divided by 1000 with
                    // integer truncation.
                    duration += recordItem.getDuration();
                }
                // A single recording can be uploaded as is, keyed by its file name, and is merged
                // again only if it changed and the page is not yet uploaded. Pages with several
                // recordings always go through merging, which replaces their key with a SHA-1.
                if (currRecordSize == 1) {
                    RecordItem recordItem = recordItems.get(0);
                    String path = recordItem.getRecordPath();
                    File file = new File(path);
                    commitInfo.file_keys[i] = file.getName();
                    if (recordItem.isChanged() && !recordPage.isUploaded()) {
                        changedPages.put(i, recordPage);
                    }
                } else {
                    changedPages.put(i, recordPage);
                }
            }
        }
        this.mCommitInfo.duration = duration/1000;
        trimBgMusics(mUploadingRecordBook.getBgMusics());
        int changedSize = changedPages.size();
        // A fresh pool and audio latch serve each submission.
        mThreadPool = Executors.newFixedThreadPool(mMaxPools);
        mMergeAudioCountDown = new CountDownLatch(1);

        if (changedSize > 0) {
            view.onUploading(0);
            // One count per changed page. A page that fails never counts down. The waiting tasks
            // are then released by the interrupt that shutdownNow sends from reportError.
            mMergePageCountDown = new CountDownLatch(changedSize);
            // Tasks are queued in the order merges, mix, upload. The mix and upload tasks block on
            // latches, so queuing them last keeps them from holding every thread while merges
            // still wait in the queue.
            long predictMergeTime = predictMergeTime(changedPages);
            mCurrProgress = 30;
            updateProgress(predictMergeTime, mCurrProgress);
            mergeChangedPages(changedPages);
            mergeAudios();
            uploadPages(changedPages);
        } else {
            mCurrProgress = 50;
            // Nothing to merge or upload, so progress animates to 50 over a fifth of the total
            // duration. The commit's share upload still waits for the mix queued next.
            updateProgress(duration/5, mCurrProgress);
            commitUpdate(mCommitInfo);
            mergeAudios();
        }
    }

    /**
     * Each changed page is merged on the pool. Success stores the returned SHA-1 under the page's
     * index and counts down the page latch. Failure reports the error type and never counts down.
     */
    private void mergeChangedPages(Map<Integer, RecordPage> changedPages) {
        for (Integer index : changedPages.keySet()) {
            RecordPage recordPage = changedPages.get(index);
            mThreadPool.execute(new PageMergeRunner(recordPage, index) {
                @Override
                protected void onSuccess(int index, String fileSha1) {
                    mCommitInfo.file_keys[index] = fileSha1;
                    mMergePageCountDown.countDown();
                }

                @Override
                protected void onError(String errorMessage, RecordUploadFragment.ErrorType type) {
                    reportError(type);
                }

                @Override
                public void run() {
                    logger.error("mergeChangedPages " + this);
                    // Skips the merge when an earlier failure or onDestroy already ended the
                    // upload.
                    if (!isFinished()) {
                        super.run();
                    }
                }
            });
        }
    }

    /**
     * 上传录音
     */
    private void uploadPages(Map<Integer, RecordPage> changedPages) {
        // The user is read once on the calling thread and passed to the runner.
        BookApplication application = BookApplication.getInstance();
        UserInfo user = application.getUserManager().getLocalUser();
        UploadPagesRunner runnable = new UploadPagesRunner(changedPages, user) {
            @Override
            protected void onSuccess() {
                // Raises the base percent by the 30 that page uploading covered, before the commit
                // builds on it for the share upload.
                mCurrProgress += 30;
                commitUpdate(mCommitInfo);
                BookApplication.getInstance().getRecordManager().persistRecordDraft(mUploadingRecordBook);
            }

            @Override
            protected void onError() {
                reportError(RecordUploadFragment.ErrorType.UPLOAD_FILE);
            }

            @Override
            public void run() {
                // Runs only after every page merged and the mix finished without failure. It then
                // stops the timed animation so byte progress takes over.
                if (waitForMergedPagesOk() && waitForMergedAudioOk()) {
                    logger.error("uploadPages " + this);
                    removeMessages(UPDATE_PROGRESS);
                    super.run();
                }
            }

            @Override
            public void onUploading(long totalCount, long uploadedCount) {
                // Maps uploaded bytes onto a 30-point span above the base, so with a base of 30
                // and half the bytes sent it shows 45.
                int percent = mCurrProgress + (int) (uploadedCount * 1.0f / totalCount * 30);
                updateProgress(percent);
            }
        };
        mThreadPool.execute(runnable);
    }

    /**
     * Posts a fixed percent to the Handler's thread and drops it if the view is gone by then.
     */
    private void updateProgress(final int percent) {
        post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.onUploading(percent);
                }
            }
        });
    }

    /**
     * Estimates the merge time as the changed recordings' durations plus the whole book's
     * duration, divided by three times the pool size. For 20000 changed, a book duration of 60 and
     * 3 threads this gives 80000 / 9 = 8888.
     */
    private long predictMergeTime(Map<Integer, RecordPage> changedPages) {
        long audioTimes = 0;
        Set<Integer> keys = changedPages.keySet();
        for (Integer index : keys) {
            RecordPage recordPage = changedPages.get(index);
            List<RecordItem> items = recordPage.getRecordItems();
            for (RecordItem recordItem : items) {
                audioTimes += recordItem.getDuration();
            }
        }
        // mCommitInfo.duration was divided by 1000 and truncated, so this adds back whole
        // thousands only.
        audioTimes += mCommitInfo.duration * 1000L;
        return audioTimes / (mMaxPools * 3);
    }

    public boolean canBack() {
        return canBack;
    }

    public void onDestroy() {
        isDestroyed = true;
        if (mThreadPool != null) {
            mThreadPool.shutdownNow();
        }
        if (mCurrentTask != null) {
            mCurrentTask.cancel(true);
        }
        view = null;
    }

    /**
     * Returns false when interrupted, which shutdownNow causes after a failure; returns at once
     * when no page latch was created.
     */
    private boolean waitForMergedPagesOk() {
        if (mMergePageCountDown != null) {
            try {
                mMergePageCountDown.await();
            } catch (InterruptedException e) {
                logger.error("uploadCountDown", e);
                return false;
            }
        }
        return !isFinished();
    }

    private boolean waitForMergedAudioOk() {
        if (mMergeAudioCountDown != null) {
            try {
                mMergeAudioCountDown.await();
                // Marks that the mixed audio stage is over for this waiter.
                canBack = true;
            } catch (InterruptedException e) {
                logger.error("uploadCountDown", e);
                return false;
            }
        }
        return !isFinished();
    }

    /**
     * True after onDestroy or any reported error; every stage checks it before doing more work.
     */
    private boolean isFinished() {
        return isDestroyed || mErrorType != RecordUploadFragment.ErrorType.NONE;
    }

        private void commitUpdate(CommitInfo commitInfo) {
            // Blocking network work runs in doInBackground. It returns the new audio id on full
            // success and -1 on any failure or exception.
            mCurrentTask = new AsyncTask<CommitInfo, String, Integer>() {
                @Override
                protected Integer doInBackground(CommitInfo... params) {
                    logger.error("commitUpdate");
                    BookApplication application = BookApplication.getInstance();
                    UserInfo user = application.getUserManager().getLocalUser();
                    try {
                        CommitInfo commitInfo = params[0];
                        ArrayList<String> fileKeys = new ArrayList<String>();
                        // Drops null keys and keeps page order, so five pages with pages 1 and 3
                        // unrecorded send three keys.
                        for (int i = 0; i < commitInfo.file_keys.length; i++) {
                            String fileKey = commitInfo.file_keys[i];
                            if (fileKey != null) {
                                fileKeys.add(fileKey);
                            }
                        }
                        if (commitInfo.file_keys.length != fileKeys.size()) {
                            String[] fileKeysArr = new String[fileKeys.size()];
                            commitInfo.file_keys = fileKeys.toArray(fileKeysArr);
                        }
                        commitInfo.publish_level = user.isBookStoreOwner() ? 1 : 0;
                        int audioId = AudioRecordApi.commitUpdate(user, commitInfo);
                        // A positive id means the server accepted the commit. Finished records are
                        // then re-read and the current pages take their audio URLs.
                        if (audioId > 0) {
                            mUploadingRecordBook.setAudioId(audioId);
                            List<RecordBook> finishedRecords =
                                    application.getRecordManager().getRecordBooksSync();
                            updateFinishedRecords(finishedRecords);
                            List<BackgroundMusic> bgMusics = mUploadingRecordBook.getBgMusics();
                            BackgroundMusicApi.bindBackgroundMusics(user, mUploadingRecordBook);
                            finishedRecords = application.getRecordManager().getFinishedRecords();
                            // indexOf finds the finished copy of this book by equality and gives
                            // it the background music list read before binding.
                            int index = finishedRecords.indexOf(mUploadingRecordBook);
                            if (index >= 0) {
                                RecordBook finishedBook = finishedRecords.get(index);
                                finishedBook.setBgMusics(bgMusics);
                            }
                            // Blocks until the mix is done, then uploads the share file. An upload
                            // error throws and ends in -1.
                            uploadShareFile(user, mUploadingRecordBook);

                            if (isFinished()) {
                                return -1;
                            }
                            int bookId = mUploadingRecordBook.getBookId();
                            // The book info is needed to finish; without it the result is -1 even
                            // though the commit succeeded.
                            BookInfo bookInfo = BookInfoApi.getBookInfo(user, bookId);
                            if (bookInfo != null) {
                                IBookDataManager bookManager = BookApplication.getInstance().getBookManager();
                                bookManager.removeBook(bookInfo);
                                // Local files are renamed to their played names and the draft is
                                // removed only after the server knows the book.
                                renameRecordAudiosToPlay();
                                BookApplication.getInstance().getRecordManager().deleteRecordDraft(mUploadingRecordBook);
                                BookApplication.getInstance().setCurrBook(bookInfo);
                                return audioId;
                            }
                        }
                    } catch (Exception e) {
                        logger.error("error = ", e);
                    }
                    return -1;
                }

                @Override
                protected void onPostExecute(final Integer audioId) {
                    if (audioId > 0) {
                        view.onUploading(100);
                        view.onUploadSuccess(audioId);
                    } else {
                        reportError(RecordUploadFragment.ErrorType.COMMIT);
                    }
                }
            }.execute(commitInfo);
        }

    private void mergeAudios() {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Mixing waits for every changed page, because pages with several recordings
                // supply their merged file.
                if (waitForMergedPagesOk()) {
                    // A share file and key left by an earlier mix are reused, and the audio latch
                    // is released at once.
                    if (mUploadingRecordBook.getShareFile() != null
                            && mUploadingRecordBook.getShareFileKey() != null) {
                        mMergeAudioCountDown.countDown();
                    } else {
                        canBack = false;
                        try {
                            List<RecordPage> recordPages = mCurrPages;
                            List<String> recordAudios = new ArrayList<String>();
                            for (int i = 0; i < recordPages.size(); i++) {
                                RecordPage aPage = recordPages.get(i);
                                if (aPage.getRecordSize() > 0) {
                                    String mergeFile = aPage.getMergeFile();
                                    if (mergeFile != null) {
                                        recordAudios.add(mergeFile);
                                    } else {
                                        // A page without a merge file holds a single recording, so
                                        // its first item is the page audio.
                                        RecordItem item = aPage.getRecordItems().get(0);
                                        recordAudios.add(item.getRecordPath());
                                    }
                                }
                            }
                            String[] audioPaths = recordAudios.toArray(new String[recordAudios.size()]);
                            FFAudioMixing ffAudioMixing = new FFAudioMixing() {
                                @Override
                                protected void printMessage(String log) {
                                    logger.error("error" + log);
                                }
                            };
                            BackgroundMusic bgMusic = mUploadingRecordBook.getBgMusic();
                            // An empty string stands for no background music, both when none is
                            // set and when its local path is null.
                            String bkgMusicFile = "";
                            if (bgMusic != null) {
                                bkgMusicFile = bgMusic.getLocalExistPath();
                            }
                            if (bkgMusicFile == null) {
                                bkgMusicFile = "";
                            }
                            String shareRoot = BookApplication.getInstance().
                                    getSDCardManager().getRecordFilePath();
                            // The output gets a temporary timestamp name and is renamed to its
                            // SHA-1 after a successful mix.
                            String outFile = new File(shareRoot, "" + System.currentTimeMillis()).getAbsolutePath();
                            FFAudioMixing.RecordAudio recordAudio = new FFAudioMixing.RecordAudio(audioPaths, outFile);
                            recordAudio.bkgMusicFile = bkgMusicFile;
                            recordAudio.beginEffect = mUploadingRecordBook.hasIntroBgm() ?
                                    mUploadingRecordBook.getIntroBgm().getLocalExistPath() : "";
                            recordAudio.endEffect = mUploadingRecordBook.hasEndBgm() ?
                                    mUploadingRecordBook.getEndBgm().getLocalExistPath() : "";
                            recordAudio.haveIntroPage = mCommitInfo.have_intro_page > 0;
                            recordAudio.haveEndingPage = mCommitInfo.have_ending_page > 0;
                            recordAudio.timeSpanSec = 0.6;
                            recordAudio.bkgVolume = mBgmVolume;
                            Utils.printNativeMemory(logger, true);
                            String result = ffAudioMixing.startAudioMixing(recordAudio);
                            Utils.printNativeMemory(logger, false);
                            logger.error("error " + result);
                            // A failure or onDestroy during mixing ends the task here, so the
                            // result is not kept.
                            if (isFinished()) return;
                            File mixedFile = new File(outFile);
                            // A missing or empty output counts as failure, and the mixer's
                            // returned text becomes the error message.
                            if (!mixedFile.exists() || mixedFile.length() <= 0) {
                                throw new Exception(result);
                            }
                            // the mixed file is renamed to its SHA-1, which also serves as the share file key
                            String sha1Name = Utils.createSHA1(mixedFile);
                            File sha1File = new File(shareRoot, sha1Name);
                            // If the rename fails, no share file is stored, and the commit later
                            // skips the share upload.
                            if (mixedFile.renameTo(sha1File)) {
                                mUploadingRecordBook.setShareFile(sha1File.getAbsolutePath());
                                mUploadingRecordBook.setShareFileKey(sha1Name);
                                BookApplication.getInstance().getRecordManager()
                                        .persistRecordDraft(mUploadingRecordBook);
                            }
                        } catch (Throwable e) {
                            logger.error("mergeAudios", e);
                            // A mixing failure reports MERGE and still releases the audio latch,
                            // so waiters wake and see isFinished.
                            reportError(RecordUploadFragment.ErrorType.MERGE);
                        }
                        mMergeAudioCountDown.countDown();
                    }
                }
            }
        });
    }

    /**
     * 上传合并后的录音
     */
    private void uploadShareFile(UserInfo user, RecordBook recordBook)
            throws Exception {
        // Uploads only when the mix stage ended without failure. If no share file or key was
        // stored, nothing is uploaded and no error is raised.
        if (waitForMergedAudioOk()) {
            removeMessages(UPDATE_PROGRESS);
            String shareAudio = recordBook.getShareFile();
            String shareAudioKey = recordBook.getShareFileKey();
            if (shareAudio != null && shareAudioKey != null) {
                ArrayList<String> fileNames = new ArrayList<String>();
                // Requests one upload URL for the .mp3 name and uses the first one returned.
                fileNames.add(shareAudioKey + ".mp3");
                List<String> uploadUrls = AudioRecordApi.requestUpload(user, fileNames);
                if (uploadUrls != null && !uploadUrls.isEmpty()) {
                    final File uploadFile = new File(shareAudio);
                    final long fileLength = uploadFile.length();
                    String error = UploadTask.uploadFile(logger, uploadFile, uploadUrls.get(0), new CallBack<Long>() {
                        long uploadCount;
                        int percent;
                        @Override
                        public void doCallBack(Long param) {
                            uploadCount += param;
                            percent = (int) (mCurrProgress +
                                    uploadCount * 1.0f / fileLength * (100 - mCurrProgress));
                            updateProgress(percent);
                        }
                    });
                    // The share is announced only after the upload returned no error; an error
                    // fails the commit.
                    if (error == null) {
                        AudioRecordApi.shareRecordedAudio(user, recordBook);
                    } else {
                        throw new Exception(error);
                    }
                } else {
                    throw new Exception("no upload key for the share audio");
                }
            }
        }
    }

    /**
     * Removes entries whose file is missing, walking from the end so removals don't shift the
     * indices still to visit. A list left empty gives null, and a null list is returned as is.
     */
    private List<BackgroundMusic> trimBgMusics(List<BackgroundMusic> bgMusics) {
        if (bgMusics != null) {
            for (int i = bgMusics.size() - 1; i >= 0; i--) {
                BackgroundMusic bgMusic = bgMusics.get(i);
                if (!bgMusic.isExist()) {
                    bgMusics.remove(i);
                }
            }
            if (bgMusics.size() <= 0) {
                bgMusics = null;
            }
        }
        return bgMusics;
    }

    /**
     * Takes the audio id of the finished record with the same book id, then copies each finished
     * page's audio URL to the current page at the same index.
     */
    private void updateFinishedRecords(List<RecordBook> finishedRecords)
            throws Exception {
        if (finishedRecords != null) {
            RecordBook book = null;
            for (RecordBook finishedBook : finishedRecords) {
                if (mUploadingRecordBook.getBookId() == finishedBook.getBookId()) {
                    book = finishedBook;
                    mUploadingRecordBook.setAudioId(finishedBook.getAudioId());
                    break;
                }
            }
            if (book != null) {
                List<RecordPage> finishedPages = book.getRecordPages();
                List<RecordPage> currPages = mCurrPages;
                // Precondition: there are at least as many current pages as finished ones. Fewer
                // throws, which commitUpdate turns into a commit error.
                for (int i = 0; i < finishedPages.size(); i++) {
                    RecordPage finishedPage = finishedPages.get(i);
                    RecordPage currPage = currPages.get(i);
                    currPage.setAudioUrl(finishedPage.getAudioUrl());
                }
            }
        }
    }

    /**
     * Renames each recorded page's audio to the name for its audio URL, using the page's existing
     * merge file when there is one and otherwise its single recording.
     */
    private void renameRecordAudiosToPlay() {
        IBookDataManager dataManager = BookApplication.getInstance().getBookManager();
        for (RecordPage recordPage : mCurrPages) {
            if (recordPage.getRecordSize() > 0) {
                String mergeFilePath = recordPage.getMergeFile();
                if (mergeFilePath != null) {
                    File mergeFile = new File(mergeFilePath);
                    if (mergeFile.exists()) {
                        dataManager.renameFileToSound(recordPage.getAudioUrl(), mergeFile);
                        continue;
                    }
                }
                RecordItem recordItem = recordPage.getRecordItems().get(0);
                File mediaFile = new File(recordItem.getRecordPath());
                dataManager.renameFileToSound(recordPage.getAudioUrl(), mediaFile);
            }
        }
    }
}
