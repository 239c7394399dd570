// The stub API server: a stand-in for the app's own server and file hosts, used by the start and the tests.
package com.normeto.playbook.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the app's API server and its file hosts (covers, page pictures, audio, uploads).
 * It listens on 127.0.0.1 only, keeps all state in memory and is seeded from books.json of the
 * stubs/data folder, read from the class path under "stubdata/" or else from the folder named by
 * the System property "playbook.stub.data" (default "stubs/data"). Files are served from the same
 * server under /files/, so every URL in its answers points at itself. Page pictures are served as
 * AES/ECB/PKCS5Padding ciphertext under their book's 16-char page key, and a book's picture info
 * carries that page key encrypted the same way under the user's secret key, Base64 encoded.
 * <p>
 * A request is made for a user when it carries X-User-Id, X-Timestamp and X-Signature, the hex
 * HMAC-SHA256 of "id:timestamp" under the user's secret key. An unknown user or a wrong signature
 * is answered 403, and so is an endpoint that needs a user when none is given. Errors are
 * {"result": ..., "message": ...} with their status; success without data is {"result": "ok"}.
 * <p>
 * Use: {@code StubServer server = StubServer.start(0); server.baseUrl(); server.stop();}
 */
public class StubServer {

    /**
     * Answers one call with a JSON tree or map, or a {@link Body}; a {@link StubError} gives an
     * error status.
     */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    public static class Body {
        final String mType;
        final byte[] mBytes;

        public Body(String type, byte[] bytes) {
            mType = type;
            mBytes = bytes;
        }
    }

    public static class StubError extends RuntimeException {
        final int mStatus;
        final String mResult;

        public StubError(int status, String result, String message) {
            super(message);
            mStatus = status;
            mResult = result;
        }
    }

    /**
     * One request: the path match (groups of the route pattern), decoded query, body and user.
     */
    public static class Call {
        public final HttpExchange exchange;
        public final Matcher path;
        public final Map<String, String> query = new HashMap<>();
        public final byte[] body;
        public final JsonObject user;

        Call(HttpExchange exchange, Matcher path, JsonObject user) throws IOException {
            this.exchange = exchange;
            this.path = path;
            this.user = user;
            body = readAll(exchange.getRequestBody());
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }

        public int intParam(String name, int defaultValue) {
            return query.containsKey(name) ? Integer.parseInt(query.get(name)) : defaultValue;
        }

        /**
         * The body as a JSON object; an empty body gives an empty object.
         */
        public JsonObject json() {
            return body.length == 0 ? new JsonObject()
                    : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        public JsonObject requireUser() {
            if (user == null) {
                throw new StubError(403, "forbidden", "no user");
            }
            return user;
        }
    }

    private static class Route {
        final String mMethod;
        final Pattern mPattern;
        final Handler mHandler;

        Route(String method, String pathRegex, Handler handler) {
            mMethod = method;
            mPattern = Pattern.compile(pathRegex);
            mHandler = handler;
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Keys whose string values in books.json are paths under stubs/data, served as /files/ URLs. */
    private static final List<String> URL_KEYS = Arrays.asList("cover", "url", "urls", "headimgurl");

    private final HttpServer mServer;
    private final List<Route> mRoutes = new ArrayList<>();
    final Map<Integer, JsonObject> mBooks = new LinkedHashMap<>();
    private final List<Integer> mRecommended = new ArrayList<>();
    /** Page picture path -> page key of its book. */
    private final Map<String, String> mPageKeys = new HashMap<>();
    final Map<Integer, JsonObject> mUsers = new HashMap<>();
    private final Map<String, JsonObject> mDeviceUsers = new HashMap<>();
    /** User id -> bookshelf, book id -> the book's extra as last posted, in the order added. */
    private final Map<Integer, Map<Integer, JsonObject>> mShelves = new HashMap<>();
    /** User id -> temporary shelf (books added with tmp=1), as mShelves. */
    private final Map<Integer, Map<Integer, JsonObject>> mTmpShelves = new HashMap<>();
    /** Uploaded files by path, e.g. "uploads/headimg/KEY". */
    final Map<String, byte[]> mUploads = new HashMap<>();
    /** User id -> book id -> time (ms) until which the user reads past the trial pages (bought, rented, exchanged). */
    final Map<Integer, Map<Integer, Long>> mUnlocked = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private RecordRoutes mRecords;
    private int mNextUserId = 1001;
    /** Bindings, device sessions and SMS codes of the accounts. */
    public AccountRoutes account;

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }

    /**
     * Starts a seeded server on port, or on any free port for 0.
     */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.mServer.start();
        return server;
    }

