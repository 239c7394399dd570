/*
 * Holds search results in two Gson-filled lists, direct book matches and tag matches, with counts
 * that treat a missing list as empty.
 */
package com.normeto.playbook.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchInfo {

    @SerializedName("books")
    private List<BookInfo> books;
    @SerializedName("tag_books")
    private List<BookInfo> tagBooks;

    public List<BookInfo> getBooks () {
        return books;
    }

    public void setBooks (List<BookInfo> books) {
        this.books = books;
    }

    public List<BookInfo> getTagBooks () {
        return tagBooks;
    }

    public void setTagBooks (List<BookInfo> tagBooks) {
        this.tagBooks = tagBooks;
    }

    /**
     * Adds the two list sizes. For three books and no "tag_books" key it returns 3 + 0 = 3.
     */
    public int getSize() {
        return getBookSize() + getTagBookSize();
    }
    public int getBookSize() {
        return books != null ? books.size() : 0;
    }
    public int getTagBookSize() {
        return tagBooks != null ? tagBooks.size() : 0;
    }
}
