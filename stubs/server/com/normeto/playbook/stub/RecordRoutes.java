// Part of the stub API server (stubs/server), the stand-in for the app's own server used by the start and the tests.
package com.normeto.playbook.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The recording endpoints: the music library, upload addresses for page and share audio (PUT to
 * /uploads/audios/KEY, then served as /files/uploads/audios/KEY), commit, music binding, share key,
 * contribution and the list of the user's published works; also the record
 * pages' addresses. A user has one work per book: committing again replaces its pages and keeps its
 * id. A commit publishes (releases) the work at once unless a test holds it back. The user's own
 * work is listed first among the audios of its book.
 */
public class RecordRoutes {

    /** The next so many audio PUTs are answered 500 (a test's switch). */
    public static volatile int sFailUploads;
    /** The next so many share audio (.mp3) PUTs are answered 500 (a test's switch). */
    public static volatile int sFailShareUploads;
    /** Works committed while this is set stay unreleased (a test's switch). */
    public static volatile boolean sHoldRelease;

    private final StubServer mServer;
    private final Map<String, JsonObject> mMusics = new LinkedHashMap<>();
    /** Audio id -> work. */
    private final Map<Integer, JsonObject> mAudios = new LinkedHashMap<>();
    private final Map<String, JsonObject> mWorks = new HashMap<>();
    private int mNextAudioId = 5001;

    private RecordRoutes(StubServer server) {
        mServer = server;
        music("bgm_rec", "森林.wav", "standard_bgm", "audio/bgm_rec.wav");
        music("intro_1", "开场铃.wav", "standard_intro_bgm", "audio/bgm_intro.wav");
        music("ending_1", "晚安.wav", "standard_ending_bgm", "audio/bgm_ending.wav");
    }

    static RecordRoutes add(StubServer server) {
        RecordRoutes routes = new RecordRoutes(server);
        server.route("GET", "/api/v3/bgm", routes::library);
        server.route("GET", "/api/v3/audios/(record_tip|contribution_agreement)_url",
                call -> StubServer.obj("url", server.baseUrl() + "/web/" + call.path.group(1) + ".html"));
        server.route("POST", "/api/v3/audios/request_upload", routes::requestUpload);
        server.route("PUT", "/uploads/(audios/.+)", routes::upload);
        server.route("POST", "/api/v3/audios/commit", routes::commit);
        server.route("GET", "/api/v3/audios/published", routes::published);
        server.route("POST", "/api/v3/audios/(\\d+)", routes::update);
        server.route("POST", "/api/v3/audios/(\\d+)/contribute", routes::contribute);
        return routes;
    }

    private void music(String key, String title, String kind, String path) {
        mMusics.put(key, StubServer.obj("file_key", key, "title", title, "url", mServer.fileUrl(path), "kind", kind));
    }

    private JsonObject musicJson(String key) {
        JsonObject music = mMusics.get(key);
        if (music == null) {
            throw new StubServer.StubError(400, "bgm_not_found", "no music " + key);
        }
        JsonObject copy = music.deepCopy();
        copy.remove("kind");
        return copy;
    }

    private Object library(StubServer.Call call) {
        call.requireUser();
        JsonObject answer = new JsonObject();
        for (String kind : new String[] {"standard_bgm", "standard_intro_bgm", "standard_ending_bgm", "custom_bgm"}) {
            JsonArray list = new JsonArray();
            for (JsonObject music : mMusics.values()) {
                if (music.get("kind").getAsString().equals(kind)) {
                    list.add(musicJson(music.get("file_key").getAsString()));
                }
            }
            answer.add(kind, list);
        }
        return answer;
    }

    private Object requestUpload(StubServer.Call call) {
        call.requireUser();
        JsonArray urls = new JsonArray();
        for (String key : call.json().get("file_keys").getAsString().split(",")) {
            urls.add(mServer.baseUrl() + "/uploads/audios/" + key);
        }
        return StubServer.obj("urls", urls);
    }

    private Object upload(StubServer.Call call) {
        if (sFailUploads > 0) {
            sFailUploads--;
            throw new StubServer.StubError(500, "upload_failed", "upload refused");
        }
        if (sFailShareUploads > 0 && call.path.group(1).endsWith(".mp3")) {
            sFailShareUploads--;
            throw new StubServer.StubError(500, "upload_failed", "upload refused");
        }
        mServer.mUploads.put("uploads/" + call.path.group(1), call.body);
        return StubServer.obj("result", "ok");
    }

    private void requireUploaded(String key) {
        if (!mServer.mUploads.containsKey("uploads/audios/" + key)) {
            throw new StubServer.StubError(400, "file_not_uploaded", key);
        }
    }

