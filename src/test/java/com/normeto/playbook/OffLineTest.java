/*
 * Checks that a book played once with the network on is kept on the device and can be played again
 * with the network off. The first pass plays book 102 until PlayFragment shows, then waits until
 * the BookManager lists one stored book. The second pass switches the network off and opens the
 * book from the history screen's offline list. There the narration must turn to page 1 using the
 * stored files.
 */
package com.normeto.playbook;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.ui.activity.MainActivity;
import com.normeto.playbook.ui.activity.PlayActivity;
import com.normeto.playbook.ui.activity.UserActivity;
import com.normeto.playbook.ui.fragment.OffLineBookFragment;
import com.normeto.playbook.ui.fragment.PlayFragment;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OffLineTest extends BookTestCase {

    @Test
    public void booksHeardBeforePlayWithoutTheNetwork() throws Exception {
        PlayActivity heard = startPlay(102);
        fragment(heard, PlayFragment.class);
        heard.finish();
        play(400);
        // Finishing and 400 ms more give the activity time to store the book before the count is
        // polled.
        waitFor(() -> BookApplication.getInstance().getBookManager().loadAllBooks().size() == 1);

        networkOff();
        MainActivity home = startHome().get();
        home.findViewById(R.id.go_history).performClick();
        UserActivity offline = follow(home, UserActivity.class).get();
        ListView list = fragment(offline, OffLineBookFragment.class).getView().findViewById(R.id.list_view);
        assertEquals("小雨点旅行", ((BookInfo) list.getAdapter().getItem(0)).getTitle());

        // Clicks the first row by position; no row view is needed for that.
        list.performItemClick(null, 0, 0);
        PlayActivity play = follow(offline, PlayActivity.class).get();
        fragment(play, PlayFragment.class);
        sounds.clear();
        // 6100 ms of playback take the pager from the cover to page 1.
        play(3000 + 1500 + 2600);
        assertEquals(1, ((ViewPager) play.findViewById(R.id.pager_view)).getCurrentItem());
        String page1 = play.getCurrAudio().getLocateFiles().get(1);
        assertTrue(sounds.contains(DataSource.toDataSource(page1)));
    }
}
