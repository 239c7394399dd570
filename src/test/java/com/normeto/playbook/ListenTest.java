/*
 * Drives audio-book playback end to end against the stub server and user that BookTestCase
 * provides, checking both the screen and what the server recorded. Each test starts PlayActivity,
 * either from the library or directly through startPlay. It then advances playback with play and
 * playUntil, and polls with waitFor for work that finishes off the main thread. Server state is
 * read back through routes().events for reported events and through BookInfoApi.getUserBooks for
 * the shelf. The menu test switches tip and autoplay off, and the @After method switches both back
 * on so later tests start with them on.
 */
package com.normeto.playbook;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.model.AudioInfo;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.ui.activity.MainActivity;
import com.normeto.playbook.ui.activity.PlayActivity;
import com.normeto.playbook.ui.fragment.PlayEndingFragment;
import com.normeto.playbook.ui.fragment.PlayFragment;
import com.normeto.playbook.ui.fragment.PlaySettingDialogFragment;
import com.normeto.playbook.util.HttpHelper;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListenTest extends BookTestCase {

    @Test
    public void listensToABookFromTheLibraryPageByPage() throws Exception {
        // Counts the user's events already on the server, so playedPages looks only at the events
        // this test caused.
        int before = routes().events(user.getId()).size();
        MainActivity home = startHome().get();
        library(home).openBook(101);
        PlayActivity play = follow(home, PlayActivity.class).get();
        PlayFragment playing = fragment(play, PlayFragment.class);
        AudioInfo audio = play.getCurrAudio();
        // By the time PlayFragment is shown, every narration file and the background music are
        // already on disk.
        for (String file : audio.getLocateFiles()) {
            assertTrue(file, new File(file).isFile());
        }
        assertTrue(new File(audio.getBgMusic().getLocalExistPath()).isFile());

        ViewPager pager = play.findViewById(R.id.pager_view);
        assertEquals("封面", text(pager, 0, R.id.pager_tip));
        assertEquals("《小熊找蜂蜜》", text(pager, 0, R.id.book_name));
        // 1100 ms into the 3000 ms cover track the labels read one second gone and one second left
        // (really 1.9 s), so both times are cut down to whole seconds.
        play(1100);
        assertEquals("00:01", text(pager, 0, R.id.play_time1));
        assertEquals("-00:01", text(pager, 0, R.id.play_time2));
        assertEquals(3000, ((ProgressBar) page(pager, 0).findViewById(R.id.play_progress)).getMax());

        // the ending page loads meanwhile; the narration turns the pages by itself
        PlayEndingFragment ending = fragment(playing.getChildFragmentManager(), PlayEndingFragment.class);
        // The ending page's WebView is passed to the base class's loaded helper while the cover is
        // still playing, before the narration reaches the end.
        loaded(ending.getView().findViewById(R.id.web_content));
        // 1900 ms ends the 3000 ms cover track begun above; the further 1500 ms covers the
        // automatic turn to page 1, which plays the flip sound.
        play(1900 + 1500);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(sounds.contains(raw(R.raw.flip)));
        assertEquals("第1页 · 共3页", text(pager, 1, R.id.pager_tip));
        // Position 4 comes after the cover and three content pages; its ending fragment stays
        // hidden on arrival and shows after another 600 ms.
        playUntil(() -> pager.getCurrentItem() == 4);
        assertTrue(ending.isHidden());
        play(600);
        assertFalse(ending.isHidden());
        WebView endingPage = ending.getView().findViewById(R.id.web_content);
        // The expected star state is asked of the server, so the check holds whether or not book
        // 101 is already favored: 1 when favored, else 0.
        assertEquals("javascript:playbook.onStarChange(" + (BookInfoApi.isBookFavored(user, 101, 0) ? 1 : 0) + ")",
                shadowOf(endingPage).getLastLoadedUrl());

        // The four play_page events may arrive in any order; playedPages sorts them before the
        // comparison.
        List<Integer> pages = Arrays.asList(-1, 0, 1, 2);
        waitFor(() -> pages.equals(playedPages(before, 101)));
        assertTrue(routes().events(user.getId()).stream().anyMatch(e -> "play_audio".equals(e.get("event").getAsString())
                && e.get("book_id").getAsInt() == 101 && "anchor-1".equals(e.get("anchor_id").getAsString())));

        // Finishing and 400 ms more let the activity report the listen, after which the shelf
        // entry has read count 1 and keeps the narrator's id.
        play.finish();
        play(400);
        waitFor(() -> shelfBook(101) != null && shelfBook(101).getExtra().getReadNum() == 1);
        assertEquals("anchor-1", shelfBook(101).getExtra().getLastVoiceId());
    }

    /** The pages of book id reported as played since the first before events, in order. */
    private List<Integer> playedPages(int before, int id) {
        List<JsonObject> events = routes().events(user.getId());
        // subList drops the first before events; the rest are filtered to play_page events of the
        // book, and their page numbers come back sorted ascending rather than in arrival order.
        return events.subList(before, events.size()).stream().filter(e -> "play_page".equals(e.get("event").getAsString())
                && e.get("book_id").getAsInt() == id).map(e -> e.get("page").getAsInt()).sorted().collect(Collectors.toList());
    }

    /**
     * Looks only at the first 20 books of shelf page 1 and returns null when the book is not among
     * them, which is why the waitFor conditions test for null first.
     */
    private BookInfo shelfBook(int id) throws Exception {
        for (BookInfo book : BookInfoApi.getUserBooks(user, 1, 20)) {
            if (book.getId() == id) return book;
        }
        return null;
    }

    /**
     * The page layout holds a child tagged with its position as an Integer; that child's parent is
     * taken as the page's root view.
     */
    private static View page(ViewPager pager, int position) {
        return (View) pager.findViewWithTag(position).getParent();
    }

    private static String text(ViewPager pager, int position, int id) {
        return ((TextView) page(pager, position).findViewById(id)).getText().toString();
    }

    @Test
    public void menuPicksTheNarratorAndTurnsTipAndAutoplayOff() throws Exception {
        PlayActivity play = startPlay(103);
        PlayFragment first = fragment(play, PlayFragment.class);
        play.findViewById(R.id.more).performClick();
        View menu = fragment(play, PlaySettingDialogFragment.class).getView();
        // Three entries stay hidden in the playing screen's settings menu.
        for (int unhandled : new int[] {R.id.back, R.id.record_myself, R.id.remove}) {
            assertEquals(View.GONE, menu.findViewById(unhandled).getVisibility());
        }
        ViewGroup narrators = menu.findViewById(R.id.audio_list);
        assertEquals(View.VISIBLE, narrators.getChildAt(1).findViewById(R.id.audio_icon).getVisibility());
        assertEquals("故事哥哥", ((TextView) narrators.getChildAt(3).findViewById(R.id.audio_anchor)).getText());
        menu.findViewById(R.id.play_slip_tip).performClick();
        menu.findViewById(R.id.play_auto).performClick();
        // Each click flips one setting, so both were on before the clicks; this relies on the
        // @After method turning them back on.
        assertFalse(play.isPlayTip() || play.isAutoPlay());

        narrators.getChildAt(3).performClick();
        // Picking another narrator replaces PlayFragment, so the test waits until a different
        // instance is registered under the class-name tag and resumed.
        waitFor(() -> {
            Fragment shown = play.getSupportFragmentManager().findFragmentByTag(PlayFragment.class.getName());
            return shown != first && shown != null && shown.isResumed();
        });
        assertEquals("anchor-2", play.getCurrAudio().getAnchorId());
        ViewPager pager = play.findViewById(R.id.pager_view);
        sounds.clear();
        // With autoplay off, 7000 ms of playback leave the pager on the cover and play no flip
        // sound.
        play(3000 + 1000 + 3000);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(sounds.contains(raw(R.raw.flip)));
        // A fake drag left by 60 % of the pager width turns to page 1 by hand; within 600 ms that
        // page's file for the new narrator is played.
        pager.beginFakeDrag();
        pager.fakeDragBy(-0.6f * pager.getWidth());
        pager.endFakeDrag();
        play(600);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(sounds.contains(DataSource.toDataSource(play.getCurrAudio().getLocateFiles().get(1))));
        // The play_audio report for the new narrator reaches the server asynchronously.
        waitFor(() -> routes().events(user.getId()).stream().anyMatch(e -> "play_audio".equals(e.get("event").getAsString())
                && "anchor-2".equals(e.get("anchor_id").getAsString())));

        play.finish();
        play(400);
        // After finishing, the shelf keeps anchor-2, and the next start of book 103 picks that
        // narrator again.
        waitFor(() -> shelfBook(103) != null && "anchor-2".equals(shelfBook(103).getExtra().getLastVoiceId()));
        assertEquals("anchor-2", startPlay(103).getCurrAudio().getAnchorId());
    }

    /**
     * Runs after every test so that tip and autoplay are on again; the calls go through fresh
     * PlayActivity instances that are never started.
     */
    @After
    public void playTipsAndAutoplayAgain() {
        new PlayActivity().onChangedPlayTip(true);
        new PlayActivity().onChangedAutoPlay(true);
    }

    @Test
    public void failedDownloadShowsTheNetworkErrorDialog() throws Exception {
        BookInfo book = BookInfoApi.getBookInfo(user, 102);
        // Points the second URL of the first audio at a path the stub server does not serve, so
        // one download fails.
        book.getAudios().get(0).getUrls().set(1, server.baseUrl() + "/files/audio/missing.wav");
        assertTrue(BookApplication.getInstance().getBookManager().prepareStartPlay(book));
        // The activity is built with no intent extras, once prepareStartPlay has accepted the
        // book.
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(play.getString(R.string.dialog_network_error), ((TextView) dialog.findViewById(R.id.title)).getText());
        assertTrue(sounds.contains(raw(R.raw.download_fail)));
        // Confirming the error dialog closes the playing screen.
        dialog.findViewById(R.id.dialog_positive).performClick();
        assertTrue(play.isFinishing());
    }

    @Test
    public void shelfTheServerCannotAddKeepsTheUser() throws Exception {
        AtomicBoolean refused = new AtomicBoolean();
        // The interceptor lets every request through except PUT requests whose path ends in
        // /bookshelf; those get a 502 without reaching the server, and refused records that the
        // app tried.
        HttpHelper.setOkHttpClient(new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            if (!"PUT".equals(request.method()) || !request.url().encodedPath().endsWith("/bookshelf")) {
                return chain.proceed(request);
            }
            refused.set(true);
            return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(502).message("Bad Gateway")
                    .body(ResponseBody.create(MediaType.parse("text/plain"), "bad gateway")).build();
        }).build());
        PlayActivity play = startPlay(103);
        waitFor(refused::get);
        // Gives the failed shelf call time to be handled before the checks run.
        Thread.sleep(200);
        // The playing screen is still there, and the local user is kept despite the refused shelf
        // add.
        fragment(play, PlayFragment.class);
        assertNotNull(BookApplication.getInstance().getUserManager().getLocalUser());
    }
}
