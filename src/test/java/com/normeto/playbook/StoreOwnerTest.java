/*
 * Drives the store owner's screens of BookStoreActivity against the test server and checks what
 * they show, copy and upload. Before each test the server's store 1 is reset and fetched into
 * mStore; tests change that record before the app reads it, and later read values the app's calls
 * wrote into it. Each test logs the owner in, starts the activity, and reaches fragments through
 * click and view, which find a fragment by its class name as tag and idle the main looper so each
 * click's effects land before the next lookup. Background results are awaited with waitFor, while
 * holdTasks and runHeld let a test decide when queued AsyncTask work runs.
 */
package com.normeto.playbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.normeto.playbook.api.BookStoreApi;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.stub.StoreRoutes;
import com.normeto.playbook.ui.activity.BookStoreActivity;
import com.normeto.playbook.ui.fragment.StoreLogoSettingFragment;
import com.normeto.playbook.ui.fragment.StoreOwnerFragment;
import com.normeto.playbook.ui.fragment.StoreQRCodeFragment;
import com.normeto.playbook.ui.fragment.StoreSettingFragment;
import com.normeto.playbook.ui.fragment.StoreTmpTokenFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 24: the store owner's screens, started as WeiXinCuratorFragment starts BookStoreActivity.
 */
public class StoreOwnerTest extends AppTestCase {

    /**
     * The server's record of store 1; the waits on its logo and tmp_token show the app's calls
     * update this same object.
     */
    private JsonObject mStore;

    @Before
    public void resetStore() {
        // Reset comes first, so changes an earlier test made to the store, such as a lowered
        // member limit, do not leak into this one.
        StoreRoutes.reset(server);
        mStore = StoreRoutes.store(server, 1);
    }

    /** Logs the device in with the WeChat code bound to a seeded user. */
    static UserInfo login(String wxCode) throws Exception {
        BookApplication app = BookApplication.getInstance();
        // Binds the seeded user of this WeChat code to this device's UUID; saving it makes the app
        // treat the owner as the logged-in local user.
        UserInfo user = UserInfoApi.bindUser(null, wxCode, app.getDeviceUUID());
        app.getUserManager().saveUserInfo(user);
        return user;
    }

    static BookStoreActivity startStore() {
        BookStoreActivity activity = Robolectric.buildActivity(BookStoreActivity.class,
                new Intent(BookApplication.getInstance(), BookStoreActivity.class)).setup().get();
        // Runs work posted during setup, such as the first fragment transaction, so callers can
        // look up views at once.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static View click(FragmentActivity activity, Class<? extends Fragment> fragment, int id) {
        View view = view(activity, fragment, id);
        view.performClick();
        // Without this idle, fragment transactions and posted work started by the click would not
        // have run when the next view lookup happens.
        ShadowLooper.idleMainLooper();
        return view;
    }

    static <T extends View> T view(FragmentActivity activity, Class<? extends Fragment> fragment, int id) {
        // Relies on the activity adding each fragment with its class name as tag; a fragment that
        // is not added yields null here and the lookup throws.
        return activity.getSupportFragmentManager().findFragmentByTag(fragment.getName()).getView().findViewById(id);
    }

