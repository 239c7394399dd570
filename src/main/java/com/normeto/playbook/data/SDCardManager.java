/*
 * Finds the app's storage roots once, at construction, and builds fixed subdirectories from them:
 * images, sound cache and music cache under the cache root; sounds, records, upgrades and
 * background music under the files root. For each root, external storage is used only when it is
 * available and a test file can be written and deleted there; otherwise internal app storage is
 * used. Local file names for remote resources are the MD5 of their URL, stored in a map that all
 * instances share. The mk methods create directories when asked and throw FileNotFoundException
 * when creation fails.
 */
package com.normeto.playbook.data;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.normeto.playbook.util.FileUtil;
import com.normeto.playbook.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SDCardManager {

    /**
     * Each name starts and ends with a slash, so root plus name gives a directory path ready for a
     * file name, e.g. /x/files + /record/ gives /x/files/record/.
     */
    private static final String BMP_DIR = "/bmp/";
    private static final String LOG_DIR = "/log/";
    private static final String SOUND_DIR = "/sounds/";
    private static final String RECORD_DIR = "/record/";
    private static final String UPGRADE_DIR = "/upgrade/";
    private static final String BG_MUSIC_DIR = "/bgMusic/";

    /**
     * Static and shared by every instance; a plain HashMap with no locking, and entries are never
     * removed.
     */
    private static HashMap<String, String> mMapUrlMD5 = new HashMap<>();
    private Logger logger = LoggerFactory.getLogger(SDCardManager.class);

    private final String mCachePath;
    private final String mFilesPath;

    /**
     * The roots are fixed here; later changes in storage state do not move the paths built from
     * them.
     */
    public SDCardManager(Context context) {
        File cacheDir = getDiskCacheDir(context);
        mCachePath = cacheDir.getAbsolutePath();
        File fileDir = getDiskFileDir(context);
        mFilesPath = fileDir.getAbsolutePath();
    }

    /**
     * Returns null for a null or empty URL; otherwise the bmp directory under the cache root
     * followed by the URL's hash.
     */
    public String getLocalImagePath(String imageUrl) {
        String result = null;
        String urlMD5 = getUrlMD5(imageUrl);
        if (urlMD5 != null) {
            result = this.getBmpFilePath() + urlMD5;
        }

        return result;
    }

    public String getLocalSoundPath(String soundUrl) {
        String result = null;
        String urlMD5 = getUrlMD5(soundUrl);
        if (urlMD5 != null) {
            result = this.getSoundFilePath() + urlMD5;
        }
        return result;
    }

    /**
     * Same file name as getLocalSoundPath, but under the cache root rather than the files root.
     */
    public String getLocalSoundCachePath(String soundUrl) {
        String result = null;
        String urlMD5 = getUrlMD5(soundUrl);
        if (urlMD5 != null) {
            result = this.getSoundCacheFilePath() + urlMD5;
        }
        return result;
    }

    @NonNull
    public String getSoundCacheFilePath() {
        return mCachePath + SOUND_DIR;
    }

    @Nullable
    public String getUrlMD5(String url) {
        String result = null;
        // Hashes each distinct URL once; later calls return the stored value.
        if (!TextUtils.isEmpty(url)) {
            result = mMapUrlMD5.get(url);
            if (result == null) {
                result = Utils.md5(url);
                mMapUrlMD5.put(url, result);
            }
        }
        return result;
    }

    /**
     * Background music lives under the files root; the matching cache copy is under the cache
     * root.
     */
    public String getLocalBgmPath(String bgMusicUrl) {
        String urlMD5 = getUrlMD5(bgMusicUrl);
        if (urlMD5 != null) {
            return getBgmFilePath() + urlMD5;
        }
        return null;
    }

    @NonNull
    public String getBgmFilePath() {
        return mFilesPath + BG_MUSIC_DIR;
    }

    public String getLocalBgmCachePath(String url) {
        String urlMD5 = getUrlMD5(url);
        if (urlMD5 != null) {
            return getBgmCacheFilePath() + urlMD5;
        }
        return null;
    }

    public String getCachePath() {
        return mCachePath;
    }

    public String getFilesPath() {
        return mFilesPath;
    }

    public String getBmpFilePath() {
        return mCachePath + BMP_DIR;
    }

    public String getSoundFilePath() {
        return mFilesPath + SOUND_DIR;
    }

    public String getRecordFilePath() {
        return mFilesPath + RECORD_DIR;
    }

    public String getUpgradeFilePath() {
        return mFilesPath + UPGRADE_DIR;
    }

    public boolean isExistsSoundDir() {
        return new File(getSoundFilePath()).exists();
    }

    public boolean isExistsBgMusicDir() {
        return new File(getBgmFilePath()).exists();
    }

    /**
     * Succeeds if the directory already exists; mkdirs also creates missing parents, and a false
     * result turns into the exception.
     */
    public void mkBmpDir() throws FileNotFoundException {
        File file = new File(getBmpFilePath());
        if (!file.exists()) {
            if (!file.mkdirs()) {
                throw new FileNotFoundException("make bmp dir failed");
            }
        }
    }

    public void mkRecordDir() throws FileNotFoundException {
        File file = new File(getRecordFilePath());
        if (!file.exists()) {
            if (!file.mkdirs()) {
                throw new FileNotFoundException("make record dir failed");
            }
        }
    }

    public void mkUpgradeDir() throws FileNotFoundException {
        File file = new File(getUpgradeFilePath());
        if (!file.exists()) {
            if (!file.mkdirs()) {
                throw new FileNotFoundException("make upgrade dir failed");
            }
        }
    }

    /**
     * Creates the files-root and cache-root sound directories in turn; the first failure stops and
     * throws.
     */
    public void mkSoundDir() throws FileNotFoundException {
        File file = new File(getSoundFilePath());
        if (!file.exists()) {
            if (!file.mkdirs()) {
                throw new FileNotFoundException("make sound dir failed");
            }
        }

        File cacheFile = new File(getSoundCacheFilePath());
        if (!cacheFile.exists()) {
            if (!cacheFile.mkdirs()) {
                throw new FileNotFoundException("make sound cache dir failed");
            }
        }
    }

    /**
     * Same two-step creation as mkSoundDir, for background music.
     */
    public void mkBgMusicDir() throws FileNotFoundException {
        File bgMusicFile = new File(getBgmFilePath());
        if (!bgMusicFile.exists()) {
            if (!bgMusicFile.mkdirs()) {
                throw new FileNotFoundException("make bgMusic dir failed");
            }
        }

        File cacheFile = new File(getBgmCacheFilePath());
        if (!cacheFile.exists()) {
            if (!cacheFile.mkdirs()) {
                throw new FileNotFoundException("make bgMusic cache dir failed");
            }
        }
    }

    /**
     * Deletes both the stored and the cached sounds.
     */
    public void clearAllSound() {
        File file = new File(getSoundFilePath());
        FileUtil.deleteFilePath(file);
        File cacheFile = new File(getSoundCacheFilePath());
        FileUtil.deleteFilePath(cacheFile);
    }

    public void clearAllBgMusic() {
        File file = new File(getBgmFilePath());
        FileUtil.deleteFilePath(file);
        File cacheFile = new File(getBgmCacheFilePath());
        FileUtil.deleteFilePath(cacheFile);
    }

    @NonNull
    public String getBgmCacheFilePath() {
        return mCachePath + BG_MUSIC_DIR;
    }

    /**
     * Uses the internal cache directory when external storage is unavailable, returns null, or
     * fails the write test.
     */
    public File getDiskCacheDir(Context context) {
        File cachePath = null;
        if (externalMemoryAvailable()) {
            cachePath = context.getExternalCacheDir();
            if (cachePath != null) {
                if (!tryToCreateNewFile(cachePath)) {
                    cachePath = null;
                }
            }
        }

        if (cachePath == null) {
            cachePath = context.getCacheDir();
        }
        return cachePath;
    }

    /**
     * True only when the directory exists or can be made, and a file named tmp can be written
     * there and then deleted.
     */
    private boolean tryToCreateNewFile(File cachePath) {
        boolean result = false;
        try {
            if (cachePath.exists()) {
                result = true;
            } else {
                result = cachePath.mkdirs();
            }
            if (result) {
                File file = new File(cachePath, "tmp");
                FileUtil.saveStringFile(file, "tmp");
                result = file.delete();
            }
        } catch (IOException e) {
            logger.error("tryToCreateNewFile", e);
            result = false;
        }

        return result;
    }

    /**
     * True when media is mounted, or when the primary storage is not removable, whatever its
     * state.
     */
    private static boolean externalMemoryAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable();
    }

    public File getDiskFileDir(Context context) {
        File filesPath = null;
        if (externalMemoryAvailable()) {
            filesPath = context.getExternalFilesDir(null);
            if (filesPath != null) {
                if (!tryToCreateNewFile(filesPath)) {
                    filesPath = null;
                }
            }
        }

        if (filesPath == null) {
            filesPath = context.getFilesDir();
        }
        return filesPath;
    }

    /**
     * Free bytes of the primary external storage, from blocks times block size held in long, e.g.
     * 1,000 blocks of 4,096 bytes give 4,096,000; returns -1 when external storage is unavailable.
     */
    public static long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } else {
            return -1;
        }
    }
}
