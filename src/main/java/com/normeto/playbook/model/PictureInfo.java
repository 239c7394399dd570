/*
 * Models one book's picture and pricing data, which Gson fills from JSON and which is passed
 * between Android components as a Parcelable. Gson maps each field through its serialized name.
 * writeToParcel and the Parcel constructor must handle the same nine fields in the same order,
 * because a Parcel is read back by position and not by name. Equality covers only the book id,
 * secret key and URL list.
 */
package com.normeto.playbook.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PictureInfo implements Parcelable {
    @SerializedName("book_id")
    private int bookId;
    @SerializedName("file_keys")
    private String[] fileKeys;
    @SerializedName("secret_key")
    private String secretKey;
    @SerializedName("urls")
    private List<String> urls;

    @SerializedName("trial")
    private int trial;
    @SerializedName("buyout_fee")
    private int buyOut;
    @SerializedName("rent_fee")
    private int rent;
    @SerializedName("reference_price")
    private int referencePrice;
    @SerializedName("trial_pages")
    private int trialPages;

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String[] getFileKeys() {
        return fileKeys;
    }

    public void setFileKeys(String[] fileKeys) {
        this.fileKeys = fileKeys;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public int getTrial() {
        return trial;
    }

    public void setTrial(int trial) {
        this.trial = trial;
    }

    public int getBuyOut() {
        return buyOut;
    }

    public void setBuyOut(int buyOut) {
        this.buyOut = buyOut;
    }

    public int getRent() {
        return rent;
    }

    public void setRent(int rent) {
        this.rent = rent;
    }

    public int getReferencePrice() {
        return referencePrice;
    }

    public void setReferencePrice(int referencePrice) {
        this.referencePrice = referencePrice;
    }

    public int getTrialPages() {
        return trialPages;
    }

    public void setTrialPages(int trialPages) {
        this.trialPages = trialPages;
    }

    /**
     * Two objects are equal when their book id, secret key and URL list match, with two null keys
     * or two null lists counting as equal. File keys, trial flag, prices and trial pages are
     * ignored, so entries that differ only in price are treated as the same.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PictureInfo that = (PictureInfo) o;

        return bookId == that.bookId && (secretKey != null ? secretKey.equals(that.secretKey)
                : that.secretKey == null)
                && (urls != null ? urls.equals(that.urls) : that.urls == null);

    }

    /**
     * Uses the same three fields as equals so that equal objects hash alike. For bookId 5 with a
     * null key and null list, the result is (31*5+0)*31+0 = 4805.
     */
    @Override
    public int hashCode() {
        int result = bookId;
        result = 31 * result + (secretKey != null ? secretKey.hashCode() : 0);
        result = 31 * result + (urls != null ? urls.hashCode() : 0);
        return result;
    }


    /**
     * Keeps a no-argument constructor, because declaring the protected Parcel constructor removes
     * the implicit default one.
     */
    public PictureInfo () {
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeInt(this.bookId);
        dest.writeStringArray(this.fileKeys);
        dest.writeString(this.secretKey);
        dest.writeStringList(this.urls);
        dest.writeInt(this.trial);
        dest.writeInt(this.buyOut);
        dest.writeInt(this.rent);
        dest.writeInt(this.referencePrice);
        dest.writeInt(this.trialPages);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. createStringArray and
     * createStringArrayList pair with writeStringArray and writeStringList, so null arrays and
     * lists are restored as null.
     */
    protected PictureInfo (Parcel in) {
        this.bookId = in.readInt();
        this.fileKeys = in.createStringArray();
        this.secretKey = in.readString();
        this.urls = in.createStringArrayList();
        this.trial = in.readInt();
        this.buyOut = in.readInt();
        this.rent = in.readInt();
        this.referencePrice = in.readInt();
        this.trialPages = in.readInt();
    }

    /**
     * Android looks up this public static field by the name CREATOR when it unparcels a
     * PictureInfo.
     */
    public static final Parcelable.Creator<PictureInfo> CREATOR = new Parcelable.Creator<PictureInfo>() {
        @Override
        public PictureInfo createFromParcel (Parcel source) {
            return new PictureInfo(source);
        }

        @Override
        public PictureInfo[] newArray (int size) {
            return new PictureInfo[size];
        }
    };
}
