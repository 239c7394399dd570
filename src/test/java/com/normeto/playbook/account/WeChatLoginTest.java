package com.normeto.playbook.account;

import android.content.Intent;

import com.normeto.playbook.AppTestCase;
import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.activity.UserActivity;
import com.normeto.playbook.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeChatLoginTest extends AppTestCase {

    @Test
    public void loginScreenBindsWeChat() throws Exception {
        BookApplication app = BookApplication.getInstance();
        AtomicReference<UserInfo> loaded = new AtomicReference<>();
        app.getUserManager().loadAnonymousUser(loaded::set);
        waitFor(() -> loaded.get() != null);
        System.setProperty("playbook.wechat.code", "wx-code-" + UUID.randomUUID());

        ActivityController<UserActivity> user = Robolectric.buildActivity(UserActivity.class,
                new Intent(app, UserActivity.class)).setup();
        user.get().findViewById(R.id.bind_wechat).performClick();
        user.pause();
        ActivityController<WXEntryActivity> wx = Robolectric.buildActivity(WXEntryActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        wx.newIntent(shadowOf(app).getNextStartedActivity());
        waitFor(() -> wx.get().isFinishing());
        user.resume();

        assertTrue(user.get().isFinishing());
        assertEquals("wechat", app.getUserManager().getLocalUser().getUserType());
        assertEquals("wechat", server.account.user(loaded.get().getId()).get("type").getAsString());
    }
}
