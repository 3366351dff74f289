package com.elretia.driver.zxing.activity;

/**
 * 第二个扫描页面, 与CaptureActivity相同
 */
public class SecondActivity extends CaptureActivity {
}