    /** Holds the app's background tasks from now on, for {@link #runHeld} to run, e.g. once the user has left. */
    static Queue<Runnable> holdTasks() {
        Queue<Runnable> held = new ArrayDeque<>();
        // Every AsyncTask executed from here on is only queued, not run, until runHeld polls it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    static void runHeld(Queue<Runnable> held) {
        // Drains in FIFO order and keeps polling, so tasks queued by a running task also run;
        // idling after each delivers its results to the main thread.
        for (Runnable task; (task = held.poll()) != null; ) {
            task.run();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void qrCodeCarriesJoinTokenAndCountsFollowMembers() throws Exception {
        login("wx-code-owner");
        BookStoreActivity activity = startStore();
        assertEquals("小树书馆", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // Opens the join QR code screen, which loads the member counts in the background.
        click(activity, StoreOwnerFragment.class, R.id.store_qr_code);
        final TextView counts = view(activity, StoreQRCodeFragment.class, R.id.count_tip);
        waitFor(() -> counts.getText().length() > 0);
        // The tip shows current members and remaining slots; after one member quits it moves from
        // 3 and 2 to 2 and 3, so the two always add to the same limit.
        assertEquals("已有3位成员，还可邀请2位", counts.getText().toString());
        Bitmap qr = ((BitmapDrawable) ((ImageView) view(activity, StoreQRCodeFragment.class, R.id.store_qr_code))
                .getDrawable()).getBitmap();
        // Copies the bitmap's pixels so ZXing can decode the image and prove it encodes the
        // store's join token.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(mStore.get("token").getAsString(), new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        // the screen polls the counts while it shows the code
        assertTrue(BookStoreApi.quitStore(UserInfoApi.bindUser(null, "wx-code-member", "member-device")));
        waitFor(() -> {
            // Advances the paused looper's clock by one second per check, which lets the screen's
            // timed repeat fire and fetch the counts again.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return counts.getText().toString().equals("已有2位成员，还可邀请3位");
        });
    }

    @Test
    public void qrCodeScreenWithoutStoreDetailShowsNoCounts() throws Exception {
        login("wx-code-owner");
        BookStoreActivity activity = startStore();
        // Set after the store screen loaded but before the QR screen asks for store detail.
        mStore.addProperty("no_detail", true);
        // An empty tip cannot be awaited, so the load is held and run to completion before the
        // assertion.
        Queue<Runnable> held = holdTasks();
        click(activity, StoreOwnerFragment.class, R.id.store_qr_code);
        runHeld(held);
        assertEquals("", ((TextView) view(activity, StoreQRCodeFragment.class, R.id.count_tip)).getText().toString());
    }

    @Test
    public void tmpTokenShowsExpiryIsSharedAndRefreshed() throws Exception {
        login("wx-code-owner");
        BookStoreActivity activity = startStore();
        click(activity, StoreOwnerFragment.class, R.id.store_tmp_token);
        final TextView token = view(activity, StoreTmpTokenFragment.class, R.id.tmp_token);
        waitFor(() -> token.getText().length() > 0);
        // Rebuilds the expected message from the format resource: the expiry is stored in seconds,
        // so it is multiplied by 1000 and formatted in the China locale as month, day and 24-hour
        // time.
        String message = activity.getString(R.string.store_owner_tmp_token_text_f, "林馆长", "小树书馆", 12,
                mStore.get("tmp_token").getAsString(), new SimpleDateFormat("M月d日HH:mm", Locale.CHINA)
                        .format(new Date(mStore.get("tmp_expire_at").getAsLong() * 1000)));
        assertEquals("口令：" + message, token.getText().toString());
        // Seconds left before expiry; the server is expected to issue a passphrase lasting at most
        // one day, and more than 23 hours must remain.
        long validFor = mStore.get("tmp_expire_at").getAsLong() - System.currentTimeMillis() / 1000;
        assertTrue(validFor > 23 * 3600 && validFor <= 24 * 3600);

        // Sharing copies the message without the on-screen prefix and then shows the choice
        // dialog.
        click(activity, StoreTmpTokenFragment.class, R.id.share_tmp_token);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(message, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(dialogWith(R.id.content_layout).isShowing());

        click(activity, StoreTmpTokenFragment.class, R.id.refresh_tmp_token);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("口令已刷新", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // The screen must show the new passphrase the refresh wrote to the server record.
        assertTrue(token.getText().toString().contains("口令：" + mStore.get("tmp_token").getAsString()));
    }

    @Test
    public void settingRenamesStoreAndCuratorAndUploadsSquaredLogo() throws Exception {
        login("wx-code-owner");
        BookStoreActivity activity = startStore();
        click(activity, StoreOwnerFragment.class, R.id.setting);
        final TextView name = view(activity, StoreSettingFragment.class, R.id.store_name);
        assertEquals("小树书馆", name.getText().toString());
        click(activity, StoreSettingFragment.class, R.id.store_name_layout);
        enterInDialog("大树书馆");
        waitFor(() -> name.getText().toString().equals("大树书馆"));
        // Confirms the rename reached the server and was not only shown on screen.
        assertEquals("大树书馆", StoreRoutes.store(server, 1).get("name").getAsString());

        final TextView curator = view(activity, StoreSettingFragment.class, R.id.curator_name);
        click(activity, StoreSettingFragment.class, R.id.curator_name_layout);
        enterInDialog("林老师");
        waitFor(() -> curator.getText().toString().equals("林老师"));

        click(activity, StoreSettingFragment.class, R.id.store_logo_layout);
        assertEquals("书馆标志", ((TextView) view(activity, StoreLogoSettingFragment.class, R.id.title)).getText().toString());
        click(activity, StoreLogoSettingFragment.class, R.id.select_logo);
        // Captures the picker request the logo screen started, so its result can be delivered back
        // below.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // no crop app on this device: the picked image is squared in the app
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 300x200 image, not square, so the upload can prove the app squared it.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // Starting an activity no app can handle now fails, so the crop request finds no app.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The upload has finished once the server stores a path under uploads/logo.
        waitFor(() -> mStore.get("logo").getAsString().startsWith("uploads/logo/"));
        // The local user's logo must also point at the uploaded file.
        waitFor(() -> BookApplication.getInstance().getUserManager().getLocalUser().getBookStoreLogo().endsWith(
                mStore.get("logo").getAsString()));
        try (InputStream in = new URL(server.baseUrl() + "/files/" + mStore.get("logo").getAsString()).openStream()) {
            Bitmap logo = BitmapFactory.decodeStream(in);
            // The uploaded logo is 900 by 900 although the picked image was 300 by 200.
            assertEquals(900, logo.getWidth());
            assertEquals(900, logo.getHeight());
        }
    }

    /** The latest dialog once it is one that holds the view id. */
    static Dialog dialogWith(int id) throws Exception {
        // Waits until the latest dialog holds the view, so a dialog left from an earlier step
        // cannot satisfy the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void enterInDialog(String text) throws Exception {
        Dialog dialog = dialogWith(R.id.input);
        ((TextView) dialog.findViewById(R.id.input)).setText(text);
        // Clicks confirm only after the text is set, so the dialog submits the new value.
        dialog.findViewById(R.id.dialog_positive).performClick();
    }

    @Test
    public void tempShelfOpensInBrowserAndCollectionIsShared() throws Exception {
        login("wx-code-owner");
        final BookStoreActivity activity = startStore();
        click(activity, StoreOwnerFragment.class, R.id.store_temp_books);
        final AtomicReference<Intent> view = new AtomicReference<>();
        // getNextStartedActivity removes the intent it returns, so the first non-null one is kept;
        // a null result leaves the reference empty and the wait retries.
        waitFor(() -> view.compareAndSet(null, shadowOf(activity).getNextStartedActivity()) && view.get() != null);
        assertEquals(Intent.ACTION_VIEW, view.get().getAction());
        assertEquals(server.baseUrl() + "/web/bookstore/1/tmp_bookshelf.html", view.get().getDataString());

        click(activity, StoreOwnerFragment.class, R.id.store_books_share);
        ViewGroup items = dialogWith(R.id.content_layout).findViewById(R.id.content_layout);
        assertEquals(3, items.getChildCount()); // WeChat, moments, more
        // Index 2 is the last item, which hands the link to the system share sheet.
        items.getChildAt(2).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(server.baseUrl() + "/web/bookstore/1/books.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fewerThanNineBooksBlockInvitingAndSharing() throws Exception {
        // One book below the nine the screens require before members can be invited.
        mStore.addProperty("collected_book_num", 8);
        BookStoreActivity activity = assertInvitingBlocked("馆藏不足9本，暂时不能邀请成员");
        assertFalse(view(activity, StoreTmpTokenFragment.class, R.id.share_tmp_token).isEnabled());
        // The blocked passphrase screen must not have created a passphrase on the server.
        assertFalse(mStore.has("tmp_token"));
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        // Sharing is blocked as well: the dialog shows a title saying so instead of share choices.
        click(activity, StoreOwnerFragment.class, R.id.store_books_share);
        assertEquals("暂时不能分享", ((TextView) dialogWith(R.id.title).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void fullStoreShowsTheMemberLimitInsteadOfAnInvite() throws Exception {
        // With the store's three members, a limit of three leaves no open slot.
        mStore.addProperty("member_limit", 3);
        assertInvitingBlocked("已有3位成员，成员已满");
    }

    /**
     * Logs the owner in and opens the join QR code and the passphrase screens: both show the tip instead
     * of an invitation. Returns the store screen, left on the passphrase screen.
     */
    private BookStoreActivity assertInvitingBlocked(String tip) throws Exception {
        login("wx-code-owner");
        BookStoreActivity activity = startStore();
        click(activity, StoreOwnerFragment.class, R.id.store_qr_code);
        final TextView qrTip = view(activity, StoreQRCodeFragment.class, R.id.limit_tip);
        waitFor(() -> qrTip.getText().length() > 0);
        assertEquals(tip, qrTip.getText().toString());
        // When inviting is blocked no QR code is drawn.
        assertNull(((ImageView) view(activity, StoreQRCodeFragment.class, R.id.store_qr_code)).getDrawable());
        // Back pops the QR screen so the owner menu can be clicked again.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        click(activity, StoreOwnerFragment.class, R.id.store_tmp_token);
        final TextView tmpTip = view(activity, StoreTmpTokenFragment.class, R.id.limit_tip);
        // Waits for the tip to become visible, since a blocked passphrase screen shows it instead
        // of the passphrase.
        waitFor(() -> tmpTip.getVisibility() == View.VISIBLE);
        assertEquals(tip, tmpTip.getText().toString());
        return activity;
    }
}
