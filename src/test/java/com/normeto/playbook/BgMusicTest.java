/*
 * Drives RecordActivity from a recorded book to its music settings. The first test checks
 * choosing, previewing and clearing the intro and ending music, and leaving the picker while a
 * download is held. The second makes the user a store owner and follows the add entry through a QR
 * scan that logs the web store in. Both start from toMusicSettings, which records pages 1 and 2 of
 * book 102 and then presses next.
 */
package com.normeto.playbook;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.normeto.playbook.api.MultiDeviceApi;
import com.normeto.playbook.model.BackgroundMusic;
import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.stub.ScanRoutes;
import com.normeto.playbook.ui.activity.RecordActivity;
import com.normeto.playbook.ui.fragment.IntroAddBgMusicFragment;
import com.normeto.playbook.ui.fragment.RecordBindBgMusicFragment;
import com.normeto.playbook.ui.fragment.RecordFragment;
import com.normeto.playbook.ui.fragment.ScanAgreeLoginFragment;
import com.normeto.playbook.ui.fragment.SettingMusicFragment;
import com.normeto.playbook.util.GsonHelper;
import com.normeto.playbook.view.PopupBgMusicDownload;
import com.fenletro.app.zxing.CaptureActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BgMusicTest extends RecordTestCase {

    private ActivityController<RecordActivity> toMusicSettings() throws Exception {
        openBook(102);
        ActivityController<RecordActivity> controller = startRecordActivity();
        RecordActivity activity = controller.get();
        shown(activity, RecordFragment.class);
        android.support.v4.view.ViewPager pager = find(activity, R.id.pager_view);
        // Page 0 is left unrecorded. Pages 1 and 2 must each hold one recording before the loop
        // moves on, and next is pressed only after both.
        for (int i = 1; i <= 2; i++) {
            pager.setCurrentItem(i);
            idle();
            // Copied because the lambda below needs an effectively final value, and i changes.
            int page = i;
            press(find(activity, R.id.record), (short) (1000 * i), 600);
            waitFor(() -> activity.getCurrRecordBook().getRecordPages().get(page).getRecordSize() == 1);
        }
        find(activity, R.id.next).performClick();
        shown(activity, SettingMusicFragment.class);
        return controller;
    }

    private static String title(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ListView musicList(RecordActivity activity) throws Exception {
        shown(activity, RecordBindBgMusicFragment.class);
        ListView list = find(activity, R.id.bg_music_list);
        // Waits until the list has loaded at least four entries; the owner's list in the second
        // test has five.
        waitFor(() -> list.getAdapter().getCount() >= 4);
        return list;
    }

    @Test
    public void picksPreviewsAndClearsTheMusicOfEachPart() throws Exception {
        RecordActivity activity = toMusicSettings().get();
        RecordBook book = activity.getCurrRecordBook();
        // A new recording starts with the library's first intro and ending music, downloaded.
        waitFor(() -> title(activity, R.id.start_title).equals("开场铃"));
        assertEquals("无", title(activity, R.id.bgm_title));
        assertEquals("晚安", title(activity, R.id.end_title));
        assertTrue(new File(book.getIntroBgm().getLocalExistPath()).exists());

        find(activity, R.id.start_item).performClick();
        ListView list = musicList(activity);
        // Entry 2 is the intro the new recording already uses, so it starts out selected.
        assertEquals("开场铃", ((BackgroundMusic) list.getAdapter().getItem(2)).getTitle());
        assertTrue(((BackgroundMusic) list.getAdapter().getItem(2)).isSelected());
        // Picking music previews it on a loop; picking none stops it.
        shadowOf(list).performItemClick(3);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(RecordBindBgMusicFragment.class.getName());
        waitFor(() -> {
            MediaPlayer player = ReflectionHelpers.getField(fragment, "mMediaPlayer");
            return player != null && player.isPlaying();
        });
        MediaPlayer player = ReflectionHelpers.getField(fragment, "mMediaPlayer");
        assertTrue(player.isLooping());
        // The previewed entry 3 is the book's ending music: the player plays its local file, and
        // the intro now carries the same file key.
        assertEquals(DataSource.toDataSource(book.getEndBgm().getLocalExistPath()), shadowOf(player).getDataSource());
        assertEquals("ending_1", book.getIntroBgm().getFileKey());
        // Entry 0 is the choice with no music.
        shadowOf(list).performItemClick(0);
        assertFalse(player.isPlaying());
        assertFalse(book.hasIntroBgm());
        find(activity, R.id.back).performClick();
        shown(activity, SettingMusicFragment.class);
        assertEquals("无", title(activity, R.id.start_title));

        find(activity, R.id.end_item).performClick();
        ListView ends = musicList(activity);
        Fragment endFragment = activity.getSupportFragmentManager().findFragmentByTag(RecordBindBgMusicFragment.class.getName());
        // Back while the picked music downloads: the download and its popup end with the screen.
        holdAsyncTasks();
        shadowOf(ends).performItemClick(1);
        waitFor(() -> "bgm_rec".equals(book.getEndBgm().getFileKey()));
        find(activity, R.id.back).performClick();
        shown(activity, SettingMusicFragment.class);
        // getActivity turns null once the picker fragment is detached, and by then its download
        // popup must already be closed.
        waitFor(() -> endFragment.getActivity() == null);
        assertFalse(ReflectionHelpers.<PopupBgMusicDownload>getField(endFragment, "mPopupBgMusicDownload").isShowing());
        releaseAsyncTasks();
        // Runs the main looper for 2 s after the held tasks are released so the download can end;
        // no preview player may be created for the screen that is gone.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
        assertNull(ReflectionHelpers.getField(endFragment, "mMediaPlayer"));
        // The settings screen shows the newly picked ending music even though the picker was left
        // mid-download.
        assertEquals("森林", title(activity, R.id.end_title));
        // The same music with another address counts once.
        BackgroundMusic copy = GsonHelper.getGson().fromJson(GsonHelper.getGson().toJson(book.getEndBgm()), BackgroundMusic.class);
        copy.setUrl(copy.getUrl() + "?again");
        assertEquals(1, new HashSet<>(Arrays.asList(book.getEndBgm(), copy)).size());
    }

    @Test
    public void aStoreOwnerLogsInToTheWebStoreByScanningToAddMusic() throws Exception {
        // Prepared on the stub server for this user before any screen starts.
        ScanRoutes.logIn(server, user.getId());
        // Builds the owner from the loaded user's JSON with three extra fields and saves it as the
        // current user before the record screen opens, so the music list ends with the add entry.
        JsonObject owner = GsonHelper.getGson().toJsonTree(user).getAsJsonObject();
        owner.addProperty("type", "wechat");
        owner.addProperty("bookstore", "小树绘本馆");
        owner.addProperty("bookstore_owner", 1);
        app.getUserManager().saveUserInfo(GsonHelper.getGson().fromJson(owner, UserInfo.class));
        RecordActivity activity = toMusicSettings().get();
        find(activity, R.id.bgm_item).performClick();
        ListView list = musicList(activity);
        // The owner's list ends with the add entry.
        assertEquals(5, list.getAdapter().getCount());
        shadowOf(list).performItemClick(4);
        shown(activity, IntroAddBgMusicFragment.class);
        find(activity, R.id.scan_add).performClick();
        // The scan is started for a result, with the store login tip passed as scan_tip1.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(activity.getString(R.string.store_scan_login_tip), scan.getStringExtra("scan_tip1"));

        // The web store shows its login QR code; the owner scans it and agrees once.
        Map<String, String> login = MultiDeviceApi.getLoginToken();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity scanner = ScanTest.startScanner(scan);
        ScanTest.scan(BarcodeFormat.QR_CODE, "{\"code\":\"" + login.get("code") + "\",\"device_name\":\"Web\"}", scanner::isFinishing);
        // The scanner ran until it was finishing, and its result code and intent are now handed
        // back to the record activity.
        shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shown(activity, ScanAgreeLoginFragment.class);
        assertEquals("Web", title(activity, R.id.device_name));
        find(activity, R.id.login).performClick();
        // After agreeing, the activity waits for the store login, removes the add screen and
        // returns to the music list.
        waitFor(activity::isLoggedStore);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(IntroAddBgMusicFragment.class.getName()) == null);
        shown(activity, RecordBindBgMusicFragment.class);
        // The server confirms that the web device behind that token and code is logged in.
        assertTrue(MultiDeviceApi.checkDeviceHasLogged(login.get("token"), login.get("code"), "web").isLogged());
    }
}
