/*
 * Drives the home screen's library page through its JavaScript bridge. The tests check which
 * screens and actions each call opens and how external links and load errors are handled. They
 * also check that recreating a home screen started for play neither plays again nor duplicates its
 * library fragment. Bridge calls go through fromPage, which runs each one on a separate thread and
 * then lets the main looper run what it posted.
 */
package com.normeto.playbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenletro.app.zxing.CaptureActivity;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.ui.activity.HypnosisActivity;
import com.normeto.playbook.ui.activity.MainActivity;
import com.normeto.playbook.ui.activity.PlayActivity;
import com.normeto.playbook.ui.activity.RecordActivity;
import com.normeto.playbook.ui.activity.SearchActivity;
import com.normeto.playbook.ui.activity.UserActivity;
import com.normeto.playbook.ui.fragment.WebFragment;
import com.normeto.playbook.util.HttpHelper;
import com.normeto.playbook.wxapi.WXEntryActivity;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library page calls its bridge from the web view's own thread, as a page does.
 */
public class LibraryTest extends BookTestCase {

    private interface PageCall {
        /**
         * Like Runnable but allowed to throw, so bridge methods with checked exceptions fit.
         */
        void run() throws Exception;
    }

    private static void fromPage(PageCall call) throws Exception {
        AtomicReference<Exception> failed = new AtomicReference<>();
        Thread bridge = new Thread(() -> {
            try {
                call.run();
            } catch (Exception e) {
                failed.set(e);
            }
        }, "JavaBridge");
        bridge.start();
        bridge.join();
        if (failed.get() != null) throw failed.get();
        // Runs the work the bridge posted to the main thread, so its effects can be checked next.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void libraryPageOpensWhatItsBridgeAsksFor() throws Exception {
        MainActivity home = startHome().get();
        WebFragment page = library(home);
        WebView view = home.findViewById(R.id.web_content);
        // The page URL carries the user's id.
        assertEquals(server.baseUrl() + "/web/library.html?user_id=" + user.getId(), shadowOf(view).getLastLoadedUrl());

        fromPage(page::search);
        // A search opened from the library is not the search used for recording.
        assertFalse(follow(home, SearchActivity.class).get().isForRecord());
        fromPage(page::scan);
        started(home, CaptureActivity.class);
        fromPage(() -> page.openHypnosisPage("{\"topic_id\": \"sleep\"}"));
        assertEquals("sleep", started(home, HypnosisActivity.class).getStringExtra("topic_id"));
        fromPage(() -> page.startFeedback("{}"));
        assertTrue(started(home, UserActivity.class).getBooleanExtra("start_feedback", false));
        fromPage(() -> page.openUrl("https://example.com/about"));
        // openUrl starts an activity whose data is the URL itself.
        assertEquals("https://example.com/about", shadowOf(home).getNextStartedActivity().getDataString());
        fromPage(() -> page.startRecordBook("{\"book_id\": 102}"));
        started(home, RecordActivity.class);
        assertEquals(102, BookApplication.getInstance().getCurrBook().getId());
        fromPage(() -> page.openPictureBook("{\"book_id\": 201}"));
        started(home, PlayActivity.class);
        // Book 201, opened as a picture book, has withPictures set to 1.
        assertEquals(1, BookApplication.getInstance().getCurrBook().getWithPictures());

        fromPage(() -> page.scanCode("{\"callback\": \"onScanned\"}"));
        Intent scan = started(home, CaptureActivity.class);
        assertTrue(scan.getBooleanExtra("scan_for_hypnosis", false));
        // The scanner's result comes back under the same extra, and the page receives the code
        // through the callback it named.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("scan_for_hypnosis", "CODE-1"));
        assertEquals("javascript:playbook.onScanned(\"CODE-1\");", shadowOf(view).getLastLoadedUrl());

        // a link to another site opens outside, away from the bridge; the library's own pages stay
        WebViewClient client = shadowOf(view).getWebViewClient();
        // false leaves the load in the web view: pages on the stub server stay, while another site
        // is taken over and opened in an activity.
        assertFalse(client.shouldOverrideUrlLoading(view, server.baseUrl() + "/web/ads.html"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/page"));
        assertEquals("https://example.com/page", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void homeOpenedToPlayIsRecreatedWithoutPlayingAgainOrASecondTab() throws Exception {
        // Prepared first, because the START_PLAY_BOOK extra makes the home screen start
        // PlayActivity at once.
        assertTrue(BookApplication.getInstance().getBookManager().prepareStartPlay(BookInfoApi.getBookInfo(user, 101)));
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                        .putExtra(MainActivity.START_PLAY_BOOK, true)).setup();
        started(home.get(), PlayActivity.class);
        home.recreate();
        ShadowLooper.idleMainLooper();
        // Nothing is started after the recreate, so play is not opened a second time.
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        // the tab fragments the fragment manager restored are the ones the tabs show: one library page
        StringWriter dump = new StringWriter();
        home.get().getSupportFragmentManager().dump("", null, new PrintWriter(dump), null);
        Set<String> pages = new HashSet<>();
        // In the dump, each WebFragment is followed by a brace and an id; the distinct ids count
        // the library fragments the manager holds.
        Matcher page = Pattern.compile("WebFragment\\{(\\w+)").matcher(dump.toString());
        while (page.find()) pages.add(page.group(1));
        assertEquals(1, pages.size());
        assertTrue(home.get().findViewById(R.id.tab_web).isSelected());
    }

    @Test
    public void bridgeFavoursLikesAndKeepsTheScreenOn() throws Exception {
        MainActivity home = startHome().get();
        WebFragment page = library(home);

        fromPage(() -> page.favorBook("{\"book_id\": 102}"));
        waitFor(() -> BookInfoApi.isBookFavored(user, 102, 0));
        fromPage(() -> page.unFavorBook("{\"book_id\": 102}"));
        waitFor(() -> !BookInfoApi.isBookFavored(user, 102, 0));
        // Unfavouring from the library marks the player's favourite state as changed.
        assertTrue(PlayActivity.isFavorChanged);
        fromPage(() -> page.likeBook("{\"book_id\": 103}"));
        // The like is read back from the stub server's routes.
        waitFor(() -> routes().likes(user.getId()).contains(103));
        fromPage(() -> page.setAgeType(2));
        // The age type is read back from the user's profile on the server.
        waitFor(() -> new JSONObject(UserInfoApi.requestGet(user, "/api/v3/users/me")).optInt("age_type") == 2);

        fromPage(() -> page.keepScreenOn("{}"));
        // The flag is tested by bit mask, since the window carries other flags too.
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        fromPage(() -> page.shutScreenOff("{}"));
        assertEquals(0, home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        fromPage(() -> page.shareWebUrl(null, "小熊找蜂蜜", "好听的故事", server.baseUrl() + "/web/library.html"));
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        // without an icon the page still goes out to WeChat
        while (shadowOf(home).getNextStartedActivity() != null) {
        }
        ((ViewGroup) share.findViewById(R.id.content_layout)).getChildAt(0).performClick();
        // The empty loop above drained earlier starts, so the activity awaited here comes from
        // tapping the dialog's first share target.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(WXEntryActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errorViewReloadsAndPullRefreshes() throws Exception {
        networkOff();
        MainActivity home = startHome().get();
        View error = home.findViewById(R.id.error_layout);
        // With every request failing, the page's error view is shown.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // A plain client brings the network back for the reload.
        HttpHelper.setOkHttpClient(new OkHttpClient());
        home.findViewById(R.id.reload).performClick();
        WebView view = home.findViewById(R.id.web_content);
        waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
        assertEquals(View.GONE, error.getVisibility());

        // Reports a load error to the client as the WebView would.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", view.getUrl());
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, error.getVisibility());
        // The web view is hidden, not removed, while the error shows.
        assertEquals(View.INVISIBLE, view.getVisibility());
        home.findViewById(R.id.reload).performClick();
        assertEquals(View.GONE, error.getVisibility());
        // The retry reloads the same page rather than loading a URL anew.
        assertEquals(1, shadowOf(view).getReloadInvocations());
        loaded(view);
        ShadowLooper.idleMainLooper();
        // The web view is shown again only once the page has loaded.
        assertEquals(View.VISIBLE, view.getVisibility());

        ((BGARefreshLayout) home.findViewById(R.id.swipe_layout)).beginRefreshing();
        // A pull refresh reloads the page too, bringing the count to 2.
        assertEquals(2, shadowOf(view).getReloadInvocations());
    }
}
