/*
 * Tests phone binding in UserActivity opened with START_BIND_PHONE, reading the SMS code that the
 * test server issued for each number. The static helpers are shared with SafeAccountTest: sendCode
 * types a number and asks for a code, waitForCodeInput waits for the code field, enterCode submits
 * a code, and sendCodeAgain first waits out the resend lock. The resend countdown runs on the main
 * looper's clock, so idleSeconds moves that clock on instead of the test sleeping.
 */
package com.normeto.playbook.account;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.activity.UserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhoneBindTest extends AccountCase {

    private static UserActivity phoneScreen() {
        BookApplication app = BookApplication.getInstance();
        Intent intent = new Intent(app, UserActivity.class).putExtra(UserActivity.START_BIND_PHONE, true);
        return Robolectric.buildActivity(UserActivity.class, intent).setup().get();
    }

    /**
     * Returns right after the click; the caller waits for the code field or a toast.
     */
    static void sendCode(View screen, String phone) throws Exception {
        ((EditText) screen.findViewById(R.id.input_phone)).setText(phone);
        screen.findViewById(R.id.send_phone).performClick();
    }

    static void enterCode(View screen, String code) {
        ((EditText) screen.findViewById(R.id.input_verify)).setText(code);
        screen.findViewById(R.id.finish).performClick();
    }

    /** After the resend lock, asks for a code for phone with "send again". */
    static void sendCodeAgain(View screen, String phone) throws Exception {
        ((EditText) screen.findViewById(R.id.input_phone)).setText(phone);
        // 62 and not 60: the countdown's ticks run late, so after 60 s the button is still locked,
        // as the first test shows.
        idleSeconds(62);
        assertTrue(screen.findViewById(R.id.send_again).isEnabled());
        screen.findViewById(R.id.send_again).performClick();
        // The request goes out off the test thread, so this polls until the server holds a code
        // for the number.
        waitFor(() -> server.account.smsCode(phone) != null);
    }

    /** Lets the main looper's clock run on (its 1 s ticks each run a little late). */
    static void idleSeconds(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void waitForCodeInput(View screen) throws Exception {
        waitFor(() -> screen.findViewById(R.id.input_verify_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void bindsPhoneBySmsCodeAndLocksResendFor60Seconds() throws Exception {
        UserInfo user = anonymousUser();
        String phone = newPhone();
        View screen = phoneScreen().getWindow().getDecorView();
        EditText input = screen.findViewById(R.id.input_phone);
        input.setText(phone);
        // Input is grouped 3-4-4 as it is typed, so 13900000001 shows as 139 0000 0001.
        assertEquals(phone.substring(0, 3) + " " + phone.substring(3, 7) + " " + phone.substring(7), input.getText().toString());
        assertTrue(screen.findViewById(R.id.send_phone).isEnabled());
        screen.findViewById(R.id.send_phone).performClick();
        waitForCodeInput(screen);

        TextView again = screen.findViewById(R.id.send_again);
        // The countdown starts at 60 right after a code is sent.
        assertEquals("重新发送（60）", again.getText().toString());
        idleSeconds(60);
        // Still locked after 60 s because the late ticks have not yet counted down to the end; 2 s
        // more unlock it.
        assertFalse(again.isEnabled());
        idleSeconds(2);
        assertTrue(again.isEnabled());

        String code = server.account.smsCode(phone);
        // Codes are exactly six digits.
        assertTrue(code.matches("\\d{6}"));
        enterCode(screen, code);
        waitForToast("绑定成功");
        assertEquals(phone, BookApplication.getInstance().getUserManager().getLocalUser().getPhone());
        // The bound number must reach both the local user and the server record.
        assertEquals(phone, server.account.user(user.getId()).get("phone").getAsString());
    }

    @Test
    public void badNumberWrongCodeUnknownCodeAndBoundPhoneEachGetTheirAnswer() throws Exception {
        anonymousUser();
        UserActivity activity = phoneScreen();
        View screen = activity.getWindow().getDecorView();
        // A number starting with 2 is refused as invalid.
        sendCode(screen, "23812345678");
        waitForToast("您输入的手机号无效哦");

        String phone = newPhone();
        sendCode(screen, phone);
        waitForCodeInput(screen);
        // Picks a code that surely differs from the one issued.
        enterCode(screen, server.account.smsCode(phone).equals("000000") ? "111111" : "000000");
        waitForToast("您输入的验证码不正确哦");
        ((EditText) screen.findViewById(R.id.input_phone)).setText(newPhone());
        enterCode(screen, "123456");
        waitForToast("您输入的验证码已经超时了哦，验证码在5分钟内有效");

        // sendCodeAgain, because the lock from the earlier send still holds; 13900000001 already
        // belongs to account 1, so a confirm screen shows that account's nickname instead of
        // binding.
        sendCodeAgain(screen, "13900000001");
        enterCode(screen, server.account.smsCode("13900000001"));
        waitFor(() -> activity.findViewById(R.id.confirm_tip) != null);
        assertTrue(((TextView) activity.findViewById(R.id.confirm_tip)).getText().toString().contains("手机"));
        assertEquals("豆豆妈妈", ((TextView) activity.findViewById(R.id.user_nickname)).getText().toString());
    }
}
