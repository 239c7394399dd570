/*
 * Wraps the background-music endpoints: one fetches the user's music list with Gson, and the other
 * posts a record book's chosen tracks to its audio entry. The post body is a map with keys bgm,
 * intro_bgm and ending_bgm.
 */
package com.normeto.playbook.api;

import com.google.gson.Gson;
import com.normeto.playbook.model.BackgroundMusic;
import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.GsonHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackgroundMusicApi {

    public static BackgroundMusic.BackgroundMusics getUserBackgroundMusics(UserInfo userInfo) throws Exception {
        String api = "/api/v3/bgm";
        String json = UserInfoApi.requestGet(userInfo, api);
        // Stays null when the GET response is null.
        BackgroundMusic.BackgroundMusics musics = null;
        if (json != null) {
            Gson gson = GsonHelper.getGson();
            musics = gson.fromJson(json, BackgroundMusic.BackgroundMusics.class);
        }
        return musics;
    }

    /**
     * 绑定背景音乐API
     * 返回值为true说明操作成功
     */
    public static boolean bindBackgroundMusics(UserInfo userInfo, RecordBook recordBook) throws Exception {
        int audioId = recordBook.getAudioId();
        List<BackgroundMusic> backgroundMusics = recordBook.getBgMusics();
        String api = String.format("/api/v3/audios/%d", audioId);
        // Sends fresh copies holding only the file key and range, skipping null entries and
        // entries whose isExist is false.
        List<BackgroundMusic> bgms = new ArrayList<>();
        if (backgroundMusics != null) {
            for (BackgroundMusic backgroundMusic : backgroundMusics) {
                if (backgroundMusic != null && backgroundMusic.isExist()) {
                    BackgroundMusic bgm = new BackgroundMusic();
                    bgm.setFileKey(backgroundMusic.getFileKey());
                    int[] range = backgroundMusic.getRange();
                    if (range != null) {
                        bgm.setRange(range);
                    } else {
                        // A track without a range is sent as {0, -1}.
                        bgm.setRange(new int[] {0, -1});
                    }
                    bgms.add(bgm);
                }
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("bgm", bgms);
        // Uses an empty string when the book has no intro music; ending music below is handled the
        // same way.
        map.put("intro_bgm", recordBook.hasIntroBgm()? recordBook.getIntroBgm().getFileKey() : "");
        map.put("ending_bgm", recordBook.hasEndBgm()? recordBook.getEndBgm().getFileKey() : "");
        String bgmStr = GsonHelper.getGson().toJson(map);
        String result = UserInfoApi.requestPost(userInfo, api, bgmStr);
        return UserInfoApi.isResultOk(result);
    }
}
