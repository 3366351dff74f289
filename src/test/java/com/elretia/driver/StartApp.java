/*
 * Walks the app screen by screen without assertions. Each step waits until the current activity
 * starts another, builds that one from the started intent and prints it. Login happens only when
 * the walk lands on LoginActivity and the mobile property is set. The screen reached after login
 * is printed again once its order-count view has text. Printing walks the window's views
 * depth-first.
 */
package com.elretia.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher, InitActivity, against the platform server that httpHost names
 * (stubs/server), and prints each screen it reaches. With -Dmobile=... -Dpassword=... it also logs in.
 * Run it with the README's start command; the test suite leaves it out (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(InitActivity.class).setup().get();
        print(screen);
        screen = next(screen);
        String mobile = System.getProperty("mobile");
        // Without the mobile property, or on any other screen, the walk ends after the first
        // hand-over. A missing password property gives an empty password.
        if (screen instanceof LoginActivity && mobile != null) {
            ((EditText) screen.findViewById(R.id.login_etMobile)).setText(mobile);
            ((EditText) screen.findViewById(R.id.login_etAccountPwd)).setText(System.getProperty("password", ""));
            screen.findViewById(R.id.login_btnLogin).performClick();
            screen = next(screen);
            final TextView orders = (TextView) screen.findViewById(R.id.mine_tvOrderAllQty);
            // The screen after login fills its counts from the server later, so it is printed
            // again only once this view has text.
            FakeServer.waitFor(() -> orders.getText().length() > 0);
            print(screen);
        }
    }

    private static Activity next(final Activity from) throws Exception {
        // peek is used for the wait, so the intent is taken only once it exists.
        FakeServer.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The started intent is passed on so that the next activity gets its extras. A class that
        // is not an Activity makes asSubclass throw.
        Activity to = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        print(to);
        return to;
    }

    private static void print(Activity screen) {
        StringBuilder out = new StringBuilder("== " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")\n");
        texts(screen.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text takes precedence over the hint: a view with no text shows its hint in brackets,
            // and a view with neither is skipped.
            if (text.length() > 0 || hint != null) {
                out.append("  ").append(text.length() > 0 ? text : "[" + hint + "]").append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
