/*
 * Gson fills the list from the response; getBooks returns null when the "books" key is absent.
 */
package com.normeto.playbook.data;

import com.google.gson.annotations.SerializedName;
import com.normeto.playbook.model.BookInfo;

import java.util.List;

/**
 * Gson wrapper of a book list response, a JSON object with the list under "books".
 */
public class Books {
    @SerializedName("books")
    private List<BookInfo> books;

    public List<BookInfo> getBooks() {
        return books;
    }
}
