/*
 * Describes one background music track as Gson maps it, together with local file paths used to
 * find a downloaded copy on the device. It is a Parcelable: the key, url, title, range and both
 * local paths go into the parcel, while comeFrom and isSelected do not. Equality and hashing rest
 * on the file key, falling back to the url when there is no key. BackgroundMusics groups the four
 * kinds of tracks that a single response can list.
 */
package com.normeto.playbook.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.List;

public class BackgroundMusic implements Parcelable {

    @SerializedName("file_key")
    private String fileKey;
    @SerializedName("url")
    private String url;
    @SerializedName("title")
    private String title;
    /**
     * Filled by Gson from the "range" key and parceled as an int array; a null array comes back as
     * null.
     */
    @SerializedName("range")
    private int[] range;
    private String localPath;
    private String localCachePath;
    /**
     * Marked transient, so Gson skips these two fields, and writeToParcel leaves them out, so a
     * parceled copy has a null source and is not selected.
     */
    transient private String comeFrom;
    transient private boolean isSelected;

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int[] getRange() {
        return range;
    }

    public void setRange(int[] range) {
        this.range = range;
    }

    /**
     * Returns null unless both paths are set; otherwise it returns the main path if that file
     * exists, then the cache path if that exists, and falls back to the main path when neither
     * exists, so a non-null result does not prove there is a file.
     */
    public String getLocalExistPath() {
        if (localPath == null || localCachePath == null) {
            return null;
        }
        return new File(localPath).exists() ? localPath : new File(localCachePath).exists() ? localCachePath : localPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalCachePath() {
        return localCachePath;
    }

    public void setLocalCachePath(String localCachePath) {
        this.localCachePath = localCachePath;
    }

    public String getComeFrom() {
        return comeFrom;
    }

    public void setComeFrom(String comeFrom) {
        this.comeFrom = comeFrom;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Counts a track as usable only when both the file key and the url are non-empty; a null value
     * and an empty string both fail the check.
     */
    public boolean isExist() {
        return !TextUtils.isEmpty(fileKey) && !TextUtils.isEmpty(url);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackgroundMusic that = (BackgroundMusic) o;

        // With a file key present, only the key decides equality
        if (fileKey != null) return fileKey.equals(that.fileKey);
        if (that.fileKey != null) return false;
        return url != null ? url.equals(that.url) : that.url == null;

    }

    @Override
    public int hashCode() {
        // As in equals: a file key alone decides, and the url only without one.
        if (fileKey != null) return fileKey.hashCode();
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.fileKey);
        dest.writeString(this.url);
        dest.writeString(this.title);
        dest.writeIntArray(this.range);
        dest.writeString(this.localPath);
        dest.writeString(this.localCachePath);
    }

    public BackgroundMusic() {
    }

    /**
     * Reads the six values in the same order writeToParcel writes them.
     */
    protected BackgroundMusic(Parcel in) {
        this.fileKey = in.readString();
        this.url = in.readString();
        this.title = in.readString();
        this.range = in.createIntArray();
        this.localPath = in.readString();
        this.localCachePath = in.readString();
    }

    public static final Creator<BackgroundMusic> CREATOR = new Creator<BackgroundMusic>() {
        @Override
        public BackgroundMusic createFromParcel(Parcel source) {
            return new BackgroundMusic(source);
        }

        @Override
        public BackgroundMusic[] newArray(int size) {
            return new BackgroundMusic[size];
        }
    };

    /**
     * Maps one response holding four track lists; any key missing from the JSON leaves its list
     * null.
     */
    public static class BackgroundMusics {
        @SerializedName("standard_bgm")
        public List<BackgroundMusic> standardBgM;
        @SerializedName("standard_intro_bgm")
        public List<BackgroundMusic> introBgm;
        @SerializedName("standard_ending_bgm")
        public List<BackgroundMusic> endingBgm;
        @SerializedName("custom_bgm")
        public List<BackgroundMusic> customBgm;
    }
}
