/*
 * Keeps recording data in two JSON files inside the app-private "record" directory, one for drafts
 * and one for finished records. Each file is mirrored by an in-memory list that loads on first use
 * and is written back whole after each change. Finished records are refreshed from AudioRecordApi
 * for the local user and then cached on disk. Recording uses one AudioRecorder, created on first
 * need, that writes into the SD card record directory; stopRecord keeps a take only when it is
 * longer than 400. Downloads gather missing page audio and background music into one DownloadTask,
 * which attaches each page file to its RecordPage as it finishes.
 */
package com.normeto.playbook.data;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.normeto.playbook.BookApplication;
import com.normeto.playbook.api.AudioRecordApi;
import com.normeto.playbook.api.DownloadFile;
import com.normeto.playbook.api.DownloadTask;
import com.normeto.playbook.api.IFile;
import com.normeto.playbook.model.BackgroundMusic;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.model.RecordPage;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.recorder.AudioRecorder;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.FileUtil;
import com.normeto.playbook.util.GsonHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordDataManager implements IRecordDataManager {
    /**
     * Appended to the private directory path, so each name starts with a slash.
     */
    private static final String RECORD_DRAFT_DATA = "/record_draft.data";
    private static final String RECORD_FINISH_DATA = "/record_finish.data";
    private Logger logger = LoggerFactory.getLogger(RecordDataManager.class);
    private String mDraftFile;
    private String mFinishedFile;
    private final SDCardManager mSDCardManager;
    /**
     * Null until getLocalRecordDrafts first runs, then an empty list at worst; persistRecordDrafts
     * replaces it with whatever list it is given.
     */
    private List<RecordBook> mAllRecordDrafts;
    private List<RecordBook> mAllFinishedRecords;
    /**
     * Created by initMediaRecorder on first recording or download, and set back to null by
     * destroyRecord.
     */
    private AudioRecorder mMediaRecorder;
    private String mRecordDir;
    /**
     * Holds the latest download only, so cancelDownload can stop it.
     */
    private DownloadTask mTask;

    /**
     * Both data files share the directory from getDir; the audio directory comes from
     * SDCardManager and may be on external storage.
     */
    public RecordDataManager(Context context, SDCardManager sdCardManager) {
        mSDCardManager = sdCardManager;
        mRecordDir = sdCardManager.getRecordFilePath();
        mDraftFile = context.getDir("record", Context.MODE_PRIVATE).getAbsolutePath() + RECORD_DRAFT_DATA;
        mFinishedFile = context.getDir("record", Context.MODE_PRIVATE).getAbsolutePath() + RECORD_FINISH_DATA;
    }

    @Override
    public List<RecordBook> getLocalRecordDrafts() {
        // The file is read only once; later calls return the same list object, so callers that
        // change it change the cache directly.
        if (mAllRecordDrafts == null) {
            File data = new File(mDraftFile);
            if (data.exists()) {
                try {
                    String value = FileUtil.openStringFile(data);
                    Gson gson = GsonHelper.getGson();
                    // The anonymous TypeToken subclass keeps the generic element type so Gson
                    // builds RecordBook objects and not maps.
                    Type type = new TypeToken<ArrayList<RecordBook>>() {
                    }.getType();
                    mAllRecordDrafts = gson.fromJson(value, type);
                } catch (Exception e) {
                    logger.error("error = ", e);
                }
            }

            // Covers a missing file, a failed read, and JSON that decodes to null.
            if (mAllRecordDrafts == null) {
                mAllRecordDrafts = new ArrayList<>();
            }
        }
        return mAllRecordDrafts;
    }

    @Override
    public void persistRecordDraft(RecordBook recordBook) {
        List<RecordBook> allRecordDraft = getLocalRecordDrafts();
        if (allRecordDraft != null) {
            // Stored in whole seconds; for example 5,999 ms becomes 5.
            recordBook.setModifiedAt((int) (System.currentTimeMillis() / 1000));
            recordBook.setHasDraft(true);
            // contains relies on RecordBook's equals, so a book already in the list stays in place
            // and is only saved again.
            if (!mAllRecordDrafts.contains(recordBook)) {
                mAllRecordDrafts.add(recordBook);
            }
            persistRecordDrafts(mAllRecordDrafts);
        }
    }

    @Override
    public void persistRecordDrafts(List<RecordBook> recordBooks) {
        Gson gson = GsonHelper.getGson();
        String json = gson.toJson(recordBooks);
        try {
            FileUtil.saveStringFile(mDraftFile, json);
        } catch (Exception e) {
            logger.error("error = ", e);
        }
        // The cache takes the new list whether or not the write succeeded.
        mAllRecordDrafts = recordBooks;
    }

    @Override
    public void deleteRecordDraft(RecordBook recordBook) {
        List<RecordBook> allRecordDraft = getLocalRecordDrafts();
        // Page audio is deleted first; if no drafts remain, clearAllRecordDraft also deletes the
        // whole record directory.
        deleteRecordAudio(recordBook);
        allRecordDraft.remove(recordBook);
        if (allRecordDraft.size() <= 0) {
            clearAllRecordDraft();
        } else {
            persistRecordDrafts(allRecordDraft);
        }
    }

    @Override
    public void deleteRecordBook(BookInfo book) {
        // Called only so that mAllRecordDrafts is loaded and not null.
        getLocalRecordDrafts();
        for (RecordBook recordDraft : mAllRecordDrafts) {
            // Only the first matching draft and the first matching finished record are removed;
            // the break is needed because removing during a for-each would throw
            // ConcurrentModificationException on the next step.
            if (book.getId() == recordDraft.getBookId()) {
                deleteRecordAudio(recordDraft);
                mAllRecordDrafts.remove(recordDraft);

                persistRecordDrafts(mAllRecordDrafts);
                break;
            }
        }

        getFinishedRecords();
        for (RecordBook finishedRecord : mAllFinishedRecords) {
            if (book.getId() == finishedRecord.getBookId()) {
                deleteRecordAudio(finishedRecord);
                mAllFinishedRecords.remove(finishedRecord);

                persistFinishedRecords(mAllFinishedRecords);
                break;
            }
        }
    }

    /**
     * Each page removes its own audio; getRecordPages must not return null here.
     */
    private void deleteRecordAudio(RecordBook recordBook) {
        List<RecordPage> recordPages = recordBook.getRecordPages();
        for (RecordPage recordPage : recordPages) {
            recordPage.removeAll();
        }
    }

    @Override
    public void clearAllRecordDraft() {
        List<RecordBook> allRecordDraft = getLocalRecordDrafts();
        // Deletes the whole record directory, which also holds the audio of downloaded finished
        // records, then empties and saves the draft list; when there is no record directory,
        // nothing changes.
        if (mRecordDir != null) {
            File file = new File(mRecordDir);
            FileUtil.deleteFilePath(file);

            allRecordDraft.clear();
            persistRecordDrafts(allRecordDraft);
        }
    }

    @Override
    public void markRecordDirty() {
        // Only flags pages in memory; nothing is saved.
        List<RecordBook> allRecordDraft = getLocalRecordDrafts();
        for (RecordBook recordBook : allRecordDraft) {
            List<RecordPage> recordPages = recordBook.getRecordPages();
            if (recordPages != null && recordPages.size() > 0) {
                for (RecordPage recordPage : recordPages) {
                    recordPage.markDirty();
                }
            }
        }
    }

    @Override
    public void loadFinishedRecords(final CallBack<List<RecordBook>> callBack) {
        // The server fetch runs in doInBackground; the callback gets null when the fetch threw.
        new AsyncTask<Void, Void, List<RecordBook>>() {
            @Override
            protected List<RecordBook> doInBackground(Void... params) {
                List<RecordBook> recordBooks = null;
                try {
                    recordBooks = getRecordBooksSync();
                } catch (Exception e) {
                    logger.error("error = ", e);
                }
                return recordBooks;
            }

            @Override
            protected void onPostExecute(List<RecordBook> recordBooks) {
                if (callBack != null) {
                    callBack.doCallBack(recordBooks);
                }
            }
        }.execute();
    }

    @Override
    @Nullable
    public List<RecordBook> getRecordBooksSync() throws Exception {
        // Fetches for the local user, then overwrites the finished file and the cache; a thrown
        // fetch error leaves both as they were.
        UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
        List<RecordBook> recordBooks = AudioRecordApi.getUserRecordedBooks(userInfo);
        persistFinishedRecords(recordBooks);
        mAllFinishedRecords = recordBooks;
        return recordBooks;
    }

    @Override
    public List<RecordBook> getFinishedRecords() {
        // Loads lazily like the drafts, but only IO and JSON parse errors are caught here.
        if (mAllFinishedRecords == null) {
            File data = new File(mFinishedFile);
            if (data.exists()) {
                try {
                    String value = FileUtil.openStringFile(data);
                    Gson gson = GsonHelper.getGson();
                    Type type = new TypeToken<ArrayList<RecordBook>>() {
                    }.getType();
                    mAllFinishedRecords = gson.fromJson(value, type);
                } catch (IOException | JsonParseException e) {
                    logger.error("error = ", e);
                }
            }
            if (mAllFinishedRecords == null) {
                mAllFinishedRecords = new ArrayList<>();
            }
        }
        return mAllFinishedRecords;
    }

    private void persistFinishedRecords(List<RecordBook> recordBooks) {
        Gson gson = GsonHelper.getGson();
        String json = gson.toJson(recordBooks);
        try {
            FileUtil.saveStringFile(mFinishedFile, json);
        } catch (IOException e) {
            logger.error("error = ", e);
        }
        // The cache takes the list even when the write failed.
        mAllFinishedRecords = recordBooks;
    }

    @Override
    public String getLocalRecordPath() {
        return mRecordDir;
    }

    @Override
    public void startRecord(final RecordPage recordPage, CallBack<Float> micStatusUpdate, CallBack<Long> countupCallBack) {
        // Does nothing without a record directory; a failure to create the directory is logged and
        // no recording starts.
        if (mRecordDir != null) {
            try {
                initMediaRecorder();
                mMediaRecorder.startRecord(mRecordDir, micStatusUpdate, countupCallBack);
            } catch (FileNotFoundException e) {
                logger.error("error = ", e);
            }
        }
    }

    /**
     * The record directory is created only when the recorder is first made.
     */
    private void initMediaRecorder() throws FileNotFoundException {
        if (mMediaRecorder == null) {
            mMediaRecorder = new AudioRecorder();
            mkRecordDirs();
        }
    }

    private void mkRecordDirs() throws FileNotFoundException {
        mSDCardManager.mkRecordDir();
    }

    @Override
    public void stopRecord(final RecordPage recordPage, final CallBack<Boolean> endCallBack) {
        if (mMediaRecorder != null) {
            // The runnable reads the recorder field, so destroyRecord must not clear it before the
            // runnable runs.
            mMediaRecorder.stopRecord(new Runnable() {
                @Override
                public void run() {
                    int duration = mMediaRecorder.getDuration();
                    // 录音时长超过 400 才保存
                    if (duration > 400) {
                        recordPage.addRecord(mMediaRecorder.getSaveFile(), duration, true);
                    }
                    endCallBack.doCallBack(duration > 400);
                }
            });
        } else {
            // Without a recorder there is nothing to stop, so false is reported at once.
            endCallBack.doCallBack(false);
        }
    }

    @Override
    public void destroyRecord() {
        if (mMediaRecorder != null) {
            mMediaRecorder.onDestroy();
        }
        // The next recording or download then builds a new recorder and checks the directory
        // again.
        mMediaRecorder = null;
    }

    /**
     * 如果本地内录音文件存在，则跳过加进下载列表
     */
    @Override
    public void downloadRecordBook(RecordBook recordBook, DownloadTask.DownLoadResultCallBack callBack) {
        downloadRecordBook(recordBook, false, callBack);
    }

    /**
     * 只下载背景音乐
     */
    @Override
    public void downloadRecordBookBgMusic(RecordBook recordBook, DownloadTask.DownLoadResultCallBack callBack) {
        downloadRecordBook(recordBook, true, callBack);
    }

    /**
     * Builds one list: page audio, except for drafts or music-only requests, then up to three
     * background tracks.
     */
    private void downloadRecordBook(RecordBook recordBook, boolean onlyBgMusic, DownloadTask.DownLoadResultCallBack callBack) {
        List<IFile> list = new ArrayList<>();

        try {
            // 非草稿时下载各页录音，本地已存在的录音直接加入页面
            if (!recordBook.isHasDraft() && !onlyBgMusic) {
                List<RecordPage> recordPages = recordBook.getRecordPages();
                // The recorder is used here only to measure audio file durations.
                initMediaRecorder();
                for (RecordPage recordPage : recordPages) {
                    String fileSha1 = recordPage.getFileSha1();
                    // Pages without a sha1 are skipped; the sha1 is the file name under the record
                    // directory, so a file already there is attached with its measured duration
                    // and is not downloaded again.
                    if (fileSha1 != null) {
                        File file = new File(mRecordDir, fileSha1);
                        if (file.exists()) {
                            recordPage.addRecord(file.getAbsolutePath(), mMediaRecorder.getAudioDuration(file), false);
                            continue;
                        }
                        RecordPageFile iFile = new RecordPageFile();
                        iFile.recordPage = recordPage;
                        iFile.file = file;
                        list.add(iFile);
                    }
                }
            }

            // Main, intro and end music are each passed to the book manager; a null result leaves
            // that track out.
            ArrayList<BackgroundMusic> musics = new ArrayList<>();
            musics.add(recordBook.getBgMusic());
            musics.add(recordBook.getIntroBgm());
            musics.add(recordBook.getEndBgm());
            IBookDataManager bookManager = BookApplication.getInstance().getBookManager();
            for (BackgroundMusic bgMusic : musics) {
                DownloadFile bgMusicDownloadFile = bookManager.getBgMusicDownloadFile(bgMusic);
                if (bgMusicDownloadFile != null) {
                    list.add(bgMusicDownloadFile);
                }
            }
            // When nothing needs downloading, onSuccess is called right away, so callBack must not
            // be null on this path.
            if (list.size() > 0) {
                mkRecordDirs();
                // Replaces any earlier task reference; only this one can be cancelled afterwards.
                mTask = new DownloadTask(callBack) {
                    @Override
                    protected void onBackgroundFinishOne(IFile file, int index) {
                        if (file instanceof RecordPageFile) {
                            RecordPageFile currFile = (RecordPageFile) file;
                            int duration = mMediaRecorder.getAudioDuration(currFile.file);
                            currFile.recordPage.addRecord(file.getFile(), duration, false);
                        }
                    }
                };
                mTask.execute(list.toArray(new IFile[list.size()]));
            } else {
                callBack.onSuccess();
            }
        } catch (FileNotFoundException e) {
            if (callBack != null) {
                callBack.onFailure(e);
            } else {
                logger.error("error = ", e);
            }
        }

    }

    @Override
    public void cancelDownload() {
        // Cancels with interruption if the task is still running, and clears the reference in
        // every case.
        if (mTask != null) {
            if (!mTask.isCancelled())
                mTask.cancel(true);
        }
        mTask = null;
    }

    /**
     * Download entry for one page's audio: fetched from the page's audio URL into the sha1-named
     * file, and kept with its page for the finish hook.
     */
    class RecordPageFile implements IFile {
        File file;
        RecordPage recordPage;

        @Override
        public String getFile() {
            return file.getAbsolutePath();
        }

        @Override
        public String getUrl() {
            return recordPage.getAudioUrl();
        }
    }
}
