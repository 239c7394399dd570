/*
 * Keeps the picture book list and its audio files on local storage. Books are read once from a
 * JSON file in an app-private directory, held in memory, and rewritten as a whole list on every
 * change. Before playback a book is converted: recorded audios without one URL per page are
 * dropped, and each URL is turned into a local path and a cache path. Missing files are queued on
 * a download task. Paths of recently prepared audios sit in a three-entry LRU cache saved as JSON
 * in the sound directory. Observers learn of list changes through posts to the application's
 * handler.
 */
package com.normeto.playbook.data;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.normeto.playbook.BookApplication;
import com.normeto.playbook.api.DownloadFile;
import com.normeto.playbook.api.DownloadTask;
import com.normeto.playbook.model.AudioInfo;
import com.normeto.playbook.model.AudioPaths;
import com.normeto.playbook.model.BackgroundMusic;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.PictureInfo;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.FileUtil;
import com.normeto.playbook.util.GsonHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BookDataManager implements IBookDataManager {

    private Logger logger = LoggerFactory.getLogger(BookDataManager.class);

    private SDCardManager mSDCardManager;

    /**
     * Absolute path of the books JSON file: the app-private "books" directory path followed by
     * BOOKS_DATA.
     */
    private String mBooksDataFile;

    /***
     * all books
     */
    private List<BookInfo> mAllBooks;

    /**
     * The last download task started; each new download replaces it, and cancelDownload acts only
     * on this reference.
     */
    private DownloadTask mDownloadTask;

    /**
     * Null until isFirstStart computes it; initDatas sets it to false once the directories are
     * created.
     */
    private Boolean mIsFirstStart;

    /**
     * Maps an audio id to the local and cache paths of that audio and its background music. It is
     * created only by loadAudios, so readAudio needs loadAllBooks to have run first.
     */
    private LruCache<Integer, AudioPaths> mCacheAudio;

    /**
     * Created on the first registration, so the notify methods do nothing before any observer
     * registers.
     */
    private BooksObservable mObservable;

    public BookDataManager(Context context, SDCardManager sdCardManager) {
        this.mSDCardManager = sdCardManager;
        // The path is fixed at construction; getDir creates the "books" directory if it is absent.
        mBooksDataFile = context.getDir("books", Context.MODE_PRIVATE).getAbsolutePath() + BOOKS_DATA;
    }

    @Override
    public boolean isFirstStart() {
        // Computed once and then cached. It is true only when neither the sound directory nor the
        // background music directory exists.
        if (mIsFirstStart == null) {
            mIsFirstStart = !mSDCardManager.isExistsSoundDir();
            if (mIsFirstStart) {
                mIsFirstStart = (!mSDCardManager.isExistsBgMusicDir());
            }
        }
        return mIsFirstStart;
    }

    @Override
    public void initDatas() {
        try {
            initDataDirs();
            // Left unchanged when directory creation fails, so the next persist call tries to
            // create the directories again.
            mIsFirstStart = false;
        } catch (FileNotFoundException e) {
            logger.error("initDatas", e);
        }
    }

    private void initDataDirs() throws FileNotFoundException {
        mSDCardManager.mkSoundDir();
        mSDCardManager.mkBgMusicDir();
    }


    @Override
    public List<BookInfo> loadAllBooks() {
        // Loaded only once; later calls return the same list object, which the persist and remove
        // methods change in place.
        if (mAllBooks == null) {
            try {
                String json = FileUtil.openStringFile(mBooksDataFile);
                Gson gson = GsonHelper.getGson();
                Type type = new TypeToken<ArrayList<BookInfo>>() {}.getType();
                mAllBooks = gson.fromJson(json, type);

            } catch (Exception e) {
                // Any read or parse failure is logged, and the null check below then falls back to
                // an empty list.
                logger.error("loadAllBooks", e);
            }
            // A failed read or an empty JSON input leaves null here, which is replaced with an
            // empty list.
            if (mAllBooks == null) {
                mAllBooks = new ArrayList<>();
            }
            // The audio path cache is built together with the book list; this is the only call to
            // loadAudios.
            loadAudios();

        }
        return mAllBooks;
    }

    private LruCache<Integer, AudioPaths> loadAudios() {
        if (mCacheAudio == null) {
            // Default LruCache sizing counts each entry as one, so at most three audios keep their
            // paths here.
            mCacheAudio = new LruCache<Integer, AudioPaths>(3) {
                @Override
                protected void entryRemoved(boolean evicted, Integer key, AudioPaths oldValue, AudioPaths newValue) {
                    // Only true evictions move files. Replacing an entry with the same id through
                    // put reports evicted as false and leaves the files in place.
                    if (evicted) {
                        renameToCache(oldValue);
                    }
                }
            };
            try {
                // The saved map is restored only if the file exists. Entries are put in the map's
                // iteration order, so with more than three saved entries the ones put first are
                // evicted and their files are moved.
                String cacheAudioFilePath = mSDCardManager.getSoundFilePath() + CACHE_AUDIOS_DATA;

                File cacheAudioFile = new File(cacheAudioFilePath);
                if (cacheAudioFile.exists()) {
                    String json = FileUtil.openStringFile(cacheAudioFile);
                    Gson gson = GsonHelper.getGson();
                    Type type = new TypeToken<Map<Integer, AudioPaths>>() {}.getType();
                    Map<Integer, AudioPaths> maps = gson.fromJson(json, type);
                    if (maps != null) {
                        for (Integer index : maps.keySet()) {
                            mCacheAudio.put(index, maps.get(index));
                        }
                    }
                }


            } catch (Exception e) {
                logger.error("loadAudios", e);
            }
        }
        return mCacheAudio;
    }

    /**
     * When the two path lists line up one to one, each existing local file is renamed to the cache
     * path at the same index; otherwise every local file is deleted. Example: locate [a,b] with
     * cache [a2,b2] moves a to a2 and b to b2, while locate [a,b] with cache [a2] deletes a and b.
     */
    private void renameToCache(AudioPaths audioPaths) {
        List<String> locateFiles = audioPaths.getLocateFiles();
        List<String> locateCacheFiles = audioPaths.getLocateCacheFiles();
        if (locateFiles != null && locateCacheFiles != null && locateCacheFiles.size() == locateFiles.size()) {
            for (int i = 0; i < locateFiles.size(); i++) {
                String locateFilePath = locateFiles.get(i);
                String locateCacheFilePath = locateCacheFiles.get(i);
                File file = new File(locateFilePath);
                if (file.exists()) {
                    file.renameTo(new File(locateCacheFilePath));
                }
            }

        } else if (locateFiles != null && locateFiles.size() > 0) {
            for (String locateFile : locateFiles) {
                new File(locateFile).delete();
            }
        }
    }

    @Override
    public void persistAudioInfo() {
        // Nothing is written when the cache is empty or was never created, so an earlier cache
        // file stays as it is.
        if (mCacheAudio != null && mCacheAudio.size() > 0) {
            try {
                String cacheAudioFilePath = mSDCardManager.getSoundFilePath() + CACHE_AUDIOS_DATA;
                Gson gson = GsonHelper.getGson();
                // snapshot gives an ordered copy of the entries, least recently used first, keyed
                // by audio id.
                String json = gson.toJson(mCacheAudio.snapshot());
                // The directories are created before writing, so the sound directory exists on a
                // first start.
                if (isFirstStart()) {
                    initDatas();
                }
                FileUtil.saveStringFile(cacheAudioFilePath, json);
            } catch (IOException e) {
                logger.error("error = ", e);
            }
        }

    }

    /**
     * Deletes the local and cache files of recorded audios only. It returns the total byte count;
     * missing files add 0 because File.length returns 0 for them.
     */
    private int deleteBookAudios(BookInfo bookInfo) {
        int deleteSize = 0;
        List<AudioInfo> audios = bookInfo.getAudios();
        if (audios != null) {
            for (AudioInfo audioInfo : audios) {
                if (audioInfo.getType() == AudioInfo.TYPE_RECORD) {

                    List<String> locateFiles = audioInfo.getLocateFiles();
                    if (locateFiles != null) {
                        for (String locateFile : locateFiles) {
                            File file = new File(locateFile);
                            deleteSize += file.length();
                            file.delete();
                        }
                    }
                    // Files the cache moved to their cache paths go too.
                    List<String> locateCacheFiles = audioInfo.getLocateCacheFiles();
                    if (locateCacheFiles != null) {
                        for (String locateCacheFile : locateCacheFiles) {
                            File file = new File(locateCacheFile);
                            deleteSize += file.length();
                            file.delete();
                        }
                    }
                }
            }
        }
        return deleteSize;
    }


    @Override
    public void persistBookInfo(BookInfo bookInfo) {
        // Loading first ensures mAllBooks is not null. Membership uses BookInfo.equals, so an
        // equal book already in the list keeps its position and is not replaced.
        List<BookInfo> books = loadAllBooks();
        if (books != null) {
            if (!mAllBooks.contains(bookInfo)) {
                mAllBooks.add(0, bookInfo);
            }

            // The whole list is rewritten even when the book was already present.
            persistBookInfos(mAllBooks);
        }
    }

    @Override
    public List<BookInfo> search(String bookName) {
        return null;
    }

    @Override
    public void persistBookInfos(List<BookInfo> bookList) {
        Gson gson = GsonHelper.getGson();
        // The list is serialized before the directory check, so the JSON matches the list exactly
        // as it was passed in.
        String json = gson.toJson(bookList);
        try {
            if (isFirstStart()) {
                initDatas();
            }
            FileUtil.saveStringFile(mBooksDataFile, json);
        } catch (IOException e) {
            logger.error("error = ", e);
        }
        // Becomes the in-memory list even if saving failed; this is the caller's list object
        // itself.
        mAllBooks = bookList;
    }

    @Override
    public void downLoadAudioFiles(AudioInfo audioInfo, DownloadTask.DownLoadResultCallBack callBack) {
        // Non-record audios return here without invoking the callback.
        if (audioInfo.getType() != AudioInfo.TYPE_RECORD) return;
        List<DownloadFile> aDownloadFiles;
        try {
            // May rewrite the audio's paths through convertAudio and creates directories; a
            // failure to create them is reported through the callback.
            aDownloadFiles = getDownloadFiles(audioInfo);
        } catch (FileNotFoundException e) {
            if (callBack != null) {
                callBack.onFailure(e);
            } else {
                logger.error("error = ", e);
            }
            return;
        }
        // Registers the paths in the LRU cache before downloading. This can evict the oldest entry
        // and move its files to their cache paths.
        readAudio(audioInfo);
        if (aDownloadFiles != null && aDownloadFiles.size() > 0) {
            // Unlike loadPictureFile, this does not cancel an earlier task before replacing the
            // reference.
            mDownloadTask = new DownloadTask(callBack);
            mDownloadTask.execute(aDownloadFiles.toArray(new DownloadFile[aDownloadFiles.size()]));
        } else {
            if (callBack != null) {
                callBack.onSuccess();
            }
        }
    }


    @Override
    public void loadPictureFile(PictureInfo pictureInfo, DownloadTask.DownLoadResultCallBack callBack) {
        if (pictureInfo != null) {
            List<String> aUrls = pictureInfo.getUrls();
            if (aUrls != null) {
                List<DownloadFile> downloadFiles = new ArrayList<>();
                for (String url : aUrls) {
                    // An image counts as present only at its local path. Present images are
                    // skipped, so if all of them exist the call ends in immediate success.
                    String localBmpPath = mSDCardManager.getLocalImagePath(url);
                    if (!new File(localBmpPath).exists()) {
                        downloadFiles.add(new DownloadFile(localBmpPath, url));
                    }
                }
                if (downloadFiles.size() <= 0) {
                    if (callBack != null) {
                        callBack.onSuccess();
                    }
                    return;
                }

                // Any running download, whether audio or picture, is cancelled before the picture
                // task takes its place.
                cancelDownload();

                try {
                    mSDCardManager.mkBmpDir();
                    mDownloadTask = new DownloadTask(callBack);
                    mDownloadTask.execute(downloadFiles.toArray(new DownloadFile[downloadFiles.size()]));
                } catch (FileNotFoundException e) {
                    if (callBack != null) {
                        callBack.onFailure(e);
                    } else {
                        logger.error("error = ", e);
                    }
                }
                return;
            }
        }
        // Reached when pictureInfo or its URL list is null.
        if (callBack != null) {
            callBack.onFailure(new NullPointerException("pictureInfo is null"));
        }
    }

    /**
     * Records the paths in the LRU cache under the audio id: the main audio paths plus those of
     * each existing intro, ending and extra background music. The local and cache lists stay
     * index-aligned so renameToCache can move them in pairs.
     */
    private void readAudio(AudioInfo audioInfo) {
        AudioPaths audioPaths = new AudioPaths();
        List<String> locateFiles = new ArrayList<>();
        List<String> locateCacheFiles = new ArrayList<>();
        for (String locateFile : audioInfo.getLocateFiles()) {
            locateFiles.add(locateFile);
        }
        for (String locateCacheFile : audioInfo.getLocateCacheFiles()) {
            locateCacheFiles.add(locateCacheFile);
        }
        BackgroundMusic introBgm = audioInfo.getIntroBgm();
        if (introBgm != null && introBgm.isExist()) {
            locateFiles.add(introBgm.getLocalPath());
            locateCacheFiles.add(introBgm.getLocalCachePath());
        }
        BackgroundMusic endingBgm = audioInfo.getEndingBgm();
        if (endingBgm != null && endingBgm.isExist()) {
            locateFiles.add(endingBgm.getLocalPath());
            locateCacheFiles.add(endingBgm.getLocalCachePath());
        }

        List<BackgroundMusic> musics = audioInfo.getMusics();
        if (musics != null) {
            for (BackgroundMusic music : musics) {
                if (music != null && music.isExist()) {
                    locateFiles.add(music.getLocalPath());
                    locateCacheFiles.add(music.getLocalCachePath());
                }
            }
        }
        audioPaths.setLocateCacheFiles(locateCacheFiles);
        audioPaths.setLocateFiles(locateFiles);
        mCacheAudio.put(audioInfo.getId(), audioPaths);
    }

    /**
     * Builds the files to fetch for one audio in two phases, first the main audio and then the
     * background music. Each directory is created only when its phase queued something.
     */
    private List<DownloadFile> getDownloadFiles(AudioInfo audioInfo) throws FileNotFoundException {
        List<DownloadFile> downloadFiles = new ArrayList<>();
        boolean needCreate = false;
        List<String> locateFilePath = audioInfo.getLocateFiles();
        List<String> locateCacheFilePath = audioInfo.getLocateCacheFiles();
        List<String> urls = audioInfo.getUrls();
        // Missing or mismatched path lists mean the paths were never derived, so they are rebuilt
        // from the URLs and every URL is queued.
        if (locateCacheFilePath == null
                || locateFilePath == null
                || urls == null
                || locateCacheFilePath.size() != locateFilePath.size()
                || locateFilePath.size() != urls.size()) {
            convertAudio(audioInfo);
            locateFilePath = audioInfo.getLocateFiles();
            urls = audioInfo.getUrls();
            for (int i = 0; i < urls.size(); i++) {
                downloadFiles.add(new DownloadFile(locateFilePath.get(i), urls.get(i)));
                needCreate = true;
            }
        } else {
            boolean isLackAudio = false;
            // A file counts as present at either its local path or its cache path. If any one file
            // is missing from both, every URL is queued again; for example, three URLs with only
            // the second missing queue all three.
            for (int i = 0; i < locateFilePath.size(); i++) {
                File file = new File(locateFilePath.get(i));
                if (!file.exists()) {
                    file = new File(locateCacheFilePath.get(i));
                    if (!file.exists()) {
                        isLackAudio = true;
                    }
                }
            }
            if (isLackAudio) {
                for (int i = 0; i < urls.size(); i++) {
                    downloadFiles.add(new DownloadFile(locateFilePath.get(i), urls.get(i)));
                    needCreate = true;
                }
            }
        }
        if (needCreate) {
            mSDCardManager.mkSoundDir();
        }
        // Reset so the background music directory is created only when music is queued.
        needCreate = false;
        List<BackgroundMusic> musics = audioInfo.getMusics();
        if (musics != null) {
            for (BackgroundMusic music : musics) {
                if (checkMusicFileNotExist(music)) {
                    downloadFiles.add(new DownloadFile(music.getLocalPath(), music.getUrl()));
                    needCreate = true;
                }
            }
        }
        // checkMusicFileNotExist returns false for null, so a missing intro or ending needs no
        // separate null check here.
        BackgroundMusic music = audioInfo.getIntroBgm();
        if (checkMusicFileNotExist(music)) {
            downloadFiles.add(new DownloadFile(music.getLocalPath(), music.getUrl()));
            needCreate = true;
        }
        music = audioInfo.getEndingBgm();
        if (checkMusicFileNotExist(music)) {
            downloadFiles.add(new DownloadFile(music.getLocalPath(), music.getUrl()));
            needCreate = true;
        }
        if (needCreate) {
            mSDCardManager.mkBgMusicDir();
        }

        return downloadFiles;
    }

    private void convertAudio(AudioInfo audioInfo) {
        // Paths come from SDCardManager for each URL, so the local and cache lists have the same
        // length and order as the URLs. Null URLs leave the existing path lists unchanged.
        List<String> urls = audioInfo.getUrls();
        if (urls != null) {
            List<String> locateFiles = new ArrayList<>();
            List<String> locateCacheFiles = new ArrayList<>();
            for (String url : urls) {
                locateFiles.add(mSDCardManager.getLocalSoundPath(url));
                locateCacheFiles.add(mSDCardManager.getLocalSoundCachePath(url));
            }
            audioInfo.setLocateFiles(locateFiles);
            audioInfo.setLocateCacheFiles(locateCacheFiles);
        }
        List<BackgroundMusic> musics = audioInfo.getMusics();
        if (musics != null) {
            for (BackgroundMusic music : musics) {
                convertBgMusic(music);
            }
        }

        BackgroundMusic bgMusic = audioInfo.getIntroBgm();
        if (bgMusic != null) {
            convertBgMusic(bgMusic);
        }
        bgMusic = audioInfo.getEndingBgm();
        if (bgMusic != null) {
            convertBgMusic(bgMusic);
        }
    }

    private boolean checkMusicFileNotExist(BackgroundMusic music) {
        // Null or non-existing music never needs a download. Music without a local path gets its
        // paths derived first.
        if (music == null) return false;
        boolean needDownload = false;
        if (music != null && music.isExist()) {
            if (TextUtils.isEmpty(music.getLocalPath())) {
                convertBgMusic(music);
            }
            File file = new File(music.getLocalPath());
            if (!file.exists()) {
                file = new File(music.getLocalCachePath());
                if (!file.exists()) {
                    needDownload = true;
                }
            }

        }
        return needDownload;
    }

    @Override
    public boolean isNeedToDownloadFile(AudioInfo audioInfo) {
        // Only record audios can need downloads.
        if (audioInfo.getType() != AudioInfo.TYPE_RECORD) return false;
        List<String> needDownloadFile = new ArrayList<>();
        if (audioInfo.getLocateFiles() != null) {
            needDownloadFile.addAll(audioInfo.getLocateFiles());
        }

        List<BackgroundMusic> musics = audioInfo.getMusics();
        List<BackgroundMusic> temp = new ArrayList<>();
        if (musics != null) {
            temp.addAll(musics);
        }
        // The intro and ending are added even when null; checkMusicFileNotExist returns false for
        // them.
        temp.add(audioInfo.getIntroBgm());
        temp.add(audioInfo.getEndingBgm());

        for (BackgroundMusic music : temp) {
            if (checkMusicFileNotExist(music)) {
                needDownloadFile.add(music.getLocalPath());
            }
        }

        // Main audio files are checked only at their local path. Music paths collected above are
        // already known to be missing from both locations, so one such music makes this return
        // true.
        for (String downloadFile : needDownloadFile) {
            if (!new File(downloadFile).exists()) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void cancelDownload() {
        if (mDownloadTask != null && !mDownloadTask.isCancelled()) {
            // cancel(true) allows the running task to be interrupted; the reference is cleared in
            // either case.
            mDownloadTask.cancel(true);
        }
        mDownloadTask = null;
    }

    @Override
    public BookInfo convertBook(BookInfo bookInfo, UserInfo userInfo) {
        // Incomplete record audios are removed first, so only the kept ones get paths and are
        // sorted by AudioInfo's natural order.
        checkBookInfoComplete(bookInfo);
        List<AudioInfo> audios = bookInfo.getAudios();
        if (audios != null) {
            for (AudioInfo audio : audios) {
                convertAudio(audio);
            }
            Collections.sort(audios);
        }
        return bookInfo;
    }

    private BackgroundMusic convertBgMusic(BackgroundMusic musicBg) {
        // Paths are set only for existing music with a non-empty URL; otherwise the object is
        // returned unchanged.
        if (musicBg != null && musicBg.isExist()) {
            String url = musicBg.getUrl();
            if (!TextUtils.isEmpty(url)) {
                musicBg.setLocalPath(mSDCardManager.getLocalBgmPath(url));
                musicBg.setLocalCachePath(mSDCardManager.getLocalBgmCachePath(url));
            }

        }
        return musicBg;
    }

    private BookInfo checkBookInfoComplete(BookInfo bookInfo) {
        List<String> pageTexts = bookInfo.getPageTexts();
        List<AudioInfo> audios = bookInfo.getAudios();
        if (pageTexts != null && audios != null) {
            // Walks backwards so that removing an entry does not shift the entries still to be
            // checked.
            for (int i = audios.size() - 1; i >= 0; i--) {
                AudioInfo audioInfo = audios.get(i);
                if (audioInfo.getType() == AudioInfo.TYPE_RECORD) {
                    List<String> urls = audioInfo.getUrls();
                    int introAndEnding = audioInfo.getEnding() + audioInfo.getIntro();
                    // A record audio needs one URL per page plus its intro and ending counts.
                    // Example: 10 pages with intro 1 and ending 1 need 12 URLs, so an audio with
                    // 11 is removed.
                    if (pageTexts.size() + introAndEnding != urls.size()) {
                        audios.remove(i);
                    }
                }
            }
        }
        return bookInfo;
    }

    @Override
    public List<BookInfo> loadOldData(List<BookInfo> newData) {
        return newData;
    }

    @Override
    public void clearAllBooks() {
        List<BookInfo> books = loadAllBooks();
        if (books != null) {
            // Sound storage is cleared through SDCardManager before the emptied list is saved and
            // observers are notified.
            mSDCardManager.clearAllSound();
            mAllBooks.clear();
            persistBookInfos(mAllBooks);
            notifyBooksChanged();
        }


    }

    @Override
    public void clearAllBgMusic() {
        mSDCardManager.clearAllBgMusic();
    }

    @Override
    public void removeBook(BookInfo bookInfo) {
        List<BookInfo> books = loadAllBooks();
        if (books != null) {
            // Unlike clearAllBooks, this does not notify observers, and background music files are
            // kept.
            deleteBookAudios(bookInfo);
            mAllBooks.remove(bookInfo);
            persistBookInfos(mAllBooks);
        }
    }

    @Override
    public void renameFileToSound(String url, File sourceFile) {
        try {
            // The source file ends up at the URL's sound cache path, not its local path, so later
            // existence checks find it through the cache path.
            File file = new File(mSDCardManager.getLocalSoundCachePath(url));
            sourceFile.renameTo(file);
        } catch (Exception e) {
            logger.error("error = ", e);
        }
    }

    @Override
    public void loadBgMusicFile(BackgroundMusic backgroundMusic, DownloadTask.DownLoadResultCallBack callBack) {
        DownloadFile downloadFile;
        try {
            // When nothing needs downloading and the callback is null, the method returns without
            // doing anything.
            downloadFile = getBgMusicDownloadFile(backgroundMusic);
            if (downloadFile != null) {
                mDownloadTask = new DownloadTask(callBack);
                mDownloadTask.execute(downloadFile);
                return;
            } else {
                if (callBack != null) {
                    callBack.onSuccess();
                    return;
                }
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
    public DownloadFile getBgMusicDownloadFile(BackgroundMusic backgroundMusic) throws FileNotFoundException {
        // Returns a download only for existing music that has no file at its local or cache path.
        // The background music directory is created first, which may throw.
        if (backgroundMusic != null && backgroundMusic.isExist()) {
            String localPath = backgroundMusic.getLocalPath();
            if (TextUtils.isEmpty(localPath)) {
                convertBgMusic(backgroundMusic);
            }
            File file = new File(backgroundMusic.getLocalPath());
            if (!file.exists()) {
                file = new File(backgroundMusic.getLocalCachePath());
                if (!file.exists()) {
                    mSDCardManager.mkBgMusicDir();
                    return new DownloadFile(backgroundMusic.getLocalPath(), backgroundMusic.getUrl());
                }
            }

        }
        return null;
    }

    @Override
    public void registerOnBooksChanged(BooksObserver observer) {
        if (mObservable == null) {
            mObservable = new BooksObservable();
        }
        mObservable.registerObserver(observer);
    }

    @Override
    public void unRegisterOnBooksChanged(BooksObserver observer) {
        if (mObservable != null) {
            mObservable.unregisterObserver(observer);
        }
    }

    @Override
    public void notifyBooksChanged() {
        if (mObservable != null) {
            // Posted to the application handler. mAllBooks is read when the runnable runs, so
            // observers see the list as it is at that moment, not at the time of the call.
            BookApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    mObservable.notifyBooksChanged(mAllBooks);
                }
            });

        }

    }

    @Override
    public void notifyBookDeleted(final int deletedIndex) {
        if (mObservable != null) {
            // Posted the same way; the index is captured at call time, while the list is read at
            // run time.
            BookApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    mObservable.notifyBookDeleted(deletedIndex, mAllBooks);
                }
            });

        }
    }

    @Override
    public void notifyBookInserted(final int insertIndex) {
        if (mObservable != null) {
            BookApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    mObservable.notifyBookInserted(insertIndex, mAllBooks);
                }
            });
        }
    }

    @Override
    public boolean prepareStartPlay(BookInfo bookInfo) {
        BookInfo book = null;
        if (bookInfo != null) {
            IUserManager userManager = BookApplication.getInstance().getUserManager();
            String source = bookInfo.getSource();
            int indexOf = loadAllBooks().indexOf(bookInfo);
            if (indexOf >= 0 && bookInfo.getPictureInfo() == null) {
                book = loadAllBooks().get(indexOf);
                if (!book.isLocaled()) {
                    book = convertBook(book, userManager.getLocalUser());
                }
            } else {
                book = convertBook(bookInfo, userManager.getLocalUser());
            }
            if (book.getAudios() != null && book.getAudios().size() > 0) {
                book.setSource(source);
                BookApplication.getInstance().setCurrBook(book);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

}
