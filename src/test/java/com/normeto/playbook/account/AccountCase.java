/*
 * Shared helpers for the account tests: users made through the API and stored as this device's
 * user, toast and dialog lookups, and a WeChat sign-in round trip. Users come from the server
 * through UserInfoApi and are saved with the user manager, so the screens started afterwards see
 * them as logged in. signInWithWeChat takes the asking activity through the stop and restart it
 * would go through while WeChat is in front.
 */
package com.normeto.playbook.account;

import android.view.ViewGroup;
import android.widget.TextView;

import com.normeto.playbook.AppTestCase;
import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.GsonHelper;
import com.normeto.playbook.wxapi.WXEntryActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * Users and the WeChat round trip for the account tests.
 */
abstract class AccountCase extends AppTestCase {

    /** The device's anonymous user as the app loads and stores it. */
    static UserInfo anonymousUser() throws Exception {
        AtomicReference<UserInfo> loaded = new AtomicReference<>();
        // The user manager hands the loaded user to a callback, so the reference is filled
        // asynchronously and awaited.
        BookApplication.getInstance().getUserManager().loadAnonymousUser(loaded::set);
        waitFor(() -> loaded.get() != null);
        return loaded.get();
    }

    /** A new user of another device, bound to a new WeChat code and stored as this device's user. */
    static UserInfo weChatUser() throws Exception {
        // A random device id gives a fresh anonymous user on every call.
        UserInfo user = UserInfoApi.loadAnonymousUser("device-" + UUID.randomUUID());
        String answer = UserInfoApi.bindWeChat(user, "wx-code-" + UUID.randomUUID());
        // The bind call returns the user as JSON, which replaces the anonymous user object.
        user = GsonHelper.getGson().fromJson(answer, UserInfo.class);
        BookApplication.getInstance().getUserManager().saveUserInfo(user);
        return user;
    }

    /** A phone number no user has yet. */
    static String newPhone() {
        // Prefix 137 plus the random number padded to eight digits: 0.0123 times 1e8 gives
        // 1230000, so the phone is 13701230000.
        return String.format("137%08d", (int) (Math.random() * 1e8));
    }

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    static void waitForToast(String text) throws Exception {
        // Checks for a toast first, since toast() reads the latest toast without a null check.
        waitFor(() -> ShadowToast.getLatestToast() != null && text.equals(toast()));
    }

    /** Clicks a view of the dialog shown last, e.g. R.id.dialog_positive. */
    static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Clicks an item of the bottom choice dialog shown last. */
    static void clickChoice(int index) {
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.content_layout)).getChildAt(index).performClick();
        // Runs work posted by the choice's click before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Hands the WeChat sign-in the activity just started to the stand-in, lets the answer reach
     * WXEntryActivity and its server call finish while WeChat hides the asking activity, and
     * resumes that.
     */
    static void signInWithWeChat(ActivityController<?> asking, String code) throws Exception {
        System.setProperty("playbook.wechat.code", code);
        BookApplication app = BookApplication.getInstance();
        // Pauses and stops the asking activity as it would be while another app is in front.
        asking.pause().stop();
        // The first intent the app started is the sign-in request; WXEntryActivity is built from
        // it.
        ActivityController<WXEntryActivity> wx = Robolectric.buildActivity(WXEntryActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // The next started intent reaches WXEntryActivity as a new intent, as a reply from WeChat
        // would.
        wx.newIntent(shadowOf(app).getNextStartedActivity());
        // WXEntryActivity finishes once its server call is done.
        waitFor(() -> wx.get().isFinishing());
        // Restart then resume is the order a stopped activity goes through when it comes back to
        // the front.
        asking.restart().resume();
    }
}
