/*
 * Gson model of a response that holds an audio count and a list of books.
 */
package com.normeto.playbook.api;

import com.google.gson.annotations.SerializedName;
import com.normeto.playbook.model.BookInfo;

import java.util.List;

public class RecentBooks {
    @SerializedName("audio_num")
    public int audioCounts;
    @SerializedName("books")
    public List<BookInfo> books;
}
