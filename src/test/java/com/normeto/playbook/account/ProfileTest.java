/*
 * Tests UserActivity's header settings: renaming through a dialog, then picking a head image that
 * is squared, uploaded and stored on the user. The picker's answer is given by hand through the
 * activity's shadow with a PNG from the test resources written to the cache dir. The final check
 * reads the picture back from the URL the server stored and checks its size.
 */
package com.normeto.playbook.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.TextView;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.activity.UserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AccountCase {

    @Test
    public void editsNicknameAndUploadsACroppedHeadImage() throws Exception {
        BookApplication app = BookApplication.getInstance();
        UserInfo user = weChatUser();
        Intent intent = new Intent(app, UserActivity.class).putExtra(UserActivity.START_HEADER_SETTING, true);
        UserActivity activity = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        TextView name = activity.findViewById(R.id.user_name);
        assertEquals(user.getNickName(), name.getText().toString());
        activity.findViewById(R.id.name_layout).performClick();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("小猫妈妈");
        clickInDialog(R.id.dialog_positive);
        waitFor(() -> name.getText().toString().equals("小猫妈妈"));
        // The new name must reach the server record, not only the screen.
        assertEquals("小猫妈妈", server.account.user(user.getId()).get("nickname").getAsString());

        activity.findViewById(R.id.head_layout).performClick();
        // Lets the chooser for the head image open before its select_logo entry is clicked.
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.select_logo).performClick();
        byte[] image;
        try (InputStream in = getClass().getResourceAsStream("/stubdata/covers/101.png")) {
            image = in.readAllBytes();
        }
        File picked = new File(app.getCacheDir(), "picked.png");
        // Written to a file so the result can hand it over as a file URI.
        Files.write(picked.toPath(), image);
        ShadowActivity shadow = shadowOf((Activity) activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // With the check on, starting an activity that nothing handles fails as on a device.
        shadowOf(app).checkActivities(true); // no crop app: the app squares the picture itself
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Polls because squaring and upload happen after the result comes back.
        waitFor(() -> app.getUserManager().getLocalUser().getHeadImgUrl() != null);

        String url = app.getUserManager().getLocalUser().getHeadImgUrl();
        assertEquals(url, server.account.user(user.getId()).get("headimgurl").getAsString());
        try (InputStream in = new URL(url).openStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(in);
            // Equal sides of 900 show that the uploaded picture was squared.
            assertEquals(900, uploaded.getWidth());
            assertEquals(900, uploaded.getHeight());
        }
    }
}