    /**
     * Takes book_id, file_keys (uploaded), have_intro_page, have_ending_page, duration and
     * publish_level; answers the audio_id.
     */
    private Object commit(StubServer.Call call) {
        JsonObject user = call.requireUser();
        JsonObject info = call.json();
        int bookId = info.get("book_id").getAsInt();
        mServer.seedBook(bookId);
        for (JsonElement key : info.getAsJsonArray("file_keys")) {
            requireUploaded(key.getAsString());
        }
        int now = (int) (System.currentTimeMillis() / 1000);
        JsonObject work = mWorks.get(user.get("id").getAsInt() + ":" + bookId);
        if (work == null) {
            work = StubServer.obj("id", mNextAudioId++, "user_id", user.get("id").getAsInt(), "book_id", bookId,
                    "bgm", new JsonArray(), "play_num", 0, "created_at", now);
            mWorks.put(user.get("id").getAsInt() + ":" + bookId, work);
            mAudios.put(work.get("id").getAsInt(), work);
        }
        for (String key : new String[] {"file_keys", "have_intro_page", "have_ending_page", "duration", "publish_level"}) {
            work.add(key, info.get(key));
        }
        work.addProperty("release", sHoldRelease ? 0 : 1);
        work.addProperty("modified_at", now);
        return StubServer.obj("audio_id", work.get("id").getAsInt());
    }

    private JsonObject work(StubServer.Call call) {
        JsonObject work = mAudios.get(Integer.parseInt(call.path.group(1)));
        if (work == null || work.get("user_id").getAsInt() != call.requireUser().get("id").getAsInt()) {
            throw new StubServer.StubError(404, "audio_not_found", call.path.group(1));
        }
        return work;
    }

    /**
     * Binds music (bgm: [{file_key, range}], intro_bgm and ending_bgm: a key or "") and/or sets
     * share_file_key (an uploaded file).
     */
    private Object update(StubServer.Call call) {
        JsonObject work = work(call);
        JsonObject changes = call.json();
        if (changes.has("bgm")) {
            JsonArray bgm = new JsonArray();
            for (JsonElement element : changes.getAsJsonArray("bgm")) {
                JsonObject music = musicJson(element.getAsJsonObject().get("file_key").getAsString());
                music.add("range", element.getAsJsonObject().get("range"));
                bgm.add(music);
            }
            work.add("bgm", bgm);
        }
        for (String key : new String[] {"intro_bgm", "ending_bgm"}) {
            if (changes.has(key)) {
                String musicKey = changes.get(key).getAsString();
                work.add(key, musicKey.isEmpty() ? null : musicJson(musicKey));
            }
        }
        if (changes.has("share_file_key")) {
            requireUploaded(changes.get("share_file_key").getAsString());
            work.add("share_file_key", changes.get("share_file_key"));
        }
        return StubServer.obj("result", "ok");
    }

    /** Marks the work contributed, with the user's QQ number when there is one. */
    private Object contribute(StubServer.Call call) {
        JsonObject user = call.requireUser();
        work(call).add("contributed", user.has("qq") ? user.get("qq") : new JsonPrimitive(""));
        return StubServer.obj("result", "ok");
    }

    /**
     * The work with its page URLs; text pages it has no audio for (the book has more pages than
     * were recorded) get the key "placeholder".
     */
    private JsonObject withUrls(JsonObject work) {
        JsonObject out = work.deepCopy();
        JsonArray keys = work.getAsJsonArray("file_keys");
        int ending = work.get("have_ending_page").getAsInt();
        int pages = mServer.seedBook(work.get("book_id").getAsInt()).getAsJsonArray("text").size()
                + work.get("have_intro_page").getAsInt() + ending;
        JsonArray padded = new JsonArray();
        for (int i = 0; i < pages; i++) {
            padded.add(i >= pages - ending ? keys.get(keys.size() - (pages - i))
                    : i < keys.size() - ending ? keys.get(i) : new JsonPrimitive("placeholder"));
        }
        JsonArray urls = new JsonArray();
        for (JsonElement key : padded) {
            urls.add(mServer.fileUrl("uploads/audios/" + key.getAsString()));
        }
        out.add("file_keys", padded);
        out.add("urls", urls);
        return out;
    }

    private Object published(StubServer.Call call) {
        int userId = call.requireUser().get("id").getAsInt();
        JsonArray audios = new JsonArray();
        for (JsonObject work : mAudios.values()) {
            if (work.get("user_id").getAsInt() == userId) {
                JsonObject audio = withUrls(work);
                JsonObject seed = mServer.seedBook(work.get("book_id").getAsInt());
                audio.add("book", StubServer.obj("id", seed.get("id"), "title", seed.get("title"),
                        "cover", mServer.fileUrl(seed.get("cover").getAsString()), "author", seed.get("author"),
                        "text", seed.get("text")));
                audios.add(audio);
            }
        }
        return StubServer.obj("audios", audios);
    }

    /**
     * Puts the user's own work for the book first among the book's audios, as a recorded audio
     * (type 1) with its share address once its share audio is set.
     */
    void addOwnAudio(int bookId, JsonObject user, JsonObject book) {
        JsonObject work = user == null ? null : mWorks.get(user.get("id").getAsInt() + ":" + bookId);
        if (work == null) {
            return;
        }
        JsonObject audio = withUrls(work);
        audio.addProperty("type", 1);
        audio.addProperty("anchor_id", String.valueOf(user.get("id").getAsInt()));
        audio.add("anchor", user.get("nickname"));
        if (work.has("share_file_key")) {
            audio.addProperty("share_url", mServer.fileUrl("uploads/audios/" + work.get("share_file_key").getAsString()));
        }
        JsonArray audios = new JsonArray();
        audios.add(audio);
        if (book.has("audios")) {
            audios.addAll(book.getAsJsonArray("audios"));
        }
        book.add("audios", audios);
    }
}
