/*
 * Static calls for the audio-recording endpoints, each sending JSON through
 * UserInfoApi.requestPost or requestGet and parsing the reply. requestUpload sends a list of file
 * keys and returns upload URLs, and commitUpdate posts a commit object and returns the new audio
 * id. getUserRecordedBooks parses the published list with Gson and turns each complete record into
 * a RecordBook made of an intro page, content pages and an ending page. The share and contribute
 * calls report success through UserInfoApi.isResultOk.
 */
package com.normeto.playbook.api;

import com.google.gson.Gson;
import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.model.RecordPage;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.GsonHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioRecordApi {

    /**
     * 录音请求上传
     */
    public static List<String> requestUpload(UserInfo userInfo, List<String> filePaths) throws Exception {
        // Returns null, without any request, for a null user or a null or empty list.
        if (userInfo == null || filePaths == null || filePaths.size() <= 0) {
            return null;
        }
        String api = "/api/v3/audios/request_upload";
        // Joins keys with commas, e.g. ["a","b","c"] gives "a,b,c", then wraps them as
        // {"file_keys": "a,b,c"}.
        int i = 1;
        String keys = filePaths.get(0);
        while (i < filePaths.size()) {
            keys += ("," + filePaths.get(i));
            i++;
        }

        keys = String.format("{\"file_keys\": \"%s\"}", keys);
        // A null response gives null; otherwise the reply must hold a "urls" array, or JSONObject
        // throws.
        String response = UserInfoApi.requestPost(userInfo, api, keys);
        List<String> urls = null;
        if (response != null) {
            JSONObject json = new JSONObject(response);
            JSONArray array = json.getJSONArray("urls");
            urls = new ArrayList<>();
            for (i = 0; i < array.length(); i++) {
                String url = array.getString(i);
                urls.add(url);
            }
        }
        return urls;
    }

    public static int commitUpdate(UserInfo userInfo, CommitInfo info) throws Exception {
        Gson gson = GsonHelper.getGson();
        String json = gson.toJson(info);
        String api = "/api/v3/audios/commit";
        String response = UserInfoApi.requestPost(userInfo, api, json);
        // Stays -1 when the response is null.
        int audioId = -1;
        if (response != null) {
            JSONObject json2 = new JSONObject(response);
            audioId = json2.getInt("audio_id");
        }
        return audioId;
    }

    public static List<RecordBook> getUserRecordedBooks(UserInfo userInfo) throws Exception {
        if (userInfo == null) {
            return null;
        }
        String api = "/api/v3/audios/published";
        String response = UserInfoApi.requestGet(userInfo, api);
        List<RecordBook> recordBooks = null;
        if (response != null) {
            Gson gson = GsonHelper.getGson();
            // A null Gson result leaves the method returning null rather than an empty list.
            UploadedRecords records = gson.fromJson(response, UploadedRecords.class);
            if (records != null) {
                recordBooks = convertUploadedRecords(records);
            }
        }
        return recordBooks;
    }

    /**
     * Converts only records that pass isRecordCompleted. Each converted book always gets an intro
     * page first and an ending page last, even when they carry no audio.
     */
    private static List<RecordBook> convertUploadedRecords(UploadedRecords records) {
        List<RecordBook> recordBooks = new ArrayList<>();
        for (UploadedRecords.Record record : records.audios) {
            if (isRecordCompleted(record)) {
                RecordBook recordBook = new RecordBook();
                recordBook.setAudioId(record.id);
                recordBook.setBookId(record.book.id);
                recordBook.setBookCover(record.book.cover);
                recordBook.setBookName(record.book.title);
                recordBook.setCreatedAt(record.created_at);
                recordBook.setModifiedAt(record.modified_at);
                recordBook.setPublishLevel(record.publish_level);
                recordBook.setReleaseType(record.release);
                recordBook.setUserId(record.user_id);
                recordBook.setBgMusics(record.bgm);
                recordBook.setPlayNum(record.play_num);
                recordBook.setIntroBgm(record.introBgm);
                recordBook.setEndBgm(record.endBgm);

                List<RecordPage> dataList = new ArrayList<>();
                //首页
                RecordPage introPage = new RecordPage();
                introPage.setIsIntroPage(true);
                // Slot 0 is read in every case, but it becomes intro audio only when the record
                // has an intro page and the key is neither null nor "placeholder".
                String introShortId = record.file_keys.get(0);
                if (record.have_intro_page > 0 && introShortId != null && !introShortId.equals("placeholder")) {
                    introPage.setAudioUrl(record.urls.get(0));
                    introPage.setFileSha1(record.file_keys.get(0));
                }
                dataList.add(introPage);

                //内容
                for (int i = record.have_intro_page, size = record.file_keys.size() - record.have_ending_page; i < size;
                     i++) {
                    RecordPage page = new RecordPage();
                    String shortId = record.file_keys.get(i);
                    if (shortId != null && !shortId.equals("placeholder")) {
                        page.setFileSha1(shortId);
                        page.setAudioUrl(record.urls.get(i));
                    } else {
                        // A missing or "placeholder" key still adds the page with its text but no
                        // audio, and flags the whole book as lacking a page.
                        recordBook.setIsLackPage(true);
                    }
                    page.setPageText(record.book.text.get(i - record.have_intro_page));
                    dataList.add(page);
                }

                //尾页
                RecordPage endPage = new RecordPage();
                endPage.setIsEndingPage(true);
                if (record.have_ending_page > 0) {
                    // The ending audio is always the last key, and it is used only when the record
                    // reports an ending page.
                    int index = record.file_keys.size() - 1;
                    String endPageShortId = record.file_keys.get(index);
                    if (endPageShortId != null && !endPageShortId.equals("placeholder")) {
                        endPage.setAudioUrl(record.urls.get(index));
                        endPage.setFileSha1(record.file_keys.get(index));
                    }
                }
                dataList.add(endPage);

                recordBook.setRecordPages(dataList);
                // Every converted book is marked finished, since incomplete records were filtered
                // out earlier.
                recordBook.setIsFinished(true);
                recordBooks.add(recordBook);
            }
        }
        return recordBooks;
    }

    private static boolean isRecordCompleted(UploadedRecords.Record record) {
        // Complete when the URL count equals text pages plus the intro and ending counts, e.g. 3
        // pages + 1 + 1 needs 5 URLs.
        return record.book.text.size() + record.have_intro_page + record.have_ending_page == record.urls.size();
    }

    public static boolean shareRecordedAudio(UserInfo userInfo, RecordBook book) throws Exception {
        int audioId = book.getAudioId();
        String api = String.format("/api/v3/audios/%d", audioId);
        // The share key gets an ".mp3" suffix before it is sent.
        String keys = String.format("{\"share_file_key\": \"%s\"}", book.getShareFileKey() + ".mp3");
        String response = UserInfoApi.requestPost(userInfo, api, keys);
        return UserInfoApi.isResultOk(response);
    }

    public static boolean contributeAudio(UserInfo userInfo, int audioId) throws Exception {
        String api = String.format("/api/v3/audios/%d/contribute", audioId);
        // Posts with a null body; success comes only from UserInfoApi.isResultOk.
        String response = UserInfoApi.requestPost(userInfo, api, null);
        return UserInfoApi.isResultOk(response);
    }
}
