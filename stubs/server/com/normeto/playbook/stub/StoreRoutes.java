// Part of the stub API server (stubs/server), the stand-in for the app's own server used by the start and the tests.
package com.normeto.playbook.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.normeto.playbook.stub.StubServer.Call;
import com.normeto.playbook.stub.StubServer.StubError;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import static com.normeto.playbook.stub.StubServer.obj;

/**
 * The book store endpoints of the stub server, seeded from stores.json: its users (a store's owner
 * and members; a device reaches one by logging in with the user's "wechat_code" or its bound phone)
 * and its stores. A store keeps its name, owner, logo (a path under stubs/data or an upload), the
 * permanent join token ("token"), the temporary passphrase ("tmp_token", valid until
 * "tmp_expire_at", epoch seconds; each request issues a new one), member limit, collected book
 * count, audio count and its members, each with join time, opens, alias and play history. Whenever
 * a store changes, its fields (bookstore, bookstore_id, bookstore_owner, bookstore_logo, and for the
 * owner member_num, member_use_rate and audio_num) are written into its users, so /users/me shows
 * them; a removed member loses them. Owner endpoints answer 400 "not_owner" to other users.
 */
public class StoreRoutes {

    /** How long a temporary passphrase stays valid, in seconds. */
    static final int TMP_TOKEN_SECONDS = 24 * 3600;
    private static final Map<StubServer, StoreRoutes> ROUTES = new IdentityHashMap<>();

    private final StubServer mServer;
    private final Map<Integer, JsonObject> mStores = new LinkedHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    private StoreRoutes(StubServer server) {
        mServer = server;
    }

