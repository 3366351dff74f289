package com.elretia.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.elretia.driver.util.Des;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    private static String start() {
        final Activity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        FakeServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(activity.getString(R.string.httpHost), Global.hostUrl);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aRememberedLoginOpensTheMainScreenElseTheLogin() {
        SharedPreferences sp = RuntimeEnvironment.getApplication()
                .getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        sp.edit().putString("token", "t-7").putString("userName", Des.encrypt("13800000001"))
                .putString("password", Des.encrypt("secret1")).putString("userRole", "1")
                .putString("userRoleName", "banfu").commit();
        Global.hostUrl = null;
        Global.userRole = 0;

        assertEquals(MainActivity.class.getName(), start());
        assertEquals("t-7", Global.token);
        assertEquals("13800000001", Global.userName);
        assertEquals(Global.USER_ROLE_BANFU, Global.userRole);
        assertEquals("banfu", Global.userRoleName);

        // Without "remember" LoginActivity keeps the token but drops the password: log in again.
        sp.edit().remove("password").commit();
        assertEquals(LoginActivity.class.getName(), start());
        assertEquals("", Global.token);
    }
}
