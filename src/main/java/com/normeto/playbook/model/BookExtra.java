/*
 * Keeps a book's reading statistics and its last played voice id, and reports each change to
 * registered observers. Every setter that changes a value calls notifyChanged with a key string
 * and the new value, which UpdateObservable hands on to each registered UpdateObserver. The
 * observable is never parceled and Gson ignores it, so a parceled or deserialized copy starts with
 * no observers and needs registerObserver again.
 */
package com.normeto.playbook.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BookExtra implements Parcelable {
    /**
     * These fields have no annotation, so Gson maps them under their own snake_case names, which
     * are also the keys sent to observers.
     */
    private int read_num;
    /**
     * Stored as 1 or 0; isReadFinished treats only 1 as finished, so any other value from the
     * server reads as not finished.
     */
    private int read_finished;
    private int total_read_time;
    private int date_last_read;
    @SerializedName("last_voice_id")
    private String lastVoiceId;
    /**
     * Transient, and excluded from Gson in both directions, so the observer list never reaches
     * JSON; it is created with each instance, including ones built from a parcel.
     */
    @Expose(serialize = false, deserialize = false)
    final protected transient UpdateObservable<Object> mObservers = new UpdateObservable<>();

    public BookExtra() {
    }

    protected BookExtra(Parcel in) {
        this.read_num = in.readInt();
        this.read_finished = in.readInt();
        this.total_read_time = in.readInt();
        this.date_last_read = in.readInt();
        this.lastVoiceId = in.readString();
    }

    public int getReadNum() {
        return read_num;
    }

    public void setReadNum(int read_num) {
        this.read_num = read_num;
        notifyChanged("read_num", read_num);
    }

    public boolean isReadFinished() {
        return read_finished == 1;
    }

    public void setReadFinished(boolean read_finished) {
        this.read_finished = read_finished ? 1 : 0;
        // Passes the boolean argument to observers rather than the stored int.
        notifyChanged("read_finished", read_finished);
    }

    public int getTotalReadTime() {
        return total_read_time;
    }

    public void setTotalReadTime(int total_read_time) {
        this.total_read_time = total_read_time;
        notifyChanged("total_read_time", total_read_time);
    }

    public int getDateLastRead() {
        return date_last_read;
    }

    public void setDateLastRead(int date_last_read) {
        this.date_last_read = date_last_read;
        notifyChanged("date_last_read", date_last_read);
    }

    public void notifyChanged(String key, Object value) {
        mObservers.notifyChanged(key, value);
    }

    public void registerObserver(UpdateObserver<String, Object> observer) {
        mObservers.registerObserver(observer);
    }

    public void unregisterAll() {
        mObservers.unregisterAll();
    }

    public String getLastVoiceId() {
        return lastVoiceId;
    }

    public void setLastVoiceId(String lastVoiceId) {
        // A null id is ignored and sends no notification, so once an id is set it can only be
        // replaced by another non-null value.
        if (lastVoiceId == null) {
            return;
        }
        this.lastVoiceId = lastVoiceId;
        notifyChanged("last_voice_id", lastVoiceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the five data fields only; the reading constructor must keep the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.read_num);
        dest.writeInt(this.read_finished);
        dest.writeInt(this.total_read_time);
        dest.writeInt(this.date_last_read);
        dest.writeString(this.lastVoiceId);
    }

    public static final Parcelable.Creator<BookExtra> CREATOR = new Parcelable.Creator<BookExtra>() {
        @Override
        public BookExtra createFromParcel(Parcel source) {
            return new BookExtra(source);
        }

        @Override
        public BookExtra[] newArray(int size) {
            return new BookExtra[size];
        }
    };
}