    private StubServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", this::dispatch);
        seed();
        addRoutes();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Adds an endpoint; the first route whose method matches and whose pattern matches the whole
     * path answers.
     */
    public void route(String method, String pathRegex, Handler handler) {
        mRoutes.add(new Route(method, pathRegex, handler));
    }

    private void addRoutes() {
        // users
        route("POST", "/api/v3/users/anonymous", this::anonymousUser);
        route("GET", "/api/v3/users/me", call -> {
            JsonObject user = userJson(call.requireUser());
            String session = call.exchange.getRequestHeaders().getFirst("X-Session-Id");
            if (session != null) {
                user.addProperty("session_id", session);
            }
            return user;
        });
        route("POST", "/api/v3/users/me", this::updateUser);
        // books
        route("GET", "/api/v3/books/bookshelf", this::getBookshelf);
        route("PUT", "/api/v3/books/bookshelf", this::addToBookshelf);
        route("DELETE", "/api/v3/books/bookshelf", this::removeFromBookshelf);
        route("POST", "/api/v3/books/(\\d+)/extra", this::updateExtra);
        route("GET", "/api/v3/books/recommended", this::getRecommended);
        route("GET", "/api/v3/books/library_url", call -> obj("url", baseUrl() + "/web/library.html"
                + (call.query.containsKey("user_id") ? "?user_id=" + call.query.get("user_id") : "")));
        route("GET", "/api/v3/books/(\\d+)", call -> bookJson(Integer.parseInt(call.path.group(1)), call.user,
                "1".equals(call.query.get("with_pictures"))));
        // pages and files
        route("GET", "/web/library.html", this::libraryPage);
        route("GET", "/files/(.+)", this::getFile);
        route("PUT", "/files/(uploads/.+)", call -> {
            mUploads.put(call.path.group(1), call.body);
            return obj("result", "ok");
        });
        account = AccountRoutes.add(this);
        StoreRoutes.add(this);
        ScanRoutes.add(this);
        PurchaseRoutes.add(this);
        StartRoutes.add(this);
        ListenRoutes.add(this);
        mRecords = RecordRoutes.add(this);
    }

