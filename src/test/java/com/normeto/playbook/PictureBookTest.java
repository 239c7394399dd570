/*
 * Exercises picture-book playback, and the paywall that stops a reader at the trial pages. Each
 * test fetches a book from the stub server for some user and hands it to
 * BookManager.prepareStartPlay. It then builds PlayActivity from a plain intent and waits until
 * the R.id.simple_fragment container holds PlayPictureFragment. The paywall is a
 * PurchasePreviewFragment in that fragment's child manager. Purchases are settled by the pay
 * answer flags on WXAPIFactory and PayTask, which the @After method resets to unpaid. Every media
 * source reports 1000 ms, so idling the main looper moves playback on page by page.
 */
package com.normeto.playbook;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.base.CommonAdapter;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.stub.PurchaseRoutes;
import com.normeto.playbook.ui.activity.PlayActivity;
import com.normeto.playbook.ui.activity.UserActivity;
import com.normeto.playbook.ui.fragment.LoginDialogFragment;
import com.normeto.playbook.ui.fragment.PlayPictureDownloadFragment;
import com.normeto.playbook.ui.fragment.PlayPictureFragment;
import com.normeto.playbook.ui.fragment.PurchaseDialogFragment;
import com.normeto.playbook.ui.fragment.PurchasePreviewFragment;
import com.normeto.playbook.util.GsonHelper;
import com.normeto.playbook.view.ScaleAnimationImageView;
import com.normeto.playbook.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Picture book 201 (cover, 3 pages, trial_pages 2) opened as the app opens it, and buying it past its trial pages.
 */
public class PictureBookTest extends AppTestCase {

    /**
     * Tag under which the page fragment's child manager holds the paywall; a null lookup means the
     * book is unlocked.
     */
    private static final String PREVIEW = PurchasePreviewFragment.class.getName();

    @Before
    public void mediaInfo() {
        // Every source reports 1000 ms and no preparation delay, so each page's audio ends after
        // one second of idle time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void unpaid() {
        // Resets the pay answers so a paid answer set by one test never unlocks a book in the
        // next.
        WXAPIFactory.setPayAnswerForTest(false);
        PayTask.setPaidForTest(false);
    }

    @Test
    public void readsPicturesPageByPageWithAudioAndText() throws Exception {
        PlayActivity activity = open(anonymousUser());
        assertEquals("封面", text(activity, R.id.pager_tip));
        assertEquals("《彩虹桥》", text(activity, R.id.pager_text));
        assertNotNull(image(activity, 0).getDrawable());
        // 1000 ms play the cover's audio; the rest lets the turn to page 1 happen.
        idle(2000);
        // the cover's audio ended and the book turned to page 1
        assertEquals(1, this.<ViewPager>view(activity, R.id.pager_view).getCurrentItem());
        assertEquals("第1页 · 共3页", text(activity, R.id.pager_tip));
        assertEquals("雨停了，天上出现一座桥。", text(activity, R.id.pager_text));
        assertNotNull(image(activity, 1).getDrawable());
        assertEquals(View.VISIBLE, view(activity, R.id.top_layout).getVisibility());
        // The top bar shown on the turn is hidden again after 1000 ms.
        idle(1000);
        assertEquals(View.GONE, view(activity, R.id.top_layout).getVisibility());

        ScaleAnimationImageView picture = image(activity, 1);
        // At normal size the picture has nothing to scroll to the right; after a double tap and
        // 500 ms of animation it is enlarged and can scroll.
        assertFalse(picture.canScrollHorizontally(1));
        doubleTap(picture);
        idle(500);
        assertTrue(picture.canScrollHorizontally(1));
    }

    @Test
    public void coverWithNothingToPlayIsTurnedByHand() throws Exception {
        // book 202's audio has no intro page and no intro music
        assertTrue(BookApplication.getInstance().getBookManager().prepareStartPlay(BookInfoApi.getPictureBookInfo(anonymousUser(), 202)));
        PlayActivity activity = start();
        ViewPager pager = view(activity, R.id.pager_view);
        // Nothing plays on the cover, so it is dragged past by hand; from page 1 onwards the audio
        // turns the pages up to 2.
        pager.beginFakeDrag();
        pager.fakeDragBy(-0.6f * pager.getWidth());
        pager.endFakeDrag();
        turnTo(activity, 2);
        assertEquals("船上坐着一只兔。", text(activity, R.id.pager_text));
    }

