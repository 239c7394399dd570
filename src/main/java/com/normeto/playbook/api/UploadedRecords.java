/*
 * Gson model of a server response listing a user's uploaded audio records. Each record carries its
 * book, page URLs, file keys and background music. The fields are package-private, and most keep
 * the server's snake_case names.
 */
package com.normeto.playbook.api;

import com.google.gson.annotations.SerializedName;
import com.normeto.playbook.model.BackgroundMusic;

import java.util.List;

public class UploadedRecords {
    @SerializedName("audios")
    List<Record> audios;

    public static class Record {

        @SerializedName("id")
        int id;

        @SerializedName("user_id")
        int user_id;

        @SerializedName("book")
        Book book;

        @SerializedName("have_intro_page")
        int have_intro_page;

        @SerializedName("have_ending_page")
        int have_ending_page;

        @SerializedName("urls")
        List<String> urls;

        @SerializedName("file_keys")
        List<String> file_keys;

        /**
         * bgm is a list, while the intro and ending music are single entries mapped to camel-case
         * fields.
         */
        @SerializedName("bgm")
        List<BackgroundMusic> bgm;

        @SerializedName("intro_bgm")
        BackgroundMusic introBgm;

        @SerializedName("ending_bgm")
        BackgroundMusic endBgm;

        @SerializedName("play_num")
        int play_num;

        @SerializedName("release")
        int release;

        @SerializedName("publish_level")
        int publish_level;

        @SerializedName("created_at")
        int created_at;

        @SerializedName("modified_at")
        int modified_at;
    }

    /**
     * Book details nested in each Record, with the text held as a list of strings.
     */
    public static class Book {
        @SerializedName("id")
        int id;
        @SerializedName("title")
        String title;
        @SerializedName("cover")
        String cover;
        @SerializedName("author")
        String author;
        @SerializedName("text")
        List<String> text;
        @SerializedName("checked")
        int checked;
        @SerializedName("modified")
        int modified;
    }
}
