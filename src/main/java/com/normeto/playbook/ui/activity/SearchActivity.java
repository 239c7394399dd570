/*
 * Hosts the search fragment and turns a chosen result into a book operation. Depending on an
 * intent extra, that operation is either a record-room action or a bookshelf action. A
 * BookOperation is created on the first click and calls back here to start playback, which opens
 * the player for a result. If the player returns asking to go to recording, its data is passed up
 * and this screen closes. In record-room mode, books without page texts are removed from the
 * results the fragment passes in.
 */
package com.normeto.playbook.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.SearchInfo;
import com.normeto.playbook.presenter.BookOperation;
import com.normeto.playbook.ui.fragment.SearchFragment;
import com.normeto.playbook.util.CallBack;

import java.util.List;

public class SearchActivity extends BaseActivity implements SearchFragment.OnSearchCallBack {

    private static final int PLAY_REQUEST_CODE = 1;

    public static final String RECORD_ROOM = "record_room";
    private boolean isInRecordRoom;
    private BookOperation mOperation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the extra is absent the activity runs in bookshelf mode, and results are not
        // filtered.
        isInRecordRoom = getIntent().getBooleanExtra(RECORD_ROOM, false);
        if (savedInstanceState == null) {
            startFragment(SearchFragment.class);
        }
    }

    @Override
    public boolean isForRecord() {
        return isInRecordRoom;
    }

    @Override
    public void onSearchItemClicked(BookInfo bookInfo) {
        // The book's source is tagged before it is handed to the operation.
        bookInfo.setSource("search:key_word");
        BookApplication.getInstance().setCurrBook(null);
        // Created once and reused, so the play callback is registered only a single time.
        if (mOperation == null) {
            mOperation = new BookOperation(this);
            mOperation.registerStartPlayBook(new CallBack<BookInfo>() {
                @Override
                public void doCallBack(BookInfo book) {
                    startPlayBook(book);
                }
            });
        }
        if (isInRecordRoom) {
            mOperation.onRecordRoomItemClicked(bookInfo);
        } else {
            mOperation.onBookShelfItemClicked(bookInfo, false);
        }
    }

    private void startPlayBook(BookInfo netBook) {
        // The player opens only if the book manager accepts the book for play.
        if (BookApplication.getInstance().getBookManager().prepareStartPlay(netBook)) {
            Intent intent = new Intent(SearchActivity.this, PlayActivity.class);
            startActivityForResult(intent, PLAY_REQUEST_CODE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK player result whose data holds GO_RECORD set to true closes search,
        // forwarding that data unchanged to the caller.
        if (resultCode == RESULT_OK && requestCode == PLAY_REQUEST_CODE && data != null) {
            if (data.getBooleanExtra("GO_RECORD", false)) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public SearchInfo filterSearchedBooks(SearchInfo searchInfo) {
        // Both result lists are filtered in place, so the same object comes back with fewer books.
        if (searchInfo != null && isInRecordRoom) {
            filterBooks(searchInfo.getBooks());
            filterBooks(searchInfo.getTagBooks());
        }
        return searchInfo;
    }

    private void filterBooks(List<BookInfo> books) {
        if (books != null) {
            // Walks backward so each removal shifts only elements already checked. For example,
            // removing index 3 of 5 leaves indexes 0 to 2 untouched for the next steps.
            for (int i = books.size() - 1; i >= 0; i--) {
                BookInfo book = books.get(i);
                if (book.getPageTexts() == null) {
                    books.remove(i);
                }
            }
        }
    }
}
