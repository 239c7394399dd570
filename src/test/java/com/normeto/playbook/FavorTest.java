/*
 * Resets the user's favourites on the stub server to books 101 and 102. The tests then check that
 * the favourites tab removes and opens them, and that the player's star and the tab follow the
 * server. The first test fixes the row order: row 0 is 101 and row 1 is 102.
 */
package com.normeto.playbook;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.ui.activity.MainActivity;
import com.normeto.playbook.ui.activity.PlayActivity;
import com.normeto.playbook.ui.fragment.FavorBookFragment;
import com.normeto.playbook.ui.fragment.PlayFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FavorTest extends BookTestCase {

    @Before
    public void starOnly101And102() throws Exception {
        // Removing every favourite first makes the list the same whatever earlier tests left.
        for (BookInfo book : BookInfoApi.getFavorBooks(user)) {
            BookInfoApi.unSignFavorBook(user, book.getId(), book.getWithPictures());
        }
        BookInfoApi.signFavorBook(user, 101, 0);
        BookInfoApi.signFavorBook(user, 102, 0);
    }

    private ListView favourites(MainActivity home) throws Exception {
        home.findViewById(R.id.tab_favor).performClick();
        ListView list = fragment(home, FavorBookFragment.class).getView().findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // One more looper run lets the list lay out its rows before the tests read them.
        ShadowLooper.idleMainLooper();
        return list;
    }

    @Test
    public void favouritesTabRemovesAndOpensStarredBooks() throws Exception {
        MainActivity home = startHome().get();
        ListView list = favourites(home);
        assertEquals("小熊找蜂蜜", ((TextView) list.getChildAt(0).findViewById(R.id.book_title)).getText().toString());

        list.getChildAt(0).findViewById(R.id.delete_layout).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertFalse(BookInfoApi.isBookFavored(user, 101, 0));

        ShadowLooper.idleMainLooper();
        // After the removal the only row, now row 0, is book 102.
        list.getChildAt(0).findViewById(R.id.item_layout).performClick();
        started(home, PlayActivity.class);
        assertEquals(102, BookApplication.getInstance().getCurrBook().getId());
    }

    @Test
    public void playerStarFollowsTheServerAndTheTabFollowsThePlayer() throws Exception {
        ActivityController<MainActivity> controller = startHome();
        ListView list = favourites(controller.get());
        list.getChildAt(1).findViewById(R.id.item_layout).performClick();
        // The home screen is paused here so that resuming it below makes the tab catch up with
        // what changed in the player.
        controller.pause();
        PlayActivity play = follow(controller.get(), PlayActivity.class).get();
        fragment(play, PlayFragment.class);
        View star = play.findViewById(R.id.favor);
        // The star's tag is the favoured state; it becomes TRUE once book 102 is shown as
        // favoured.
        waitFor(() -> Boolean.TRUE.equals(star.getTag()));

        star.performClick();
        // Each click waits for the tag to flip before the server is checked, and three clicks
        // leave the book unfavoured.
        waitFor(() -> Boolean.FALSE.equals(star.getTag()));
        assertFalse(BookInfoApi.isBookFavored(user, 102, 0));
        star.performClick();
        waitFor(() -> Boolean.TRUE.equals(star.getTag()));
        assertTrue(BookInfoApi.isBookFavored(user, 102, 0));
        star.performClick();
        waitFor(() -> Boolean.FALSE.equals(star.getTag()));

        play.finish();
        controller.resume();
        // Once resumed, the tab drops the book that was unfavoured in the player.
        waitFor(() -> list.getAdapter().getCount() == 1);
    }
}
