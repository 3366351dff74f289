/*
 * Declares an activity that adds nothing to plain Activity behavior.
 */
package com.elretia.driver.zxing.activity;

import android.app.Activity;

public class ThreeActivity extends Activity {
}
