/*
 * Before each test it makes Robolectric's media players record every sound and report a length of
 * 3000 ms, and it waits for the anonymous user. The helpers then open screens, wait for fragments
 * and started activities, and advance simulated play time. Fragments are looked up with their
 * class name as tag. Started-activity intents are consumed in order, so each call to started sees
 * the next one. The waitFor here hides AppTestCase's version, giving every call from these classes
 * the longer limit.
 */
package com.normeto.playbook;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.stub.ListenRoutes;
import com.normeto.playbook.ui.activity.MainActivity;
import com.normeto.playbook.ui.activity.PlayActivity;
import com.normeto.playbook.ui.fragment.WebFragment;
import com.normeto.playbook.util.HttpHelper;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Host part of the library, search, listening, favourites, offline and web page tests: the device's
 * anonymous user (one for the whole run, like the stub server), sounds that the host plays for three
 * seconds each, and the home screen.
 */
public abstract class BookTestCase extends AppTestCase {

    protected UserInfo user;
    /** Every sound given to a MediaPlayer, in order; see raw(id) for raw resources. */
    protected final List<DataSource> sounds = new ArrayList<>();

    @Before
    public void loadUser() throws Exception {
        // File descriptor sources are reduced to their offset text, so a sound recorded here and
        // one built by raw(id) compare equal although each opens a new descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            // A duration of 3000 ms and no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        AtomicReference<UserInfo> loaded = new AtomicReference<>();
        // The user arrives through a callback, so the field is set only after waitFor sees it.
        BookApplication.getInstance().getUserManager().loadAnonymousUser(loaded::set);
        waitFor(() -> loaded.get() != null);
        user = loaded.get();
    }

    /**
     * As AppTestCase.waitFor, with 30 s: a screen's first start loads many classes into the sandbox,
     * which takes long on a busy machine.
     */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The sound of raw resource id as a MediaPlayer gets it. */
    protected static DataSource raw(int id) throws IOException {
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getResources().openRawResourceFd(id)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    /** Opens PlayActivity on book id the way the app's screens do. */
    protected PlayActivity startPlay(int id) throws Exception {
        // Fails the test at once, before any screen starts, if the book manager refuses the book.
        assertTrue(BookApplication.getInstance().getBookManager().prepareStartPlay(BookInfoApi.getBookInfo(user, id)));
        return Robolectric.buildActivity(PlayActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class))
                .setup().get();
    }

    protected static ListenRoutes routes() {
        return ListenRoutes.of(server);
    }

    protected static ActivityController<MainActivity> startHome() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The bridge the library page of the home screen calls as _playbook, once the page is loading. */
    protected static WebFragment library(MainActivity home) throws Exception {
        WebView view = fragment(home, WebFragment.class).getView().findViewById(R.id.web_content);
        waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
        // The object registered as _playbook is the WebFragment itself, so tests call its methods
        // as the page would.
        return (WebFragment) shadowOf(view).getJavascriptInterface("_playbook");
    }

    /** The device loses its network: every request of the app fails. */
    protected static void networkOff() {
        HttpHelper.setOkHttpClient(new OkHttpClient.Builder().addInterceptor(chain -> {
            // The exception is thrown from the interceptor, so every call through this client
            // fails before any request goes out.
            throw new IOException("network is off");
        }).build());
    }

    /** The host's part when view has loaded its page. */
    protected static void loaded(WebView view) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Started, then finished, in the order a WebView reports a load.
        client.onPageStarted(view, view.getUrl(), null);
        client.onPageFinished(view, view.getUrl());
    }

    /** Lets ms of play time pass in steps of 100 ms, giving background tasks a moment in each. */
    protected static void play(long ms) throws InterruptedException {
        // Rounds up to whole steps: play(250) runs three steps, which is 300 ms of looper time.
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /** Lets play time pass until done holds, for at most 60 s. */
    protected static void playUntil(Callable<Boolean> done) throws Exception {
        // t counts simulated milliseconds, not wall time. The condition is checked before each 100
        // ms step, so the loop fails after 601 steps.
        for (int t = 0; !done.call(); t += 100) {
            if (t > 60000) throw new AssertionError("not reached");
            play(100);
        }
    }

    /** The fragment of class cls that activity shows, once it is there. */
    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) throws Exception {
        return fragment(activity.getSupportFragmentManager(), cls);
    }

    protected static <T extends Fragment> T fragment(FragmentManager manager, Class<T> cls) throws Exception {
        waitFor(() -> manager.findFragmentByTag(cls.getName()) != null);
        // The tag is the class name, so only a fragment added with that tag is found.
        return cls.cast(manager.findFragmentByTag(cls.getName()));
    }

    /** The intent of the next activity that from starts, once started, which must be of class cls. */
    protected static Intent started(Activity from, Class<?> cls) throws Exception {
        Intent[] next = new Intent[1];
        // A one-element array holds the intent because the lambda cannot assign a local.
        // getNextStartedActivity takes the intent off the queue, so it is not seen again.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Starts, with the intent the app built, the activity of class cls that from starts next. */
    protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) throws Exception {
        // The activity is built from the very intent the app started, so its extras reach it.
        return Robolectric.buildActivity(cls, started(from, cls)).setup();
    }
}
