/*
 * Sends usage events (app opens, audio plays and page plays) to the server as JSON posts on short
 * background threads, and uploads the zipped log folder after a crash. Each public report method
 * builds a map of fields and passes it to a private per-endpoint helper, which funnels into
 * reportEvent for Gson serialization and a post through UserInfoApi. App use time comes from two
 * timestamps kept in the activity's preferences: onMainActivityDestroy stores the close time and
 * reportOpenApp stores the open time. The use time reported at one open therefore covers the
 * previous session. Crash logs go through an UploadTask subclass that zips the log folder before
 * uploading it.
 */
package com.normeto.playbook.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.normeto.playbook.BookApplication;
import com.normeto.playbook.model.AudioInfo;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.GsonHelper;
import com.normeto.playbook.util.ZipUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventReportAPI {
    private static Logger logger = LoggerFactory.getLogger(EventReportAPI.class);

    private static boolean reportEventOpenApp(UserInfo user, Map<String, Object> jsonObj) throws Exception {
        String requestPart = "/api/v3/info/open_app";
        return reportEvent(user, requestPart, jsonObj);
    }

    private static boolean reportEventPlayAudio(UserInfo user, Map<String, Object> jsonObj) throws Exception {
        String requestPart = "/api/v3/info/play_audio";
        return reportEvent(user, requestPart, jsonObj);
    }

    private static boolean reportEventPlayPage(UserInfo user, Map<String, Object> jsonObj) throws Exception {
        String requestPart = "/api/v3/info/play_page";
        return reportEvent(user, requestPart, jsonObj);
    }

    /**
     * Returns whatever UserInfoApi.isResultOk decides about the response. Any exception from
     * serialization or the request reaches the caller, and each caller here logs it on its worker
     * thread.
     */
    private static boolean reportEvent(UserInfo user, String requestPart, Map<String, Object> jsonObj) throws Exception {
        Gson gson = GsonHelper.getGson();
        String json = gson.toJson(jsonObj);
        String result = UserInfoApi.requestPost(user, requestPart, json);
        return UserInfoApi.isResultOk(result);
    }

    public static void reportOpenApp(Activity activity, final UserInfo user) {
        if (user != null) {
            // Seconds since the epoch, cast to int so it matches the int values kept in
            // preferences.
            int openTime = (int) (System.currentTimeMillis() / 1000);
            SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
            // On the first run nothing is stored, so both reads fall back to now, useTime is 0 and
            // nothing is sent.
            int lastCloseTime = preferences.getInt("lastCloseTime", openTime);
            int lastOpenTime = preferences.getInt("lastOpenTime", lastCloseTime);
            // Example: a stored open of 1000 and a close of 1600 give a useTime of 600 seconds. If
            // the stored close is older than the open, for instance when onMainActivityDestroy
            // never ran, the value is zero or negative and no report is sent.
            final int useTime = lastCloseTime - lastOpenTime;
            if (useTime > 0) {
                final Map<String, Object> openApp = new HashMap<>();
                openApp.put("open_at", openTime);
                openApp.put("use_time", useTime);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            reportEventOpenApp(user, openApp);
                        } catch (Exception e) {
                            logger.error("error = ", e);
                        }
                    }
                }).start();
            }
            // Stored whether or not a report was sent, so the next session is measured from this
            // open.
            preferences.edit().putInt("lastOpenTime", openTime).apply();
        }
    }

    /**
     * getPreferences is scoped to the activity's class, so this must be called from the same
     * activity as reportOpenApp for the two to share timestamps.
     */
    public static void onMainActivityDestroy(Activity activity) {
        int closeTime = (int) (System.currentTimeMillis() / 1000);
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        preferences.edit().putInt("lastCloseTime", closeTime).apply();
    }

    public static void reportPlayAudio(final UserInfo user, final String anchorId, final BookInfo book) {
        if (user != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The map is built on the worker thread, so book is read after this method has
                    // returned.
                    Map<String, Object> playAudio = new HashMap<>();
                    playAudio.put("anchor_id", anchorId);
                    playAudio.put("book_id", book.getId());
                    playAudio.put("with_pictures", book.getWithPictures());
                    // trial is sent only for picture books that also carry picture info.
                    if (book.getWithPictures() > 0 && book.getPictureInfo() != null) {
                        playAudio.put("trial", book.getPictureInfo().getTrial());
                    }
                    try {
                        reportEventPlayAudio(user, playAudio);
                    } catch (Exception e) {
                        logger.error("error = ", e);
                    }
                }
            }).start();
        }
    }

    public static void reportPlayPage(final UserInfo user, BookInfo bookInfo, AudioInfo currAudio, int pageNum, int readTime) {
        // Only TYPE_RECORD audio is reported, and every field is read on the caller's thread
        // before the worker starts.
        if (user != null && currAudio.getType() == AudioInfo.TYPE_RECORD) {
            final Map<String, Object> object = new HashMap<>();
            object.put("book_id", bookInfo.getId());
            object.put("with_pictures", bookInfo.getWithPictures());
            object.put("anchor_id", currAudio.getAnchorId());
            object.put("anchor", currAudio.getAnchor());
            object.put("play_at", (int) (System.currentTimeMillis() / 1000));
            // Each page report gets a fresh random play_id.
            object.put("play_id", UUID.randomUUID());

            // Example: pageNum 3 with getIntro() 1 reports page 2, while the URL below is still
            // taken at index 3 of the full list.
            object.put("page", pageNum - currAudio.getIntro());
            // pageNum must be a valid index into getUrls(), or this throws on the caller's thread.
            object.put("url", currAudio.getUrls().get(pageNum));
            object.put("read_time", readTime);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        reportEventPlayPage(user, object);
                    } catch (Exception e) {
                        logger.error("error = ", e);
                    }
                }
            }).start();
        }
    }

    public static void reportUnCaughtException() {
        final SharedPreferences preferences = BookApplication.getInstance().getPreferences();
        // The flag is cleared only in onSuccess, so an upload that fails is tried again on the
        // next call.
        boolean isUnCaughtException = preferences.getBoolean("isUnCaughtException", false);
        if (isUnCaughtException) {
            createUploadLogTask(new UploadTask.UploadResultCallBack() {
                @Override
                public void onUploading(long totalSize, long uploadedSize) {

                }

                @Override
                public void onSuccess() {
                    preferences.edit().putBoolean("isUnCaughtException", false).apply();
                }

                @Override
                public void onFailure(String message) {

                }
            }).execute();
        }
    }

    /**
     * Returns a task that the caller must execute. Its doInBackground ignores the params passed in
     * and builds its own upload from the log directory.
     */
    public static UploadTask createUploadLogTask(UploadTask.UploadResultCallBack callBack) {
        return new UploadTask(callBack) {
            @Override
            protected String doInBackground(IFile... params) {
                String result = null;
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                String logPath = BookApplication.getInstance().getLogPath();
                // With no log path, or a directory that is empty or unreadable, the result stays
                // null and the callback gets onSuccess.
                if (logPath != null) {
                    try {
                        File file =  new File(logPath);
                        File[] files = file.listFiles();
                        if (files != null && files.length > 0) {
                            // The zip is written beside the log directory rather than inside it,
                            // so it is not listed among the files being zipped.
                            File zipOut = new File(file.getParentFile(), "log.zip");
                            ZipUtils.zipFiles(Arrays.asList(file.listFiles()), zipOut);
                            // The upload URL is requested only after zipping, and the superclass
                            // then PUTs the zip to it.
                            String uploadUrl = UserInfoApi.requestUploadErrorLog(userInfo);
                            result = super.doInBackground(new DownloadFile(zipOut.getAbsolutePath(), uploadUrl));
                            // The zip is deleted only after a successful upload. On failure it
                            // stays on disk.
                            if (result == null) {
                                zipOut.delete();
                            }
                        }
                    } catch (Exception e) {
                        logger.error("error = ", e);
                        // An exception without a message is reported by its name, so it is never
                        // taken for success.
                        result = e.getMessage() != null ? e.getMessage() : e.toString();
                    }
                }
                return result;
            }
        };
    }
}
