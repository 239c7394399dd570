/*
 * Walks through the feedback screen of UserActivity: copying the group number and the account
 * name, uploading logs, switching HTTP DNS and opening the admin page. The user is marked official
 * on the server, and the test expects that to show the admin entry. The log upload ends while the
 * screen is paused, and the test then checks that the progress dialog is closed after resume and
 * that the uploaded zip holds the app log.
 */
package com.normeto.playbook.account;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.stub.StartRoutes;
import com.normeto.playbook.ui.activity.UserActivity;
import com.normeto.playbook.ui.fragment.UrlWebFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends AccountCase {

    @Test
    public void qqGroupAccountNameLogUploadAdminPageAndHttpDns() throws Exception {
        BookApplication app = BookApplication.getInstance();
        UserInfo user = weChatUser();
        // Marks the user official on the server before the screen loads the user.
        server.account.user(user.getId()).addProperty("official", 1);
        shadowOf(app).checkActivities(true); // no QQ app to open the group in
        Intent intent = new Intent(app, UserActivity.class).putExtra(UserActivity.START_FEEDBACK, true);
        ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class, intent).setup();
        UserActivity activity = controller.get();
        TextView qq = activity.findViewById(R.id.feed_qq);
        View admin = activity.findViewById(R.id.feedback_activity_entry);
        // The group number and admin entry appear only after the screen's load, so both are
        // awaited.
        waitFor(() -> qq.getText().toString().endsWith("20170101") && admin.getVisibility() == View.VISIBLE);
        assertEquals("管理入口", ((TextView) admin).getText().toString());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        // Clicking the number copies it and shows a toast.
        qq.performClick();
        assertEquals("已复制QQ群号到剪贴板", toast());
        assertEquals("20170101", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Lets the copy's posted work finish before the next click.
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.feed_wchar).performClick();
        assertEquals("sample_account", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.feedback_error_upload).performClick();
        controller.pause(); // the upload ends while the screen is paused
        waitForToast(activity.getString(R.string.feedback_upload_success));
        controller.resume();
        // The progress dialog must be closed even though the upload ended while the screen was
        // paused.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        boolean found = false;
        // Reads the most recent upload body as a zip.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
                StartRoutes.LOG_UPLOADS.get(StartRoutes.LOG_UPLOADS.size() - 1)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // The zip passes if any entry is named app.log.
                found |= entry.getName().equals("app.log");
            }
        }
        assertEquals(true, found);

        ((SwitchCompat) activity.findViewById(R.id.http_dns_switch)).setChecked(false);
        // Turning the switch off must clear both the static flag and what the app reports.
        assertFalse(BookApplication.isOpenHttpDNS);
        assertFalse(app.isOpenHttpDNS());

        admin.performClick();
        ShadowLooper.idleMainLooper();
        // The admin entry shows the URL web fragment, found by its class name as tag.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(UrlWebFragment.class.getName()));
    }
}