    @Test
    public void trialStopsAtTrialPagesAndBuyingAsksForLogin() throws Exception {
        PlayActivity activity = open(anonymousUser());
        PurchasePreviewFragment preview = paywall(activity);
        assertEquals(2, this.<ViewPager>view(activity, R.id.pager_view).getCurrentItem());
        // At page 2 the trial ends: playback stops, the paywall shows both prices, and 5000 ms
        // later the pager has not moved.
        assertFalse(activity.isCanPlay());
        assertEquals("畅读一天  ￥1.90", ((TextView) preview.getView().findViewById(R.id.purchase_day)).getText().toString());
        assertEquals("直接买下  ￥9.90", ((TextView) preview.getView().findViewById(R.id.purchase_all)).getText().toString());
        idle(5000);
        assertEquals(2, this.<ViewPager>view(activity, R.id.pager_view).getCurrentItem());

        // An anonymous user gets the login dialog instead of the purchase dialog; its bind button
        // starts UserActivity asking it to bind at once.
        click(preview, R.id.purchase_all);
        assertNull(dialog(activity, PurchaseDialogFragment.class));
        click(dialog(activity, LoginDialogFragment.class), R.id.bind_wechat);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("start_bind_wx", false));

        // The agreement link opens a view of the stub server's agreement page, started after a
        // delay.
        click(preview, R.id.purchase_agreement);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(server.baseUrl() + "/web/pay_agreement.html", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void unpaidAnswersKeepTheBookLocked() throws Exception {
        UserInfo user = weChatUser(0);
        PlayActivity activity = open(user);
        PurchasePreviewFragment preview = paywall(activity);

        click(preview, R.id.purchase_all);
        click(dialog(activity, PurchaseDialogFragment.class), R.id.purchase_wchat);
        // The pay request starts an activity from the application context; payAnswer hands its
        // answer back, and the unpaid answer cancels the purchase.
        waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        payAnswer();
        assertEquals("购买已取消！", toast());

        click(preview, R.id.purchase_day);
        // With PayTask unpaid the day rental fails, and the failure message arrives later as a
        // toast.
        click(dialog(activity, PurchaseDialogFragment.class), R.id.purchase_alipay);
        waitFor(() -> "购买失败：用户取消".equals(toast()));

        // no exchange card: the activity page is offered instead
        click(preview, R.id.purchase_free);
        shownDialog().findViewById(R.id.dialog_positive).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/web/activity.html", web.getStringExtra("ads_banner_url"));

        // Five seconds on, the paywall is still there and the server still reports trial (1) for
        // this user.
        idle(5000);
        assertNotNull(page(activity).getChildFragmentManager().findFragmentByTag(PREVIEW));
        assertEquals(1, BookInfoApi.getPictureBookInfo(user, 201).getPictureInfo().getTrial());
    }

    @Test
    public void paidAnswerSetByTheTestUnlocksTheBook() throws Exception {
        UserInfo user = weChatUser(0);
        PlayActivity activity = open(user);
        PurchasePreviewFragment preview = paywall(activity);
        // Set before the purchase, so the answer handed back by payAnswer reports success.
        WXAPIFactory.setPayAnswerForTest(true);

        click(preview, R.id.purchase_all);
        click(dialog(activity, PurchaseDialogFragment.class), R.id.purchase_wchat);
        waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        payAnswer();
        waitFor(() -> "购买成功！".equals(toast()));
        idle(500);
        // On success the paywall is removed, and the server unlocks the book (trial 0) only for
        // the buyer; the anonymous user still gets 1.
        assertNull(page(activity).getChildFragmentManager().findFragmentByTag(PREVIEW));
        assertEquals(0, BookInfoApi.getPictureBookInfo(user, 201).getPictureInfo().getTrial());
        assertEquals(1, BookInfoApi.getPictureBookInfo(anonymousUser(), 201).getPictureInfo().getTrial());
        // playback goes on past the trial pages
        turnTo(activity, 3);
        assertNotNull(image(activity, 3).getDrawable());

        // another user rents it for a day with Alipay
        UserInfo renter = weChatUser(0);
        // From here on, PayTask answers paid for the second buyer.
        PayTask.setPaidForTest(true);
        activity.finish();
        // Clears the first purchase's success toast, so the wait below sees only the second one.
        ShadowToast.reset();
        PlayActivity second = open(renter);
        click(paywall(second), R.id.purchase_day);
        click(dialog(second, PurchaseDialogFragment.class), R.id.purchase_alipay);
        waitFor(() -> "购买成功！".equals(toast()));
        assertEquals(0, BookInfoApi.getPictureBookInfo(renter, 201).getPictureInfo().getTrial());
    }

    @Test
    public void downloadProgressCountsFilesInOrder() throws Exception {
        BookApplication app = BookApplication.getInstance();
        assertTrue(app.getBookManager().prepareStartPlay(BookInfoApi.getPictureBookInfo(anonymousUser(), 201)));
        // The executor drops every task, so no download runs and the download fragment stays in
        // place for the progress call below.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, new Intent(app, PlayActivity.class)).setup().get();
        PlayPictureDownloadFragment download = (PlayPictureDownloadFragment) page(activity);
        // the third of five pictures at 40 %: (2 + 0.4) * 100 / 5
        download.onLoading(100, 40, 5, 2);
        assertEquals(48, ((ProgressBar) download.getView().findViewById(R.id.progress_bar)).getProgress());
    }

    @Test
    public void exchangeCardUnlocksTheBook() throws Exception {
        // With one exchange card, the offer dialog's positive button exchanges it, which unlocks
        // the book for this user.
        UserInfo user = weChatUser(1);
        PlayActivity activity = open(user);
        click(paywall(activity), R.id.purchase_free);
        Dialog offer = shownDialog();
        assertEquals("兑换", ((TextView) offer.findViewById(R.id.dialog_positive)).getText().toString());
        offer.findViewById(R.id.dialog_positive).performClick();
        waitFor(() -> "购买成功！".equals(toast()));
        assertEquals(0, BookInfoApi.getPictureBookInfo(user, 201).getPictureInfo().getTrial());
    }

    @Test
    public void wrongUserKeyGivesNoPicture() throws Exception {
        // the page key came encrypted for another user than the one reading
        UserInfo other = anonymousUser();
        BookApplication app = BookApplication.getInstance();
        assertTrue(app.getBookManager().prepareStartPlay(BookInfoApi.getPictureBookInfo(other, 201)));
        // Saving another user makes the reader differ from the user the book was fetched for; the
        // text still shows, but neither picture gets a drawable.
        weChatUser(0);
        PlayActivity activity = start();
        assertEquals("《彩虹桥》", text(activity, R.id.pager_text));
        assertNull(image(activity, 0).getDrawable());
        assertNull(image(activity, 1).getDrawable());
    }

    // ---- helpers

    private UserInfo anonymousUser() throws Exception {
        // loadAnonymousUser answers through a callback; the AtomicReference carries the user to
        // this thread, and waitFor polls until it has arrived.
        AtomicReference<UserInfo> loaded = new AtomicReference<>();
        BookApplication.getInstance().getUserManager().loadAnonymousUser(loaded::set);
        waitFor(() -> loaded.get() != null);
        return loaded.get();
    }

    /** A logged-in user the stub server knows, saved as the app's user. */
    private UserInfo weChatUser(int exchangeCards) {
        // Registers a user with the given number of exchange cards on the stub server, parses the
        // answer with the app's Gson, and saves it as the current user.
        UserInfo user = GsonHelper.getGson().fromJson(PurchaseRoutes.addWeChatUser(server, exchangeCards), UserInfo.class);
        BookApplication.getInstance().getUserManager().saveUserInfo(user);
        return user;
    }

    /** As the library page's openPictureBook does: load the book with its pictures, then start PlayActivity. */
    private PlayActivity open(UserInfo user) throws Exception {
        // prepareStartPlay must accept the book, or the activity started next would have nothing
        // to play.
        assertTrue(BookApplication.getInstance().getBookManager().prepareStartPlay(BookInfoApi.getPictureBookInfo(user, 201)));
        return start();
    }

    private PlayActivity start() throws Exception {
        Intent intent = new Intent(BookApplication.getInstance(), PlayActivity.class);
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        // The container first holds the download fragment; the picture fragment takes its place
        // once the pictures are in.
        waitFor(() -> page(activity) instanceof PlayPictureFragment);
        return activity;
    }

    private PurchasePreviewFragment paywall(PlayActivity activity) {
        // The trial ends at page 2, and 500 ms more let the paywall be added; the cast gives null
        // if none was added.
        turnTo(activity, 2);
        idle(500);
        return (PurchasePreviewFragment) page(activity).getChildFragmentManager().findFragmentByTag(PREVIEW);
    }

    /** Lets the audio play on until the book turns to the page. */
    private void turnTo(PlayActivity activity, int page) {
        // Idles in 500 ms steps, at most 40 of them (20 s of playback), and fails if the page is
        // not reached by then.
        for (int i = 0; i < 40 && this.<ViewPager>view(activity, R.id.pager_view).getCurrentItem() != page; i++) {
            idle(500);
        }
        assertEquals(page, this.<ViewPager>view(activity, R.id.pager_view).getCurrentItem());
    }

    /** Hands the pay answer the WeChat stand-in started to WXPayEntryActivity, as Android would. */
    private void payAnswer() {
        // The pay request's intent must have started WXPayEntryActivity; creating that activity
        // with it and running the main looper delivers the answer to the app.
        Intent answer = shadowOf(BookApplication.getInstance()).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).create();
        ShadowLooper.idleMainLooper();
    }

