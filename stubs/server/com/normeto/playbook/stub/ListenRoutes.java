// Part of the stub API server (stubs/server), the stand-in for the app's own server used by the start and the tests.
package com.normeto.playbook.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Endpoints for the library, search, listening, favourites and the web pages of the user screens:
 * search over title / author (books) and tags (tag_books), suggested keywords from the tags,
 * stars per user and picture flag ("ID:WITH_PICTURES"), likes, play_audio / play_page events
 * and page addresses served as small HTML pages under /web/NAME.html.
 */
public class ListenRoutes {

    private static final Gson GSON = new Gson();
    private static final Map<StubServer, ListenRoutes> INSTANCES = new IdentityHashMap<>();

    private final StubServer mServer;
    /** User id -> starred "id:with_pictures" keys, in the order starred. */
    private final Map<Integer, Set<String>> mStars = new HashMap<>();
    /** User id -> liked book ids. */
    private final Map<Integer, Set<Integer>> mLikes = new HashMap<>();
    /** User id -> reported events, each with its "event" name ("play_audio" or "play_page"). */
    private final Map<Integer, List<JsonObject>> mEvents = new HashMap<>();

    private ListenRoutes(StubServer server) {
        mServer = server;
    }

    public static void add(StubServer server) {
        ListenRoutes routes = new ListenRoutes(server);
        INSTANCES.put(server, routes);
        server.route("GET", "/api/v3/books/search", routes::search);
        server.route("GET", "/api/v3/books/search_words", call -> routes.searchWords());
        server.route("GET", "/api/v3/books/starred", routes::starredBooks);
        server.route("POST", "/api/v3/books/(\\d+)/(un)?star", routes::star);
        server.route("GET", "/api/v3/books/(\\d+)/starred", call -> obj("starred",
                routes.stars(call.requireUser()).contains(call.path.group(1) + ":" + call.intParam("with_pictures", 0)) ? 1 : 0));
        server.route("POST", "/api/v3/books/(\\d+)/like", call -> {
            int bookId = server.bookJson(Integer.parseInt(call.path.group(1)), null, false).get("id").getAsInt();
            synchronized (routes) {
                routes.mLikes.computeIfAbsent(id(call.requireUser()), k -> new LinkedHashSet<>()).add(bookId);
            }
            return obj("result", "ok");
        });
        server.route("POST", "/api/v3/info/(play_audio|play_page)", call -> {
            JsonObject event = call.json();
            event.addProperty("event", call.path.group(1));
            synchronized (routes) {
                routes.mEvents.computeIfAbsent(id(call.requireUser()), k -> new ArrayList<>()).add(event);
            }
            return obj("result", "ok");
        });
        server.route("GET", "/api/v3/books/ending_url", call -> routes.page("ending", "book_id=" + call.query.get("book_id")));
        server.route("GET", "/api/v3/books/my_history_url", call -> routes.page("history", null));
        server.route("GET", "/api/v3/books/hypnosis_url", call -> routes.page("hypnosis", "topic_id=" + call.query.get("topic_id")));
        server.route("GET", "/api/v3/info/comment_url", call -> routes.page("comment", null));
        server.route("GET", "/api/v3/pay/record_url", call -> routes.page("purchase_record", null));
        server.route("GET", "/api/v3/ads/banner", call -> obj("display", 1,
                "banner", server.baseUrl() + "/files/covers/101.png", "target", server.baseUrl() + "/web/ads.html"));
        server.route("GET", "/web/(\\w+)\\.html", call -> new StubServer.Body("text/html; charset=utf-8",
                ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + call.path.group(1)
                        + "</title><script>var playbook = {onReady: function () {}, onStarChange: function () {}};"
                        + "</script></head><body></body></html>\n").getBytes(StandardCharsets.UTF_8)));
    }

    /** The routes added to server, for a test to look at their state. */
    public static ListenRoutes of(StubServer server) {
        return INSTANCES.get(server);
    }

    /** The events user userId reported so far, in order. */
    public synchronized List<JsonObject> events(int userId) {
        return new ArrayList<>(mEvents.getOrDefault(userId, new ArrayList<>()));
    }

    public synchronized Set<Integer> likes(int userId) {
        return new LinkedHashSet<>(mLikes.getOrDefault(userId, new LinkedHashSet<>()));
    }

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return json;
    }

    private static int id(JsonObject user) {
        return user.get("id").getAsInt();
    }

    private Set<String> stars(JsonObject user) {
        return mStars.computeIfAbsent(id(user), k -> new LinkedHashSet<>());
    }

    private Object page(String name, String query) {
        return obj("url", mServer.baseUrl() + "/web/" + name + ".html" + (query != null ? "?" + query : ""));
    }

    /**
     * Books whose title or author contain q go to "books", the others whose tags contain it to
     * "tag_books"; case is ignored. with_pictures=1 serves picture books with their pictures.
     */
    private Object search(StubServer.Call call) {
        String q = call.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        JsonArray books = new JsonArray();
        JsonArray tagBooks = new JsonArray();
        for (JsonObject book : mServer.mBooks.values()) {
            String text = (book.get("title").getAsString() + "\n" + book.get("author").getAsString()).toLowerCase(Locale.ROOT);
            boolean byTag = false;
            for (JsonElement tag : book.getAsJsonArray("tags")) {
                byTag |= tag.getAsString().toLowerCase(Locale.ROOT).contains(q);
            }
            if (q.isEmpty() || !(text.contains(q) || byTag)) {
                continue;
            }
            JsonObject served = mServer.bookJson(book.get("id").getAsInt(), call.user, "1".equals(call.query.get("with_pictures")));
            (text.contains(q) ? books : tagBooks).add(served);
        }
        return obj("books", books, "tag_books", tagBooks);
    }

    /** One suggested keyword per distinct tag of the seed books. */
    private Object searchWords() {
        Set<String> tags = new LinkedHashSet<>();
        for (JsonObject book : mServer.mBooks.values()) {
            for (JsonElement tag : book.getAsJsonArray("tags")) {
                tags.add(tag.getAsString());
            }
        }
        JsonArray words = new JsonArray();
        for (String tag : tags) {
            words.add(obj("display", "#" + tag, "keyword", tag));
        }
        return obj("words", words);
    }

    private Object starredBooks(StubServer.Call call) {
        JsonArray books = new JsonArray();
        for (String key : stars(call.requireUser())) {
            String[] parts = key.split(":");
            books.add(mServer.bookJson(Integer.parseInt(parts[0]), call.user, "1".equals(parts[1])));
        }
        return obj("books", books);
    }

    /** Takes {"with_pictures": n}; starring twice or unstarring a book not starred is fine. */
    private Object star(StubServer.Call call) {
        int bookId = mServer.bookJson(Integer.parseInt(call.path.group(1)), null, false).get("id").getAsInt();
        JsonElement withPictures = call.json().get("with_pictures");
        String key = bookId + ":" + (withPictures != null ? withPictures.getAsInt() : 0);
        if (call.path.group(2) == null) {
            stars(call.requireUser()).add(key);
        } else {
            stars(call.requireUser()).remove(key);
        }
        return obj("result", "ok");
    }
}