    private void seed() throws IOException {
        JsonObject data = JsonParser.parseString(new String(readData("books.json"), StandardCharsets.UTF_8))
                .getAsJsonObject();
        for (JsonElement id : data.getAsJsonArray("recommended")) {
            mRecommended.add(id.getAsInt());
        }
        for (JsonElement element : data.getAsJsonArray("books")) {
            JsonObject book = element.getAsJsonObject();
            mBooks.put(book.get("id").getAsInt(), book);
            JsonObject pictures = book.getAsJsonObject("pictures");
            if (pictures != null) {
                for (JsonElement url : pictures.getAsJsonArray("urls")) {
                    mPageKeys.put(url.getAsString(), pictures.get("page_key").getAsString());
                }
            }
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            for (Route route : mRoutes) {
                Matcher matcher = route.mPattern.matcher(path);
                if (route.mMethod.equals(exchange.getRequestMethod()) && matcher.matches()) {
                    reply(exchange, 200, route.mHandler.handle(new Call(exchange, matcher, userOf(exchange))));
                    return;
                }
            }
            throw new StubError(404, "not_found", path);
        } catch (StubError e) {
            reply(exchange, e.mStatus, obj("result", e.mResult, "message", e.getMessage()));
        } catch (Exception e) {
            reply(exchange, 500, obj("result", "error", "message", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void reply(HttpExchange exchange, int status, Object answer) throws IOException {
        Body body = answer instanceof Body ? (Body) answer
                : new Body("application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Content-Type", body.mType);
        exchange.sendResponseHeaders(status, body.mBytes.length > 0 ? body.mBytes.length : -1);
        exchange.getResponseBody().write(body.mBytes);
    }

    private JsonObject userOf(HttpExchange exchange) throws Exception {
        Headers headers = exchange.getRequestHeaders();
        String id = headers.getFirst("X-User-Id");
        if (id == null) {
            return null;
        }
        JsonObject user = mUsers.get(Integer.valueOf(id));
        if (user == null || !hmacHex(user.get("secret_key").getAsString(), id + ":" + headers.getFirst("X-Timestamp"))
                .equals(headers.getFirst("X-Signature"))) {
            throw new StubError(403, "forbidden", "unknown user or bad signature");
        }
        return user;
    }

    // ---- users

    /**
     * Returns the device's anonymous user, created on its first call and again once the last one
     * got an account (type other than "anonymous").
     */
    private Object anonymousUser(Call call) {
        JsonElement deviceId = call.json().get("device_id");
        String device = deviceId != null && !deviceId.isJsonNull() ? deviceId.getAsString() : null;
        JsonObject user = mDeviceUsers.get(device);
        if (user == null || !"anonymous".equals(user.get("type").getAsString())) {
            user = addUser(new JsonObject());
            mDeviceUsers.put(device, user);
        }
        return userJson(user);
    }

    /**
     * Adds a user with the given fields over the defaults; an "id" of its own is kept.
     */
    JsonObject addUser(JsonObject fields) {
        int id = fields.has("id") ? fields.get("id").getAsInt() : mNextUserId++;
        int now = (int) (System.currentTimeMillis() / 1000);
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("user_id", id);
        user.addProperty("nickname", "读者" + id);
        user.addProperty("type", "anonymous");
        user.addProperty("secret_key", randomKey(16));
        user.addProperty("session_id", UUID.randomUUID().toString());
        user.addProperty("created_at", now);
        user.addProperty("last_login_at", now);
        user.addProperty("remain_days", 30);
        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            user.add(entry.getKey(), entry.getValue());
        }
        mUsers.put(id, user);
        return user;
    }

    JsonObject user(int id) {
        return mUsers.get(id);
    }

    Collection<JsonObject> users() {
        return mUsers.values();
    }

    JsonObject userJson(JsonObject user) {
        JsonObject out = user.deepCopy();
        out.addProperty("book_num", shelf(user).size());
        return out;
    }

    /**
     * Takes nickname, qq, age_type and headimg_key (the key of an upload under uploads/headimg/).
     */
    private Object updateUser(Call call) {
        JsonObject user = call.requireUser();
        JsonObject changes = call.json();
        for (String key : new String[] {"nickname", "qq", "age_type"}) {
            if (changes.has(key)) {
                user.add(key, changes.get(key));
            }
        }
        if (changes.has("headimg_key")) {
            user.addProperty("headimgurl", fileUrl("uploads/headimg/" + changes.get("headimg_key").getAsString()));
        }
        return obj("result", "ok");
    }

    // ---- books

    private Map<Integer, JsonObject> shelf(JsonObject user) {
        return mShelves.computeIfAbsent(user.get("id").getAsInt(), id -> new LinkedHashMap<>());
    }

    /**
     * Pages are counted from 1. Each book carries its "extra".
     */
    private Object getBookshelf(Call call) {
        Map<Integer, JsonObject> shelf = shelf(call.requireUser());
        List<Integer> ids = new ArrayList<>(shelf.keySet());
        int size = call.intParam("size", 20);
        JsonArray books = new JsonArray();
        for (int i = (call.intParam("page", 1) - 1) * size; i >= 0 && i < ids.size() && books.size() < size; i++) {
            JsonObject book = bookJson(ids.get(i), call.user, true);
            book.add("extra", shelf.get(ids.get(i)));
            books.add(book);
        }
        return obj("books", books);
    }

    /**
     * tmp=1 adds to the temporary shelf; already_in_bookshelf is 1 when none of the books was new there.
     */
    private Object addToBookshelf(Call call) {
        Map<Integer, JsonObject> shelf = "1".equals(call.query.get("tmp"))
                ? mTmpShelves.computeIfAbsent(call.requireUser().get("id").getAsInt(), id -> new LinkedHashMap<>())
                : shelf(call.requireUser());
        boolean added = false;
        for (String id : call.query.get("bookids").split(",")) {
            added |= shelf.putIfAbsent(seedBook(Integer.parseInt(id)).get("id").getAsInt(), new JsonObject()) == null;
        }
        return obj("result", "ok", "already_in_bookshelf", added ? 0 : 1);
    }

    private Object removeFromBookshelf(Call call) {
        Map<Integer, JsonObject> shelf = shelf(call.requireUser());
        for (String id : call.query.get("bookids").split(",")) {
            shelf.remove(Integer.parseInt(id));
        }
        return obj("result", "ok");
    }

    private Object updateExtra(Call call) {
        Map<Integer, JsonObject> shelf = shelf(call.requireUser());
        int id = Integer.parseInt(call.path.group(1));
        if (!shelf.containsKey(id)) {
            throw new StubError(404, "not_on_bookshelf", "book " + id + " is not on the bookshelf");
        }
        shelf.put(id, call.json());
        return obj("result", "ok");
    }

    /**
     * The seed's recommended books, leaving out book_id when given.
     */
    private Object getRecommended(Call call) {
        JsonArray books = new JsonArray();
        for (int id : mRecommended) {
            if (id != call.intParam("book_id", 0)) {
                books.add(bookJson(id, call.user, true));
            }
        }
        return obj("books", books);
    }

    JsonObject seedBook(int id) {
        JsonObject seed = mBooks.get(id);
        if (seed == null) {
            throw new StubError(404, "book_not_found", "no book " + id);
        }
        return seed;
    }

    /**
     * The book as served: paths become /files/ URLs, and for withPictures the picture info gets
     * book_id, file_keys and, for a user, the page key encrypted under the user's secret key and
     * trial 0 while the user may read the whole book (mUnlocked).
     */
    JsonObject bookJson(int id, JsonObject user, boolean withPictures) {
        JsonObject seed = seedBook(id);
        JsonObject book = withUrls(seed, false).getAsJsonObject();
        JsonObject pictures = (JsonObject) book.remove("pictures");
        book.addProperty("with_pictures", 0);
        if (pictures != null && withPictures) {
            String pageKey = pictures.remove("page_key").getAsString();
            JsonArray fileKeys = new JsonArray();
            for (JsonElement path : seed.getAsJsonObject("pictures").getAsJsonArray("urls")) {
                String name = path.getAsString();
                fileKeys.add(name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.')));
            }
            pictures.addProperty("book_id", id);
            pictures.add("file_keys", fileKeys);
            if (user != null) {
                byte[] key = aes(user.get("secret_key").getAsString(), pageKey.getBytes(StandardCharsets.UTF_8));
                pictures.addProperty("secret_key", Base64.getEncoder().encodeToString(key));
                Long until = mUnlocked.computeIfAbsent(user.get("id").getAsInt(), u -> new HashMap<>()).get(id);
                if (until != null && until > System.currentTimeMillis()) {
                    pictures.addProperty("trial", 0);
                }
            }
            book.add("pictures", pictures);
            book.addProperty("with_pictures", 1);
        }
        mRecords.addOwnAudio(id, user, book);
        return book;
    }

    /**
     * A deep copy in which the strings under URL_KEYS are turned into /files/ URLs.
     */
    private JsonElement withUrls(JsonElement element, boolean isUrl) {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                copy.add(entry.getKey(), withUrls(entry.getValue(), URL_KEYS.contains(entry.getKey())));
            }
            return copy;
        } else if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                copy.add(withUrls(item, isUrl));
            }
            return copy;
        }
        return isUrl && element.isJsonPrimitive() ? new JsonPrimitive(fileUrl(element.getAsString())) : element;
    }

