/*
 * Base class for the recording tests, built on AppTestCase. Setup grants the microphone
 * permission, feeds ShadowAudioRecord a constant level from sLevel, reports media durations to
 * ShadowMediaPlayer and saves a fresh anonymous user; teardown removes the microphone source and
 * releases held AsyncTasks. Helpers then create server-side works through the API with publish,
 * open books and RecordActivity, drive touches and dialogs, and poll conditions. Every wait goes
 * through idle, which runs the main looper and moves its clock on 20 ms, so tests must use these
 * helpers instead of only sleeping.
 */
package com.normeto.playbook;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normeto.playbook.api.AudioRecordApi;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.api.CommitInfo;
import com.normeto.playbook.api.UploadTask;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.activity.HelperActivity;
import com.normeto.playbook.ui.activity.RecordActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Host part of the recording tests: the microphone permission, a microphone whose level the test
 * sets, media info for the players (a WAV file by its length, anything else 1 s) and a user of this
 * test's own device.
 */
public abstract class RecordTestCase extends AppTestCase {

    /**
     * Set in setUpRecording before each test; subclasses use it to reach the app's managers and
     * current book.
     */
    protected BookApplication app;
    /**
     * A new anonymous user for each test, so works and drafts made by one test do not appear in
     * another test's lists.
     */
    protected UserInfo user;
    /** The microphone's constant sample value. */
    protected static volatile short sLevel = 1000;

