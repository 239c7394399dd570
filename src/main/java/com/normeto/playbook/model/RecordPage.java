/*
 * Holds one page of a recording: its recorded clips, page text, intro or ending flags, merged
 * audio file, upload state and picture. Adding, removing or marking clips deletes the merged file
 * and resets isUploaded, so the page has to be merged and uploaded again. Observers registered
 * through registerAddOrRemove hear "add" and "remove" with the clip affected.
 */
package com.normeto.playbook.model;

import com.google.gson.annotations.Expose;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecordPage implements PicturePage {
    private List<RecordItem> recordItems;
    private String pageText;
    private boolean isIntroPage;
    private boolean isEndingPage;

    private String mergeFile;
    private String audioUrl;
    private String fileSha1;
    private boolean isUploaded;
    private String secretKey;

    private String picturePath;
    private int pictureRes;

    /**
     * Both the transient modifier and Expose with serialize and deserialize false keep Gson from
     * writing or reading the observer list, so registrations never become part of saved page data.
     */
    @Expose(deserialize = false, serialize = false)
    private final transient UpdateObservable<RecordItem> mObservers = new UpdateObservable<>();

    public String getPageText () {
        return pageText;
    }

    public void setPageText (String pageText) {
        this.pageText = pageText;
    }

    public List<RecordItem> getRecordItems () {
        return recordItems;
    }

    /**
     * Counts a null list as zero clips.
     */
    public int getRecordSize() {
        return recordItems != null ? recordItems.size() : 0;
    }

    /**
     * The clip list must be non-null, or indexOf throws. A clip not found in the list leaves files
     * and observers untouched. When it is found, the merged file is removed before the clip's own
     * file, and observers are told after both deletions.
     */
    public void removeRecord(RecordItem recordItem) {
        int index = recordItems.indexOf(recordItem);
        if (index >= 0) {
            recordItems.remove(index);
            deleteMergeFile();
            new File(recordItem.getRecordPath()).delete();
            notifyChanged("remove", recordItem);
        }
    }

    /**
     * Resets isUploaded only when a merged file was set. With no merged file, the upload flag
     * stays as it is.
     */
    private void deleteMergeFile() {
        if (mergeFile != null) {
            new File(mergeFile).delete();
            mergeFile = null;
            isUploaded = false;
        }
    }
    /**
     * 移除一页中的所有录音，同时删除录音文件
     */
    public void removeAll() {
        // Deletes every clip file and empties the list without notifying observers, unlike
        // removeRecord.
        if (getRecordSize() > 0) {
            for (RecordItem recordItem : recordItems) {
                new File(recordItem.getRecordPath()).delete();
            }
            recordItems.clear();
        }

        deleteMergeFile();
    }

    /**
     * @param recordPath    录音文件的存放地址
     * @param length        录音长度
     * @param isChanged     该录音是否被修改过
     */
    public void addRecord (String recordPath, int length, boolean isChanged) {
        // Creates the list on the first add, so a page loaded with no clips can still take
        // recordings.
        if (recordItems == null) {
            recordItems = new ArrayList<>();
        }
        RecordItem recordItem = new RecordItem(recordPath, length, isChanged);
        recordItems.add(recordItem);
        deleteMergeFile();
        notifyChanged("add", recordItem);
    }

    public boolean isIntroPage() {
        return isIntroPage;
    }

    public void setIsIntroPage(boolean isIntroPage) {
        this.isIntroPage = isIntroPage;
    }

    public boolean isEndingPage() {
        return isEndingPage;
    }

    public void setIsEndingPage(boolean isEndingPage) {
        this.isEndingPage = isEndingPage;
    }

    public String getFileSha1 () {
        return fileSha1;
    }

    public void setFileSha1 (String fileSha1) {
        this.fileSha1 = fileSha1;
    }

    public String getAudioUrl () {
        return audioUrl;
    }

    public void setAudioUrl (String audioUrl) {
        this.audioUrl = audioUrl;
    }

    private void notifyChanged (String action, RecordItem recordItem) {
        mObservers.notifyChanged(action, recordItem);
    }

    /**
     * Duplicate or null observers are silently ignored by UpdateObservable.registerObserver.
     */
    public void registerAddOrRemove (UpdateObserver<String, RecordItem> observer) {
        mObservers.registerObserver(observer);
    }

    public void unregisterAll () {
        mObservers.unregisterAll();
    }

    public String getMergeFile () {
        return mergeFile;
    }

    public void setMergeFile (String mergeFile) {
        this.mergeFile = mergeFile;
    }

    public boolean isUploaded () {
        return isUploaded;
    }

    public void setUploaded (boolean uploaded) {
        isUploaded = uploaded;
    }

    /**
     * 将所有录音标记为已修改，并删除合并文件
     */
    public void markDirty() {
        // Setting every clip to changed and dropping the merged file forces the page to be merged
        // and uploaded again.
        if (getRecordSize() > 0) {
            for (RecordItem recordItem : recordItems) {
                recordItem.setChanged(true);
            }
        }
        deleteMergeFile();
    }

    @Override
    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    @Override
    public String getPicturePath() {
        return picturePath;
    }

    public void setPicturePath(String picturePath) {
        this.picturePath = picturePath;
    }

    @Override
    public int getPictureRes() {
        return pictureRes;
    }

    public void setPictureRes(int pictureRes) {
        this.pictureRes = pictureRes;
    }
}
