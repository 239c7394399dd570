/*
 * Declares the recording data contract: local drafts, finished records, recording a page from the
 * microphone, and downloading a recorded book's page audio and background music. In
 * RecordDataManager, drafts and finished records each live in a lazily loaded list that is saved
 * as JSON; startRecord comes before stopRecord, and destroyRecord releases the recorder.
 */
package com.normeto.playbook.data;

import com.normeto.playbook.api.DownloadTask;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.model.RecordPage;
import com.normeto.playbook.util.CallBack;

import java.util.List;

public interface IRecordDataManager {

    /**
     * 加载本地录制草稿
     */
    List<RecordBook> getLocalRecordDrafts();

    /**
     * 保存录制草稿
     */
    void persistRecordDraft(RecordBook recordBook);

    /**
     * Replaces the whole saved draft list with the given one; persistRecordDraft saves through
     * this method.
     */
    void persistRecordDrafts(List<RecordBook> recordBooks);

    /**
     * 删除单个录制草稿
     */
    void deleteRecordDraft(RecordBook recordBook);

    /**
     * 删除全部本地录制草稿
     */
    void clearAllRecordDraft();

    /**
     * 删除指定绘本的录制
     */
    void deleteRecordBook(BookInfo book);

    /**
     * 标记所有草稿页面为脏页面
     */
    void markRecordDirty();

    /**
     * 加载已完成录制
     */
    void loadFinishedRecords(CallBack<List<RecordBook>> callBack);

    /**
     * 获取全部已录制的绘本
     */
    List<RecordBook> getRecordBooksSync() throws Exception;

    /**
     * Returns the finished list cached on disk without contacting the server, unlike
     * getRecordBooksSync.
     */
    List<RecordBook> getFinishedRecords();

    String getLocalRecordPath();

    void startRecord(RecordPage recordPage, CallBack<Float> micStatusUpdate, CallBack<Long> countupCallBack);

    void stopRecord(RecordPage recordPage, CallBack<Boolean> endCallBack);

    void destroyRecord();

    /**
     * 下载录制绘本的录音和背景音乐
     *
     * @param book           所属绘本
     * @param resultCallBack 回调
     */
    void downloadRecordBook(RecordBook book, DownloadTask.DownLoadResultCallBack resultCallBack);

    /**
     * 下载录制后的背景音乐
     */
    void downloadRecordBookBgMusic(RecordBook book, DownloadTask.DownLoadResultCallBack callBack);

    void cancelDownload();
    
}
