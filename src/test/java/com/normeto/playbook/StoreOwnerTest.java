package com.normeto.playbook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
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
import com.normeto.playbook.ui.fragment.StoreQRCodeFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Job 24: the store owner's screens, started as WeiXinCuratorFragment starts BookStoreActivity.
 */
public class StoreOwnerTest extends AppTestCase {

    private JsonObject mStore;

    @Before
    public void resetStore() {
        StoreRoutes.reset(server);
        mStore = StoreRoutes.store(server, 1);
    }

    /** Logs the device in with the WeChat code bound to a seeded user. */
    static UserInfo login(String wxCode) throws Exception {
        BookApplication app = BookApplication.getInstance();
        UserInfo user = UserInfoApi.bindUser(null, wxCode, app.getDeviceUUID());
        app.getUserManager().saveUserInfo(user);
        return user;
    }

    static BookStoreActivity startStore() {
        BookStoreActivity activity = Robolectric.buildActivity(BookStoreActivity.class,
                new Intent(BookApplication.getInstance(), BookStoreActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static View click(android.support.v4.app.FragmentActivity activity, Class<? extends Fragment> fragment, int id) {
        View view = activity.getSupportFragmentManager().findFragmentByTag(fragment.getName()).getView().findViewById(id);
        view.performClick();
        ShadowLooper.idleMainLooper();
        return view;
    }

    static <T extends View> T view(android.support.v4.app.FragmentActivity activity, Class<? extends Fragment> fragment, int id) {
        return activity.getSupportFragmentManager().findFragmentByTag(fragment.getName()).getView().findViewById(id);
    }

    @Test
    public void qrCodeCarriesJoinTokenAndCountsFollowMembers() throws Exception {
        login("wx-code-owner");
        BookStoreActivity activity = startStore();
        assertEquals("小树书馆", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        click(activity, com.normeto.playbook.ui.fragment.StoreOwnerFragment.class, R.id.store_qr_code);
        final TextView counts = view(activity, StoreQRCodeFragment.class, R.id.count_tip);
        waitFor(() -> counts.getText().length() > 0);
        assertEquals("已有3位成员，还可邀请2位", counts.getText().toString());
        Bitmap qr = ((BitmapDrawable) ((ImageView) view(activity, StoreQRCodeFragment.class, R.id.store_qr_code))
                .getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals("bookstore-1-join-token", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        // the screen polls the counts while it shows the code
        assertEquals(true, BookStoreApi.quitStore(UserInfoApi.bindUser(null, "wx-code-member", "member-device")));
        waitFor(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return counts.getText().toString().equals("已有2位成员，还可邀请3位");
        });
    }
}
