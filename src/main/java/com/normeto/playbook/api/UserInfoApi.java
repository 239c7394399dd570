/*
 * Builds every v3 call through one private request method. The requestGet, requestPost, requestPut
 * and requestDelete wrappers choose the method and body; request adds the signing headers and
 * turns non-2xx answers into exceptions. The endpoint methods build a JSON body or query string
 * and parse the answer in one of several ways: as a Gson model, as a single JSONObject field such
 * as "num" or "url", as the "result" flag through isResultOk, or raw when the caller has to read
 * several fields. appendDeviceInfo opens the query string, so paths given to getPageUrl must not
 * carry a query of their own.
 */
package com.normeto.playbook.api;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.BuildConfig;
import com.normeto.playbook.exception.ErrorCodeException;
import com.normeto.playbook.exception.ForbiddenException;
import com.normeto.playbook.model.AdsBanner;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.QQGroupInfo;
import com.normeto.playbook.model.UpgradeInfo;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.GsonHelper;
import com.normeto.playbook.util.HttpHelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Sends every v3 request, and wraps the user, account, exchange and page-address endpoints.
 * Paths are prefixed with the API base address, the System property "playbook.api.base" when set.
 * A request made for a user carries X-User-Id, X-Session-Id (when the user has one), X-Timestamp
 * (seconds) and X-Signature, the lower-case hex HMAC-SHA256 of "id:timestamp" keyed with the
 * UTF-8 bytes of the user's secret key. A 2xx answer returns its body; 403 throws
 * ForbiddenException and any other status ErrorCodeException, both with the body as message.
 */
public class UserInfoApi {

    private static final String API_HOST = "https://api.readalong.example";
    private static final String TEST_API_HOST = "https://test-api.storybox.example";
    /**
     * Every request body is sent as UTF-8 JSON.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static String requestGet(UserInfo userInfo, String urlPart) throws Exception {
        return request(userInfo, "GET", urlPart, null);
    }

    /**
     * A null json is sent as an empty body.
     */
    public static String requestPost(UserInfo userInfo, String urlPart, String json) throws Exception {
        // POST always gets a body, an empty one when json is null.
        return request(userInfo, "POST", urlPart, json != null ? json : "");
    }

    public static String requestPut(UserInfo userInfo, String urlPart) throws Exception {
        // PUT is sent with an empty JSON body.
        return request(userInfo, "PUT", urlPart, "");
    }

    public static String requestDelete(UserInfo userInfo, String urlPart) throws Exception {
        // DELETE, like GET, is sent without a body because json is null.
        return request(userInfo, "DELETE", urlPart, null);
    }

    private static String request(UserInfo userInfo, String method, String urlPart, String json) throws Exception {
        // A set system property wins over the host chosen by BuildConfig.INTERNAL_HOST. Paths are
        // appended as given, so urlPart must start with a slash.
        String base = System.getProperty("playbook.api.base", BuildConfig.INTERNAL_HOST ? TEST_API_HOST : API_HOST);
        Map<String, String> headers = new HashMap<>();
        // A null user sends none of the signing headers; here only the anonymous-user call and the
        // upgrade check do that.
        if (userInfo != null) {
            // The timestamp is in seconds, not milliseconds, and the same value goes into the
            // header and the signed text: user 42 with timestamp T signs "42:T".
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            headers.put("X-User-Id", String.valueOf(userInfo.getId()));
            headers.put("X-Timestamp", timestamp);
            headers.put("X-Signature", sign(userInfo.getSecretKey(), userInfo.getId() + ":" + timestamp));
            if (userInfo.getSessionId() != null) {
                headers.put("X-Session-Id", userInfo.getSessionId());
            }
        }
        // A null json leaves the request without a body, which GET and DELETE need.
        RequestBody body = json != null ? RequestBody.create(JSON, json) : null;
        Request request = HttpHelper.getRequestBuilder(base + urlPart, headers).method(method, body).build();
        // Try-with-resources closes the response. The body is read before the status check so that
        // errors carry the server's text.
        try (Response response = HttpHelper.executeRequest(request)) {
            String text = response.body().string();
            // AUTHORITY_ERROR is checked before the general failure test so that it gets its own
            // exception type.
            if (response.code() == ErrorCodeException.AUTHORITY_ERROR) {
                throw new ForbiddenException(response.code(), text);
            } else if (!response.isSuccessful()) {
                throw new ErrorCodeException(response.code(), text);
            }
            return text;
        }
    }

