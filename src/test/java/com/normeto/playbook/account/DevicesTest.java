/*
 * Tests the devices list of the settings screen: listing the account's sessions, renaming one,
 * removing one and logging out. The test commits extra sessions through MultiDeviceApi and then
 * checks every change both in the list and in the server's session records of the user. row finds
 * a list entry by its shown name and returns null once the entry is gone.
 */
package com.normeto.playbook.account;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.MultiDeviceApi;
import com.normeto.playbook.data.UserManager;
import com.normeto.playbook.model.DeviceSession;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.activity.MainActivity;
import com.normeto.playbook.ui.activity.UserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class DevicesTest extends AccountCase {

    private static void addSession(UserInfo user, String id, String name) throws Exception {
        // The session id is the key the server's session map uses, as the later checks show.
        DeviceSession session = new DeviceSession();
        session.setSessionId(id);
        session.setDeviceName(name);
        session.setDeviceType("pad");
        MultiDeviceApi.commitDeviceSession(user, session);
    }

    /** The device rows of the list, by the text they show. */
    private static View row(ViewGroup list, String name) {
        // Entries without a device name view are skipped; null means no entry shows that name.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.device_name);
            if (text != null && text.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void listsRenamesAndRemovesSessionsThenLogsOut() throws Exception {
        BookApplication app = BookApplication.getInstance();
        // Registers this device's session for a new WeChat user and returns the user holding that
        // session.
        UserInfo user = ((UserManager) app.getUserManager()).commitDeviceSession(weChatUser());
        addSession(user, "pad-session", "Pad_A");
        addSession(user, "old-session", "Phone_B");
        // This extra opens UserActivity on its setting screen, which holds the device list.
        Intent intent = new Intent(app, UserActivity.class).putExtra(UserActivity.START_SETTING, true);
        UserActivity activity = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        ViewGroup list = activity.findViewById(R.id.device_list);
        // Phone_B is committed last, so its row showing means the list has loaded.
        waitFor(() -> row(list, "Phone_B") != null);
        // The current device is shown apart from the list, under the phone's name.
        assertEquals(app.getPhoneName(), ((TextView) activity.findViewById(R.id.current_device)).getText().toString());

        // Clicking a row opens the detail screen, where its name can be edited.
        row(list, "Pad_A").performClick();
        ShadowLooper.idleMainLooper();
        EditText name = activity.findViewById(R.id.device_name);
        assertEquals("Pad_A", name.getText().toString());
        name.setText("客厅平板");
        // The done action of the keyboard submits the new name.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The stored alias is read in its quoted JSON form, hence the quotes around the expected
        // name.
        waitFor(() -> "\"客厅平板\"".equals(String.valueOf(server.account.sessions(server.account.user(user.getId()))
                .get("pad-session").get("alias"))));
        // Back returns to the list, which must show the new name.
        activity.findViewById(R.id.back).performClick();
        waitFor(() -> row(list, "客厅平板") != null);

        row(list, "Phone_B").performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.remove).performClick();
        // Removal only happens after the confirm dialog is accepted.
        clickInDialog(R.id.dialog_positive);
        // Waits until the removed row is gone and the renamed row is still listed.
        waitFor(() -> row(list, "Phone_B") == null && row(list, "客厅平板") != null);
        assertFalse(server.account.sessions(server.account.user(user.getId())).containsKey("old-session"));

        // Logout also goes through a confirm dialog.
        activity.findViewById(R.id.logout).performClick();
        clickInDialog(R.id.dialog_positive);
        waitFor(activity::isFinishing);
        assertNull(app.getUserManager().getLocalUser());
        // Logout must end this device's session on the server and clear the local user.
        assertFalse(server.account.sessions(server.account.user(user.getId())).containsKey(user.getSessionId()));
        // After logout the app starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
