/*
 * Gson model filled from the banner JSON; any field missing from the JSON stays 0 or null.
 */
package com.normeto.playbook.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the advertising banner: whether to show it (1 shows), its image and the page it
 * opens.
 */
public class AdsBanner {
    @SerializedName("display")
    private int display;
    @SerializedName("banner")
    private String banner;
    @SerializedName("target")
    private String target;

    public boolean isDisplay() {
        // Any positive value shows the banner, while 0, a negative value or a missing key hide it.
        return display > 0;
    }

    public String getBanner() {
        return banner;
    }

    public String getTarget() {
        return target;
    }
}
