/*
 * Checks the splash screen's routing. With a stored token, an encrypted user name and password,
 * and a role, it opens MainActivity and loads them into Global. With the password removed it opens
 * LoginActivity instead. Global.hostUrl and the role are cleared first, so the assertions prove
 * the splash set them itself.
 */
package com.elretia.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.elretia.driver.util.Des;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    /**
     * Waits first for the next screen to be started, then for the splash's timer to be cancelled.
     * It checks the base URL came from the httpHost string resource and returns the class name of
     * the started screen.
     */
    private static String start() {
        final InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        FakeServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // the splash's timer stops once it has opened the next screen
        FakeServer.waitFor(() -> stopped(activity.timer));
        assertEquals(activity.getString(R.string.httpHost), Global.hostUrl);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Probes a java.util.Timer without affecting it: scheduling a no-op task throws
     * IllegalStateException only once the timer has been cancelled or its thread has ended.
     */
    private static boolean stopped(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            return false;
        } catch (IllegalStateException cancelled) {
            return true;
        }
    }

    @Test
    public void aRememberedLoginOpensTheMainScreenElseTheLogin() {
        SharedPreferences sp = RuntimeEnvironment.getApplication()
                .getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        sp.edit().putString("token", "t-7").putString("userName", Des.encrypt("13800000001"))
                .putString("password", Des.encrypt("secret1")).putString("userRole", "1")
                .putString("userRoleName", "banfu").commit();
        // Cleared so that the assertions below prove the splash loaded these values.
        Global.hostUrl = null;
        Global.userRole = 0;

        assertEquals(MainActivity.class.getName(), start());
        assertEquals("t-7", Global.token);
        assertEquals("13800000001", Global.userName);
        assertEquals(Global.USER_ROLE_BANFU, Global.userRole);
        assertEquals("banfu", Global.userRoleName);

        // Without "remember" LoginActivity keeps the token but drops the password: log in again.
        sp.edit().remove("password").commit();
        // The token is cleared to an empty string on this path.
        assertEquals(LoginActivity.class.getName(), start());
        assertEquals("", Global.token);
    }
}