    private static String sign(String secretKey, String data) throws Exception {
        // A new Mac is created per call, so signing shares no state between threads.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            // %02x prints a byte as unsigned and zero-padded: byte -1 gives "ff" and 10 gives
            // "0a". The signature is therefore always 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * True only for a JSON answer whose "result" is "ok", in any case. A null answer gives false.
     */
    public static boolean isResultOk(String response) throws Exception {
        // A missing "result" gives an empty string and so false; an answer that is not a JSON
        // object throws instead.
        return response != null && "ok".equalsIgnoreCase(new JSONObject(response).optString("result"));
    }

    /**
     * Opens a query string, e.g. "?device_id=abc&version=26&channel=xiaomi", so callers go on with
     * "&".
     */
    public static String appendDeviceInfo() {
        // Starts with "?", so it must come before any other query parameter, and the path it
        // follows must carry none.
        return "?device_id=" + BookApplication.getInstance().getDeviceUUID() + "&version=" + BuildConfig.VERSION_CODE
                + "&channel=" + BookApplication.getChannel();
    }

    /**
     * Gets or creates the anonymous user of this device, with its secret key.
     */
    public static UserInfo loadAnonymousUser(String deviceId) throws Exception {
        String data = new JSONObject().put("device_id", deviceId).toString();
        // No user is passed, so this call goes unsigned.
        return parseUser(requestPost(null, "/api/v3/users/anonymous", data));
    }

    /**
     * Reloads the whole profile of the user.
     */
    public static UserInfo updateUserInfo(UserInfo userInfo) throws Exception {
        return parseUser(requestGet(userInfo, "/api/v3/users/me"));
    }

    public static boolean updateUserInfo(UserInfo userInfo, String qq) throws Exception {
        return updateProfile(userInfo, new JSONObject().put("qq", qq));
    }

    /**
     * A null nickname or head image key is left out and stays unchanged.
     */
    public static boolean updateUserInfo(UserInfo userInfo, String nickName, String headImgKey) throws Exception {
        return updateProfile(userInfo, new JSONObject().put("nickname", nickName).put("headimg_key", headImgKey));
    }

    public static boolean updateUserInfo(UserInfo userInfo, int ageType) throws Exception {
        return updateProfile(userInfo, new JSONObject().put("age_type", ageType));
    }

    private static boolean updateProfile(UserInfo userInfo, JSONObject data) throws Exception {
        // Every profile change posts a partial object to the same path the profile is read from
        // with GET.
        return isResultOk(requestPost(userInfo, "/api/v3/users/me", data.toString()));
    }

    private static UserInfo parseUser(String json) {
        return GsonHelper.getGson().fromJson(json, UserInfo.class);
    }

    /**
     * Logs in with a WeChat authorization code, keeping the books of the given user.
     */
    public static UserInfo bindUser(UserInfo userInfo, String wxCode, String deviceId) throws Exception {
        String data = new JSONObject().put("code", wxCode).put("device_id", deviceId).toString();
        return parseUser(requestPost(userInfo, "/api/v3/users/wechat/login", data));
    }

    /**
     * Returns the raw answer: "result" is "ok" with the bound user's fields, or tells the conflict.
     */
    public static String bindWeChat(UserInfo userInfo, String code) throws Exception {
        return requestPost(userInfo, "/api/v3/users/wechat/bind", new JSONObject().put("code", code).toString());
    }

    public static String switchWeChat(UserInfo userInfo, String code) throws Exception {
        return requestPost(userInfo, "/api/v3/users/wechat/switch", new JSONObject().put("code", code).toString());
    }

    /**
     * Asks for a verification code by SMS. The raw answer's "result" is "ok", "fail" or
     * "invalid_phone_number".
     */
    public static String sendPhoneNumber(UserInfo userInfo, String phone) throws Exception {
        return requestPost(userInfo, "/api/v3/users/phone/verify_code", new JSONObject().put("phone", phone).toString());
    }

    public static String bindPhoneNumber(UserInfo userInfo, String phone, String verifyCode) throws Exception {
        return postPhone(userInfo, "/api/v3/users/phone/bind", phone, verifyCode);
    }

    /**
     * The raw answer carries the switched-to user's fields along with "result".
     */
    public static String switchPhoneNumber(UserInfo userInfo, String phone, String verifyCode) throws Exception {
        return postPhone(userInfo, "/api/v3/users/phone/switch", phone, verifyCode);
    }

    private static String postPhone(UserInfo userInfo, String urlPart, String phone, String verifyCode) throws Exception {
        String data = new JSONObject().put("phone", phone).put("verify_code", verifyCode).toString();
        return requestPost(userInfo, urlPart, data);
    }

    public static boolean userLogout(UserInfo userInfo) throws Exception {
        // Posted with an empty body.
        return isResultOk(requestPost(userInfo, "/api/v3/users/logout", null));
    }

    public static UpgradeInfo getUpgradeInfo() throws Exception {
        // Unsigned and sent with the device query, so it works before any user exists.
        return GsonHelper.getGson().fromJson(requestGet(null, "/api/v3/app/upgrade" + appendDeviceInfo()), UpgradeInfo.class);
    }

    public static AdsBanner getAdsBanner(UserInfo userInfo) throws Exception {
        return GsonHelper.getGson().fromJson(requestGet(userInfo, "/api/v3/ads/banner"), AdsBanner.class);
    }

    public static QQGroupInfo getQQGroup(UserInfo userInfo) throws Exception {
        return GsonHelper.getGson().fromJson(requestGet(userInfo, "/api/v3/info/qq_group"), QQGroupInfo.class);
    }

    /**
     * Number of exchange cards the user has not looked at yet.
     */
    public static int hasExchangeTip(UserInfo userInfo) throws Exception {
        // getInt throws when "num" is missing or not a number, so a malformed answer ends in an
        // exception rather than 0.
        return new JSONObject(requestGet(userInfo, "/api/v3/exchange/tip")).getInt("num");
    }

    public static boolean deleteExchangeTip(UserInfo userInfo) throws Exception {
        return isResultOk(requestDelete(userInfo, "/api/v3/exchange/tip"));
    }

    /**
     * Number of exchange cards the user can still spend on a book.
     */
    public static int getCanExchange(UserInfo userInfo) throws Exception {
        return new JSONObject(requestGet(userInfo, "/api/v3/exchange/cards")).getInt("num");
    }

    public static boolean exchangeBook(UserInfo userInfo, BookInfo bookInfo) throws Exception {
        String data = new JSONObject().put("book_id", bookInfo.getId()).toString();
        return isResultOk(requestPost(userInfo, "/api/v3/exchange/book", data));
    }

    /**
     * Returns the "url" of an upload address answer; the file is then PUT there.
     */
    public static String requestUploadImage(UserInfo userInfo, String fileKey) throws Exception {
        // The key is URL-encoded because it is placed into the query by hand.
        String urlPart = "/api/v3/users/headimg/request_upload?file_key=" + URLEncoder.encode(fileKey, "UTF-8");
        return new JSONObject(requestGet(userInfo, urlPart)).getString("url");
    }

    public static String requestUploadErrorLog(UserInfo userInfo) throws Exception {
        return new JSONObject(requestGet(userInfo, "/api/v3/info/error_log/request_upload")).getString("url");
    }

    public static String getClassUrl(UserInfo userInfo) throws Exception {
        return getPageUrl(userInfo, "/api/v3/bookstore/class_url");
    }

    public static String getCardUrl(UserInfo userInfo) throws Exception {
        return getPageUrl(userInfo, "/api/v3/exchange/card_url");
    }

    public static String getActivityUrl(UserInfo userInfo) throws Exception {
        return getPageUrl(userInfo, "/api/v3/exchange/activity_url");
    }

    public static String getPurchaseAgreement(UserInfo userInfo) throws Exception {
        return getPageUrl(userInfo, "/api/v3/pay/agreement_url");
    }

    public static String getPurchaseRecordUrl(UserInfo userInfo) throws Exception {
        return getPageUrl(userInfo, "/api/v3/pay/record_url");
    }

    public static String getCommentUrl(UserInfo userInfo) throws Exception {
        return getPageUrl(userInfo, "/api/v3/info/comment_url");
    }

    public static String getContributionAgreementUrl(UserInfo userInfo) throws Exception {
        return getPageUrl(userInfo, "/api/v3/audios/contribution_agreement_url");
    }

    public static String getRecordTipUrl(UserInfo userInfo) throws Exception {
        return getPageUrl(userInfo, "/api/v3/audios/record_tip_url");
    }

    /**
     * Null unless the user may enter the admin pages.
     */
    public static String getAdminEntryUrl(UserInfo userInfo) throws Exception {
        return getPageUrl(userInfo, "/api/v3/info/admin_url");
    }

    /**
     * Reads "url" from the answer to urlPart plus the device query; a null or missing url gives
     * null.
     */
    private static String getPageUrl(UserInfo userInfo, String urlPart) throws Exception {
        JSONObject json = new JSONObject(requestGet(userInfo, urlPart + appendDeviceInfo()));
        // isNull is true both for a missing key and for JSON null, so either case gives null
        // instead of throwing.
        return json.isNull("url") ? null : json.getString("url");
    }
}
