/*
 * One Gson instance, created when the class loads, is returned on every call; Gson keeps no
 * per-call state, so every caller and thread share it.
 */
package com.normeto.playbook.util;

import com.google.gson.Gson;

/**
 * The one Gson shared by the app. It keeps Gson's default field naming: model fields name their
 * JSON key with @SerializedName or are spelt like the key (e.g. "have_ending_page").
 */
public class GsonHelper {

    private static final Gson sGson = new Gson();

    public static Gson getGson() {
        return sGson;
    }
}
