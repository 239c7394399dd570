/*
 * Starts MainActivity as a fresh start does and checks, through the requests StartRoutes records,
 * what it sends the server. Before each test an anonymous user is loaded and REPORTS is emptied,
 * so each test sees only its own starts. received() filters those records by the kind word at
 * their front. close() finishes and destroys each home, so the next startHome() begins after a
 * full stop, as a new launch would.
 */
package com.normeto.playbook;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.stub.StartRoutes;
import com.normeto.playbook.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What MainActivity does on a fresh start: the open_app report, the log upload after a crash, the upgrade check.
 */
public class StartReportsTest extends AppTestCase {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The user whose id the open_app report must carry.
     */
    private UserInfo mUser;

    @Before
    public void loadUser() throws Exception {
        AtomicReference<UserInfo> loaded = new AtomicReference<>();
        BookApplication.getInstance().getUserManager().loadAnonymousUser(loaded::set);
        waitFor(() -> loaded.get() != null);
        mUser = loaded.get();
        // Emptied last, so each test counts only the reports from its own starts.
        StartRoutes.REPORTS.clear();
    }

    /** A fresh start as WelcomeActivity asks for it. */
    private ActivityController<MainActivity> startHome() {
        // The FIRST_START extra is what makes this a fresh start and not a return to home.
        Intent intent = new Intent(mApp, MainActivity.class).putExtra(MainActivity.FIRST_START, true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The reports and checks the server got, of one kind. */
    private static List<String> received(String kind) {
        // For example, received("upgrade_check") keeps the "upgrade_check 26" entries; a prefix
        // match would also keep any longer kind that begins with the same text.
        return StartRoutes.REPORTS.stream().filter(r -> r.startsWith(kind)).collect(Collectors.toList());
    }

    private static void close(ActivityController<MainActivity> main) {
        main.get().finish();
        main.pause().stop().destroy();
    }

    @Test
    public void nextFreshStartReportsTheLastSessionsUseTime() throws Exception {
        ActivityController<MainActivity> first = startHome();
        // A second on screen gives the first session a nonzero use time.
        Thread.sleep(1000);
        close(first);
        // Only this second start has a finished session to report, so exactly one open_app
        // arrives.
        close(startHome());
        waitFor(() -> !received("open_app").isEmpty());
        String report = received("open_app").get(0);
        // The pattern requires use_time to begin with a digit from 1 to 9, so a zero use time
        // fails.
        assertTrue(report, report.matches("open_app " + mUser.getId() + " \\{.*\"use_time\":[1-9].*"));
        // the first start had no session before it to report
        assertEquals(1, received("open_app").size());
    }

    @Test
    public void crashFlagLeadsToOneLogUploadAndIsCleared() throws Exception {
        // A thread that dies with an exception goes through the app's uncaught-exception handling,
        // which sets the flag checked below.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("crash for the test");
        });
        crash.start();
        crash.join();
        SharedPreferences preferences = BookApplication.getInstance().getPreferences();
        assertTrue(preferences.getBoolean("isUnCaughtException", false));
        // Emptied after the crash, so only uploads from the following start are counted.
        StartRoutes.LOG_UPLOADS.clear();

        ActivityController<MainActivity> main = startHome();
        // The cleared flag is the sign that this start has handled the crash.
        waitFor(() -> !preferences.getBoolean("isUnCaughtException", true));
        close(main);
        // Exactly one upload; its body is a zip whose app.log entry holds the crash message.
        assertEquals(1, StartRoutes.LOG_UPLOADS.size());
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(StartRoutes.LOG_UPLOADS.get(0)));
        assertEquals("app.log", zip.getNextEntry().getName());
        // The \A delimiter makes Scanner read the whole entry as one token.
        assertTrue(new Scanner(zip).useDelimiter("\\A").next().contains("crash for the test"));
    }

    @Test
    public void upgradeIsCheckedOnWifiDownloadedWhenNewerAndThenOffered() throws Exception {
        close(startHome()); // mobile data: no check
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Version 26 equals the installed version, so the check happens but nothing is downloaded.
        StartRoutes.sUpgradeVersion = 26; // the installed version: nothing to download
        close(startHome());
        waitFor(() -> received("upgrade_check").size() == 1);
        // 27 is newer, so this start downloads normeto_27.apk into the upgrade directory.
        StartRoutes.sUpgradeVersion = 27;
        close(startHome());
        File dir = new File(BookApplication.getInstance().getSDCardManager().getUpgradeFilePath());
        File newer = new File(dir, "normeto_27.apk");
        waitFor(newer::exists);
        // Both checks send the installed version, 26.
        assertEquals(Arrays.asList("upgrade_check 26", "upgrade_check 26"), received("upgrade_check"));
        // An older package is planted to check that the next start deletes it.
        assertTrue(new File(dir, "normeto_25.apk").createNewFile());

        // the next start offers the downloaded package without asking the server, and drops an older one
        ActivityController<MainActivity> main = startHome();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Only the newer package is left in the directory.
        assertEquals(Collections.singletonList(newer), Arrays.asList(dir.listFiles()));
        dialog.findViewById(R.id.dialog_positive).performClick();
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(newer), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Still two checks, because the offer came from the file already on disk.
        assertEquals(2, received("upgrade_check").size());
        close(main);
    }
}
