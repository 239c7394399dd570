// Part of the stub API server (stubs/server), the stand-in for the app's own server used by the start and the tests.
package com.normeto.playbook.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * The endpoints of scanning: the ISBN lookup and the report of unknown ISBNs, joining the book store
 * whose QR code was scanned (the stores are StoreRoutes'), and approving another device's login by
 * its QR code.
 * <p>
 * Login by QR code: the new device gets a token and a code (users/token) and shows
 * {"code", "device_name"} as a QR code; a logged-in user's device approves the code
 * (users/bind_code); users/login (AccountRoutes) with the token and the code then answers the
 * approving user, and before that {"result": "waiting"}.
 */
public class ScanRoutes {

    private final StubServer mServer;
    private final SecureRandom mRandom = new SecureRandom();

    private ScanRoutes(StubServer server) {
        mServer = server;
    }

    static void add(StubServer server) {
        ScanRoutes routes = new ScanRoutes(server);
        server.route("GET", "/api/v3/books/isbn/(\\d+)", routes::searchIsbn);
        server.route("POST", "/api/v3/books/unknown_isbn", call -> result("ok"));
        server.route("POST", "/api/v3/bookstore/join", call -> result(StoreRoutes.join(server, call.requireUser(),
                call.query.get("token"), call.query.get("tmp_token"))));
        server.route("GET", "/api/v3/users/token", routes::loginToken);
        server.route("POST", "/api/v3/users/bind_code", routes::bindCode);
    }

    /** Test hook: the user is logged in with WeChat from now on. */
    public static void logIn(StubServer server, int userId) {
        server.mUsers.get(userId).addProperty("type", "wechat");
    }

    /** Every seed book with the ISBN, as "books". */
    private Object searchIsbn(StubServer.Call call) {
        JsonArray books = new JsonArray();
        for (JsonObject book : mServer.mBooks.values()) {
            if (call.path.group(1).equals(book.get("isbn").getAsString())) {
                books.add(mServer.bookJson(book.get("id").getAsInt(), call.user, true));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("books", books);
        return answer;
    }

    private Object loginToken(StubServer.Call call) {
        JsonObject login = new JsonObject();
        login.addProperty("token", UUID.randomUUID().toString());
        login.addProperty("code", String.format("%06d", mRandom.nextInt(1000000)));
        mServer.account.grants().put(login.get("token").getAsString(), login);
        return login.deepCopy();
    }

    /** Approves the login waiting with the code; any other code answers invalid_code. */
    private Object bindCode(StubServer.Call call) {
        JsonObject user = call.requireUser();
        for (JsonObject login : mServer.account.grants().values()) {
            if (!login.has("user_id") && login.get("code").getAsString().equals(call.query.get("code"))) {
                login.add("user_id", user.get("id"));
                return result("ok");
            }
        }
        return result("invalid_code");
    }

    private static JsonObject result(String result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        return answer;
    }
}