    @Before
    public void setUpRecording() throws Exception {
        app = BookApplication.getInstance();
        // A click's re-enabling may be left queued by a test that stopped early.
        ReflectionHelpers.setStaticField(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every player's data source is timed by mediaInfo, so playing a recorded WAV lasts its
        // real length.
        ShadowMediaPlayer.setMediaInfoProvider(RecordTestCase::mediaInfo);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every read is filled with sLevel and reports the full size, so the recorder
                // never gets a short read; sLevel is volatile because press writes it on the test
                // thread while this runs on whatever thread reads the recorder.
                Arrays.fill(data, offset, offset + size, sLevel);
                return size;
            }
        });
        // The random suffix makes the anonymous user unique for each test.
        user = UserInfoApi.loadAnonymousUser("record-" + UUID.randomUUID());
        app.getUserManager().saveUserInfo(user);
    }

    @After
    public void clearMicrophone() {
        ShadowAudioRecord.clearSource();
        // Counting the latch down at teardown frees a task still waiting from holdAsyncTasks, so
        // the serial queue does not stay blocked afterwards.
        releaseAsyncTasks();
    }

    /**
     * One latch per test instance: once released it stays open, so a second holdAsyncTasks in the
     * same test no longer holds anything.
     */
    private final CountDownLatch mAsyncTaskHold = new CountDownLatch(1);

    /** Holds the AsyncTasks queued after this call until releaseAsyncTasks, or the test's end. */
    protected void holdAsyncTasks() {
        // AsyncTask.execute runs on the serial executor, so tasks queued after this blocking one
        // wait behind it; an interrupt ends the wait and lets them through.
        AsyncTask.execute(() -> {
            try {
                mAsyncTaskHold.await();
            } catch (InterruptedException ignored) {
            }
        });
    }

    protected void releaseAsyncTasks() {
        mAsyncTaskHold.countDown();
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        // The shadow keeps the path in a private field named dataSource; a path that is not an
        // existing file, such as a URL, gets a 1000 ms duration.
        File file = new File(ReflectionHelpers.<String>getField(source, "dataSource"));
        return new ShadowMediaPlayer.MediaInfo(file.isFile() ? wavMillis(file) : 1000, 0);
    }

    private static int wavMillis(File wav) {
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            // Offset 28 of the 44-byte header holds the byte rate, stored little-endian and so
            // byte-reversed after readInt; for example, 32044 bytes at 32000 bytes per second
            // gives (32044 - 44) * 1000 / 32000 = 1000 ms.
            in.seek(28);
            return (int) ((wav.length() - 44) * 1000 / Integer.reverseBytes(in.readInt()));
        } catch (Exception e) {
            // Any read failure, and a zero byte rate through the division, is rethrown unchecked
            // so the media info provider can throw it.
            throw new IllegalStateException(e);
        }
    }

    /** The 16-bit samples of a WAV file written by the recorder or the mixer. */
    protected static short[] samples(File wav) throws Exception {
        byte[] bytes = java.nio.file.Files.readAllBytes(wav.toPath());
        // The count drops the 44-byte header and any odd trailing byte, so 49 bytes gives 2
        // samples; a file shorter than 44 bytes gives a negative size and throws.
        short[] samples = new short[(bytes.length - 44) / 2];
        java.nio.ByteBuffer.wrap(bytes, 44, samples.length * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer().get(samples);
        return samples;
    }

    protected BookInfo openBook(int id) throws Exception {
        BookInfo book = BookInfoApi.getPictureBookInfo(user, id);
        // The fetched book becomes the app's current book, which startRecordActivity then records.
        app.setCurrBook(book);
        return book;
    }

    /** Starts recording the current book as BookOperation does, passing the help pages when shown. */
    protected ActivityController<RecordActivity> startRecordActivity() throws Exception {
        ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class).setup();
        RecordActivity activity = controller.get();
        // A help screen is handled only when RecordActivity starts an activity for result during
        // setup; otherwise the controller is returned as it is.
        Intent help = shadowOf(activity).peekNextStartedActivityForResult() == null ? null
                : shadowOf(activity).getNextStartedActivityForResult().intent;
        if (help != null) {
            assertEquals(HelperActivity.class.getName(), help.getComponent().getClassName());
            HelperActivity helper = Robolectric.buildActivity(HelperActivity.class, help).setup().get();
            ViewPager pager = helper.findViewById(R.id.pager_view);
            // Jumping to the third page and idling lays it out; then any visible do_continue
            // button among the pager's children is clicked to finish the help.
            pager.setCurrentItem(2);
            idle();
            for (int i = 0; i < pager.getChildCount(); i++) {
                View next = pager.getChildAt(i).findViewById(R.id.do_continue);
                if (next.getVisibility() == View.VISIBLE) {
                    next.performClick();
                }
            }
            // The helper's result code is handed back to RecordActivity as its activity result, as
            // the system does when an activity returns.
            shadowOf(activity).receiveResult(help, shadowOf(helper).getResultCode(), null);
        }
        return controller;
    }

    /**
     * Publishes a work for the book the way the upload does, through the app's API (one seed WAV
     * per page), with its share audio when share is set; returns the audio id.
     */
    protected int publish(int bookId, int pages, boolean share) throws Exception {
        File wav = new File("stubs/data/audio/101_0.wav");
        List<String> keys = new ArrayList<>();
        // One key per page plus one ending in .mp3 for sharing, so 3 pages with share gives 4
        // keys, the last one being the share key.
        for (int i = 0; i < pages + (share ? 1 : 0); i++) {
            keys.add("seed-" + UUID.randomUUID() + (i < pages ? "" : ".mp3"));
        }
        List<String> urls = AudioRecordApi.requestUpload(user, keys);
        for (String url : urls) {
            // Every key's URL gets the same seed WAV, and the test expects uploadFile to return
            // null for each one.
            assertNull(UploadTask.uploadFile(LoggerFactory.getLogger(getClass()), wav, url, null));
        }
        CommitInfo info = new CommitInfo();
        info.book_id = bookId;
        // Only the page keys are committed; the share key is left out.
        info.file_keys = keys.subList(0, pages).toArray(new String[0]);
        RecordBook work = new RecordBook();
        work.setAudioId(AudioRecordApi.commitUpdate(user, info));
        if (share) {
            // The share file key is the share key without its .mp3 suffix, set after the audio id
            // so the share call carries both.
            work.setShareFileKey(keys.get(pages).replace(".mp3", ""));
            AudioRecordApi.shareRecordedAudio(user, work);
        }
        return work.getAudioId();
    }

    /** Holds the record button down for millis while the microphone gives level. */
    protected static void press(View button, short level, long millis) throws Exception {
        sLevel = level;
        long down = SystemClock.uptimeMillis();
        // Down and up share the same down time, and the up event's time is millis later, so the
        // view sees a press of the requested length.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        long end = System.currentTimeMillis() + millis;
        // The press lasts millis of wall-clock time, and the looper clock moves on 20 ms each
        // pass, so work the recorder posts keeps running while the button is held.
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * As AppTestCase's, but the looper clock moves on with the waiting (Picasso's dispatcher, for
     * one, delays on it), and with time for a machine under load.
     */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        // The limit is 30 seconds of wall-clock time; the condition is checked before each idle,
        // so one that is already true returns without running the looper.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper's due tasks and lets 20 ms pass on its clock. */
    protected static void idle() {
        // Runs the tasks due within 20 ms of the looper's clock and leaves the clock moved on by
        // that much.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    protected static void clickDialog(int buttonId) {
        // Acts on the most recently created dialog; with no dialog this fails with a
        // NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        // The idle lets the click's posted work run before the caller checks its effect.
        idle();
    }

    /** Clicks the row of the latest dialog whose text is text. */
    protected static void choose(int listId, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup rows = dialog.findViewById(listId);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // A row matches either as a TextView itself or through a child with the id text; rows
            // with neither are passed over.
            TextView label = row instanceof TextView ? (TextView) row : row.findViewById(R.id.text);
            if (label != null && text.equals(label.getText().toString())) {
                // Only the first matching row is clicked.
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** Waits until the activity shows a resumed fragment of the class. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T shown(FragmentActivity activity, Class<T> cls) throws Exception {
        waitFor(() -> {
            // The fragment is looked up by a tag equal to its class name, so only fragments added
            // under that tag are found.
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(cls.getName());
            return f != null && f.isResumed();
        });
        // One more idle after the fragment resumes lets its posted work run before the caller uses
        // it.
        idle();
        return (T) activity.getSupportFragmentManager().findFragmentByTag(cls.getName());
    }

    protected static <T extends View> T find(Activity activity, int id) {
        // The result is cast to whatever type the caller asks for without a check, so a wrong type
        // fails only where the view is used.
        return activity.findViewById(id);
    }
}
