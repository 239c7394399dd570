/*
 * Gson fills both fields from the JSON; a missing "height" leaves 0 and a missing "url" leaves
 * null.
 */
package com.normeto.playbook.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the recommendation page: its address and the dialog height in dp.
 */
public class RecommendInfo {
    @SerializedName("url")
    private String url;
    @SerializedName("height")
    private int height;

    public String getUrl() {
        return url;
    }

    public int getHeight() {
        return height;
    }
}
