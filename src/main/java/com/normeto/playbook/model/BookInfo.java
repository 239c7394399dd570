/*
 * Describes one book as Gson maps it: its title, cover, page texts, audio recordings, tags,
 * pictures and the reading statistics held in BookExtra. It is a Parcelable whose constructor
 * reads back fields in write order, and a Comparable that puts the most recently read books first.
 * getExtra creates an empty BookExtra on demand, so comparison and callers never see a null extra.
 * Equality is built from the id and the picture state, and getWithPictures can update the stored
 * flag as a side effect when it is read.
 */
package com.normeto.playbook.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BookInfo implements Comparable<BookInfo>, Parcelable {

    /**
     * Status values; getSpecialStatus returns STATUS_WITH_SPECIAL for a special book with no
     * audio, and the stored status otherwise.
     */
    public static final int STATUS_WITH_SPECIAL = 0;
    public static final int STATUS_WITH_NOTHING = 1;
    public static final int STATUS_WITH_TITLE = 2;
    public static final int STATUS_WITH_TEXT = 3;
    public static final int STATUS_WITH_OPEN_AUDIO = 4;
    public static final int STATUS_WITH_SUBSCRIBED_AUDIO = 5;
    public static final int STATUS_WITH_PRIVATE_AUDIO = 6;
    @SerializedName("id")
    private int id;
    @SerializedName("title")
    private String title;
    @SerializedName("cover")
    private String coverUrl;
    @SerializedName("audios")
    private ArrayList<AudioInfo> audios;
    @SerializedName("text")
    private ArrayList<String> pageTexts;
    @SerializedName("modified_at")
    private int modifiedAt;
    @SerializedName("checked")
    private int checked;
    @SerializedName("author")
    private String author;
    @SerializedName("isbn")
    private String isbn;
    @SerializedName("extra")
    private BookExtra extra;
    @SerializedName("status")
    private int status;
    @SerializedName("tags")
    private ArrayList<String> tags;
    @SerializedName("special")
    private int special;
    @SerializedName("pictures")
    private PictureInfo pictureInfo;
    @SerializedName("with_pictures")
    private int withPictures;
    @SerializedName("duration")
    private int duration;
    /**
     * Has no annotation, so Gson uses the key "source"; it is also parceled.
     */
    private String source;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(int modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public ArrayList<AudioInfo> getAudios() {
        return audios;
    }

    public void setAudios(ArrayList<AudioInfo> audios) {
        this.audios = audios;
    }

    /**
     * Returns true when the audio list is null or empty, and false as soon as any recording has a
     * null locate list; once false, the flag stays false for the remaining recordings.
     */
    public boolean isLocaled() {
        boolean isLocaled = true;
        if (audios != null) {
            for (AudioInfo audioInfo : audios) {
                if (isLocaled && audioInfo.getLocateFiles() != null) {
                    isLocaled = true;
                } else {
                    isLocaled = false;
                }
            }
        }
        return isLocaled;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public ArrayList<String> getPageTexts() {
        return pageTexts;
    }

    public void setPageTexts(ArrayList<String> pageTexts) {
        this.pageTexts = pageTexts;
    }

    public int getChecked() {
        return checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    /**
     * Creates and keeps an empty BookExtra on first call, so its result is never null; observers
     * registered on it stay attached to this instance.
     */
    public BookExtra getExtra() {
        if (extra == null) {
            extra = new BookExtra();
        }
        return extra;
    }

    public void setExtra(BookExtra extra) {
        this.extra = extra;
    }

    /**
     * Leaves a missing extra uncreated instead of calling getExtra.
     */
    public void unRegisterAll() {
        if (extra != null) {
            extra.unregisterAll();
        }
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public int getSpecial() {
        return special;
    }

    public void setSpecial(int special) {
        this.special = special;
    }

    /**
     * Any positive value counts as special, so 1 and 3 both give true.
     */
    public boolean isSpecial() {
        return special > 0;
    }

    public int getStatus() {
        return status;
    }

    /**
     * For example, special 1 with a null or empty audio list gives STATUS_WITH_SPECIAL (0); with
     * one recording it gives the stored status.
     */
    public int getSpecialStatus() {
        return isSpecial() && (audios == null || audios.size() <= 0) ? STATUS_WITH_SPECIAL : status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public PictureInfo getPictureInfo() {
        return pictureInfo;
    }

    public void setPictureInfo(PictureInfo pictureInfo) {
        this.pictureInfo = pictureInfo;
    }

    /**
     * Forces the stored flag to 1 whenever picture info is present and saves it, so reading the
     * flag can change the field; without picture info the stored value is returned unchanged.
     */
    public int getWithPictures() {
        withPictures = pictureInfo != null ? 1 : withPictures;
        return withPictures;
    }

    public void setWithPictures(int withPictures) {
        this.withPictures = withPictures;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Sorts by last read date, newest first: dates 200 and 100 give -1 for the 200 book, so it
     * comes before the 100 book. Books with no extra get a fresh one with date 0 and sort last.
     */
    @Override
    public int compareTo(@NonNull BookInfo another) {
        int thisDateRead = this.getExtra().getDateLastRead();
        int anotherDateRead = another.getExtra().getDateLastRead();
        return (thisDateRead < anotherDateRead) ? 1 : (thisDateRead == anotherDateRead) ? 0 : -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BookInfo bookInfo = (BookInfo) o;

        // Two books are equal when the ids match, picture info is either present on both or
        // missing on both, and the picture flags match; the picture contents themselves are not
        // compared.
        return id == bookInfo.id && ((pictureInfo == null && bookInfo.pictureInfo == null) ||
                (pictureInfo != null && bookInfo.getPictureInfo() != null)) && getWithPictures() == bookInfo.getWithPictures();
    }

    @Override
    public int hashCode() {
        // Built from the same id and picture flag that equals checks; for example id 7 with flag 1
        // gives 7 * 31 + 1 = 218.
        int result = id;
        result = 31 * result + getWithPictures();
        return result;
    }

    public BookInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.author);
        dest.writeString(this.isbn);
        dest.writeStringList(this.pageTexts);
        dest.writeString(this.coverUrl);
        dest.writeTypedList(this.audios);
        dest.writeInt(this.modifiedAt);
        dest.writeInt(this.checked);
        // A null extra or picture info is written as a null marker and read back as null, so
        // getExtra may later create a new empty extra for the copy.
        dest.writeParcelable(this.extra, flags);
        dest.writeInt(this.status);
        dest.writeStringList(this.tags);
        dest.writeInt(this.special);
        dest.writeParcelable(this.pictureInfo, flags);
        dest.writeInt(this.withPictures);
        dest.writeInt(this.duration);
        dest.writeString(this.source);
    }

    /**
     * Reads every field in the order writeToParcel writes it; keep the two methods in step when
     * fields change.
     */
    protected BookInfo(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.author = in.readString();
        this.isbn = in.readString();
        this.pageTexts = in.createStringArrayList();
        this.coverUrl = in.readString();
        this.audios = in.createTypedArrayList(AudioInfo.CREATOR);
        this.modifiedAt = in.readInt();
        this.checked = in.readInt();
        this.extra = in.readParcelable(BookExtra.class.getClassLoader());
        this.status = in.readInt();
        this.tags = in.createStringArrayList();
        this.special = in.readInt();
        this.pictureInfo = in.readParcelable(PictureInfo.class.getClassLoader());
        this.withPictures = in.readInt();
        this.duration = in.readInt();
        this.source = in.readString();
    }

    public static final Parcelable.Creator<BookInfo> CREATOR = new Parcelable.Creator<BookInfo>() {
        @Override
        public BookInfo createFromParcel(Parcel source) {
            return new BookInfo(source);
        }

        @Override
        public BookInfo[] newArray(int size) {
            return new BookInfo[size];
        }
    };
}
