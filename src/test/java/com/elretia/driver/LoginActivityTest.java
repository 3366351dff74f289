/*
 * Checks login against the fake server. A successful login stores the token and role in Global and
 * opens MainActivity. With "remember" checked it saves the encrypted password, so the next
 * LoginActivity is pre-filled. A refused login shows the server's message as a toast and starts
 * nothing.
 */
package com.elretia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import com.elretia.driver.util.Des;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public FakeServer server = new FakeServer();

    /**
     * Builds a fresh login screen, fills both fields and the remember box, and taps login. The
     * request runs asynchronously, so callers must wait for its effect.
     */
    private LoginActivity login(String mobile, String password, boolean remember) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_etMobile)).setText(mobile);
        ((EditText) activity.findViewById(R.id.login_etAccountPwd)).setText(password);
        ((CheckBox) activity.findViewById(R.id.login_chkRemember)).setChecked(remember);
        activity.findViewById(R.id.login_btnLogin).performClick();
        return activity;
    }

    @Test
    public void loginKeepsTheSessionAndOpensTheMainScreen() throws Exception {
        // The reply's shop_type "driver" is what the assertion below expects to become
        // USER_ROLE_DRIVER.
        server.reply("login-app-signin", true, new JSONObject()
                .put("token", "t-42").put("shop_type", "driver").put("login_account", "13800000002"));
        // The "&" and "=" in the password test form encoding of the field end to end.
        final LoginActivity activity = login("13800000002", "se&cret=1", true);

        FakeServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Map<String, String> sent = server.last("login-app-signin");
        assertEquals("13800000002", sent.get("login_account"));
        assertEquals("se&cret=1", sent.get("login_password"));
        // The device id must be non-empty and match the one held in Global.
        assertEquals(Global.umDeviceId, sent.get("deviceId"));
        assertTrue(Global.umDeviceId.length() > 0);
        assertEquals("t-42", Global.token);
        assertEquals(Global.USER_ROLE_DRIVER, Global.userRole);
        SharedPreferences sp = activity.getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
        // The stored password is only readable after decryption, and it must round-trip exactly.
        assertEquals("se&cret=1", Des.decrypt(sp.getString("password", "")));

        // Next start the remembered fields are filled in.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A second activity on the same preferences shows the saved account and password.
        assertEquals("13800000002", ((EditText) again.findViewById(R.id.login_etMobile)).getText().toString());
        assertEquals("se&cret=1", ((EditText) again.findViewById(R.id.login_etAccountPwd)).getText().toString());
    }

    @Test
    public void aRefusedLoginShowsTheServersMessageAndStays() {
        // An "error" state with a plain string message.
        server.reply("login-app-signin", false, "密码错误");
        final LoginActivity activity = login("13800000002", "wrong", false);

        FakeServer.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The screen stays open and no activity start is queued.
        assertFalse(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
