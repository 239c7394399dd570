// Part of the stub API server (stubs/server), the stand-in for the app's own server used by the start and the tests.
package com.normeto.playbook.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import static com.normeto.playbook.stub.StubServer.obj;

/**
 * The stub server's account endpoints: WeChat and phone binding and switching, logging in to
 * another account with a token and code, device sessions, logout, the head image upload address
 * and the feedback screen's QQ group, log upload address and admin page.
 * <p>
 * A WeChat code stands for its WeChat identity (the stand-in hands out the System property
 * "playbook.wechat.code"): a user is bound to it in "wechat_code" and is then of type "wechat". A
 * phone is bound in "phone"; an anonymous user binding one becomes type "phone". users.json of the
 * data folder seeds users with their bindings. The SMS gateway: verify_code makes a 6-digit code,
 * prints it and keeps it until it is used; {@link #smsCode} reads it.
 * <p>
 * Bind and switch answer 200 with "result" "ok" (a switch also with the other user's fields and a
 * new session_id), or invalid_phone_number, code_not_found, invalid_code, phone_number_not_bound,
 * phone_number_conflict or wechat_conflict; a conflict carries the other account's nickname and
 * headimgurl and a token and code that /api/v3/users/login takes once for that account.
 */
public class AccountRoutes {

    private final StubServer mServer;
    /** Phone -> the SMS code sent and not used yet. */
    private final Map<String, String> mSmsCodes = new HashMap<>();
    /** Login token -> {"code", "user_id"}. */
    private final Map<String, JsonObject> mGrants = new HashMap<>();
    /** User id -> device sessions by session id, as the app posted them. */
    private final Map<Integer, Map<String, JsonObject>> mSessions = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    private AccountRoutes(StubServer server) {
        mServer = server;
    }

