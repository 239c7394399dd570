/*
 * Tests WeChat sign-in from UserActivity: binding WeChat to the current anonymous account, moving
 * to the account a WeChat identity already belongs to after a confirm step, and leaving the login
 * QR code screen before it has loaded. Outcomes are checked on the local user, the test server's
 * account records and sessions, and on the activity's finish and result code.
 */
package com.normeto.playbook.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.activity.UserActivity;
import com.normeto.playbook.ui.fragment.LoginQRCodeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeChatLoginTest extends AccountCase {

    @Test
    public void loginScreenBindsWeChatToTheUser() throws Exception {
        BookApplication app = BookApplication.getInstance();
        UserInfo user = anonymousUser();
        ActivityController<UserActivity> screen = Robolectric.buildActivity(UserActivity.class,
                new Intent(app, UserActivity.class)).setup();
        screen.get().findViewById(R.id.bind_wechat).performClick();
        // An unused WeChat code binds to this user, so the id stays the same and the screen
        // closes.
        signInWithWeChat(screen, "wx-code-" + UUID.randomUUID());

        assertTrue(screen.get().isFinishing());
        UserInfo local = app.getUserManager().getLocalUser();
        assertEquals(user.getId(), local.getId());
        assertTrue(local.isLoggedWX());
        // Binding turns the server record's type to wechat.
        assertEquals("wechat", server.account.user(user.getId()).get("type").getAsString());
    }

    @Test
    public void weChatOfAnotherAccountLogsInThereAfterConfirming() throws Exception {
        BookApplication app = BookApplication.getInstance();
        anonymousUser();
        Intent intent = new Intent(app, UserActivity.class).putExtra(UserActivity.START_BIND_WX, true);
        ActivityController<UserActivity> screen = Robolectric.buildActivity(UserActivity.class, intent).setup();
        // wx-code-doudou belongs to account 1, so the screen asks to confirm instead of binding.
        signInWithWeChat(screen, "wx-code-doudou");

        UserActivity activity = screen.get();
        assertEquals("豆豆妈妈", ((TextView) activity.findViewById(R.id.user_nickname)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.confirm_tip)).getText().toString().contains("微信"));
        activity.findViewById(R.id.login).performClick();
        waitFor(activity::isFinishing);

        UserInfo local = app.getUserManager().getLocalUser();
        assertEquals(1, local.getId());
        // The new local session must be one the server holds for account 1, so the login moved to
        // that account's session.
        assertTrue(server.account.sessions(server.account.user(1)).containsKey(local.getSessionId()));
        // The screen ends with RESULT_OK after the switch.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void loginQrCodeLeftWhileItLoads() throws Exception {
        anonymousUser();
        UserActivity screen = Robolectric.buildActivity(UserActivity.class).setup().get();
        FragmentManager fragments = screen.getSupportFragmentManager();
        // addToBackStack lets popBackStackImmediate below take the fragment off again.
        fragments.beginTransaction().add(R.id.simple_fragment, new LoginQRCodeFragment()).addToBackStack(null).commit();
        // Runs the commit so the fragment is started before it is popped.
        ShadowLooper.idleMainLooper();
        // back before the code has come
        fragments.popBackStackImmediate();
        // A real sleep lets the fragment's background work end; the looper then runs its answer,
        // which must not leave the progress shown.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(screen.isProgressShowing());
    }
}
