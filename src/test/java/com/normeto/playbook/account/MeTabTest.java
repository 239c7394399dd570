/*
 * Drives the home screen's user tab under Robolectric against the test server's account records.
 * Each test first edits the stored user JSON, then builds MainActivity so the edited values reach
 * the screen, and checks the shown texts and the intents the buttons start. text gives "" for a
 * missing view or one that is not a TextView, so waitFor can poll it before the view exists.
 * started empties the application's queue of started activities before it clicks, so the intent it
 * returns belongs to that click and not to setup or an earlier click.
 */
package com.normeto.playbook.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.activity.MainActivity;
import com.normeto.playbook.ui.activity.UserActivity;
import com.normeto.playbook.ui.fragment.WeiXinCuratorFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeTabTest extends AccountCase {

    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /** Clicks the view and returns the activity intent that follows, waiting for it if need be. */
    private static Intent started(Activity activity, int id) throws Exception {
        ShadowApplication app = shadowOf(BookApplication.getInstance());
        // The loop body is empty because getNextStartedActivity takes the intent it returns off
        // the queue, so the loop stops once the queue is empty.
        while (app.getNextStartedActivity() != null) {
        }
        activity.findViewById(id).performClick();
        AtomicReference<Intent> intent = new AtomicReference<>();
        // Polls because the start can come after background work; the AtomicReference lets the
        // lambda hand the intent out.
        waitFor(() -> {
            intent.set(app.getNextStartedActivity());
            return intent.get() != null;
        });
        // Runs what is left queued on the main looper so the next click starts from a settled
        // screen.
        ShadowLooper.idleMainLooper();
        return intent.get();
    }

    @Test
    public void userTabShowsStatsAndBadgeAndOpensItsPages() throws Exception {
        UserInfo user = weChatUser();
        JsonObject stored = server.account.user(user.getId());
        // These values are set on the server copy before MainActivity is built, so the tab loads
        // them on its first show.
        stored.addProperty("read_num", 3);
        stored.addProperty("read_time", 150);
        stored.addProperty("reply_count", 2);
        stored.addProperty("bookstore_id", 7);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_user).performClick();
        // Waits on read_num because the stats arrive after the click; the asserts below read the
        // screen only after it.
        waitFor(() -> text(main, R.id.user_read_num).equals("3"));

        assertEquals(user.getNickName(), text(main, R.id.user_nickname));
        // A stored read_time of 150 must appear as 2, so the screen converts it rather than
        // printing it; read_day was never stored yet shows 1.
        assertEquals("2", text(main, R.id.user_read_time));
        assertEquals("1", text(main, R.id.user_read_day));
        // message_count shows reply_count, and with 2 replies the badge must be visible.
        assertEquals("2", text(main, R.id.message_count));
        assertEquals(View.VISIBLE, main.findViewById(R.id.message_count).getVisibility());
        // Each started call clears older intents, so these checks don't depend on one another;
        // each button is told apart by the extra its intent carries.
        assertTrue(started(main, R.id.history).getBooleanExtra("start_history", false));
        assertTrue(started(main, R.id.purchase).getBooleanExtra("start_purchase_web", false));
        assertTrue(started(main, R.id.message).getBooleanExtra("start_comment_web", false));
        // The card page URL ends with this user's id, and the class page URL with the bookstore_id
        // 7 stored above.
        assertTrue(started(main, R.id.card).getStringExtra("ads_banner_url").endsWith("/web/card.html?user_id=" + user.getId()));
        assertTrue(started(main, R.id.my_class_layout).getStringExtra("ads_banner_url").endsWith("/web/class.html?bookstore_id=7"));
        assertTrue(started(main, R.id.safe).getBooleanExtra("start_safe_account", false));
        assertTrue(started(main, R.id.feedback).getBooleanExtra("start_feedback", false));
        assertTrue(started(main, R.id.user_layout).getBooleanExtra("start_header_setting", false));
    }

    @Test
    public void readerWithoutAccountIsSentToLoginWhileTheProfileRefreshes() throws Exception {
        anonymousUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AtomicBoolean refreshed = new AtomicBoolean();
        // Registered after setup, so only a refresh triggered later can set the flag; each change
        // overwrites it, so it ends true only if the latest change came under the key
        // MainActivity.
        BookApplication.getInstance().getUserManager().registerOnUserChanged((key, user) -> refreshed.set("MainActivity".equals(key)));
        // With no account, the user tab starts UserActivity instead of showing the tab.
        assertEquals(UserActivity.class.getName(), started(main, R.id.tab_user).getComponent().getClassName());
        // the library page has loaded, so the home screen refreshes the profile
        main.onLoadedUrlPage();
        waitFor(refreshed::get);
    }

    @Test
    public void profileRefreshEndingWhileStoppedShowsTheNewRoleOnReturn() throws Exception {
        UserInfo user = weChatUser();
        Set<String> refreshed = new HashSet<>();
        // Collects every key whose user change fired, so the waits below can tell the home
        // screen's refresh from the fragment's.
        BookApplication.getInstance().getUserManager().registerOnUserChanged((key, changed) -> refreshed.add(key));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The first refresh must finish before the server record changes, or it could already
        // bring the owner role.
        waitFor(() -> refreshed.contains("MainActivity"));
        JsonObject stored = server.account.user(user.getId());
        stored.addProperty("bookstore_owner", 1);
        stored.addProperty("bookstore", "星星书社");
        controller.get().findViewById(R.id.tab_user).performClick();
        controller.pause().stop(); // left at once: the refresh answers after the state is saved
        // The fragment's refresh result arrives while the activity is stopped; the test fails if
        // handling it then throws.
        waitFor(() -> refreshed.contains("WeiXinUserAdapterFragment"));
        controller.restart().resume();
        // store_member_value belongs to the store owner's view (see the last test), so its
        // presence proves the new role was shown on return.
        waitFor(() -> controller.get().findViewById(R.id.store_member_value) != null);
    }

    @Test
    public void storeOwnerSeesTheStoreCounts() throws Exception {
        UserInfo user = weChatUser();
        JsonObject stored = server.account.user(user.getId());
        stored.addProperty("bookstore_owner", 1);
        stored.addProperty("bookstore", "星星书社");
        stored.addProperty("bookstore_id", 9);
        stored.addProperty("member_num", 12);
        stored.addProperty("member_use_rate", 0.756);
        stored.addProperty("audio_num", 4);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The curator fragment is put in directly with commitNow, so this test does not depend on
        // how the tab picks its fragment.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.simple_fragment,
                Fragment.instantiate(main, WeiXinCuratorFragment.class.getName())).commitNow();
        waitFor(() -> text(main, R.id.store_member_value).equals("12"));

        // A member_use_rate of 0.756 must show as 75%, so the value is cut, not rounded, which
        // would give 76%.
        assertEquals("75%", text(main, R.id.store_online_value));
        assertEquals("4", text(main, R.id.store_voice_value));
        assertEquals("星星书社", text(main, R.id.store_tip1));
        assertTrue(started(main, R.id.setting).getBooleanExtra("start_setting", false));
    }
}
