/*
 * Tests the barcode scanner under Robolectric by encoding codes with ZXing into NV21 camera frames
 * and handing them to the camera's preview callback until the screen reacts. startScanner must run
 * first: it sets the scanner up and makes its surface appear, and camera(), which scan and frame
 * need, reads the camera the scanner holds. Each test sets up a user with newUser or an owner
 * login, scans, then checks the activity result, the dialog text through dialogMessage, the
 * fragment shown or the test server's state. setUp resets the store routes and creates store 1,
 * whose join token the store tests scan.
 */
package com.normeto.playbook;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletro.app.zxing.CaptureActivity;
import com.fenletro.app.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.api.BookStoreApi;
import com.normeto.playbook.api.MultiDeviceApi;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.data.IUserManager;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.stub.ScanRoutes;
import com.normeto.playbook.stub.StoreRoutes;
import com.normeto.playbook.ui.activity.BookStoreActivity;
import com.normeto.playbook.ui.activity.MainActivity;
import com.normeto.playbook.ui.activity.PlayActivity;
import com.normeto.playbook.ui.fragment.JoinSuccessFragment;
import com.normeto.playbook.ui.fragment.ScanAgreeLoginFragment;
import com.normeto.playbook.ui.fragment.SelectBookFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scanner fed camera frames made from barcodes: ISBNs, the store's QR code, another device's
 * login QR code and batch scans, against the stub server.
 */
public class ScanTest extends AppTestCase {

    /**
     * The application singleton, whose user manager and current book the tests read and change.
     */
    private BookApplication mApp;
    /**
     * Join token of store 1, made again for every test.
     */
    private String mStoreToken;

    @Before
    public void setUp() {
        mApp = BookApplication.getInstance();
        StoreRoutes.reset(server);
        mStoreToken = StoreRoutes.store(server, 1).get("token").getAsString();
        // Every media source reports a 100 ms length, so any player the scanner creates has a
        // known duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The camera permission is granted up front so no request stops the scanner.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void isbnOfOneBookIsHandedBackToPlay() throws Exception {
        newUser(false);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.tab_scan).performClick();
        // The scan tab starts the scanner for a result; that same intent is later used to hand the
        // result back.
        ShadowActivity.IntentForResult scanIntent = shadowOf(home).getNextStartedActivityForResult();
        CaptureActivity scanner = startScanner(scanIntent.intent);
        // This ISBN matches a single book, so the scanner finishes on it.
        scan(BarcodeFormat.EAN_13, "9787000001015", scanner::isFinishing);

