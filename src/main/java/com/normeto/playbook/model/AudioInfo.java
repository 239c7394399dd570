/*
 * Describes one audio recording of a book, filled by Gson from the keys named in each
 * SerializedName annotation. It can be passed between Android components as a Parcelable, and
 * sorts by publish level through compareTo. The two locate lists record files on the device and
 * have no annotation, so Gson maps them under their field names.
 */
package com.normeto.playbook.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AudioInfo implements Comparable<AudioInfo>, Parcelable {

    /**
     * Values stored in type; the field has no annotation, so Gson reads it under the key "type"
     * and it starts as TYPE_SEGMENT.
     */
    public static final int TYPE_SEGMENT = 0;
    public static final int TYPE_RECORD = 1;

    /**
     * Values stored in level; compareTo orders them numerically, so private sorts before VIP,
     * which sorts before public.
     */
    public static final int LEVEL_PRIVATE = 0;
    public static final int LEVEL_VIP = 1;
    public static final int LEVEL_PUBLIC = 2;
    @SerializedName("id")
    private int id;
    @SerializedName("anchor_id")
    private String anchorId;
    @SerializedName("bookstore_id")
    private int bookStoreId;
    @SerializedName("anchor")
    private String anchor;
    private int type = TYPE_SEGMENT;
    @SerializedName("publish_level")
    private int level = LEVEL_PUBLIC;
    /**
     * Treated as a flag by hasIntro, where any value above zero counts as having an intro page;
     * ending works the same way through hasEnding.
     */
    @SerializedName("have_intro_page")
    private int intro;
    @SerializedName("have_ending_page")
    private int ending;
    @SerializedName("urls")
    private List<String> urls;
    @SerializedName("bgm")
    private List<BackgroundMusic> musics;
    @SerializedName("headimgurl")
    private String headImgUrl;
    @SerializedName("share_file_key")
    private String shareFileKey;
    @SerializedName("share_url")
    private String shareUrl;
    @SerializedName("intro_bgm")
    private BackgroundMusic introBgm;
    @SerializedName("ending_bgm")
    private BackgroundMusic endingBgm;
    private List<String> locateFiles;
    private List<String> locateCacheFiles;

    public AudioInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field on
     * one side without the other shifts every later value.
     */
    protected AudioInfo(Parcel in) {
        this.anchorId = in.readString();
        this.bookStoreId = in.readInt();
        this.anchor = in.readString();
        this.type = in.readInt();
        this.level = in.readInt();
        this.intro = in.readInt();
        this.ending = in.readInt();
        this.urls = in.createStringArrayList();
        this.musics = in.createTypedArrayList(BackgroundMusic.CREATOR);
        this.headImgUrl = in.readString();
        this.shareFileKey = in.readString();
        this.shareUrl = in.readString();
        // writeParcelable stores a null marker for a missing intro or ending music, so these reads
        // can return null.
        this.introBgm = in.readParcelable(BackgroundMusic.class.getClassLoader());
        this.endingBgm = in.readParcelable(BackgroundMusic.class.getClassLoader());
        this.locateFiles = in.createStringArrayList();
        this.locateCacheFiles = in.createStringArrayList();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getIntro() {
        return intro;
    }

    /**
     * True for any positive value, so 1 and 2 both count and 0 or a negative value does not.
     */
    public boolean hasIntro() {
        return this.intro > 0;
    }

    public void setIntro(int intro) {
        this.intro = intro;
    }

    public int getEnding() {
        return ending;
    }

    public boolean hasEnding() {
        return this.ending > 0;
    }

    public void setEnding(int ending) {
        this.ending = ending;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public List<String> getLocateFiles() {
        return locateFiles;
    }

    public void setLocateFiles(List<String> locateFiles) {
        this.locateFiles = locateFiles;
    }

    public String getAnchorId() {
        return anchorId;
    }

    public void setAnchorId(String anchorId) {
        this.anchorId = anchorId;
    }

    public int getBookStoreId() {
        return bookStoreId;
    }

    public void setBookStoreId(int bookStoreId) {
        this.bookStoreId = bookStoreId;
    }

    public List<BackgroundMusic> getMusics() {
        return musics;
    }

    /**
     * Returns the first entry of the music list, or null when the list is missing or empty, so
     * callers need not check size themselves.
     */
    public BackgroundMusic getBgMusic() {
        return musics == null || musics.isEmpty() ? null : musics.get(0);
    }

    public void setMusics(List<BackgroundMusic> musics) {
        this.musics = musics;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public String getShareFileKey() {
        return shareFileKey;
    }

    public void setShareFileKey(String shareFileKey) {
        this.shareFileKey = shareFileKey;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public BackgroundMusic getIntroBgm() {
        return introBgm;
    }

    public void setIntroBgm(BackgroundMusic introBgm) {
        this.introBgm = introBgm;
    }

    public BackgroundMusic getEndingBgm() {
        return endingBgm;
    }

    public void setEndingBgm(BackgroundMusic endingBgm) {
        this.endingBgm = endingBgm;
    }

    public List<String> getLocateCacheFiles() {
        return locateCacheFiles;
    }

    public void setLocateCacheFiles(List<String> locateCacheFiles) {
        this.locateCacheFiles = locateCacheFiles;
    }

    /**
     * Returns the difference of the two levels, which gives an ascending order; for example VIP
     * (1) against public (2) gives -1, so VIP sorts first.
     */
    @Override
    public int compareTo(AudioInfo another) {
        return this.level - another.getLevel();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.anchorId);
        dest.writeInt(this.bookStoreId);
        dest.writeString(this.anchor);
        dest.writeInt(this.type);
        dest.writeInt(this.level);
        dest.writeInt(this.intro);
        dest.writeInt(this.ending);
        // Null lists are written with a marker, so createStringArrayList and createTypedArrayList
        // in the reading constructor give back null rather than an empty list.
        dest.writeStringList(this.urls);
        dest.writeTypedList(this.musics);
        dest.writeString(this.headImgUrl);
        dest.writeString(this.shareFileKey);
        dest.writeString(this.shareUrl);
        dest.writeParcelable(this.introBgm, flags);
        dest.writeParcelable(this.endingBgm, flags);
        dest.writeStringList(this.locateFiles);
        dest.writeStringList(this.locateCacheFiles);
    }

    /**
     * Android builds instances from a parcel through this field, which must stay public, static
     * and named CREATOR.
     */
    public static final Parcelable.Creator<AudioInfo> CREATOR = new Parcelable.Creator<AudioInfo>() {
        @Override
        public AudioInfo createFromParcel(Parcel source) {
            return new AudioInfo(source);
        }

        @Override
        public AudioInfo[] newArray(int size) {
            return new AudioInfo[size];
        }
    };
}
