/*
 * Drives SearchActivity under Robolectric. Each test waits for the recommended keywords to arrive,
 * types or taps a query, reads the result rows and clicks one to check which activity starts and
 * which book becomes current. The adapter gives one flat list: a heading row first, which has
 * item.title set, then book rows, which have item.bookInfo set. rows() flattens both kinds to
 * strings. The search() helper registers a DataSetObserver before pressing search, so it waits for
 * the adapter's next change and not for the rows already on screen.
 */
package com.normeto.playbook;

import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.normeto.playbook.ui.activity.MainActivity;
import com.normeto.playbook.ui.activity.PlayActivity;
import com.normeto.playbook.ui.activity.RecordActivity;
import com.normeto.playbook.ui.activity.SearchActivity;
import com.normeto.playbook.ui.adapter.SearchItemAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;

public class SearchTest extends BookTestCase {

    @Test
    public void searchFromTheLibraryAndListenToAResult() throws Exception {
        MainActivity home = startHome().get();
        library(home).search();
        SearchActivity search = follow(home, SearchActivity.class).get();
        ViewGroup keywords = search.findViewById(R.id.recommend_layout);
        // The keyword views are filled in later, so the test waits until at least one child exists
        // before reading the first.
        waitFor(() -> keywords.getChildCount() > 0);
        assertEquals("#动物", ((TextView) keywords.getChildAt(0)).getText().toString());

        ((EditText) search.findViewById(R.id.search_text)).setText("小熊");
        // No search button is pressed here; once time has passed, the list is expected to fill
        // from the typed text alone.
        play(300);
        ListView list = search.findViewById(R.id.search_list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Index 0 is the heading row and index 1 the only matching book, which is why the click
        // below uses position 1.
        assertEquals(Arrays.asList("按书名", "小熊找蜂蜜"), rows(list));

        // Position 1 selects the book row, because position 0 would be the heading.
        list.performItemClick(null, 1, 1);
        started(search, PlayActivity.class);
        // The clicked row's book becomes the application's current book, and its source records
        // that it came from a keyword search.
        assertEquals(101, BookApplication.getInstance().getCurrBook().getId());
        assertEquals("search:key_word", BookApplication.getInstance().getCurrBook().getSource());
    }

    @Test
    public void searchMatchesTitleAuthorAndTags() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ViewGroup keywords = search.findViewById(R.id.recommend_layout);
        waitFor(() -> keywords.getChildCount() > 0);
        // Tapping the keyword at index 1 gives a different heading and two books, where a typed
        // query gives the title heading.
        keywords.getChildAt(1).performClick();
        ListView list = search.findViewById(R.id.search_list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("按主题", "小熊找蜂蜜", "数星星"), rows(list));

        assertEquals(Arrays.asList("按书名", "小雨点旅行"), search(search, "周二"));
        // more book rows than before: the list reuses the rows it had, heading and book each by its type
        assertEquals(Arrays.asList("按书名", "小熊找蜂蜜", "小雨点旅行"), search(search, "小"));
        // A key with no match gives no rows at all, not even a heading, and the empty-state text
        // is shown instead.
        assertEquals(Arrays.asList(), search(search, "恐龙"));
        TextView empty = search.findViewById(R.id.search_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(search.getString(R.string.search_empty), empty.getText().toString());
    }

    @Test
    public void resultInRecordModeStartsRecording() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("record_room", true);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // With the record_room extra set, the same click on the book row starts RecordActivity
        // instead of PlayActivity.
        assertEquals(Arrays.asList("按书名", "数星星"), search(search, "数星星"));
        ((ListView) search.findViewById(R.id.search_list)).performItemClick(null, 1, 1);
        started(search, RecordActivity.class);
        assertEquals(103, BookApplication.getInstance().getCurrBook().getId());
    }

    /** Types key, presses search and gives the rows shown once the answer is in. */
    private static List<String> search(SearchActivity search, String key) throws Exception {
        ListView list = search.findViewById(R.id.search_list);
        // The flag is set inside the observer callback and read by the waitFor condition.
        AtomicBoolean shown = new AtomicBoolean();
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                shown.set(true);
            }
        };
        // The observer is registered before the click so this search's change cannot be missed; a
        // plain count check would pass at once on the previous rows.
        list.getAdapter().registerDataSetObserver(observer);
        ((EditText) search.findViewById(R.id.search_text)).setText(key);
        search.findViewById(R.id.search).performClick();
        waitFor(shown::get);
        // Unregistering keeps this observer from outliving the call, so each later search starts
        // with a fresh flag.
        list.getAdapter().unregisterDataSetObserver(observer);
        return rows(list);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SearchItemAdapter.SearchItem item = (SearchItemAdapter.SearchItem) list.getAdapter().getItem(i);
            // Heading rows carry a title and book rows carry bookInfo, so a null title marks a
            // book row.
            rows.add(item.title != null ? item.title : item.bookInfo.getTitle());
        }
        return rows;
    }
}