        ShadowActivity shadow = shadowOf(scanner);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(CaptureActivity.SCAN_ISBN, shadow.getResultIntent().getIntExtra("scan_type", -1));
        // With a default of true this fails if the extra is missing, not only if it is true.
        assertFalse(shadow.getResultIntent().getBooleanExtra("scan_for_record", true));
        assertEquals(101, mApp.getCurrBook().getId());
        // The result is handed back to the home screen, which then opens the player.
        shadowOf(home).receiveResult(scanIntent.intent, shadow.getResultCode(), shadow.getResultIntent());
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(PlayActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void isbnOfSeveralBooksIsPickedFromTheListToRecord() throws Exception {
        newUser(false);
        // The record tab's intent, so the pick is marked for recording.
        CaptureActivity scanner = startScanner(homeScanIntent(true));
        // This ISBN matches two books, so a selection list appears instead of the scanner
        // finishing.
        scan(BarcodeFormat.EAN_13, "9787000001022",
                () -> scanner.getSupportFragmentManager().findFragmentByTag(SelectBookFragment.class.getName()) != null);
        ListView list = scanner.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 selects book 103 and finishes the scanner.
        list.performItemClick(null, 1, 1);

        assertTrue(scanner.isFinishing());
        // Default false here, so only an extra set to true passes.
        assertTrue(shadowOf(scanner).getResultIntent().getBooleanExtra("scan_for_record", false));
        assertEquals(103, mApp.getCurrBook().getId());
    }

    @Test
    public void unknownIsbnIsToldAbout() throws Exception {
        newUser(false);
        // An ISBN the server doesn't know ends in a dialog with the not-listed message.
        startScanner(homeScanIntent(false));
        scan(BarcodeFormat.EAN_13, "9787000009998", () -> dialogMessage() != null
                && dialogMessage().equals(mApp.getString(R.string.dialog_not_listing_book)));
    }

    @Test
    public void codesTheScannerCannotUseAreToldAbout() throws Exception {
        UserInfo user = newUser(true);
        CaptureActivity scanner = startScanner(homeScanIntent(false));
        scan(BarcodeFormat.QR_CODE, "https://example.com/shop", () -> "未知的二维码，请重新扫描".equals(dialogMessage()));
        // Each dialog is closed before the next scan so that dialogMessage reads the new one.
        closeDialog();
        // text that is no login request
        String unknown = mApp.getString(R.string.scan_unknown_result);
        scan(BarcodeFormat.QR_CODE, "hello", () -> unknown.equals(dialogMessage()));
        closeDialog();
        // a store code scanned by a member
        BookStoreApi.joinStore(user, mStoreToken);
        // The user joins through the API and the local copy is refreshed, so the app knows the
        // membership before the store code is scanned.
        mApp.getUserManager().updateUserInfoSync();
        scan(BarcodeFormat.QR_CODE, mStoreToken, () -> unknown.equals(dialogMessage()));
        // None of these codes end the scan.
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void storeQrCodeJoinsTheStore() throws Exception {
        newUser(true);
        // Setting up the store screen starts the scanner for a result.
        BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class).setup().get();
        Intent scanIntent = shadowOf(store).getNextStartedActivityForResult().intent;
        CaptureActivity scanner = startScanner(scanIntent);
        // a book's barcode is passed over: this scan reads QR codes only
        shadowOf(camera()).invokePreviewCallback(frame(BarcodeFormat.EAN_13, "9787000001015"));
        scan(BarcodeFormat.QR_CODE, mStoreToken, scanner::isFinishing);

        shadowOf(store).receiveResult(scanIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        waitFor(() -> store.getSupportFragmentManager().findFragmentByTag(JoinSuccessFragment.class.getName()) != null);
        // Idling lets JoinSuccessFragment fill its views before the store name is read.
        ShadowLooper.idleMainLooper();
        assertEquals(StoreRoutes.store(server, 1).get("name").getAsString(), ((TextView) store.findViewById(R.id.store_name)).getText().toString());
        // Membership is checked on the server's copy of the user.
        assertTrue(UserInfoApi.updateUserInfo(mApp.getUserManager().getLocalUser()).isBookStoreMember());
    }

    @Test
    public void storeQrCodeScannedFromHomeJoinsTheStore() throws Exception {
        newUser(true);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.tab_scan).performClick();
        Intent scanIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        CaptureActivity scanner = startScanner(scanIntent);
        scan(BarcodeFormat.QR_CODE, mStoreToken, scanner::isFinishing);

        // Scanned from home, the token is passed on: home starts the store screen with it as
        // JOIN_TOKEN, and that screen joins.
        shadowOf(home).receiveResult(scanIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        Intent join = shadowOf(home).getNextStartedActivity();
        assertEquals(mStoreToken, join.getStringExtra(BookStoreActivity.JOIN_TOKEN));
        BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class, join).setup().get();
        waitFor(() -> store.getSupportFragmentManager().findFragmentByTag(JoinSuccessFragment.class.getName()) != null);
        assertTrue(UserInfoApi.updateUserInfo(mApp.getUserManager().getLocalUser()).isBookStoreMember());
    }

    @Test
    public void joinAnswersOtherThanOkEndInTheirDialogs() throws Exception {
        newUser(true);
        assertEquals("请检查您扫描的二维码是否正确", joinByScan("https://playbook.example/bookstore/join?id=9"));
        // users who joined, or own the store, since this device last asked
        BookStoreApi.joinStore(newUser(true), mStoreToken);
        assertEquals(mApp.getString(R.string.store_join_error_message), joinByScan(mStoreToken));
        newUser(true);
        // A new device user, with the owner's WeChat login made between the scan and its answer.
        assertEquals(mApp.getString(R.string.store_join_error_message), joinByScan(mStoreToken, "wx-code-owner"));
    }

    @Test
    public void loginQrCodeLetsTheOtherDeviceIn() throws Exception {
        UserInfo user = newUser(true);
        // The other device's login token and code; it isn't logged in yet.
        Map<String, String> login = MultiDeviceApi.getLoginToken();
        String token = login.get("token"), code = login.get("code");
        assertFalse(MultiDeviceApi.checkDeviceHasLogged(token, code, "pad-b").isLogged());

        CaptureActivity scanner = startScanner(homeScanIntent(false));
        // The QR code carries the code and the device name to show, as JSON.
        scan(BarcodeFormat.QR_CODE, "{\"code\":\"" + code + "\",\"device_name\":\"Pad B\"}",
                () -> scanner.getSupportFragmentManager().findFragmentByTag(ScanAgreeLoginFragment.class.getName()) != null);
        // Idling lets the agreement fragment fill its views.
        ShadowLooper.idleMainLooper();
        assertEquals("Pad B", ((TextView) scanner.findViewById(R.id.device_name)).getText().toString());
        scanner.findViewById(R.id.login).performClick();
        // An empty back stack means the agreement closed once the approval went out.
        waitFor(() -> scanner.getSupportFragmentManager().getBackStackEntryCount() == 0);

        UserInfo other = MultiDeviceApi.checkDeviceHasLogged(token, code, "pad-b");
        assertTrue(other.isLogged());
        // The other device is now logged in as this user.
        assertEquals(user.getId(), other.getId());
    }

    @Test
    public void loginAgreedWhileTheScannerIsLeft() throws Exception {
        newUser(true);
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, homeScanIntent(false));
        CaptureActivity scanner = agreeing(controller, MultiDeviceApi.getLoginToken(), "Pad B");
        // the screen is left while the approval is sent: the agreement closes, and back, the scanner scans
        scanner.findViewById(R.id.login).performClick();
        // Paused right after the click, while the approval is on its way; the agreement must close
        // while paused.
        controller.pause();
        waitFor(() -> scanner.getSupportFragmentManager().getBackStackEntryCount() == 0);
        controller.resume();
        // After resume a plain-text scan must bring the unknown-code dialog, so scanning goes on.
        scan(BarcodeFormat.QR_CODE, "hello", () -> mApp.getString(R.string.scan_unknown_result).equals(dialogMessage()));
    }

