/*
 * Walks the app's start path as a device would, building each activity the app asks for until
 * MainActivity is reached, and records every screen on the way. start() keeps the single live
 * ActivityController in mShown, replacing it with each newly requested activity and destroying the
 * old one once it is finishing. show() draws the current window, plus any showing dialog, to a PNG
 * numbered by mShots, and prints the visible texts that collect() gathers. The loop alternates
 * idle() with checks for a started activity or a new onboarding page, so control moves only as far
 * as the looper is advanced.
 */
package com.normeto.playbook;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.normeto.playbook.ui.activity.MainActivity;
import com.normeto.playbook.ui.fragment.FirstLaunchFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start (named so that the normal test run leaves it out): the host's part of starting the app. With
 * AppTestCase's stub server and the device on Wi-Fi, it launches the manifest's launcher activity twice, starts each
 * activity the app asks for, taps on through the first-run pages, and prints the texts of each screen, saving its
 * screenshot under target/start.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTestCase {

    /**
     * Counts screenshots across both launches, so file names sort in the order the screens were
     * shown.
     */
    private int mShots;
    /**
     * Controller of the activity now on screen; it is null between launches, after being
     * destroyed.
     */
    private ActivityController<? extends Activity> mShown;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every media source reports a 1000 ms duration and no preparation delay, so any playback
        // the app starts can go ahead.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The second launch runs in the same process with whatever the first one left stored, so
        // it can take a shorter path to MainActivity.
        for (int launch = 1; launch <= 2; launch++) {
            System.out.println("== launch " + launch);
            Activity activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            show(activity, "splash");
            // Starting at -1 makes the first onboarding page, item 0, count as new, so it is shown
            // and tapped.
            int page = -1;
            while (!(activity instanceof MainActivity)) {
                idle(100);
                Intent next = shadowOf(activity).getNextStartedActivity();
                Fragment onboarding = ((FragmentActivity) activity).getSupportFragmentManager()
                        .findFragmentByTag(FirstLaunchFragment.class.getName());
                // A pending start request wins; an onboarding page is handled only when no
                // activity is queued.
                if (next != null) {
                    activity = start(next);
                } else if (onboarding != null && BookApplication.getInstance().getUserManager().isUserExistence()
                        && ((ViewPager) onboarding.getView()).getCurrentItem() != page) {
                    // Waits a second so the page settles before capture; each page is shown and
                    // tapped once, because its index must differ from the last one recorded.
                    idle(1000);
                    page = ((ViewPager) onboarding.getView()).getCurrentItem();
                    show(activity, "onboarding page " + (page + 1));
                    // Tapping image3 moves the pager on; after the last page it starts an
                    // activity, which the next loop iteration picks up.
                    onboarding.getView().findViewById(R.id.image3).performClick();
                }
            }
            WebView web = (WebView) activity.findViewById(R.id.web_content);
            // Waits up to 100 steps of 100 ms of looper time for the home WebView to load a page,
            // then captures the screen whether or not one loaded.
            for (int i = 0; i < 100 && shadowOf(web).getLastLoadedUrl() == null; i++) {
                idle(100);
            }
            show(activity, "home");
            Thread.sleep(1000); // a second on the home screen, so the next start has a session to report
            activity.finish();
            // Destroyed here because start() only tears down the previous controller when it
            // builds a new one; clearing mShown stops the next launch's start() from touching it.
            mShown.pause().stop().destroy();
            mShown = null;
        }
    }

    /** Lets background work and 'millis' of the main looper's time pass. */
    private static void idle(long millis) throws InterruptedException {
        // The short real sleep lets background threads post their results before the looper runs
        // them.
        Thread.sleep(20);
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private Activity start(Intent intent) throws Exception {
        // The class is resolved by name from the intent's component, so any activity the app
        // starts can be built; a class that is not an Activity fails in asSubclass.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> last = mShown;
        mShown = Robolectric.buildActivity(cls, intent).setup();
        // The previous activity is destroyed only if it called finish(); one left open stays alive
        // behind the new one.
        if (last != null && last.get().isFinishing()) {
            last.pause().stop().destroy();
        }
        return mShown.get();
    }

    /** Prints the texts shown on the screen, an open dialog's after "|", and saves its screenshot. */
    private void show(Activity activity, String screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the screenshot matches the window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View view = dialog.getWindow().getDecorView();
            // The dialog is drawn centered over a half-transparent black layer, close to how it
            // looks on screen.
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            collect(view, texts.append(" |"));
        }
        // For example, the third shot, named "onboarding page 1", is saved as
        // 03-onboarding-page-1.png.
        File file = new File("target/start", String.format("%02d-%s.png", ++mShots, screen.replace(' ', '-')));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(screen + ":" + texts + "  -> " + file);
    }

    private static void collect(View view, StringBuilder texts) {
        // Hidden views and everything under them are skipped, so only what the user can see is
        // printed.
        if (!view.isShown()) {
            return;
        }
        // A TextView with empty text falls through to the later branches and adds nothing, since
        // it is neither a WebView nor a ViewGroup.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof WebView) {
            // This is checked before the ViewGroup branch because WebView is itself a ViewGroup;
            // it is reported by its last loaded URL, or null, instead of being descended into.
            texts.append(" [page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
