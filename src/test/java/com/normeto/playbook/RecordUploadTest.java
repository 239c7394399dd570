/*
 * Drives the recording flow end to end under Robolectric against the test server: a book is
 * chosen, takes are recorded page by page through recordPages, music is picked with pickBodyMusic,
 * and the preview is played and the work uploaded through upload. The helpers must run in that
 * order, since each starts from the screen the previous one leaves shown. Uploaded audio is
 * downloaded back as 16-bit samples, and plateaus turns held levels into a sequence so the order
 * of takes, the silences between them and the music around them can be checked. Route flags and
 * ShadowMediaPlayer settings inject failed uploads, unreadable takes and long intros.
 */
package com.normeto.playbook;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.normeto.playbook.api.AudioRecordApi;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.model.RecordPage;
import com.normeto.playbook.player.RecordPreviewPlayer;
import com.normeto.playbook.stub.RecordRoutes;
import com.normeto.playbook.util.HttpHelper;
import com.normeto.playbook.ui.activity.MainActivity;
import com.normeto.playbook.ui.activity.RecordActivity;
import com.normeto.playbook.ui.activity.SearchActivity;
import com.normeto.playbook.ui.fragment.RecordBindBgMusicFragment;
import com.normeto.playbook.ui.fragment.RecordFragment;
import com.normeto.playbook.ui.fragment.RecordManagerFragment;
import com.normeto.playbook.ui.fragment.RecordTestingFragment;
import com.normeto.playbook.ui.fragment.RecordUploadFragment;
import com.normeto.playbook.ui.fragment.SettingMusicFragment;
import com.normeto.playbook.ui.fragment.UrlWebFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordUploadTest extends RecordTestCase {

    /** Records one take per level on the pages from page 0 and goes on to the music settings. */
    private void recordPages(RecordActivity activity, short[]... levels) throws Exception {
        // Recording starts on RecordFragment; levels[i] holds the takes for page i, and an empty
        // array leaves that page without a take.
        shown(activity, RecordFragment.class);
        ViewPager pager = find(activity, R.id.pager_view);
        for (int i = 0; i < levels.length; i++) {
            // The pager is moved and the looper idled before pressing, so the take lands on page
            // i, which is the page read below.
            pager.setCurrentItem(i);
            idle();
            RecordPage page = activity.getCurrRecordBook().getRecordPages().get(i);
            for (short level : levels[i]) {
                // The take count is read before each press so that the wait ends on exactly this
                // take, and the next press starts only once it is stored.
                int size = page.getRecordSize();
                press(find(activity, R.id.record), level, 600);
                waitFor(() -> page.getRecordSize() == size + 1);
            }
        }
        // After the last page, next leaves recording for SettingMusicFragment, the screen where
        // pickBodyMusic and upload start.
        find(activity, R.id.next).performClick();
        shown(activity, SettingMusicFragment.class);
    }

    /** From the preview on, as a user who declines to bind an account. */
    private RecordUploadFragment upload(RecordActivity activity) throws Exception {
        // A nonzero seek max means the preview has worked out its length, and only then is finish
        // pressed.
        find(activity, R.id.try_audio).performClick();
        shown(activity, RecordTestingFragment.class);
        waitFor(() -> ((SeekBar) find(activity, R.id.play_seek)).getMax() > 0);
        find(activity, R.id.finish).performClick();
        // The negative answer declines binding an account, which leads on to the upload screen.
        clickDialog(R.id.dialog_negative);
        return shown(activity, RecordUploadFragment.class);
    }

    @Test
    public void recordsFromTheRecordTabToAPublishedWorkWithMusic() throws Exception {
        // setup runs create, start and resume, so the tab views exist before the click.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        find(main.get(), R.id.tab_record).performClick();
        shown(main.get(), RecordManagerFragment.class);
        find(main.get(), R.id.add_record).performClick();
        // add_record starts the search for a result; its intent is replayed into a SearchActivity
        // as the system would start it.
        Intent search = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        SearchActivity searchActivity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        // The search list hands the chosen book to its activity.
        searchActivity.onSearchItemClicked(BookInfoApi.getPictureBookInfo(user, 103));
        // Picking book 103 must start RecordActivity; startRecordActivity then builds the one the
        // test drives.
        assertEquals(RecordActivity.class.getName(),
                shadowOf(searchActivity).getNextStartedActivity().getComponent().getClassName());
        RecordActivity activity = startRecordActivity().get();
        // Page 0 stays empty, page 1 gets two takes and page 2 one, so the work checked below has
        // audio on pages 1 and 2 only.
        recordPages(activity, new short[0], new short[] {1000, 2000}, new short[] {3000});

        // Music under the pages from the library.
        pickBodyMusic(activity);
        assertEquals("森林", ((TextView) find(activity, R.id.bgm_title)).getText().toString());

        // Preview: louder music, contribute.
        find(activity, R.id.try_audio).performClick();
        shown(activity, RecordTestingFragment.class);
        waitFor(() -> ((SeekBar) find(activity, R.id.play_seek)).getMax() > 0);
        assertEquals(View.VISIBLE, find(activity, R.id.bgm_layout).getVisibility());
        // It plays through: music under the pages, to the end.
        SeekBar seek = find(activity, R.id.play_seek);
        // The main looper is advanced 2000 ms past the seek max, so the preview plays right
        // through; progress equal to max shows it reached the end.
        ShadowLooper.idleMainLooper(seek.getMax() + 2000, TimeUnit.MILLISECONDS);
        assertEquals(seek.getMax(), seek.getProgress());
        // The duration label carries a leading slash, so at the end it must equal the current-time
        // label with one added in front.
        assertEquals("/" + ((TextView) find(activity, R.id.play_current)).getText(),
                ((TextView) find(activity, R.id.play_duration)).getText().toString());
        find(activity, R.id.agreement_info).performClick();
        shown(activity, UrlWebFragment.class);
        // The page covers the preview: a tap on its header doesn't reach the preview's back button.
        int[] back = new int[2];
        // The back button's window position is read so both touches land 5 px inside it; they
        // share one timestamp and go through the decor view as a real tap would.
        find(activity, R.id.back).getLocationInWindow(back);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, back[0] + 5, back[1] + 5, 0));
        }
        idle();
        // The web fragment still being attached shows the tap went no further.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(UrlWebFragment.class.getName()));
        activity.onBackPressed();
        shown(activity, RecordTestingFragment.class);
        SeekBar volume = find(activity, R.id.bgm_seek);
        // The listener is called directly as a user change (fromUser true) with progress 4, which
        // must give a music volume of exactly 0.2 once finish is pressed.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 4, true);
        ((SwitchCompat) find(activity, R.id.send_switch)).setChecked(true);
        find(activity, R.id.finish).performClick();
        assertEquals(0.2f, activity.getBgmVolume(), 0f);
        clickDialog(R.id.dialog_negative);
        shown(activity, RecordUploadFragment.class);

        // Contributing asks for a QQ number.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.input) != null);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("12345678");
        clickDialog(R.id.dialog_positive);
        // top2_layout showing marks the upload as finished.
        waitFor(() -> find(activity, R.id.top2_layout).getVisibility() == View.VISIBLE);
        // The number is checked on the server's copy of the user, not on the screen.
        assertEquals("12345678", UserInfoApi.updateUserInfo(user).getQq());
        find(activity, R.id.share).performClick();
        // The share sheet's more entry must hand the share URL of the book's first audio to
        // another app as plain text.
        choose(R.id.content_layout, activity.getString(R.string.more));
        assertEquals(BookInfoApi.getBookInfo(user, 103).getAudios().get(0).getShareUrl(),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        List<RecordBook> works = AudioRecordApi.getUserRecordedBooks(user);
        assertEquals(1, works.size());
        RecordBook work = works.get(0);
        assertTrue(work.isReleased());
        // The work keeps the picked music plus intro and ending music, and all four pages, even
        // though only two of them have audio.
        assertEquals("bgm_rec", work.getBgMusic().getFileKey());
        assertEquals("intro_1", work.getIntroBgm().getFileKey());
        assertEquals("ending_1", work.getEndBgm().getFileKey());
        assertEquals(4, work.getRecordPages().size());
        assertTrue(work.getRecordPages().get(1).getAudioUrl() != null && work.getRecordPages().get(2).getAudioUrl() != null);
        // Publishing leaves no local draft behind.
        assertTrue(app.getRecordManager().getLocalRecordDrafts().isEmpty());

        // Back on the record tab the work is listed, finished and released.
        main.pause().resume();
        ListView list = find(main.get(), R.id.record_list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Row 0 holds the new work, and its state label must be empty.
        assertEquals("", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.record_state)).getText().toString());
    }

    /**
     * Levels a take can be recorded at, 0 being silence; level tries them in this order.
     */
    private static final int[] LEVELS = {0, 1000, 3000, 6000, 9000, 12000};

    /** The levels held for 0.1 s or longer, in order; other sound (music, effects) is left out. */
    private static List<Integer> plateaus(short[] samples, int[] bounds) {
        // Runs are found by walking the samples and closing a run whenever the level changes; i ==
        // samples.length closes the last one.
        List<Integer> runs = new ArrayList<>();
        int start = 0;
        for (int i = 1; i <= samples.length; i++) {
            if (i == samples.length || level(samples[i]) != level(samples[start])) {
                int level = level(samples[start]);
                // A run is kept only if it has a level, lasts at least 1600 samples (0.1 s per the
                // doc comment, so 16000 samples a second) and differs from the last kept level.
                // Runs without a level drop out without splitting a plateau, so silence, music,
                // silence yields one 0. Example: 2000 samples at 3000, 500 at 1000, then 3000 at
                // 3000 gives [3000].
                if (level >= 0 && i - start >= 1600 && (runs.isEmpty() || runs.get(runs.size() - 1) != level)) {
                    runs.add(level);
                    // bounds, passed in as {MAX_VALUE, 0}, widens to the first sample and one past
                    // the last sample of every kept run.
                    bounds[0] = Math.min(bounds[0], start);
                    bounds[1] = Math.max(bounds[1], i);
                }
                // The next run starts where this one ended, so every sample falls in exactly one
                // run.
                start = i;
            }
        }
        return runs;
    }

    private static int level(short sample) {
        // The first level within 950 wins; 0 and 1000 are only 1000 apart, so a sample of 500
        // counts as 0, while 1960 matches none and gives -1.
        for (int level : LEVELS) {
            if (Math.abs(sample - level) <= 950) {
                return level;
            }
        }
        return -1;
    }

    private static short[] download(String url) throws Exception {
        // The body goes to a temporary wav file because samples reads from a file;
        // try-with-resources closes the response.
        File file = File.createTempFile("download", ".wav");
        try (okhttp3.ResponseBody body = HttpHelper.getResponseBodyFromURL(url)) {
            Files.write(file.toPath(), body.bytes());
        }
        return samples(file);
    }

    @Test
    public void mergesTakesInOrderAndMixesTheShareAudioAroundThePages() throws Exception {
        openBook(103);
        RecordActivity activity = startRecordActivity().get();
        // Every take has its own level and page 1 gets two, so order both within and across pages
        // shows in the audio.
        recordPages(activity, new short[] {1000}, new short[] {3000, 6000}, new short[] {9000}, new short[] {12000});
        pickBodyMusic(activity);
        upload(activity);
        waitFor(() -> find(activity, R.id.top2_layout).getVisibility() == View.VISIBLE);

        // These starting values let the first kept run set both ends.
        int[] bounds = {Integer.MAX_VALUE, 0};
        RecordBook work = AudioRecordApi.getUserRecordedBooks(user).get(0);
        // Page 1's file holds its two takes in recording order with silence between them.
        assertEquals(Arrays.asList(3000, 0, 6000), plateaus(download(work.getRecordPages().get(1).getAudioUrl()), bounds));
        short[] share = download(BookInfoApi.getBookInfo(user, 103).getAudios().get(0).getShareUrl());
        bounds = new int[] {Integer.MAX_VALUE, 0};
        // The share audio holds every page in order, each take framed by silence, with the music
        // left out by plateaus; 0.5 s and 0.25 s are 8000 and 4000 samples, checked below with 100
        // samples of slack.
        assertEquals(Arrays.asList(0, 1000, 0, 3000, 0, 6000, 0, 9000, 0, 12000, 0), plateaus(share, bounds));
        // The intro music (0.5 s) comes first and the ending music (0.25 s) last.
        assertTrue(bounds[0] > 7900 && share.length - bounds[1] > 3900);
    }

    @Test
    public void retriesAFailedUpload() throws Exception {
        // Book 102, with page 0 empty and one take on each of pages 1 and 2.
        openBook(102);
        RecordActivity activity = startRecordActivity().get();
        recordPages(activity, new short[0], new short[] {1000}, new short[] {2000});
        // The next page upload and the next share-audio upload each fail once, so the first
        // attempt and the first retry fail at different stages.
        RecordRoutes.sFailUploads = 1;
        RecordRoutes.sFailShareUploads = 1;
        RecordUploadFragment fragment = upload(activity);
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && "提交失败".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString()));
        // Nothing has reached the server after the first failure.
        assertTrue(AudioRecordApi.getUserRecordedBooks(user).isEmpty());
        // The positive answer retries.
        clickDialog(R.id.dialog_positive);
        // The pages go up this time, the share audio doesn't: that fails too, and the draft stays.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && "保存失败".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString()));
        // The draft survives a failed attempt, so a retry still has the takes.
        assertEquals(1, app.getRecordManager().getLocalRecordDrafts().size());
        // Second retry: neither upload fails now.
        clickDialog(R.id.dialog_positive);
        waitFor(() -> find(activity, R.id.top2_layout).getVisibility() == View.VISIBLE);
        RecordBook work = AudioRecordApi.getUserRecordedBooks(user).get(0);
        // The published work carries the book opened at the start.
        assertEquals(102, work.getBookId());
        assertTrue(work.getRecordPages().get(1).getAudioUrl() != null && work.getRecordPages().get(2).getAudioUrl() != null);
    }

    /** Opens the preview, whose players then fail on a call their state doesn't allow, as a device's do. */
    private RecordPreviewPlayer preview(RecordActivity activity) throws Exception {
        // The create listener covers players made from here on, so it is set before the preview
        // opens; with ASSERT, a call in a wrong state throws instead of passing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        find(activity, R.id.try_audio).performClick();
        RecordTestingFragment testing = shown(activity, RecordTestingFragment.class);
        waitFor(() -> ((SeekBar) find(activity, R.id.play_seek)).getMax() > 0);
        // The preview's player is read from its private field so the tests can check whether it
        // plays and its index.
        return ReflectionHelpers.getField(testing, "mPlayer");
    }

    @Test
    public void previewPlaysAgainAfterTheUploadOfferIsCancelled() throws Exception {
        openBook(103);
        RecordActivity activity = startRecordActivity().get();
        recordPages(activity, new short[0], new short[] {1000}, new short[] {3000});
        RecordPreviewPlayer player = preview(activity);
        // Finish offers a login, and the positive answer starts one for a result.
        find(activity, R.id.finish).performClick();
        // The user goes to log in, and comes back without logging in.
        clickDialog(R.id.dialog_positive);
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_CANCELED with no data, as when the login screen is left.
        shadowOf(activity).receiveResult(login, android.app.Activity.RESULT_CANCELED, null);
        // Play must restart the preview; a player call in a state that forbids it fails the test
        // through ASSERT.
        find(activity, R.id.play).performClick();
        assertTrue(player.isPlaying());
    }

    @Test
    public void previewPassesOverATakeThatCannotBeRead() throws Exception {
        openBook(103);
        RecordActivity activity = startRecordActivity().get();
        recordPages(activity, new short[0], new short[] {1000}, new short[] {3000});
        // The only take on page 2 is the one made unreadable.
        String take = activity.getCurrRecordBook().getRecordPages().get(2).getRecordItems().get(0).getRecordPath();
        // Setting this path as a data source now throws the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(take), new IOException("unreadable"));
        preview(activity);
        SeekBar seek = find(activity, R.id.play_seek);
        // Playback must still run to the end, passing over that take.
        ShadowLooper.idleMainLooper(seek.getMax() + 2000, TimeUnit.MILLISECONDS);
        assertEquals(seek.getMax(), seek.getProgress());
    }

    @Test
    public void pausingTheIntroWhileItFadesOutKeepsThePreviewPaused() throws Exception {
        openBook(103);
        RecordActivity activity = startRecordActivity().get();
        recordPages(activity, new short[0], new short[] {1000}, new short[] {3000});
        // An intro longer than its 15 s cap fades out over its last 5 s.
        String intro = activity.getCurrRecordBook().getIntroBgm().getLocalExistPath();
        // The intro is given a length of 20000 ms, over the 15 s cap, so its fade runs from 10 s
        // to 15 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intro), new ShadowMediaPlayer.MediaInfo(20000, 0));
        RecordPreviewPlayer player = preview(activity);
        // At 12 s the intro is mid-fade when play is pressed to pause it.
        ShadowLooper.idleMainLooper(12000, TimeUnit.MILLISECONDS);
        find(activity, R.id.play).performClick();
        // Past the fade's end, within the next take.
        ShadowLooper.idleMainLooper(3300, TimeUnit.MILLISECONDS);
        // At 15.3 s the preview must still be paused and still at index 0.
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrIndex());
    }

    /** Picks the library's first music for the pages, waits for its download and goes back to the music settings. */
    private void pickBodyMusic(RecordActivity activity) throws Exception {
        // bgm_item opens the music library on RecordBindBgMusicFragment.
        find(activity, R.id.bgm_item).performClick();
        shown(activity, RecordBindBgMusicFragment.class);
        ListView musics = find(activity, R.id.bg_music_list);
        // More than one row must be listed so position 1 exists; that row is the one clicked.
        waitFor(() -> musics.getAdapter().getCount() > 1);
        shadowOf(musics).performItemClick(1);
        RecordBook book = activity.getCurrRecordBook();
        // The wait lasts until the book reports its music and the downloaded file is on disk, not
        // just until the click.
        waitFor(() -> book.isHasBgMusic() && new File(book.getBgMusic().getLocalExistPath()).exists());
        find(activity, R.id.back).performClick();
        shown(activity, SettingMusicFragment.class);
    }
}
