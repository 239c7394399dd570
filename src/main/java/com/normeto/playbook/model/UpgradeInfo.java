/*
 * Gson fills both fields from the JSON; a missing "version_code" reads as 0 and a missing
 * "download_path" as null.
 */
package com.normeto.playbook.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the newest app release: its version code and the address of its package.
 */
public class UpgradeInfo {
    @SerializedName("version_code")
    private int versionCode;
    @SerializedName("download_path")
    private String downloadPath;

    public int getVersionCode() {
        return versionCode;
    }

    public String getDownloadPath() {
        return downloadPath;
    }
}
