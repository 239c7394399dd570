/*
 * Tests the safe account screen, UserActivity opened with START_SAFE_ACCOUNT, which shows the
 * local user's WeChat and phone bindings and lets it bind WeChat or switch accounts. Each test
 * reads the state texts before and after, where 未绑定 marks a missing binding. Account 1 on the test
 * server is the one holding WeChat and phone 13900000001. The phone steps reuse PhoneBindTest's
 * helpers.
 */
package com.normeto.playbook.account;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.activity.UserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SafeAccountTest extends AccountCase {

    /**
     * Gives the controller, not the activity, because signInWithWeChat needs the controller.
     */
    private static ActivityController<UserActivity> safeAccount() {
        BookApplication app = BookApplication.getInstance();
        Intent intent = new Intent(app, UserActivity.class).putExtra(UserActivity.START_SAFE_ACCOUNT, true);
        return Robolectric.buildActivity(UserActivity.class, intent).setup();
    }

    /**
     * Casts without a check, so an id that is not a TextView fails the test.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsBindingsAndBindsWeChat() throws Exception {
        anonymousUser();
        ActivityController<UserActivity> controller = safeAccount();
        View screen = controller.get().getWindow().getDecorView();
        assertEquals("未绑定", text(screen, R.id.bind_wechat_state));
        assertEquals("未绑定", text(screen, R.id.bind_phone_state));

        screen.findViewById(R.id.bind_wechat).performClick();
        // A fresh random code is a WeChat identity no account holds, so it binds to the current
        // user.
        signInWithWeChat(controller, "wx-code-" + UUID.randomUUID());
        assertEquals("微信", text(screen, R.id.bind_wechat_state));
        // Once WeChat is bound, its row can no longer be clicked.
        assertFalse(screen.findViewById(R.id.bind_wechat).isEnabled());
        assertEquals("未绑定", text(screen, R.id.bind_phone_state));
    }

    @Test
    public void switchesAccountByWeChat() throws Exception {
        weChatUser();
        ActivityController<UserActivity> controller = safeAccount();
        View screen = controller.get().getWindow().getDecorView();
        screen.findViewById(R.id.change_account).performClick();
        // Choice 0 switches by WeChat; wx-code-doudou signs in as account 1, whose phone then
        // shows.
        clickChoice(0);
        signInWithWeChat(controller, "wx-code-doudou");

        assertEquals(1, BookApplication.getInstance().getUserManager().getLocalUser().getId());
        assertEquals("13900000001", text(screen, R.id.bind_phone_state));
    }

    @Test
    public void switchesAccountByPhoneOrSaysItIsNotBound() throws Exception {
        anonymousUser();
        View screen = safeAccount().get().getWindow().getDecorView();
        screen.findViewById(R.id.change_account).performClick();
        // Choice 1 switches by phone.
        clickChoice(1);
        String phone = newPhone();
        PhoneBindTest.sendCode(screen, phone);
        PhoneBindTest.waitForCodeInput(screen);
        PhoneBindTest.enterCode(screen, server.account.smsCode(phone));
        // A new number belongs to no account, so the switch is refused.
        waitForToast("该手机号没绑定用户");

        // sendCodeAgain, because the first send's resend lock still holds.
        PhoneBindTest.sendCodeAgain(screen, "13900000001");
        PhoneBindTest.enterCode(screen, server.account.smsCode("13900000001"));
        waitForToast("绑定成功");
        UserInfo local = BookApplication.getInstance().getUserManager().getLocalUser();
        assertEquals(1, local.getId());
        // Switching by phone also brings account 1's WeChat login, as the state texts below show.
        assertTrue(local.isLoggedWX());
        assertEquals("微信", text(screen, R.id.bind_wechat_state));
        assertEquals("13900000001", text(screen, R.id.bind_phone_state));
    }
}
