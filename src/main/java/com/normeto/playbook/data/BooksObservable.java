/*
 * Broadcasts three kinds of book-list change: a full refresh, a deletion at an index and an
 * insertion at an index, each passing the current list along. Registration is inherited from the
 * base Observable, which throws for a duplicate observer or an unknown one. Each loop holds the
 * observer list's lock through the whole round of callbacks.
 */
package com.normeto.playbook.data;

import android.database.Observable;

import com.normeto.playbook.model.BookInfo;

import java.util.List;

/**
 * Passes book list changes on to the registered BooksObservers, from the last registered to the
 * first, so an observer may unregister itself during its callback.
 */
public class BooksObservable extends Observable<BooksObserver> {

    public void notifyBooksChanged(List<BookInfo> books) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onBooksChanged(books);
            }
        }
    }

    public void notifyBookDeleted(int deletedIndex, List<BookInfo> books) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onBookDeleted(deletedIndex, books);
            }
        }
    }

    public void notifyBookInserted(int insertIndex, List<BookInfo> books) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onBookInserted(insertIndex, books);
            }
        }
    }
}
