/*
 * Tracks one book's recording state: its pages, background music, draft and release flags, and the
 * path of a merged audio file. Setting background, intro or ending music first deletes the merged
 * file and clears shareFile. Any audio merged earlier then no longer matches the new music.
 * Equality and hashing use only bookId, so two copies with the same id are interchangeable in sets
 * and maps.
 */
package com.normeto.playbook.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 录音集合，包含多个RecordPage
 */
public class RecordBook {
    /**
     * 绘本id
     */
    private int bookId;

    private String bookCover;
    private String bookName;
    private List<RecordPage> recordPages;
    private int createdAt;

    private List<BackgroundMusic> bgMusics;

    /**
     * A draft hides the lack-page flag in isLackPage but not in isLackPageIndeed.
     */
    private boolean hasDraft;
    private int publishLevel;
    private int audioId;
    private int bookStatus;
    private int playNum;
    private boolean isLackPage;

    private boolean isFinished;
    private int userId;
    private int releaseType;

    /**
     * Local path of the merged audio. deleteMergedAudio removes the file and sets this to null
     * whenever any music changes. shareFileKey is left as it was.
     */
    private String shareFile;
    private String shareFileKey;

    // 开头结尾背景
    private BackgroundMusic introBgm;
    private BackgroundMusic endBgm;

    private boolean withPicture;

    public int getBookId () {
        return bookId;
    }

    public void setBookId (int bookId) {
        this.bookId = bookId;
    }

    public String getBookCover () {
        return bookCover;
    }

    public void setBookCover (String bookCover) {
        this.bookCover = bookCover;
    }

    public String getBookName () {
        return bookName;
    }

    public void setBookName (String bookName) {
        this.bookName = bookName;
    }

    /**
     * Reads modifiedAt, which is declared further down beside hashCode.
     */
    public int getModifiedAt () {
        return modifiedAt;
    }

    public void setModifiedAt (int modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public int getPublishLevel () {
        return publishLevel;
    }

    public void setPublishLevel (int publishLevel) {
        this.publishLevel = publishLevel;
    }

    public List<RecordPage> getRecordPages () {
        return recordPages;
    }

    public void setRecordPages (List<RecordPage> recordPages) {
        this.recordPages = recordPages;
    }

    /**
     * Compares only bookId, so names, pages and music do not affect equality.
     */
    @Override
    public boolean equals (Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RecordBook that = (RecordBook) o;

        return bookId == that.bookId;
    }

    @Override
    public int hashCode () {
        return bookId;
    }

    private int modifiedAt;

    public int getCreatedAt () {
        return createdAt;
    }

    public void setCreatedAt (int createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isHasDraft () {
        return hasDraft;
    }

    public void setHasDraft (boolean hasDraft) {
        this.hasDraft = hasDraft;
    }

    public int getReleaseType () {
        return releaseType;
    }

    /**
     * Any releaseType above zero counts as released, and zero or a negative value as unreleased.
     */
    public boolean isReleased() {
        return releaseType > 0;
    }

    public void setReleaseType (int releaseType) {
        this.releaseType = releaseType;
    }

    public boolean isFinished () {
        return isFinished;
    }

    public void setIsFinished (boolean isFinished) {
        this.isFinished = isFinished;
    }

    public int getAudioId () {
        return audioId;
    }

    public void setAudioId (int audioId) {
        this.audioId = audioId;
    }

    public int getUserId () {
        return userId;
    }

    public void setUserId (int userId) {
        this.userId = userId;
    }

    public List<BackgroundMusic> getBgMusics () {
        return bgMusics;
    }

    /**
     * Only the first list entry counts. A list whose first element is null reports no music even
     * if later entries are set.
     */
    public boolean isHasBgMusic () {
        return bgMusics != null && bgMusics.size() > 0 && bgMusics.get(0) != null;
    }

    public BackgroundMusic getBgMusic () {
        return isHasBgMusic() ? bgMusics.get(0) : null;
    }

    /**
     * Stores the caller's list itself. A later setBgMusic with null or non-existent music clears
     * that same list object.
     */
    public void setBgMusics (List<BackgroundMusic> bgMusics) {
        deleteMergedAudio();
        this.bgMusics = bgMusics;
    }

    /**
     * Replaces the music with a new one-element list when bgMusic exists. Otherwise it empties and
     * drops any current list. The merged audio is deleted in both cases.
     */
    public void setBgMusic (BackgroundMusic bgMusic) {
        deleteMergedAudio();
        if (bgMusic != null && bgMusic.isExist()) {
            this.bgMusics = new ArrayList<>();
            bgMusics.add(bgMusic);
        } else {
            if (this.bgMusics != null) {
                this.bgMusics.clear();
                this.bgMusics = null;
            }
        }
    }

    /**
     * @return 录音播放次数
     */
    public int getPlayNum () {
        return playNum;
    }

    public void setPlayNum (int playNum) {
        this.playNum = playNum;
    }

    /**
     * @return 是否缺页
     */
    public boolean isLackPage () {
        // Returns false while a draft exists, even if pages are missing.
        return isLackPage && !hasDraft;
    }

    /**
     * @return 即使有草稿也要获取实际的是否缺页
     */
    public boolean isLackPageIndeed () {
        return isLackPage;
    }

    public void setIsLackPage (boolean isLackPage) {
        this.isLackPage = isLackPage;
    }

    public int getBookStatus () {
        return bookStatus;
    }

    public void setBookStatus (int bookStatus) {
        this.bookStatus = bookStatus;
    }

    public String getShareFile () {
        return shareFile;
    }

    public void setShareFile (String shareFile) {
        this.shareFile = shareFile;
    }

    public String getShareFileKey () {
        return shareFileKey;
    }

    public void setShareFileKey (String shareFileKey) {
        this.shareFileKey = shareFileKey;
    }

    public BackgroundMusic getIntroBgm () {
        return introBgm;
    }

    public void setIntroBgm (BackgroundMusic introBgm) {
        deleteMergedAudio();
        this.introBgm = introBgm;
    }

    public BackgroundMusic getEndBgm () {
        return endBgm;
    }

    public void setEndBgm (BackgroundMusic endBgm) {
        deleteMergedAudio();
        this.endBgm = endBgm;
    }

    public boolean hasIntroBgm () {
        // A set music without a file key or url counts as no intro music.
        return introBgm != null && introBgm.isExist();
    }

    /**
     * Follows the same rule as hasIntroBgm: set ending music that does not exist counts as no
     * ending music.
     */
    public boolean hasEndBgm () {
        return endBgm != null && endBgm.isExist();
    }

    /**
     * Ignores the boolean result of File.delete, so shareFile is set to null even when the file
     * could not be removed.
     */
    private void deleteMergedAudio() {
        if (shareFile != null) {
            new File(shareFile).delete();
        }
        shareFile = null;
    }

    public boolean isWithPicture () {
        return withPicture;
    }

    public void setWithPicture (boolean withPicture) {
        this.withPicture = withPicture;
    }
}
