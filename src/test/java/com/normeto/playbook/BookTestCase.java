package com.normeto.playbook;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.stub.ListenRoutes;
import com.normeto.playbook.ui.activity.MainActivity;
import com.normeto.playbook.ui.fragment.WebFragment;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host part of the library, search, listening and favourites tests: the device's anonymous user,
 * audio files that the host plays for three seconds each, and the home screen.
 */
public abstract class BookTestCase extends AppTestCase {

    protected UserInfo user;

    @Before
    public void loadUser() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AtomicReference<UserInfo> loaded = new AtomicReference<>();
        BookApplication.getInstance().getUserManager().loadAnonymousUser(loaded::set);
        waitFor(() -> loaded.get() != null);
        user = loaded.get();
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
        return (WebFragment) shadowOf(view).getJavascriptInterface("_playbook");
    }

    /** The host's part when view has loaded its page. */
    protected static void loaded(WebView view) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, view.getUrl(), null);
        client.onPageFinished(view, view.getUrl());
    }

    /** Lets ms of play time pass in steps of 100 ms, giving background tasks a moment in each. */
    protected static void play(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /** Lets play time pass until done holds, for at most 60 s. */
    protected static void playUntil(Callable<Boolean> done) throws Exception {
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
        return cls.cast(manager.findFragmentByTag(cls.getName()));
    }

    /** Starts, with the intent the app built, the activity of class cls that from starts next. */
    protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && cls.getName().equals(intent.getComponent().getClassName())) next[0] = intent;
            return next[0] != null;
        });
        return Robolectric.buildActivity(cls, next[0]).setup();
    }
}
