/*
 * Keeps the screen width in pixels as static state, which CaptureActivity reads to size its scan
 * box.
 */
package com.elretia.driver.zxing.activity;

import android.content.Context;

public class ZXingLibrary {

    public static int screenWidth;

    /**
     * 保存屏幕宽度(像素), 扫描框按它定大小
     */
    public static void initDisplayOpinion(Context context) {
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }
}
