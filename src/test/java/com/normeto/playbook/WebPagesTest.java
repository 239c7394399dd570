/*
 * Checks that the app's web screens load pages under the test server's base URL, and that a page's
 * JavaScript bridge can open a book. address waits until an activity's WebView exists and has
 * loaded something, then returns that URL. Each screen is reached from the home activity's click
 * handlers, from an intent extra or from HypnosisActivity's topic extra.
 */
package com.normeto.playbook;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.ui.activity.HypnosisActivity;
import com.normeto.playbook.ui.activity.MainActivity;
import com.normeto.playbook.ui.activity.PlayActivity;
import com.normeto.playbook.ui.activity.UserActivity;
import com.normeto.playbook.ui.fragment.WebBaseFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class WebPagesTest extends BookTestCase {

    /** The address the page of activity loads, once it loads one. */
    private static String address(Activity activity) throws Exception {
        // The web fragment may be added and load its page after setup, so both the view and a
        // loaded URL are awaited.
        waitFor(() -> activity.findViewById(R.id.web_content) != null
                && shadowOf((WebView) activity.findViewById(R.id.web_content)).getLastLoadedUrl() != null);
        return shadowOf((WebView) activity.findViewById(R.id.web_content)).getLastLoadedUrl();
    }

    @Test
    public void userPagesLoadTheServersAddresses() throws Exception {
        MainActivity home = startHome().get();
        home.onHistoryClicked();
        UserActivity history = follow(home, UserActivity.class).get();
        assertEquals(server.baseUrl() + "/web/history.html", address(history));
        WebView view = history.findViewById(R.id.web_content);
        ((WebBaseFragment) shadowOf(view).getJavascriptInterface("_playbook")).openBook(103);
        started(history, PlayActivity.class);
        // The bridge call must also make that book the app's current book.
        assertEquals(103, BookApplication.getInstance().getCurrBook().getId());

        home.onPurchaseRecordClicked();
        assertEquals(server.baseUrl() + "/web/purchase_record.html", address(follow(home, UserActivity.class).get()));
        // This extra makes UserActivity open the comments page instead of its default screen.
        Intent comments = new Intent(home, UserActivity.class).putExtra("start_comment_web", true);
        assertEquals(server.baseUrl() + "/web/comment.html", address(Robolectric.buildActivity(UserActivity.class, comments).setup().get()));

        home.onAdsBannerClicked(UserInfoApi.getAdsBanner(user));
        assertEquals(server.baseUrl() + "/web/ads.html", address(follow(home, UserActivity.class).get()));
        home.onFriendCardClicked(UserInfoApi.getCardUrl(user));
        // The friend card page carries the user's id as a query parameter.
        assertEquals(server.baseUrl() + "/web/card.html?user_id=" + user.getId(), address(follow(home, UserActivity.class).get()));
    }

    @Test
    public void hypnosisPageLoadsItsTopic() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HypnosisActivity.class).putExtra("topic_id", "sleep");
        HypnosisActivity hypnosis = Robolectric.buildActivity(HypnosisActivity.class, intent).setup().get();
        // The topic extra is passed on to the page as its topic_id query parameter.
        assertEquals(server.baseUrl() + "/web/hypnosis.html?topic_id=sleep", address(hypnosis));
    }
}