    // ---- pages and files

    /**
     * The library page: one link per book (id "book-ID") calling the app's _playbook bridge.
     */
    private Object libraryPage(Call call) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>书城</title>"
                + "<script>var playbook = {onReady: function () {}};</script></head><body><ul>\n");
        for (JsonObject book : mBooks.values()) {
            int id = book.get("id").getAsInt();
            String open = book.has("pictures") ? "_playbook.openPictureBook('{&quot;book_id&quot;:" + id + "}')"
                    : "_playbook.openBook(" + id + ")";
            html.append("<li><a id=\"book-").append(id).append("\" href=\"#\" onclick=\"").append(open)
                    .append("; return false;\"><img src=\"").append(fileUrl(book.get("cover").getAsString()))
                    .append("\">").append(book.get("title").getAsString()).append("</a></li>\n");
        }
        html.append("</ul></body></html>\n");
        return new Body("text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Serves an upload or a seed file; page pictures go out encrypted under their page key.
     */
    private Object getFile(Call call) throws IOException {
        String path = call.path.group(1);
        byte[] bytes = mUploads.containsKey(path) ? mUploads.get(path) : path.contains("..") ? null : readData(path);
        if (bytes == null) {
            throw new StubError(404, "not_found", path);
        }
        String pageKey = mPageKeys.get(path);
        if (pageKey != null) {
            return new Body("application/octet-stream", aes(pageKey, bytes));
        }
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".wav") ? "audio/wav"
                : path.endsWith(".json") ? "application/json" : "application/octet-stream";
        return new Body(type, bytes);
    }

    String fileUrl(String path) {
        return baseUrl() + "/files/" + path;
    }

    // ---- helpers

    static JsonObject obj(Object... keysAndValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return json;
    }

    /**
     * A file of the seed data, or null when there is none.
     */
    static byte[] readData(String path) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/stubdata/" + path);
        if (in == null) {
            File file = new File(System.getProperty("playbook.stub.data", "stubs/data"), path);
            if (!file.isFile()) {
                return null;
            }
            in = new FileInputStream(file);
        }
        try (InputStream input = in) {
            return readAll(input);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * AES/ECB/PKCS5Padding encryption with the UTF-8 bytes of a 16-char key.
     */
    private static byte[] aes(String key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hmacHex(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private String randomKey(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < length; i++) {
            key.append(chars.charAt(mRandom.nextInt(chars.length())));
        }
        return key.toString();
    }
}
