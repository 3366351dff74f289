/*
 * Runs once at process start and calls ZXingLibrary.initDisplayOpinion with the application
 * context before any activity opens.
 */
package com.elretia.driver;

import android.app.Application;

import com.elretia.driver.zxing.activity.ZXingLibrary;

public class MApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ZXingLibrary.initDisplayOpinion(this);
    }
}
