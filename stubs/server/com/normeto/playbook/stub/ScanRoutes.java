package com.normeto.playbook.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The endpoints of scanning: the ISBN lookup and the report of unknown ISBNs, joining the book store
 * whose QR code was scanned, the address of the temporary shelf, and approving another device's
 * login by its QR code. The store here is a minimal one: the text of its join QR code (the token the
 * app sends back), its id and name; membership lives on the user's own bookstore fields.
 * <p>
 * Login by QR code: the new device gets a token and a code (users/token) and shows
 * {"code", "device_name"} as a QR code; a logged-in user's device approves the code
 * (users/bind_code); users/login with the token and the code then answers the approving user, and
 * before that {"result": "waiting"}.
 */
public class ScanRoutes {

    /** The text of the store's join QR code. */
    public static final String STORE_TOKEN = "https://playbook.example/bookstore/join?id=1";
    public static final String STORE_NAME = "小橡树绘本馆";
    private static final Map<StubServer, ScanRoutes> ROUTES = new HashMap<>();

    private final StubServer mServer;
    private final List<String> mUnknownIsbns = new ArrayList<>();
    /** Login token -> its token, code and, once approved, the approving user's user_id. */
    private final Map<String, JsonObject> mLogins = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    private ScanRoutes(StubServer server) {
        mServer = server;
    }

    static void add(StubServer server) {
        ScanRoutes routes = new ScanRoutes(server);
        ROUTES.put(server, routes);
        server.route("GET", "/api/v3/books/isbn/(\\d+)", routes::searchIsbn);
        server.route("POST", "/api/v3/books/unknown_isbn", call -> {
            routes.mUnknownIsbns.add(call.json().get("isbn").getAsString());
            return result("ok");
        });
        server.route("POST", "/api/v3/bookstore/join", routes::joinStore);
        server.route("GET", "/api/v3/bookstore/tmp_bookshelf_url", call -> {
            JsonObject answer = result("ok");
            answer.addProperty("url", server.baseUrl() + "/web/tmp_bookshelf.html?user_id=" + call.requireUser().get("id"));
            return answer;
        });
        server.route("GET", "/api/v3/users/token", routes::loginToken);
        server.route("POST", "/api/v3/users/bind_code", routes::bindCode);
        server.route("POST", "/api/v3/users/login", routes::login);
    }

    /** Test hook: the user is logged in with WeChat from now on. */
    public static void logIn(StubServer server, int userId) {
        server.mUsers.get(userId).addProperty("type", "wechat");
    }

    /** Test hook: the user is a member, or the owner, of the store from now on. */
    public static void putInStore(StubServer server, int userId, boolean owner) {
        JsonObject user = server.mUsers.get(userId);
        user.addProperty("bookstore", STORE_NAME);
        user.addProperty("bookstore_id", 1);
        user.addProperty("bookstore_owner", owner ? 1 : 0);
    }

    /** The ISBNs reported unknown so far. */
    public static List<String> unknownIsbns(StubServer server) {
        return ROUTES.get(server).mUnknownIsbns;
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

    /** "result": ok, invalid_token, already_bookstore_owner or already_bookstore_member. */
    private Object joinStore(StubServer.Call call) {
        JsonObject user = call.requireUser();
        if (!STORE_TOKEN.equals(call.query.get("token"))) {
            return result("invalid_token");
        } else if (user.has("bookstore_id")) {
            return result(user.get("bookstore_owner").getAsInt() == 1 ? "already_bookstore_owner" : "already_bookstore_member");
        }
        putInStore(mServer, user.get("id").getAsInt(), false);
        return result("ok");
    }

    private Object loginToken(StubServer.Call call) {
        JsonObject login = new JsonObject();
        login.addProperty("token", UUID.randomUUID().toString());
        login.addProperty("code", String.format("%06d", mRandom.nextInt(1000000)));
        mLogins.put(login.get("token").getAsString(), login);
        return login.deepCopy();
    }

    /** Approves the login waiting with the code; any other code answers invalid_code. */
    private Object bindCode(StubServer.Call call) {
        JsonObject user = call.requireUser();
        for (JsonObject login : mLogins.values()) {
            if (!login.has("user_id") && login.get("code").getAsString().equals(call.query.get("code"))) {
                login.add("user_id", user.get("id"));
                return result("ok");
            }
        }
        return result("invalid_code");
    }

    private Object login(StubServer.Call call) {
        JsonObject login = mLogins.get(call.query.get("token"));
        if (login == null || !login.has("user_id") || !login.get("code").getAsString().equals(call.query.get("code"))) {
            return result("waiting");
        }
        mLogins.remove(call.query.get("token"));
        return mServer.userJson(mServer.mUsers.get(login.get("user_id").getAsInt()));
    }

    private static JsonObject result(String result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        return answer;
    }
}
