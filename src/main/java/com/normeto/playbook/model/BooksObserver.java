/*
 * Callback contract for whole-list, insertion and deletion changes to a list of BookInfo.
 */
package com.normeto.playbook.model;

import java.util.List;

public interface BooksObserver {

    void onBooksChanged(List<BookInfo> books);

    void onBookInserted(int position, List<BookInfo> books);

    void onBookDeleted(int position, List<BookInfo> books);
}
