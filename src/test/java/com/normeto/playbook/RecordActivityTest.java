/*
 * Covers recording takes for the pages of a book in RecordActivity, and keeping them as drafts or
 * published works. Tests open a book through RecordTestCase's openBook, start the activity, and
 * wait with shown for the fragment expected in its container. They record by pressing R.id.record
 * with press; the takes are saved off the main thread, so the tests wait for them with waitFor.
 * Takes live in the RecordBook's RecordPage objects, and each pager page view is tagged with its
 * RecordPage, which is how tests reach a page's take list. Some tests clear or read RecordManager
 * and BookApplication fields through ReflectionHelpers.
 */
package com.normeto.playbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.normeto.playbook.model.PlayPage;
import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.model.RecordItem;
import com.normeto.playbook.model.RecordPage;
import com.normeto.playbook.player.RecordPagePlayer;
import com.normeto.playbook.ui.activity.MainActivity;
import com.normeto.playbook.ui.activity.RecordActivity;
import com.normeto.playbook.ui.adapter.RecordPageAdapter;
import com.normeto.playbook.ui.fragment.RecordDownloadFragment;
import com.normeto.playbook.ui.fragment.RecordFragment;
import com.normeto.playbook.ui.fragment.RecordManagerFragment;
import com.normeto.playbook.ui.fragment.RecordPictureDownloadFragment;
import com.normeto.playbook.ui.fragment.RecordPictureFragment;
import com.normeto.playbook.ui.fragment.SettingMusicFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordActivityTest extends RecordTestCase {

    @Test
    public void recordsPlaysAndDeletesTakesAndNeedsEveryContentPage() throws Exception {
        openBook(103);
        RecordActivity activity = startRecordActivity().get();
        shown(activity, RecordFragment.class);
        RecordBook book = activity.getCurrRecordBook();
        ViewPager pager = find(activity, R.id.pager_view);
        TextView tip = find(activity, R.id.pager_tip);
        assertEquals("封面", tip.getText().toString());
        // Book 103 has a cover and two pages; moving to position 1 changes the tip to the first
        // page.
        pager.setCurrentItem(1);
        idle();
        assertEquals("第1页 · 共2页", tip.getText().toString());

        View record = find(activity, R.id.record);
        // A press with the short value 1000 shows the popup at the img_volume_5 level; the take it
        // records is saved asynchronously.
        press(record, (short) 1000, 600);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertEquals(R.drawable.img_volume_5, shadowOf(((android.widget.ImageView) popup.getContentView()
                .findViewById(R.id.record_volume_left)).getDrawable()).getCreatedFromResId());
        RecordPage page = book.getRecordPages().get(1);
        waitFor(() -> page.getRecordSize() == 1);
        press(record, (short) 2000, 600);
        waitFor(() -> page.getRecordSize() == 2);
        // Each page view is tagged with its RecordPage, and its record_list holds one row per
        // take.
        ViewGroup rows = pager.findViewWithTag(page).findViewById(R.id.record_list);
        assertEquals(2, rows.getChildCount());

        // Play the first take; the second follows it.
        View first = rows.getChildAt(0);
        // A clicked take is selected while it plays; 700 ms later it has ended and playback has
        // moved on to the next take.
        first.performClick();
        assertTrue(first.isSelected());
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertFalse(first.isSelected());
        assertTrue(rows.getChildAt(1).isSelected());

        // Delete the first take.
        File firstFile = new File(page.getRecordItems().get(0).getRecordPath());
        // Deleting asks first; confirming removes the take from the page, its row, and its file.
        first.findViewById(R.id.delete).performClick();
        clickDialog(R.id.dialog_positive);
        assertEquals(1, page.getRecordSize());
        assertEquals(1, rows.getChildCount());
        assertFalse(firstFile.exists());

        // Next is refused while page 2 has no take, and shows that page.
        find(activity, R.id.next).performClick();
        idle();
        // The refusal moves the pager to the page lacking a take and keeps the music settings
        // closed; once that page has a take, next opens them.
        assertEquals(2, pager.getCurrentItem());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SettingMusicFragment.class.getName()));
        press(record, (short) 3000, 600);
        waitFor(() -> book.getRecordPages().get(2).getRecordSize() == 1);
        find(activity, R.id.next).performClick();
        shown(activity, SettingMusicFragment.class);

        // The help pages come once.
        openBook(102);
        // The help pages were shown in the first run, so this start asks for no activity result
        // and goes straight to recording.
        RecordActivity second = Robolectric.buildActivity(RecordActivity.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivityForResult());
        shown(second, RecordFragment.class);
    }

    @Test
    public void dropsTooShortTakesAndKeepsAtMostTwentyAPage() throws Exception {
        openBook(103);
        RecordActivity activity = startRecordActivity().get();
        shown(activity, RecordFragment.class);
        ViewPager pager = find(activity, R.id.pager_view);
        pager.setCurrentItem(1);
        idle();
        RecordPage page = activity.getCurrRecordBook().getRecordPages().get(1);
        View record = find(activity, R.id.record);
        // A press of 150 is too short: the popup says so, no take or file is kept, and the popup
        // closes within 500 ms.
        press(record, (short) 1000, 150);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        TextView popupTip = popup.getContentView().findViewById(R.id.popup_text_tip);
        waitFor(() -> popupTip.getText().toString().equals(activity.getString(R.string.record_pop_too_less)));
        assertEquals(0, page.getRecordSize());
        assertEquals(0, new File(app.getRecordManager().getLocalRecordPath()).list().length);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(popup.isShowing());

        // Fills the page to twenty takes directly through addRecord; the paths need not exist.
        for (int i = 0; i < 20; i++) {
            page.addRecord(new File(app.getRecordManager().getLocalRecordPath(), "take" + i).getPath(), 1000, true);
        }
        assertEquals(activity.getString(R.string.record_full_tip), ((TextView) find(activity, R.id.record_tip)).getText().toString());
        // At the limit a press only shows a toast and starts no recording, and the count stays at
        // 20.
        press(record, (short) 1000, 600);
        assertEquals("最多20条，请删除不满意的录音", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertFalse(((RecordFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(RecordFragment.class.getName())).isRecording());
        assertEquals(20, page.getRecordSize());
    }

    @Test
    public void savesTheDraftAndRestoresItAfterARestart() throws Exception {
        openBook(103);
        ActivityController<RecordActivity> controller = startRecordActivity();
        shown(controller.get(), RecordFragment.class);
        ViewPager pager = find(controller.get(), R.id.pager_view);
        pager.setCurrentItem(1);
        idle();
        press(find(controller.get(), R.id.record), (short) 1500, 600);
        // The take is saved before the activity is torn down, so it must be found as a draft
        // afterwards.
        waitFor(() -> controller.get().getCurrRecordBook().getRecordPages().get(1).getRecordSize() == 1);
        RecordItem take = controller.get().getCurrRecordBook().getRecordPages().get(1).getRecordItems().get(0);
        controller.pause().stop().destroy();

        // A new start of the app reads the drafts from storage.
        ReflectionHelpers.setField(app, "mRecordManager", null);
        List<RecordBook> drafts = app.getRecordManager().getLocalRecordDrafts();
        assertEquals(1, drafts.size());
        assertTrue(drafts.get(0).isHasDraft());
        RecordItem restored = drafts.get(0).getRecordPages().get(1).getRecordItems().get(0);
        assertEquals(take.getRecordPath(), restored.getRecordPath());
        assertEquals(take.getDuration(), restored.getDuration());

        // A new activity opens the restored draft: page 1 already lists the old take, and a new
        // press adds a second row.
        RecordActivity again = Robolectric.buildActivity(RecordActivity.class).setup().get();
        shown(again, RecordFragment.class);
        ViewPager pages = find(again, R.id.pager_view);
        pages.setCurrentItem(1);
        idle();
        RecordPage page = again.getCurrRecordBook().getRecordPages().get(1);
        assertEquals(1, ((ViewGroup) pages.findViewWithTag(page).findViewById(R.id.record_list)).getChildCount());
        press(find(again, R.id.record), (short) 2500, 600);
        waitFor(() -> page.getRecordSize() == 2);
        assertEquals(2, ((ViewGroup) pages.findViewWithTag(page).findViewById(R.id.record_list)).getChildCount());
    }

    @Test
    public void reRecordingAPublishedPictureBookFetchesItsTakesAndPictures() throws Exception {
        // The work lacks the book's last page.
        publish(201, 2, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The record tab lists two entries; the first one's menu offers editing as its third
        // operation, which starts RecordActivity.
        find(main, R.id.tab_record).performClick();
        shown(main, RecordManagerFragment.class);
        ListView list = find(main, R.id.record_list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).performItemClick(0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ViewGroup operations = ShadowDialog.getLatestDialog().findViewById(R.id.operate_layout);
        assertEquals("编辑我的配音", ((TextView) operations.getChildAt(2)).getText().toString());
        operations.getChildAt(2).performClick();
        assertEquals(RecordActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        RecordActivity activity = startRecordActivity().get();
        // The picture download fragment comes first and the picture recording fragment follows, in
        // reverse landscape.
        shown(activity, RecordPictureDownloadFragment.class);
        shown(activity, RecordPictureFragment.class);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        RecordBook book = activity.getCurrRecordBook();
        ViewPager pager = find(activity, R.id.pager_view);
        for (int i = 1; i <= 3; i++) {
            RecordPage page = book.getRecordPages().get(i);
            // Pages 1 and 2 come back with their published take saved to disk, page 3 comes back
            // with none, and every page's picture is downloaded.
            assertEquals(i < 3 ? 1 : 0, page.getRecordSize());
            assertTrue(i == 3 || new File(page.getRecordItems().get(0).getRecordPath()).exists());
            assertTrue(new File(page.getPicturePath()).exists());
        }
        // The missing page is shown first; its take is listed under the page's count.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.record_toast_lack_tip),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        View lacking = pager.findViewWithTag(book.getRecordPages().get(3));
        // A take recorded there shows as the page's count, and record_show lists it.
        press(lacking.findViewById(R.id.record), (short) 1000, 600);
        waitFor(() -> book.getRecordPages().get(3).getRecordSize() == 1);
        assertEquals("1", ((TextView) lacking.findViewById(R.id.record_count)).getText().toString());
        lacking.findViewById(R.id.record_show).performClick();
        assertEquals(1, ((ViewGroup) find(activity, R.id.record_list)).getChildCount());
        pager.setCurrentItem(4);
        idle();
        // Position 4 offers record_next, which moves on to the music settings and back to
        // portrait.
        pager.findViewWithTag(book.getRecordPages().get(4)).findViewById(R.id.record_next).performClick();
        shown(activity, SettingMusicFragment.class);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    /** A page player whose MediaPlayer fails on a call its state doesn't allow, as a device's does, on page audio. */
    private static RecordPagePlayer pagePlayer(PlayPage page, String audio) {
        // The create listener applies to every MediaPlayer made after this call, so the player
        // built below asserts on any call its state forbids.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        page.setAudioFile(audio);
        return new RecordPagePlayer();
    }

    @Test
    public void pagePlayerPlaysAFinishedPageAgain() throws Exception {
        PlayPage page = new PlayPage();
        RecordPagePlayer player = pagePlayer(page, new File("stubs/data/audio/101_0.wav").getAbsolutePath());
        player.playNewPage(page);
        // After 1000 ms the page's audio has ended; playContinue must start it again without a
        // call that the completed state forbids.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertFalse(player.isPlaying());
        player.playContinue();
        assertTrue(player.isPlaying());
    }

    @Test
    public void pagePlayerStartsNoPageItCannotRead() throws Exception {
        PlayPage page = new PlayPage();
        RecordPagePlayer player = pagePlayer(page, new File("stubs/data/audio/missing.wav").getAbsolutePath());
        // The data source throws IOException, so playNewPage must end up not playing instead of
        // failing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(page.getAudioFile()), new IOException("unreadable"));
        player.playNewPage(page);
        assertFalse(player.isPlaying());
    }

    @Test
    public void replaysATakeStoppedByADeleteAndStopsOnAnUnreadableOne() throws Exception {
        openBook(103);
        RecordActivity activity = startRecordActivity().get();
        RecordFragment fragment = shown(activity, RecordFragment.class);
        ViewPager pager = find(activity, R.id.pager_view);
        pager.setCurrentItem(1);
        idle();
        RecordPage page = activity.getCurrRecordBook().getRecordPages().get(1);
        press(find(activity, R.id.record), (short) 1000, 600);
        waitFor(() -> page.getRecordSize() == 1);
        View take = ((ViewGroup) pager.findViewWithTag(page).findViewById(R.id.record_list)).getChildAt(0);
        // Clicking the take plays it in the fragment's own MediaPlayer.
        take.performClick();
        assertTrue(fragment.isPlayingRecord());
        // The player keeps to its states as a device's does.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(fragment, "mMediaPlayer"))
                .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Asking to delete stops it; kept, it plays again.
        take.findViewById(R.id.delete).performClick();
        clickDialog(R.id.dialog_negative);
        // A take kept after the stop plays again when clicked.
        assertFalse(fragment.isPlayingRecord());
        take.performClick();
        assertTrue(fragment.isPlayingRecord());
        // A take whose file can't be read shows as stopped.
        take.findViewById(R.id.delete).performClick();
        clickDialog(R.id.dialog_negative);
        // The take's file is made unreadable after the dialog, so the next click ends with the row
        // not selected.
        ShadowMediaPlayer.addException(DataSource.toDataSource(page.getRecordItems().get(0).getRecordPath()), new IOException("unreadable"));
        take.performClick();
        assertFalse(take.isSelected());

        // A page view given back to the adapter shows only the new page's takes.
        View reused = ((RecordPageAdapter) pager.getAdapter()).createView(2, pager.findViewWithTag(page), pager);
        assertEquals(0, ((ViewGroup) reused.findViewById(R.id.record_list)).getChildCount());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.list_empty_tip).getVisibility());
    }

    @Test
    public void restoresTheRingerWhenClosedWhileRecording() throws Exception {
        openBook(103);
        ActivityController<RecordActivity> controller = startRecordActivity();
        shown(controller.get(), RecordFragment.class);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int ringer = audio.getRingerMode();
        long down = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so recording is still going when the activity is destroyed;
        // pressing silences the ringer, and destroy must restore the mode saved before.
        find(controller.get(), R.id.record).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        controller.pause().stop().destroy();
        assertEquals(ringer, audio.getRingerMode());
    }

    @Test
    public void leavingTheHelpPagesWithBackStillStartsTheDownload() throws Exception {
        openBook(103);
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        // The help pages are started for a result; a cancelled result still leads to the recording
        // fragment.
        Intent help = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(help, Activity.RESULT_CANCELED, null);
        shown(activity, RecordFragment.class);
    }

    @Test
    public void aCorruptListOfWorksOnDiskCountsAsNone() throws Exception {
        // Writes cut-off JSON into the file named by the manager's mFinishedFile, then clears the
        // app's mRecordManager field; opening a book must still reach recording.
        Files.write(new File(ReflectionHelpers.<String>getField(app.getRecordManager(), "mFinishedFile")).toPath(),
                "[{\"book_id\":".getBytes("UTF-8"));
        ReflectionHelpers.setField(app, "mRecordManager", null);
        openBook(103);
        shown(startRecordActivity().get(), RecordFragment.class);
    }

    @Test
    public void closesWithoutAStoredUser() throws Exception {
        openBook(103);
        // With the stored user cleared, the activity finishes during setup.
        app.getUserManager().clearAllData();
        assertTrue(Robolectric.buildActivity(RecordActivity.class).setup().get().isFinishing());
    }

    @Test
    public void closingWhileTheMusicListLoadsStartsNoDownload() throws Exception {
        openBook(103);
        // The list of the user's music waits until the screen is gone.
        holdAsyncTasks();
        ActivityController<RecordActivity> controller = startRecordActivity();
        shown(controller.get(), RecordDownloadFragment.class);
        // The download fragment is showing while the music list task is held back.
        RecordBook book = controller.get().getCurrRecordBook();
        controller.pause().stop().destroy();
        releaseAsyncTasks();
        // Once released, the list task completes and sets the intro music, but the closed activity
        // must leave no download task in the manager.
        waitFor(() -> book.getIntroBgm() != null);
        assertNull(ReflectionHelpers.getField(app.getRecordManager(), "mTask"));
    }

    @Test
    public void closingTheTakesListStopsItsPlayback() throws Exception {
        openBook(201);
        RecordActivity activity = startRecordActivity().get();
        RecordPictureFragment fragment = shown(activity, RecordPictureFragment.class);
        ViewPager pager = find(activity, R.id.pager_view);
        pager.setCurrentItem(1);
        idle();
        RecordPage page = activity.getCurrRecordBook().getRecordPages().get(1);
        View pageView = pager.findViewWithTag(page);
        // Picture book 201 keeps its take list behind record_show; opening the list and clicking
        // its row plays the take, and closing the list again stops playback.
        press(pageView.findViewById(R.id.record), (short) 1000, 600);
        waitFor(() -> page.getRecordSize() == 1);
        pageView.findViewById(R.id.record_show).performClick();
        ((ViewGroup) find(activity, R.id.record_list)).getChildAt(0).performClick();
        assertTrue(fragment.isPlayingRecord());
        pageView.findViewById(R.id.record_show).performClick();
        assertFalse(fragment.isPlayingRecord());
    }
}
