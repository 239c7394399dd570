/*
 * Holds one playback record from JSON: the book id, its title and a play_at integer.
 */
package com.normeto.playbook.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlayHistory {

    @SerializedName("book_id")
    private int bookId;
    @SerializedName("title")
    private String bookTitle;
    @SerializedName("play_at")
    private int playAt;

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public int getPlayAt() {
        return playAt;
    }

    public void setPlayAt(int playAt) {
        this.playAt = playAt;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    /**
     * Wraps the JSON object whose "play_history" array Gson turns into a list of records. The list
     * stays null when the key is absent.
     */
    public static class PlayHistories {
        @SerializedName("play_history")
        public List<PlayHistory> playHistories;
    }
}
