/*
 * Walks through the forgotten-password flow. First it sends an SMS code from SendVCodeActivity,
 * rejecting a short number and then a short code. It then checks the code and moves on to
 * ChangeLoginPwdActivity, whose submit resets the password and opens the login screen. After each
 * server call the test reads back the form fields that the fake server recorded.
 */
package com.elretia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    @Rule
    public FakeServer server = new FakeServer();

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Clicks and waits until the expected toast is the latest one. A validation failure and a
     * server success are checked the same way.
     */
    private static void click(Activity a, int id, String toast) {
        a.findViewById(id).performClick();
        FakeServer.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Clicks and waits until an activity start is queued, then consumes it.
     */
    private static Intent next(Activity a, int id) {
        a.findViewById(id).performClick();
        FakeServer.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void aCodeBySmsLetsTheUserSetANewPasswordThenLogIn() {
        server.reply("wap/sendcode.html", true, "ok");
        server.reply("wap/checkinfoapp.html", true, "ok");
        server.reply("shop/find/resetpwdapp.html", true, "ok");
        // An empty token, so the requests run without a logged-in session.
        Global.token = "";
        Intent forget = new Intent().putExtra("send_vcode", "forget_pass");
        SendVCodeActivity send = Robolectric.buildActivity(SendVCodeActivity.class, forget).setup().get();
        Button btnSend = (Button) send.findViewById(R.id.sendVcode_btnSend);

        type(send, R.id.sendVcode_etMobile, "1380000000");
        // A 10-digit number is refused before any request is sent. The 11-digit number that
        // follows is accepted.
        click(send, R.id.sendVcode_btnSend, "手机号码为11位!");
        type(send, R.id.sendVcode_etMobile, "13800000004");
        click(send, R.id.sendVcode_btnSend, "已经发送验证码到您的手机上!");
        Map<String, String> sent = server.last("wap/sendcode.html");
        assertEquals("13800000004", sent.get("auth_info"));
        assertEquals("forget_pass", sent.get("type"));
        // Allows 60 or 59 because the countdown may already have ticked once by the time the text
        // is read.
        assertTrue(btnSend.getText().toString().matches("(60|59)秒"));
        assertFalse(btnSend.isEnabled());
        // Advancing the main looper by the full 60 seconds runs the countdown to its end. That
        // restores the original label and re-enables the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(send.getString(R.string.send_vcode), btnSend.getText().toString());
        assertTrue(btnSend.isEnabled());

        type(send, R.id.sendVCode_etVcode, "12345");
        // A 5-digit code is refused. The 6-digit one then goes to the server along with the mobile
        // number and the flow type.
        click(send, R.id.sendVcode_btnNext, "验证码错误!");
        type(send, R.id.sendVCode_etVcode, "123456");
        Intent change = next(send, R.id.sendVcode_btnNext);
        sent = server.last("wap/checkinfoapp.html");
        assertEquals("13800000004", sent.get("mobile"));
        assertEquals("123456", sent.get("find_code"));
        assertEquals("forget_pass", sent.get("type"));
        assertEquals(ChangeLoginPwdActivity.class.getName(), change.getComponent().getClassName());

        ChangeLoginPwdActivity pwd = Robolectric.buildActivity(ChangeLoginPwdActivity.class, change).setup().get();
        // Checks that the row holding the old-password field is hidden in the forgotten-password
        // flow, since the user has no old password to give.
        assertEquals(View.GONE, ((View) pwd.findViewById(R.id.changLoginPwd_etOldPwd).getParent()).getVisibility());
        // The "&" and "=" in the password check that the value survives form encoding and the
        // parsing in last.
        type(pwd, R.id.changLoginPwd_etNewPwd, "new&pass=1");
        type(pwd, R.id.changLoginPwd_etSurePwd, "new&pass=1");
        Intent login = next(pwd, R.id.changepwd_btnSubmit);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("密码修改成功，请重新登录!", ShadowToast.getTextOfLatestToast());
        // Submitting starts the login screen and finishes the password screen.
        assertTrue(pwd.isFinishing());
        sent = server.last("shop/find/resetpwdapp.html");
        assertEquals("13800000004", sent.get("mobile"));
        assertEquals("new&pass=1", sent.get("login_password"));
        assertEquals("new&pass=1", sent.get("psw_confirm"));
    }
}