    static AccountRoutes add(StubServer server) {
        AccountRoutes a = new AccountRoutes(server);
        byte[] seed;
        try {
            seed = StubServer.readData("users.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (seed != null) {
            for (JsonElement user : JsonParser.parseString(new String(seed, StandardCharsets.UTF_8)).getAsJsonArray()) {
                server.addUser(user.getAsJsonObject());
            }
        }
        server.route("POST", "/api/v3/users/wechat/(bind|switch)", a::weChat);
        server.route("POST", "/api/v3/users/phone/verify_code", a::sendCode);
        server.route("POST", "/api/v3/users/phone/(bind|switch)", a::phone);
        server.route("POST", "/api/v3/users/login", a::login);
        server.route("POST", "/api/v3/users/logout", call -> {
            a.sessions(call.requireUser()).remove(call.exchange.getRequestHeaders().getFirst("X-Session-Id"));
            return obj("result", "ok");
        });
        server.route("GET", "/api/v3/sessions", call -> obj("sessions", a.sessions(call.requireUser()).values()));
        server.route("POST", "/api/v3/sessions", call -> {
            JsonObject session = call.json();
            a.sessions(call.requireUser()).put(session.get("id").getAsString(), session);
            return obj("result", "ok");
        });
        server.route("POST", "/api/v3/sessions/([^/]+)", call -> {
            a.session(call).add("alias", call.json().get("alias"));
            return obj("result", "ok");
        });
        server.route("DELETE", "/api/v3/sessions/([^/]+)", call -> {
            String id = a.session(call).get("id").getAsString();
            a.sessions(call.user).remove(id);
            return obj("result", "ok");
        });
        server.route("GET", "/api/v3/users/headimg/request_upload", call -> obj("url",
                server.fileUrl("uploads/headimg/" + call.query.get("file_key"))));
        server.route("GET", "/api/v3/info/qq_group", call -> obj("qq", "20170101", "key_for_android", "qq-group-key"));
        server.route("GET", "/api/v3/info/admin_url", call -> obj("url", call.requireUser().has("official")
                && call.user.get("official").getAsInt() == 1 ? server.baseUrl() + "/web/admin.html" : null));
        server.route("GET", "/web/admin.html", call -> new StubServer.Body("text/html; charset=utf-8",
                "<!DOCTYPE html><html><body>管理</body></html>".getBytes(StandardCharsets.UTF_8)));
        server.route("GET", "/api/v3/exchange/card_url", call -> obj("url", server.baseUrl() + "/web/card.html?user_id="
                + call.requireUser().get("id")));
        server.route("GET", "/api/v3/bookstore/class_url", call -> obj("url", call.requireUser().has("bookstore_id")
                ? server.baseUrl() + "/web/class.html?bookstore_id=" + call.user.get("bookstore_id") : null));
        return a;
    }

    /**
     * The SMS code last sent to phone and not used yet, or null.
     */
    public String smsCode(String phone) {
        return mSmsCodes.get(phone);
    }

    /**
     * The stored user, for a test to read or set its fields.
     */
    public JsonObject user(int id) {
        return mServer.user(id);
    }

    /**
     * The device sessions of the user, for a test to read.
     */
    public Map<String, JsonObject> sessions(JsonObject user) {
        return mSessions.computeIfAbsent(user.get("id").getAsInt(), id -> new LinkedHashMap<>());
    }

    private JsonObject session(StubServer.Call call) {
        JsonObject session = sessions(call.requireUser()).get(call.path.group(1));
        if (session == null) {
            throw new StubServer.StubError(404, "session_not_found", call.path.group(1));
        }
        return session;
    }

    private JsonObject userWith(String key, String value) {
        for (JsonObject user : mServer.users()) {
            if (user.has(key) && value.equals(user.get(key).getAsString())) {
                return user;
            }
        }
        return null;
    }

    /**
     * Bind ties the code's identity to the caller unless another user has it (conflict); switch
     * logs in to the user bound to it, a new WeChat user for an unknown one.
     */
    private Object weChat(StubServer.Call call) {
        JsonObject me = call.requireUser();
        String code = call.json().get("code").getAsString();
        JsonObject other = userWith("wechat_code", code);
        if (call.path.group(1).equals("switch")) {
            if (other == null) {
                JsonObject fields = new JsonObject();
                fields.addProperty("type", "wechat");
                fields.addProperty("wechat_code", code);
                other = mServer.addUser(fields);
            }
            return loginAnswer(other);
        } else if (other != null && other != me) {
            return conflict("wechat_conflict", other);
        }
        me.addProperty("wechat_code", code);
        me.addProperty("type", "wechat");
        JsonObject answer = mServer.userJson(me);
        answer.addProperty("result", "ok");
        return answer;
    }

    private Object sendCode(StubServer.Call call) {
        call.requireUser();
        String phone = call.json().get("phone").getAsString();
        if (!phone.matches("1\\d{10}")) {
            return obj("result", "invalid_phone_number");
        }
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mSmsCodes.put(phone, code);
        // Printed to standard output rather than sent as an SMS; a test reads it back through
        // smsCode.
        System.out.println("stub SMS to " + phone + ": " + code);
        return obj("result", "ok");
    }

    /**
     * Checks number and code (a right code is used up), then binds the phone to the caller or
     * switches to its user.
     */
    private Object phone(StubServer.Call call) {
        JsonObject me = call.requireUser();
        JsonObject data = call.json();
        String phone = data.get("phone").getAsString();
        String code = mSmsCodes.get(phone);
        if (!phone.matches("1\\d{10}")) {
            return obj("result", "invalid_phone_number");
        } else if (code == null) {
            return obj("result", "code_not_found");
        } else if (!code.equals(data.get("verify_code").getAsString())) {
            return obj("result", "invalid_code");
        }
        mSmsCodes.remove(phone);
        JsonObject other = userWith("phone", phone);
        if (call.path.group(1).equals("switch")) {
            return other == null ? obj("result", "phone_number_not_bound") : loginAnswer(other);
        } else if (other != null && other != me) {
            return conflict("phone_number_conflict", other);
        }
        me.addProperty("phone", phone);
        if ("anonymous".equals(me.get("type").getAsString())) {
            me.addProperty("type", "phone");
        }
        return obj("result", "ok");
    }

    private JsonObject loginAnswer(JsonObject user) {
        JsonObject answer = mServer.userJson(user);
        answer.addProperty("session_id", UUID.randomUUID().toString());
        answer.addProperty("result", "ok");
        return answer;
    }

    private JsonObject conflict(String result, JsonObject other) {
        String token = UUID.randomUUID().toString();
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mGrants.put(token, obj("code", code, "user_id", other.get("id")));
        return obj("result", result, "nickname", other.get("nickname"), "token", token, "code", code,
                "headimgurl", other.has("headimgurl") ? other.get("headimgurl") : "");
    }

    /**
     * Takes a token and its code once and answers the user they were given for; a token not yet given
     * a user (a login QR code not yet approved, see ScanRoutes) answers {"result": "waiting"}.
     */
    private Object login(StubServer.Call call) {
        JsonObject grant = mGrants.get(String.valueOf(call.query.get("token")));
        if (grant == null || !grant.get("code").getAsString().equals(call.query.get("code"))) {
            throw new StubServer.StubError(404, "invalid_token", "unknown token or code");
        }
        if (!grant.has("user_id")) {
            return obj("result", "waiting");
        }
        mGrants.remove(call.query.get("token"));
        return loginAnswer(mServer.user(grant.get("user_id").getAsInt()));
    }

    /**
     * The grants by token, shared with the login QR code's token and approval.
     */
    Map<String, JsonObject> grants() {
        return mGrants;
    }
}
