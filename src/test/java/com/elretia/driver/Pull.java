package com.elretia.driver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/** A finger on a pull-to-refresh frame: down from the top to refresh, up from the bottom to load more. */
public class Pull {
    public static void down(View frame) {
        drag(frame, 100, 150, 250, 300);
    }

    public static void up(View frame) {
        drag(frame, 400, 350, 200, 200);
    }

    private static void drag(View frame, int... ys) {
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 100, ys[i], 0));
        }
        // the app waits before it reloads, then the header or footer closes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }
}
