/*
 * Follows the launcher path from WelcomeActivity to MainActivity against the test server in two
 * runs. In the first, a first start creates an anonymous user and walks the onboarding pager; in
 * the second, the server is unreachable. Activities are driven by hand: each started intent is
 * read from the shadow, openHome() tears down the finishing activity, and the next activity is
 * built from that intent. Progress depends on background requests, so each step runs idleUntil().
 * It alternates short real sleeps with 100 ms of looper time and fails the test if its condition
 * still does not hold after about 100 rounds.
 */
package com.normeto.playbook;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.activity.MainActivity;
import com.normeto.playbook.ui.activity.UserActivity;
import com.normeto.playbook.ui.activity.WelcomeActivity;
import com.normeto.playbook.ui.fragment.FirstLaunchFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartPathTest extends AppTestCase {

    @Test
    public void firstStartOnboardsToHomeAndSecondStartGoesStraightHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Both tests build WelcomeActivity directly, so the launcher entry must be that class.
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());

        // first start: splash, then the 4 onboarding pages, while the anonymous user is created on the server
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup();
        // Both conditions must hold: the onboarding fragment can appear before the anonymous user
        // is stored, and the user is read right after this.
        idleUntil(() -> onboarding(welcome.get()) != null && BookApplication.getInstance().getUserManager().isUserExistence());
        UserInfo user = BookApplication.getInstance().getUserManager().getLocalUser();
        assertEquals("anonymous", user.getUserType());
        ViewPager pager = (ViewPager) onboarding(welcome.get()).getView();
        // The four pages are checked in turn; no activity may start before the last tap, so
        // pressing image3 on pages 0 to 2 only moves the pager.
        for (int page = 0; page < 4; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertNull(shadowOf(welcome.get()).peekNextStartedActivity());
            pager.findViewById(R.id.image3).performClick();
            // A condition that is always true just gives one extra round of background and looper
            // time for the page change to settle.
            idleUntil(() -> true);
        }
        AtomicReference<String> changed = new AtomicReference<>();
        // Records the key of the latest user change, so the test can wait for MainActivity's own
        // profile update before opening the me tab.
        BookApplication.getInstance().getUserManager().registerOnUserChanged((key, value) -> changed.set(key));
        ActivityController<MainActivity> main = openHome(welcome);

        // home: the library tab loads the address the server gives for this user
        WebView web = (WebView) main.get().findViewById(R.id.web_content);
        idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The URL carries the stored user's id, so a new anonymous user on each start would fail
        // this check.
        assertEquals(server.baseUrl() + "/web/library.html?user_id=" + user.getId(), shadowOf(web).getLastLoadedUrl());
        assertTrue(main.get().findViewById(R.id.tab_web).isSelected());

        // me tab (once start-up's profile update is in): an anonymous user is sent to log in, and a cancelled
        // login goes back to the library tab
        idleUntil(() -> "MainActivity".equals(changed.get()));
        main.get().findViewById(R.id.tab_user).performClick();
        idleUntil(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent login = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), login.getComponent().getClassName());
        // The activity is paused and stopped as if the login screen covered it, then restarted, so
        // receiveResult() delivers the cancelled result before it resumes.
        main.pause().stop().restart();
        shadowOf(main.get()).receiveResult(login, Activity.RESULT_CANCELED, null);
        main.resume();
        // After a cancelled login, the library tab is selected again and the me tab is not.
        assertTrue(main.get().findViewById(R.id.tab_web).isSelected());
        assertFalse(main.get().findViewById(R.id.tab_user).isSelected());

        // second start in the same run, with the user stored: splash, then straight home
        main.get().finish();
        // Destroying the old home before the second start leaves only the new WelcomeActivity
        // running, while the user stays stored in the same process.
        main.pause().stop().destroy();
        ActivityController<WelcomeActivity> again = Robolectric.buildActivity(WelcomeActivity.class, launch).setup();
        // On the second start WelcomeActivity asks for the next activity by itself, with no
        // onboarding fragment shown.
        idleUntil(() -> shadowOf(again.get()).peekNextStartedActivity() != null);
        assertNull(onboarding(again.get()));
        openHome(again);
    }

    @Test
    public void firstStartWithoutAnswerFromTheServerEndsOnTheNetworkError() throws Exception {
        // The base is pointed at a path the server does not answer, so user requests fail; it is
        // set before WelcomeActivity is built.
        System.setProperty("playbook.api.base", server.baseUrl() + "/unreachable");
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Only the fragment is awaited here, since no user can be created.
        idleUntil(() -> onboarding(welcome.get()) != null);
        // Three taps move the pager from page 0 to the last page, page 3.
        for (int page = 0; page < 3; page++) {
            onboarding(welcome.get()).getView().findViewById(R.id.image3).performClick();
            idleUntil(() -> true);
        }
        // the last page asks the server for the user once more; its failure, even one sooner than the 200 ms
        // the progress dialog waits to show, ends on the network error
        onboarding(welcome.get()).getView().findViewById(R.id.image3).performClick();
        // The latest dialog is matched by its title view, which tells the error dialog apart from
        // the progress dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(welcome.get().getString(R.string.dialog_network_error),
                ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The progress dialog must not be left showing under the error.
        assertFalse(welcome.get().isProgressShowing());
        dialog.findViewById(R.id.dialog_positive).performClick();
        // Confirming the error closes WelcomeActivity without starting any other activity.
        assertTrue(welcome.get().isFinishing());
        assertNull(shadowOf(welcome.get()).getNextStartedActivity());
        welcome.pause().stop().destroy();
    }

    private static android.support.v4.app.Fragment onboarding(WelcomeActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(FirstLaunchFragment.class.getName());
    }

    private static ActivityController<MainActivity> openHome(ActivityController<WelcomeActivity> welcome) {
        Intent intent = shadowOf(welcome.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(welcome.get().isFinishing());
        welcome.pause().stop().destroy();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Lets background work and the main looper's time pass, 100 ms a step, until done holds. */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // Runs up to 100 rounds of 20 ms real sleep plus 100 ms of looper time, about 10 s of
        // looper time, before giving up.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // One more round after the condition holds lets the work it set off finish before the
        // caller goes on; the final assertion fails the test on timeout.
        Thread.sleep(20);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(done.call());
    }
}
