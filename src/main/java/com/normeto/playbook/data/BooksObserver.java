/*
 * Callbacks that receive the whole current book list when books change, are deleted or are
 * inserted.
 */
package com.normeto.playbook.data;

import com.normeto.playbook.model.BookInfo;

import java.util.List;

public interface BooksObserver {

    public void onBooksChanged(List<BookInfo> books);

    public void onBookDeleted(int deletedIndex, List<BookInfo> books);

    public void onBookInserted(int insertIndex, List<BookInfo> allBooks);

}
