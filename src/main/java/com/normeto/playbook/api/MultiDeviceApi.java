/*
 * Client calls for logging in a device by code and for managing the user's device sessions. Each
 * method formats an endpoint path and sends it through UserInfoApi's get, post or delete. It then
 * either checks the reply with isResultOk or parses it with Gson or JSONObject. getLoginToken and
 * checkDeviceHasLogged send no user, while bindCodeLogin sends the user along with a code of the
 * kind getLoginToken returns. Every method lets request and parse exceptions reach the caller.
 */
package com.normeto.playbook.api;

import com.google.gson.Gson;
import com.normeto.playbook.model.DeviceSession;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.GsonHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MultiDeviceApi {

    /**
     * Returns null when no body arrives. A body missing "code" or "token" makes getString throw a
     * JSONException.
     */
    public static Map<String, String> getLoginToken() throws Exception {
        Map<String, String> result = null;
        String requestPart = "/api/v3/users/token";
        String json = UserInfoApi.requestGet(null, requestPart);
        if (json != null) {
            JSONObject object = new JSONObject(json);
            String code = object.getString("code");
            String token = object.getString("token");
            result = new HashMap<>();
            result.put("code", code);
            result.put("token", token);
        }
        return result;
    }

    public static boolean bindCodeLogin(UserInfo user, String code) throws Exception {
        // The code is placed into the query string exactly as given.
        String requestPart = String.format("/api/v3/users/bind_code?code=%s", code);
        String json = UserInfoApi.requestPost(user, requestPart, null);
        return UserInfoApi.isResultOk(json);
    }

    public static UserInfo checkDeviceHasLogged(String token, String code, String deviceId) throws Exception {
        UserInfo userInfo = null;
        String requestPart = String.format("/api/v3/users/login?token=%s&code=%s", token, code);
        String jsonRequest = "{\"device_id\":\"" + deviceId + "\"}";
        String json = UserInfoApi.requestPost(null, requestPart, jsonRequest);
        if (json != null) {
            Gson gson = GsonHelper.getGson();
            // The whole response body is mapped to UserInfo, and a null response gives null.
            userInfo = gson.fromJson(json, UserInfo.class);
        }
        return userInfo;
    }

    public static List<DeviceSession> getDeviceSessions(UserInfo user) throws Exception {
        String requestPart = "/api/v3/sessions";
        String json = UserInfoApi.requestGet(user, requestPart);
        if (json != null) {
            Gson gson = GsonHelper.getGson();
            DeviceSession.DeviceSessions deviceSessions = gson.fromJson(json, DeviceSession.DeviceSessions.class);
            // Returns null both when there is no response and when Gson parses the body to null.
            if (deviceSessions != null) return deviceSessions.sessions;
        }
        return null;
    }

    public static boolean deleteDevice(UserInfo user, String sessionId) throws Exception {
        String requestPart = String.format("/api/v3/sessions/%s", sessionId);
        String json = UserInfoApi.requestDelete(user, requestPart);
        return UserInfoApi.isResultOk(json);
    }

    /**
     * Posts to the session's own path by its id, whereas commitDeviceSession posts to the
     * collection path without an id.
     */
    public static boolean updateDeviceSession(UserInfo user, DeviceSession deviceSession) throws Exception {
        String requestPart = String.format("/api/v3/sessions/%s", deviceSession.getSessionId());
        Gson gson = GsonHelper.getGson();
        String json = gson.toJson(deviceSession);
        String result = UserInfoApi.requestPost(user, requestPart, json);
        return UserInfoApi.isResultOk(result);
    }

    public static boolean commitDeviceSession(UserInfo user, DeviceSession deviceSession) throws Exception {
        String requestPart = "/api/v3/sessions";
        Gson gson = GsonHelper.getGson();
        String json = gson.toJson(deviceSession);
        String result = UserInfoApi.requestPost(user, requestPart, json);
        return UserInfoApi.isResultOk(result);
    }


}