    static void add(final StubServer server) {
        final StoreRoutes routes = new StoreRoutes(server);
        ROUTES.put(server, routes);
        routes.seed();
        server.route("POST", "/api/v3/users/wechat/login", routes::login);
        server.route("GET", "/api/v3/bookstore/token", call -> obj("token", routes.owned(call).get("token")));
        server.route("GET", "/api/v3/bookstore/tmp_token", call -> {
            JsonObject store = routes.owned(call);
            store.addProperty("tmp_token", String.format("%06d", routes.mRandom.nextInt(1000000)));
            store.addProperty("tmp_expire_at", System.currentTimeMillis() / 1000 + TMP_TOKEN_SECONDS);
            return obj("tmp_token", store.get("tmp_token"), "expire_at", store.get("tmp_expire_at"));
        });
        server.route("GET", "/api/v3/bookstore/detail", call -> {
            JsonObject store = routes.storeOf(call.requireUser());
            // a store marked "no_detail" (a test's case) answers with an empty body
            return store.has("no_detail") ? new StubServer.Body("application/json; charset=utf-8", new byte[0])
                    : routes.detail(store);
        });
        server.route("GET", "/api/v3/bookstore/members", routes::members);
        server.route("POST", "/api/v3/bookstore/kick", call -> routes.remove(routes.owned(call),
                call.intParam("user_id", 0)));
        server.route("POST", "/api/v3/bookstore/quit", call -> {
            int id = call.requireUser().get("id").getAsInt();
            JsonObject store = routes.storeOf(call.user);
            if (routes.find(store, id) == null) {
                throw new StubError(400, "not_member", "the owner cannot quit");
            }
            return routes.remove(store, id);
        });
        server.route("POST", "/api/v3/users/alias", call -> {
            routes.member(routes.owned(call), call.intParam("user_id", 0)).addProperty("alias", call.query.get("alias"));
            return obj("result", "ok");
        });
        server.route("GET", "/api/v3/audios/play_history", routes::playHistory);
        server.route("POST", "/api/v3/bookstore/name", call -> {
            JsonObject store = routes.owned(call);
            store.add("name", call.json().get("name"));
            routes.sync(store);
            return obj("result", "ok");
        });
        server.route("GET", "/api/v3/bookstore/logo/request_upload", call -> {
            JsonObject store = routes.owned(call);
            store.addProperty("upload_logo", "uploads/logo/" + UUID.randomUUID());
            return obj("url", server.fileUrl(store.get("upload_logo").getAsString()));
        });
        server.route("POST", "/api/v3/bookstore/logo", call -> {
            JsonObject store = routes.owned(call);
            JsonElement path = store.remove("upload_logo");
            if (path == null || !server.mUploads.containsKey(path.getAsString())) {
                throw new StubError(400, "no_upload", "no logo was uploaded");
            }
            store.add("logo", path);
            routes.sync(store);
            return obj("result", "ok", "logo", server.fileUrl(path.getAsString()));
        });
        server.route("GET", "/api/v3/bookstore/collected_books/share_url", call -> {
            JsonObject store = routes.owned(call);
            return store.get("collected_book_num").getAsInt() < 9 ? obj("result", "books_not_enough")
                    : obj("result", "ok", "url", routes.pageUrl(store, "books"));
        });
        server.route("GET", "/api/v3/bookstore/tmp_bookshelf_url",
                call -> obj("result", "ok", "url", routes.pageUrl(routes.owned(call), "tmp_bookshelf")));
        server.route("GET", "/api/v3/audios/official_num",
                call -> obj("result", "ok", "num", routes.storeOf(call.requireUser()).get("collected_book_num")));
        server.route("GET", "/web/bookstore/(\\d+)/(books|tmp_bookshelf)\\.html", call -> {
            JsonObject store = routes.mStores.get(Integer.parseInt(call.path.group(1)));
            if (store == null) {
                throw new StubError(404, "not_found", "no store " + call.path.group(1));
            }
            String name = store.get("name").getAsString();
            return new StubServer.Body("text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<title>" + name + "</title></head><body><h1>" + name + "</h1></body></html>\n")
                    .getBytes(StandardCharsets.UTF_8));
        });
    }

    /**
     * The live state of a store, for tests that set up a case.
     */
    public static JsonObject store(StubServer server, int id) {
        return ROUTES.get(server).mStores.get(id);
    }

    /**
     * Joins the user to the store whose permanent token, or unexpired passphrase, is given; answers
     * ok, invalid_token, already_bookstore_owner or already_bookstore_member.
     */
    static String join(StubServer server, JsonObject user, String token, String tmpToken) {
        StoreRoutes routes = ROUTES.get(server);
        int id = user.get("id").getAsInt();
        JsonObject joined = null;
        for (JsonObject store : routes.mStores.values()) {
            if (store.get("owner").getAsInt() == id) {
                return "already_bookstore_owner";
            } else if (routes.find(store, id) != null) {
                return "already_bookstore_member";
            } else if (store.get("token").getAsString().equals(token) || (tmpToken != null && store.has("tmp_token")
                    && store.get("tmp_token").getAsString().equals(tmpToken)
                    && store.get("tmp_expire_at").getAsLong() > System.currentTimeMillis() / 1000)) {
                joined = store;
            }
        }
        if (joined == null) {
            return "invalid_token";
        }
        joined.getAsJsonArray("members").add(obj("user_id", id, "joined_at", System.currentTimeMillis() / 1000,
                "open_num", 0, "play_history", new JsonArray()));
        routes.sync(joined);
        return "ok";
    }

    /**
     * Puts the seed's users and stores back as stores.json has them.
     */
    public static void reset(StubServer server) {
        ROUTES.get(server).seed();
    }

    private void seed() {
        JsonObject data;
        try {
            data = JsonParser.parseString(new String(StubServer.readData("stores.json"), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            user.add("user_id", user.get("id"));
            user.addProperty("headimgurl", mServer.fileUrl(user.get("headimgurl").getAsString()));
            user.addProperty("session_id", UUID.randomUUID().toString());
            mServer.mUsers.put(user.get("id").getAsInt(), user);
        }
        mStores.clear();
        for (JsonElement element : data.getAsJsonArray("stores")) {
            JsonObject store = element.getAsJsonObject();
            mStores.put(store.get("id").getAsInt(), store);
            sync(store);
        }
    }

    /**
     * WeChat login: the user bound to the code.
     */
    private Object login(Call call) {
        // Any seeded user's fixed wechat_code logs in, however often it is sent. A real WeChat
        // authorization code is good for one exchange with WeChat and expires within minutes.
        String code = call.json().get("code").getAsString();
        for (JsonObject user : mServer.mUsers.values()) {
            if (user.has("wechat_code") && code.equals(user.get("wechat_code").getAsString())) {
                return mServer.userJson(user);
            }
        }
        throw new StubError(404, "user_not_found", "no user for code " + code);
    }

    /**
     * The store the user owns or belongs to.
     */
    private JsonObject storeOf(JsonObject user) {
        int id = user.get("id").getAsInt();
        for (JsonObject store : mStores.values()) {
            if (store.get("owner").getAsInt() == id || find(store, id) != null) {
                return store;
            }
        }
        throw new StubError(404, "no_bookstore", "user " + id + " has no store");
    }

    private JsonObject owned(Call call) {
        JsonObject store = storeOf(call.requireUser());
        if (store.get("owner").getAsInt() != call.user.get("id").getAsInt()) {
            throw new StubError(400, "not_owner", "only the owner may do this");
        }
        return store;
    }

    private JsonObject find(JsonObject store, int userId) {
        for (JsonElement member : store.getAsJsonArray("members")) {
            if (member.getAsJsonObject().get("user_id").getAsInt() == userId) {
                return member.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject member(JsonObject store, int userId) {
        JsonObject member = find(store, userId);
        if (member == null) {
            throw new StubError(404, "not_member", "user " + userId + " is not a member");
        }
        return member;
    }

    /**
     * Writes the store's fields into its owner and members.
     */
    private void sync(JsonObject store) {
        JsonObject owner = mServer.mUsers.get(store.get("owner").getAsInt());
        JsonArray members = store.getAsJsonArray("members");
        int opened = 0;
        for (JsonElement member : members) {
            JsonObject user = mServer.mUsers.get(member.getAsJsonObject().get("user_id").getAsInt());
            opened += member.getAsJsonObject().get("open_num").getAsInt() > 0 ? 1 : 0;
            setStore(user, store, 0);
            user.add("bookstore_owner_headimgurl", owner.get("headimgurl"));
        }
        setStore(owner, store, 1);
        owner.addProperty("member_num", members.size());
        owner.addProperty("member_use_rate", members.size() == 0 ? 0f : (float) opened / members.size());
        owner.add("audio_num", store.get("audio_num"));
    }

    private void setStore(JsonObject user, JsonObject store, int isOwner) {
        user.add("bookstore", store.get("name"));
        user.add("bookstore_id", store.get("id"));
        user.addProperty("bookstore_owner", isOwner);
        user.addProperty("bookstore_logo", mServer.fileUrl(store.get("logo").getAsString()));
    }

    private Object remove(JsonObject store, int userId) {
        store.getAsJsonArray("members").remove(member(store, userId));
        JsonObject user = mServer.mUsers.get(userId);
        for (String key : new String[] {"bookstore", "bookstore_id", "bookstore_logo", "bookstore_owner_headimgurl"}) {
            user.remove(key);
        }
        sync(store);
        return obj("result", "ok");
    }

    private JsonObject detail(JsonObject store) {
        int members = store.getAsJsonArray("members").size();
        return obj("collected_book_num", store.get("collected_book_num"), "joined_member_num", members,
                "remain_member_num", Math.max(0, store.get("member_limit").getAsInt() - members),
                "audio_num", store.get("audio_num"),
                "member_use_rate", mServer.mUsers.get(store.get("owner").getAsInt()).get("member_use_rate"));
    }

    /**
     * Pages are counted from 1.
     */
    private Object members(Call call) {
        JsonArray all = owned(call).getAsJsonArray("members");
        JsonArray members = new JsonArray();
        int size = call.intParam("size", 20);
        for (int i = (call.intParam("page", 1) - 1) * size; i >= 0 && i < all.size() && members.size() < size; i++) {
            JsonObject member = all.get(i).getAsJsonObject();
            JsonObject user = mServer.mUsers.get(member.get("user_id").getAsInt());
            members.add(obj("id", user.get("id"), "nickname", user.get("nickname"), "headimgurl", user.get("headimgurl"),
                    "alias", member.get("alias"), "joined_at", member.get("joined_at"), "open_num", member.get("open_num")));
        }
        return obj("members", members);
    }

    /**
     * A member's play history, newest first, each entry with its book's title.
     */
    private Object playHistory(Call call) {
        JsonArray history = new JsonArray();
        for (JsonElement element : member(owned(call), call.intParam("user_id", 0)).getAsJsonArray("play_history")) {
            JsonObject entry = element.getAsJsonObject().deepCopy();
            entry.add("title", mServer.seedBook(entry.get("book_id").getAsInt()).get("title"));
            history.add(entry);
        }
        return obj("play_history", history);
    }

    private String pageUrl(JsonObject store, String page) {
        return mServer.baseUrl() + "/web/bookstore/" + store.get("id").getAsInt() + "/" + page + ".html";
    }
}