    private static Fragment page(PlayActivity activity) {
        // The container shows one fragment at a time: the download fragment first, then the
        // picture fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
    }

    private static Fragment dialog(PlayActivity activity, Class<?> type) {
        // Runs pending work first, so a dialog fragment added by a click is committed before the
        // lookup.
        ShadowLooper.idleMainLooper();
        return page(activity).getChildFragmentManager().findFragmentByTag(type.getName());
    }

    private <T extends View> T view(PlayActivity activity, int id) {
        // The return type follows from the call site; calls with no assignment target name the
        // type, as in this.<ViewPager>view.
        return page(activity).getView().findViewById(id);
    }

    private String text(PlayActivity activity, int id) {
        return this.<TextView>view(activity, id).getText().toString();
    }

    private ScaleAnimationImageView image(PlayActivity activity, int position) {
        ViewPager pager = view(activity, R.id.pager_view);
        // A child's index need not match its page, so each child's CommonAdapter.ViewHolder tag is
        // checked for the wanted position; a page the pager has not laid out ends in an
        // AssertionError.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((CommonAdapter.ViewHolder) pager.getChildAt(i).getTag()).getPosition() == position) {
                return pager.getChildAt(i).findViewById(R.id.picture_image);
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static Dialog shownDialog() throws Exception {
        // Polls until the newest dialog is on screen, not merely created.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        // Runs the main looper so work posted by the click is done before the caller looks.
        ShadowLooper.idleMainLooper();
    }

    private static String toast() {
        // Null when no toast has been shown since the last reset; otherwise the toast's view is
        // read as a TextView.
        return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time, running everything due within it.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static void doubleTap(View view) {
        // Sends down, up, down, up at the view's centre, 60 ms apart (t to t + 180) and all with
        // the same down time, which the view takes as a double tap.
        long t = android.os.SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * i, actions[i], view.getWidth() / 2f, view.getHeight() / 2f, 0));
        }
    }
}
