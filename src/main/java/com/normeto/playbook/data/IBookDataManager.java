/*
 * Contract for storing the picture book list, deriving local file paths, downloading audio,
 * picture and background music files, and notifying observers of list changes. Several operations
 * create the storage directories on a first start before writing.
 */
package com.normeto.playbook.data;

import com.normeto.playbook.api.DownloadFile;
import com.normeto.playbook.api.DownloadTask;
import com.normeto.playbook.model.AudioInfo;
import com.normeto.playbook.model.BackgroundMusic;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.PictureInfo;
import com.normeto.playbook.model.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public interface IBookDataManager {

    /**
     * Name of the audio path cache file, appended to the sound directory path.
     */
    public static final String CACHE_AUDIOS_DATA = "audiosCache.data";
    /**
     * Books file name; its leading slash joins it to the private books directory path.
     */
    public static final String BOOKS_DATA = "/books.data";

    /***
     * 声音目录和背景音乐目录都不存在时为第一次启动
     */
    public boolean isFirstStart();

    /**
     * 创建绘本下载保存所需要的默认目录
     */
    public void initDatas();

    /***
     * 读取当前的所有的绘本
     */
    public List<BookInfo> loadAllBooks();

    /***
     * 保存绘本，不在列表中时加到最前面
     */
    public void persistBookInfo(BookInfo bookInfo);

    /***
     * 查询绘本
     */
    public List<BookInfo> search(String bookName);

    /**
     * 用于同步的更新所有的BookInfos
     */
    public void persistBookInfos(List<BookInfo> bookInfos);

    /**
     * Saves the recently used audio paths so the cache is restored on the next load.
     */
    public void persistAudioInfo();

    /***
     * 下载audioInfo
     */
    public void downLoadAudioFiles(AudioInfo audioInfo, DownloadTask.DownLoadResultCallBack callBack);

    /***
     * 下载封面图片
     */
    public void loadPictureFile(PictureInfo pictureInfo, DownloadTask.DownLoadResultCallBack callBack);

    /***
     * 判断audioInfo are needed to download.
     */
    public boolean isNeedToDownloadFile(AudioInfo audioInfo);

    /***
     * 停止下载
     */
    public void cancelDownload();

    /**
     * Drops incomplete recorded audios and derives local file paths before playback.
     */
    public BookInfo convertBook(BookInfo book, UserInfo user);

    public List<BookInfo> loadOldData(List<BookInfo> newData);


    public void clearAllBooks();

    public void clearAllBgMusic();

    /**
     * Deletes the book's recorded audio files and saves the list without it.
     */
    public void removeBook(BookInfo bookInfo);

    /**
     * Moves a file to the sound cache path derived from the URL.
     */
    public void renameFileToSound(String url, File sourceFile);

    public void loadBgMusicFile(BackgroundMusic backgroundMusic, DownloadTask.DownLoadResultCallBack callBack);

    /**
     * Returns null when no download is needed.
     */
    public DownloadFile getBgMusicDownloadFile(BackgroundMusic backgroundMusic) throws FileNotFoundException;

    /**
     * Registered observers receive the notify calls below.
     */
    public void registerOnBooksChanged(BooksObserver observer);

    public void unRegisterOnBooksChanged(BooksObserver observer);

    public void notifyBooksChanged();

    public void notifyBookDeleted(int deletedIndex);

    public void notifyBookInserted(int insertIndex);

    /**
     * 播放绘本前需要准备的数据
     */
    public boolean prepareStartPlay(BookInfo bookInfo);
}
