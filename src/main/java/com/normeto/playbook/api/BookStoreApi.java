/*
 * Wraps the bookstore, member and audio endpoints under /api/v3 as static calls through
 * UserInfoApi, in the same way as the book calls: build a path, send it for the given user, then
 * read the string reply. Free text placed in a query string, such as tokens and aliases, is
 * URL-encoded as UTF-8. The store name goes into a JSON body through JSONObject.quote. Some calls
 * return the server's result text or the raw reply instead of a boolean, so callers check it
 * themselves. Where a field is read with org.json it must be present, or a JSONException is
 * thrown.
 */
package com.normeto.playbook.api;

import com.google.gson.Gson;
import com.normeto.playbook.model.PlayHistory;
import com.normeto.playbook.model.StoreDetail;
import com.normeto.playbook.model.StoreMember;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.GsonHelper;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public class BookStoreApi {

    /**
     * Returns the token field of the reply, or null when there is no reply.
     */
    public static String getStoreToken(UserInfo userInfo) throws Exception {
        String urlPart = "/api/v3/bookstore/token";
        String jsonData = UserInfoApi.requestGet(userInfo, urlPart);
        String token = null;
        if (jsonData != null) {
            JSONObject json = new JSONObject(jsonData);
            token = json.getString("token");
        }
        return token;
    }

    /**
     * Returns the server's result string unchanged, not a boolean, so the caller decides what
     * counts as success. The token is URL-encoded so characters such as + or & survive in the
     * query.
     */
    public static String joinStore(UserInfo userInfo, String token) throws Exception {
        String urlPart = String.format("/api/v3/bookstore/join?token=%s", URLEncoder.encode(token, "UTF-8"));
        String jsonData = UserInfoApi.requestPost(userInfo, urlPart, null);
        String result = null;
        if (jsonData != null) {
            JSONObject json = new JSONObject(jsonData);
            result = json.getString("result");
        }
        return result;
    }

    public static boolean quitStore(UserInfo userInfo) throws Exception {
        String urlPart = "/api/v3/bookstore/quit";
        String ret = UserInfoApi.requestPost(userInfo, urlPart, null);
        return UserInfoApi.isResultOk(ret);
    }

    /**
     * Only the member's id is used, as the user_id query parameter of a POST with no body.
     */
    public static boolean kickUser(UserInfo userInfo, StoreMember member) throws Exception {
        String urlPart = String.format("/api/v3/bookstore/kick?user_id=%d", member.getId());
        String ret = UserInfoApi.requestPost(userInfo, urlPart, null);
        return UserInfoApi.isResultOk(ret);
    }

    /**
     * Reads the Members wrapper with Gson and returns its members field; a null reply gives null.
     */
    public static List<StoreMember> getMembers(UserInfo userInfo, int page, int size) throws Exception {
        String urlPart = String.format("/api/v3/bookstore/members?page=%d&size=%d", page, size);
        String jsonData = UserInfoApi.requestGet(userInfo, urlPart);
        List<StoreMember> members = null;
        if (jsonData != null) {
            Gson gson = GsonHelper.getGson();
            StoreMember.Members storeMembers = gson.fromJson(jsonData, StoreMember.Members.class);
            members = storeMembers.members;
        }
        return members;
    }

    /**
     * RecentBooks has no import and is not nested here, so it resolves to a type in this package.
     */
    public static RecentBooks getStoreRecentBook(UserInfo userInfo) throws Exception {
        String urlPart = "/api/v3/bookstore/recent_books";
        String jsonData = UserInfoApi.requestGet(userInfo, urlPart);
        RecentBooks books = null;
        if (null != jsonData) {
            Gson gson = GsonHelper.getGson();
            books = gson.fromJson(jsonData, RecentBooks.class);
        }
        return books;
    }

    /**
     * The alias is URL-encoded into the query and destId names the target user; nothing is sent in
     * the body.
     */
    public static boolean renameMember(UserInfo userInfo, int destId, String name) throws Exception {
        String urlPart = String.format("/api/v3/users/alias?user_id=%d&alias=%s", destId, URLEncoder.encode(name, "UTF-8"));
        String ret = UserInfoApi.requestPost(userInfo, urlPart, null);
        return UserInfoApi.isResultOk(ret);
    }

    /**
     * release is passed as a plain int query value on the audio's own path.
     */
    public static boolean updateAudioRelease(UserInfo userInfo, int audioId, int release) throws Exception {
        String urlPart = String.format("/api/v3/audios/%d?release=%d", audioId, release);
        String ret = UserInfoApi.requestPost(userInfo, urlPart, null);
        return UserInfoApi.isResultOk(ret);
    }

    public static boolean updateStoreName(UserInfo userInfo, String name) throws Exception {
        String urlPart = "/api/v3/bookstore/name";
        String postData = "{\"name\":" + JSONObject.quote(name) + "}";
        String ret = UserInfoApi.requestPost(userInfo, urlPart, postData);
        return UserInfoApi.isResultOk(ret);
    }

    /**
     * Returns the url field of the request_upload reply, or null when there is no reply.
     */
    public static String requestStoreLogo(UserInfo userInfo) throws Exception {
        String urlPart = "/api/v3/bookstore/logo/request_upload";
        String jsonData = UserInfoApi.requestGet(userInfo, urlPart);
        String ret = null;
        if (jsonData != null) {
            JSONObject json = new JSONObject(jsonData);
            ret = json.getString("url");
        }
        return ret;
    }

    /**
     * The logo value is returned only when result equals ok, ignoring case; any other result or no
     * reply gives null.
     */
    public static String updateStoreLogo(UserInfo userInfo) throws Exception {
        String ret = null;
        String urlPart = "/api/v3/bookstore/logo";
        String jsonData = UserInfoApi.requestPost(userInfo, urlPart, null);
        if (jsonData != null) {
            JSONObject json = new JSONObject(jsonData);
            String result = json.getString("result");
            if ("ok".equalsIgnoreCase(result)) {
                ret = json.getString("logo");
            }
        }
        return ret;
    }

    /**
     * There is no null check here. Gson returns null for a null string, so no reply gives a null
     * StoreDetail.
     */
    public static StoreDetail getStoreDetail(UserInfo userInfo) throws Exception {
        String urlPart = "/api/v3/bookstore/detail";
        String jsonData = UserInfoApi.requestGet(userInfo, urlPart);
        Gson gson = GsonHelper.getGson();
        return gson.fromJson(jsonData, StoreDetail.class);
    }

    /**
     * Returns the raw reply string without parsing it.
     */
    public static String getStoreShareBooks(UserInfo userInfo) throws Exception {
        String urlPart = "/api/v3/bookstore/collected_books/share_url";
        return UserInfoApi.requestGet(userInfo, urlPart);
    }

    /**
     * Also returns the unparsed reply.
     */
    public static String getTmpJoinToken(UserInfo userInfo) throws Exception {
        String urlPart = "/api/v3/bookstore/tmp_token";
        return UserInfoApi.requestGet(userInfo, urlPart);
    }

    /**
     * Works like joinStore but sends the token as tmp_token, and the result string is returned as
     * it is.
     */
    public static String joinStoreWithTmpToken(UserInfo userInfo, String token) throws Exception {
        String urlPart = String.format("/api/v3/bookstore/join?tmp_token=%s", URLEncoder.encode(token, "UTF-8"));
        String jsonData = UserInfoApi.requestPost(userInfo, urlPart, null);
        String ret = null;
        if (jsonData != null) {
            JSONObject json = new JSONObject(jsonData);
            ret = json.getString("result");
        }
        return ret;
    }

    /**
     * userId selects whose history is fetched. The list inside the PlayHistories wrapper is
     * returned, or null when there is no reply.
     */
    public static List<PlayHistory> getPlayHistory(UserInfo userInfo, int userId) throws Exception {
        String urlPart = String.format("/api/v3/audios/play_history?user_id=%d", userId);
        String jsonData = UserInfoApi.requestGet(userInfo, urlPart);

        List<PlayHistory> histories = null;
        if (null != jsonData) {
            Gson gson = GsonHelper.getGson();
            PlayHistory.PlayHistories playHistories = gson.fromJson(jsonData, PlayHistory.PlayHistories.class);
            histories = playHistories.playHistories;
        }
        return histories;
    }

    /**
     * url is read only when result is ok, ignoring case, so a reply with any other result gives
     * null.
     */
    public static String getTmpBookShelfUrl(UserInfo userInfo) throws Exception {
        String urlPart = "/api/v3/bookstore/tmp_bookshelf_url";
        String jsonData = UserInfoApi.requestGet(userInfo, urlPart);
        String url = null;
        if (jsonData != null) {
            JSONObject json = new JSONObject(jsonData);
            String result = json.getString("result");
            boolean ok = null != result && result.equalsIgnoreCase("ok");
            if (ok) {
                url = json.getString("url");
            }
        }
        return url;
    }

    /**
     * Returns the num field as an int, read only from a reply whose result is ok.
     */
    public static int getOfficialBooks(UserInfo userInfo) throws Exception {
        String urlPart = "/api/v3/audios/official_num";
        String jsonData = UserInfoApi.requestGet(userInfo, urlPart);
        // Stays 0 when the request fails or the result is not ok.
        int num = 0;
        if (jsonData != null) {
            JSONObject json = new JSONObject(jsonData);
            String result = json.getString("result");
            boolean ok = null != result && result.equalsIgnoreCase("ok");
            if (ok) {
                num = json.getInt("num");
            }
        }
        return num;
    }
}
