/*
 * Wraps the book REST endpoints under /api/v3 as static methods. Each method builds a URL path,
 * plus an optional JSON body, and sends it through UserInfoApi.requestGet, requestPost, requestPut
 * or requestDelete for the given user. Replies arrive as strings: lists go through
 * parseListNetJson into the Books wrapper, single objects are read with the shared Gson from
 * GsonHelper, and small replies are read field by field with org.json. A null reply string makes
 * the fetching methods return null or false, while write calls that return a boolean hand the
 * reply to UserInfoApi.isResultOk. The search methods first resolve a missing user through
 * checkUser.
 */
package com.normeto.playbook.api;

import com.google.gson.Gson;
import com.normeto.playbook.BookApplication;
import com.normeto.playbook.data.Books;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.RecommendInfo;
import com.normeto.playbook.model.SearchInfo;
import com.normeto.playbook.model.SearchKeyWord;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.GsonHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookInfoApi {

    /**
     * Sends one PUT for all given books and returns the raw reply. It returns null without any
     * request when the user is null or no books are passed. For ids 5 and 9 with tmp true, the
     * path becomes /api/v3/books/bookshelf?bookids=5,9&tmp=1.
     */
    public static String addBook(UserInfo userInfo, boolean tmp, BookInfo... bookInfos) throws Exception {
        String results = null;
        if (null != userInfo && null != bookInfos && bookInfos.length > 0) {
            String urlPart = "/api/v3/books/bookshelf?bookids=";
            // The first id goes in without a prefix so the loop below can put a comma before each
            // later id.
            urlPart += bookInfos[0].getId();
            for (int i = 1; i < bookInfos.length; i++) {
                urlPart += "," + bookInfos[i].getId();
            }

            urlPart += "&tmp=" + (tmp ? 1 : 0);
            results = UserInfoApi.requestPut(userInfo, urlPart);
        }
        return results;
    }

    /**
     * Fixes tmp to 0 and turns the raw reply into a boolean. A null reply from the overload above,
     * as when no books are given, is passed to isResultOk as it is.
     */
    public static boolean addBook(UserInfo userInfo, BookInfo... bookInfos) throws Exception {
        String results = addBook(userInfo, false, bookInfos);
        return UserInfoApi.isResultOk(results);
    }

    /**
     * Removes a single book with the same bookids query that addBook uses; bookInfo must not be
     * null.
     */
    public static boolean deleteBook(UserInfo userInfo, BookInfo bookInfo) throws Exception {
        String urlPart = "/api/v3/books/bookshelf?bookids=";
        urlPart += bookInfo.getId();
        String results = UserInfoApi.requestDelete(userInfo, urlPart);
        return UserInfoApi.isResultOk(results);
    }

    /**
     * Fetches one page of the shelf. page and pageSize go straight into the query, and a null
     * reply yields null rather than an empty list.
     */
    public static List<BookInfo> getUserBooks(UserInfo userInfo, int page, int pageSize) throws Exception {
        String urlPart = String.format("/api/v3/books/bookshelf?page=%d&size=%d", page, pageSize);
        String results = UserInfoApi.requestGet(userInfo, urlPart);
        return null != results ? parseListNetJson(results) : null;
    }

    /**
     * 获得推荐图书列表
     */
    public static List<BookInfo> getRecommendBooks(UserInfo userInfo) throws Exception {
        String urlPart = "/api/v3/books/recommended";
        String results = UserInfoApi.requestGet(userInfo, urlPart);
        return null != results ? parseListNetJson(results) : null;
    }

    /**
     * 获得推荐图书列表
     */
    public static List<BookInfo> getRecommendBooks(UserInfo userInfo, int bookId) throws Exception {
        // Same request as the overload above, narrowed to one book through the book_id parameter.
        String urlPart = "/api/v3/books/recommended?book_id=" + bookId;
        String results = UserInfoApi.requestGet(userInfo, urlPart);
        return null != results ? parseListNetJson(results) : null;
    }

    /**
     * 获得推荐页信息
     */
    public static RecommendInfo getRecommendInfo(UserInfo userInfo, int bookId, String source) throws Exception {
        String urlPart = "/api/v3/books/recommend_url" + UserInfoApi.appendDeviceInfo() + "&book_id=" + bookId;
        // source is added only when it is non-null and non-empty, and it is appended as given.
        if (null != source && source.length() > 0) {
            urlPart += "&source=" + source;
        }
        String results = UserInfoApi.requestGet(userInfo, urlPart);
        RecommendInfo recommendInfo = null;
        if (null != results) {
            Gson gson = GsonHelper.getGson();
            recommendInfo = gson.fromJson(results, RecommendInfo.class);
        }
        return recommendInfo;
    }

    /**
     * Serializes only the book's extra object with the shared Gson and posts it to that book's
     * extra endpoint through the private overload.
     */
    public static boolean updateBookExtra(UserInfo user, BookInfo bookInfo) throws Exception {
        Gson gson = GsonHelper.getGson();
        String postJson = gson.toJson(bookInfo.getExtra());
        return updateBookExtra(user, bookInfo, postJson);
    }

    private static boolean updateBookExtra(UserInfo user, BookInfo bookInfo, String postJson) throws Exception {
        String urlPart = String.format("/api/v3/books/%d/extra", bookInfo.getId());
        String results = UserInfoApi.requestPost(user, urlPart, postJson);
        return UserInfoApi.isResultOk(results);
    }

    public static BookInfo getBookInfo(UserInfo userInfo, int bookId) throws Exception {
        String urlPart = String.format("/api/v3/books/%d", bookId);
        String results = UserInfoApi.requestGet(userInfo, urlPart);
        BookInfo info = null;
        if (null != results) {
            Gson gson = GsonHelper.getGson();
            info = gson.fromJson(results, BookInfo.class);
        }
        return info;
    }

    public static BookInfo getPictureBookInfo(UserInfo userInfo, int bookId) throws Exception {
        // Same request as getBookInfo with with_pictures=1 added; both methods parse the reply
        // straight into BookInfo.
        String urlPart = String.format("/api/v3/books/%d?with_pictures=1", bookId);
        String results = UserInfoApi.requestGet(userInfo, urlPart);
        BookInfo info = null;
        if (null != results) {
            Gson gson = GsonHelper.getGson();
            info = gson.fromJson(results, BookInfo.class);
        }
        return info;
    }

    public static String purchaseBook(UserInfo userInfo, int bookId, int payType, int purchaseType) throws Exception {
        String urlPart = "/api/v3/pay/purchase";
        // The body is built by concatenation from three ints, so for 12, 1 and 2 it reads
        // {"book_id": 12,"pay_type":1,"purchase_type":2}. The raw reply is returned for the caller
        // to interpret.
        String postJson = "{\"book_id\": " + bookId + ",\"pay_type\":" + payType + ",\"purchase_type\":" + purchaseType + "}";
        return UserInfoApi.requestPost(userInfo, urlPart, postJson);
    }


    public static List<BookInfo> searchIsbn(UserInfo userInfo, String isbn) throws Exception {
        // A null user is replaced by the current user before the request; the isbn goes into the
        // path as given.
        userInfo = checkUser(userInfo);
        String urlPart = "/api/v3/books/isbn/" + isbn;
        String jsonData = UserInfoApi.requestGet(userInfo, urlPart);
        List<BookInfo> infos = null;
        if (null != jsonData) {
            infos = parseListNetJson(jsonData);
        }
        return infos;
    }

    /**
     * Expects a JSON object that Gson maps onto Books and returns that object's book list. Every
     * caller here passes only a non-null reply.
     */
    private static List<BookInfo> parseListNetJson(String jsonData) {
        Gson gson = GsonHelper.getGson();
        Books results = gson.fromJson(jsonData, Books.class);
        return results.getBooks();
    }

    /**
     * 未传入用户时同步获取当前用户
     */
    private static UserInfo checkUser(UserInfo userInfo) throws Exception {
        // Only reached with a null user. The user comes from the application's user manager
        // through updateUserInfoSync, called on the current thread.
        if (null == userInfo) {
            userInfo = BookApplication.getInstance().getUserManager().updateUserInfoSync();
        }
        return userInfo;
    }


    public static SearchInfo searchBooks(UserInfo userInfo, boolean isForRecord, String key) throws Exception {
        userInfo = checkUser(userInfo);
        String urlPart = "/api/v3/books/search?q=%s&with_pictures=1";
        if (isForRecord) {
            urlPart += "&record=1";
        }
        // The %s placeholder survives the record=1 append and is then filled with the UTF-8
        // URL-encoded key. For key "a b" with isForRecord, the path is
        // /api/v3/books/search?q=a+b&with_pictures=1&record=1.
        urlPart = String.format(urlPart, URLEncoder.encode(key, "UTF-8"));
        String jsonData = UserInfoApi.requestGet(userInfo, urlPart);
        SearchInfo searchInfo = null;
        if (null != jsonData) {
            Gson gson = GsonHelper.getGson();
            searchInfo = gson.fromJson(jsonData, SearchInfo.class);
        }
        return searchInfo;
    }

    public static List<SearchKeyWord> searchKeyWords(UserInfo userInfo) throws Exception {
        userInfo = checkUser(userInfo);
        String urlPart = "/api/v3/books/search_words";
        String jsonData = UserInfoApi.requestGet(userInfo, urlPart);
        List<SearchKeyWord> searchKeyWordList = null;
        if (null != jsonData) {
            JSONObject jsonObject = new JSONObject(jsonData);
            // The reply must hold a words array whose items each have display and keyword strings.
            // getJSONArray and getString throw JSONException when any of these is missing.
            JSONArray words = jsonObject.getJSONArray("words");
            // The list is created only for a non-null reply, so an empty words array gives an
            // empty list while no reply gives null.
            searchKeyWordList = new ArrayList<SearchKeyWord>();
            for (int i = 0; i < words.length(); i++) {
                JSONObject json = words.getJSONObject(i);
                SearchKeyWord searchKeyWord = new SearchKeyWord();
                searchKeyWord.setDisplay(json.getString("display"));
                searchKeyWord.setKeyword(json.getString("keyword"));
                searchKeyWordList.add(searchKeyWord);
            }
        }
        return searchKeyWordList;
    }

    public static boolean addUnKnownISBN(UserInfo userInfo, String isbn) throws Exception {
        String urlPart = "/api/v3/books/unknown_isbn";
        // JSONObject.quote escapes the isbn and wraps it in double quotes, so the body stays valid
        // JSON whatever characters the isbn holds.
        String data = "{\"isbn\": " + JSONObject.quote(isbn) + "}";
        String ret = UserInfoApi.requestPost(userInfo, urlPart, data);
        return UserInfoApi.isResultOk(ret);
    }

    public static String getLibraryUrl(UserInfo userInfo) throws Exception {
        String ret = null;
        // support_smart_book=1 is always sent. The user is identified only by the user_id
        // parameter added below, because the request itself is sent with a null user.
        String urlPart = "/api/v3/books/library_url" + UserInfoApi.appendDeviceInfo() + "&support_smart_book=1";
        if (userInfo != null) {
            urlPart += "&user_id=" + userInfo.getId();
        }
        String jsonData = UserInfoApi.requestGet(null, urlPart);
        if (jsonData != null) {
            JSONObject object = new JSONObject(jsonData);
            ret = object.getString("url");
        }
        return ret;
    }

    public static String getHistoryUrl(UserInfo userInfo) throws Exception {
        String urlPart = "/api/v3/books/my_history_url" + UserInfoApi.appendDeviceInfo();
        // Returns the reply's url field, or null when there is no reply.
        String jsonData = UserInfoApi.requestGet(userInfo, urlPart);

        String ret = null;
        if (jsonData != null) {
            JSONObject object = new JSONObject(jsonData);
            ret = object.getString("url");
        }
        return ret;
    }

    public static List<BookInfo> getFavorBooks(UserInfo userInfo) throws Exception {
        String urlPart = "/api/v3/books/starred";
        String jsonData = UserInfoApi.requestGet(userInfo, urlPart);
        List<BookInfo> infos = null;
        if (jsonData != null) {
            infos = parseListNetJson(jsonData);
        }
        return infos;
    }

    public static boolean signFavorBook(UserInfo userInfo, int bookId, int withPictures) throws Exception {
        String urlPart = String.format("/api/v3/books/%d/star", bookId);
        String data = "{\"with_pictures\": " + withPictures + "}";
        String ret = UserInfoApi.requestPost(userInfo, urlPart, data);
        return UserInfoApi.isResultOk(ret);
    }

    public static boolean unSignFavorBook(UserInfo userInfo, int bookId, int withPictures) throws Exception {
        String urlPart = String.format("/api/v3/books/%d/unstar", bookId);
        String data = "{\"with_pictures\": " + withPictures + "}";
        String ret = UserInfoApi.requestPost(userInfo, urlPart, data);
        return UserInfoApi.isResultOk(ret);
    }

    public static boolean isBookFavored(UserInfo userInfo, int bookId, int withPictures) throws Exception {
        String urlPart = String.format("/api/v3/books/%d/starred?with_pictures=%d", bookId, withPictures);
        String jsonData = UserInfoApi.requestGet(userInfo, urlPart);

        boolean ret = false;
        if (jsonData != null) {
            JSONObject json = new JSONObject(jsonData);
            // starred must be present as an int. Any value above 0 counts as favored, and a null
            // reply gives false.
            if (json.getInt("starred") > 0) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean likeBook(UserInfo userInfo, int bookId) throws Exception {
        String urlPart = String.format("/api/v3/books/%d/like", bookId);
        // The like is a POST with no body.
        String ret = UserInfoApi.requestPost(userInfo, urlPart, null);
        return UserInfoApi.isResultOk(ret);
    }

    public static String getPlayEndingUrl(UserInfo userInfo, BookInfo bookInfo, String anchorId) throws Exception {
        // bookInfo must be non-null. Its id and with-pictures value and the anchorId go into the
        // query as given, and the reply's url field is returned.
        String urlPart = "/api/v3/books/ending_url" + UserInfoApi.appendDeviceInfo() + "&book_id=" + bookInfo.getId() +
                "&with_pictures=" + bookInfo.getWithPictures() + "&anchor_id=" + anchorId;
        String jsonData = UserInfoApi.requestGet(userInfo, urlPart);
        String ret = null;
        if (jsonData != null) {
            JSONObject object = new JSONObject(jsonData);
            ret = object.getString("url");
        }
        return ret;
    }

    public static String getHypnosisUrl(UserInfo userInfo, String topicId) throws Exception {
        String ret = null;
        String urlPart = "/api/v3/books/hypnosis_url" + UserInfoApi.appendDeviceInfo() + "&topic_id=" + topicId;
        String jsonData = UserInfoApi.requestGet(userInfo, urlPart);
        if (jsonData != null) {
            JSONObject object = new JSONObject(jsonData);
            ret = object.getString("url");
        }
        return ret;
    }
}