    @Test
    public void loginAgreedWhileTheScannerTurns() throws Exception {
        newUser(true);
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, homeScanIntent(false));
        Map<String, String> login = MultiDeviceApi.getLoginToken();
        agreeing(controller, login, "Pad C").findViewById(R.id.login).performClick();
        // the answer comes to the agreement of the screen before it turned
        controller.recreate();
        // The server is polled until the approval has reached it.
        waitFor(() -> MultiDeviceApi.checkDeviceHasLogged(login.get("token"), login.get("code"), "pad-c").isLogged());
        // The short sleep and idle let anything still on its way reach the recreated screen before
        // it is checked.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // The recreated screen still shows the agreement for Pad C.
        assertEquals("Pad C", ((TextView) controller.get().findViewById(R.id.device_name)).getText().toString());
    }

    /** The scanner started with controller, showing the agreement to the login of device. */
    private CaptureActivity agreeing(ActivityController<CaptureActivity> controller, Map<String, String> login, String device) throws Exception {
        // The controller comes from the caller so it can pause, resume or recreate this same
        // scanner.
        CaptureActivity scanner = startScanner(controller);
        scan(BarcodeFormat.QR_CODE, "{\"code\":\"" + login.get("code") + "\",\"device_name\":\"" + device + "\"}",
                () -> scanner.getSupportFragmentManager().findFragmentByTag(ScanAgreeLoginFragment.class.getName()) != null);
        ShadowLooper.idleMainLooper();
        return scanner;
    }

    @Test
    public void batchScanFillsTheShelvesAndOpensTheTemporaryOne() throws Exception {
        // Batch scans are made as the owner logged in through StoreOwnerTest.
        UserInfo user = StoreOwnerTest.login("wx-code-owner");
        Intent intent = new Intent(mApp, CaptureActivity.class).putExtra("scan_batch", true)
                .putExtra("scan_tip1", mApp.getString(R.string.scan_tips1)).putExtra("scan_tip2", mApp.getString(R.string.scan_tips2));
        CaptureActivity scanner = startScanner(intent);
        TextView button = scanner.findViewById(R.id.batch_result);
        int n = 0;
        // The third ISBN repeats the first, and the button count still rises to 3, so it counts
        // scans rather than distinct books.
        for (String isbn : new String[] {"9787000001015", "9787000001046", "9787000001015"}) {
            // n is raised before formatting, so the first wait expects a count of 1.
            String counted = mApp.getString(R.string.scan_batch_btn_f, ++n);
            scan(BarcodeFormat.EAN_13, isbn, () -> counted.equals(button.getText().toString()));
        }
        // The first scanned book is already among the owner's books before the summary is opened.
        assertEquals(101, BookInfoApi.getUserBooks(user, 1, 20).get(0).getId());

        button.performClick();
        assertEquals("本次共扫描3本书，其中2本是新增的绘本，1本加入馆藏书库，1本收入暂存书架。", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // Confirming opens store 1's temporary shelf page on the test server's base URL.
        waitFor(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        assertEquals(server.baseUrl() + "/web/bookstore/1/tmp_bookshelf.html",
                shadowOf(scanner).getNextStartedActivity().getDataString());
    }

    /** A user of its own, this device's user, logged in with WeChat or anonymous. */
    private UserInfo newUser(boolean logged) throws Exception {
        // A random UUID makes a new anonymous user on every call, so tests share no user.
        UserInfo user = UserInfoApi.loadAnonymousUser(UUID.randomUUID().toString());
        if (logged) {
            // The test server marks the user logged in; no login screen is used.
            ScanRoutes.logIn(server, user.getId());
        }
        IUserManager users = mApp.getUserManager();
        // Saved as this device's user and refreshed from the server; the refreshed copy is
        // returned.
        users.saveUserInfo(user);
        return users.updateUserInfoSync();
    }

    /** The intent of the home screen's scan button, or of the record tab's. */
    private Intent homeScanIntent(boolean forRecord) {
        // scan_for_record tells the scanner which tab asked, and the tips match what both tabs
        // pass.
        return new Intent(mApp, CaptureActivity.class).putExtra("scan_for_record", forRecord)
                .putExtra("scan_tip1", mApp.getString(R.string.scan_tips1))
                .putExtra("scan_tip2", mApp.getString(R.string.scan_tips2));
    }

    /** Starts the scanner as Android does, the surface appearing, and closes its first-use tip. */
    static CaptureActivity startScanner(Intent intent) {
        return startScanner(Robolectric.buildActivity(CaptureActivity.class, intent));
    }

    static CaptureActivity startScanner(ActivityController<CaptureActivity> controller) {
        CaptureActivity scanner = controller.setup().get();
        SurfaceView view = scanner.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The fake holder's callbacks are called by hand, so the scanner goes on as it would once
        // its surface appears.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Idling runs what that posted; a first-use tip that shows is closed so later dialog
        // checks read the right dialog.
        ShadowLooper.idleMainLooper();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            closeDialog();
        }
        return scanner;
    }

    /** Holds the code before the camera, frame after frame, until done holds. */
    static void scan(BarcodeFormat format, String text, Callable<Boolean> done) throws Exception {
        // The frame is built once and given again on every poll.
        byte[] frame = frame(format, text);
        waitFor(() -> {
            shadowOf(camera()).invokePreviewCallback(frame);
            // Each frame is followed by 100 ms of main-looper time, so a decoded result is handled
            // before done is checked.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return done.call();
        });
    }

    private static Camera camera() {
        // Read from CameraManager's singleton, so the scanner must have been started first.
        return ReflectionHelpers.getField(CameraManager.get(), "mCamera");
    }

    /**
     * A preview frame (NV21, landscape as the camera gives it) that shows the code upright in the
     * middle of the portrait screen.
     */
    private static byte[] frame(BarcodeFormat format, String text) throws Exception {
        Camera.Size size = camera().getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        boolean qr = format == BarcodeFormat.QR_CODE;
        // QR codes are encoded 240 by 240, linear codes 300 wide and 150 tall.
        BitMatrix code = new MultiFormatWriter().encode(text, format, qr ? 240 : 300, qr ? 240 : 150);
        // NV21 holds a w×h luma plane followed by half as many bytes of interleaved chroma.
        byte[] data = new byte[w * h * 3 / 2];
        // 128 leaves the chroma neutral; only the luma is drawn below.
        Arrays.fill(data, (byte) 128);
        // The portrait screen is h wide and w tall, so the code is centred with left taken from h
        // and top from w.
        int left = (h - code.getWidth()) / 2, top = (w - code.getHeight()) / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each camera pixel turns a quarter turn into portrait: camera y, reversed,
                // becomes the column and camera x the row. Example with w=640, h=480 and a 240 QR
                // code: left=120, top=200, and pixel x=200, y=359 maps to col 0, row 0, the code's
                // top-left module.
                int col = h - 1 - y - left, row = x - top;
                boolean black = col >= 0 && row >= 0 && col < code.getWidth() && row < code.getHeight() && code.get(col, row);
                // Code modules are black, everything else white.
                data[y * w + x] = (byte) (black ? 0 : 255);
            }
        }
        return data;
    }

    private String joinByScan(String token) throws Exception {
        return joinByScan(token, null);
    }

    /**
     * The store screen handed a scanned token, the device logged in with the WeChat code meanwhile if
     * one is given; the message of the dialog it ends in.
     */
    private String joinByScan(String token, String wxCode) throws Exception {
        BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class).setup().get();
        // The store screen starts the scanner on setup; its intent is the one answered below.
        Intent scanIntent = shadowOf(store).getNextStartedActivityForResult().intent;
        if (wxCode != null) {
            // Logging in between the scan and its answer switches the device user under the store
            // screen.
            StoreOwnerTest.login(wxCode);
        }
        // The token comes back in scan_result, where the scanner's result carries it.
        shadowOf(store).receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("scan_result", token));
        waitFor(() -> dialogMessage() != null);
        String message = dialogMessage();
        closeDialog();
        // Each of these answers also closes the store screen.
        assertTrue(store.isFinishing());
        return message;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has shown, it is no longer showing, or it has no message view.
        TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.message) : null;
        return message != null ? message.getText().toString() : null;
    }

    private static void closeDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dialogs with a close button are closed with it; others are dismissed with their positive
        // button.
        dialog.findViewById(dialog.findViewById(R.id.close) != null ? R.id.close : R.id.dialog_positive).performClick();
        // Idling lets the dismissal finish before the next scan.
        ShadowLooper.idleMainLooper();
    }
}
