/*
 * Shared base for this app's screens. It wires the common title bar, registers the device with the
 * Umeng push agent and offers a progress dialog and app-version lookups. Subclasses must call
 * setContentView with a layout containing the title_* views before calling super.onCreate, since
 * onCreate looks those views up immediately.
 */
package com.elretia.driver;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elretia.driver.dialog.DialogProgress;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

public class BaseActivity extends Activity {

    protected TextView tvTitle;
    protected DialogProgress progress;
    protected ImageView imgBack;
    protected LinearLayout llBack;
    protected LinearLayout llTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tvTitle = (TextView)findViewById(R.id.title_tvTitle);
        tvTitle.setText(getTitle());

        imgBack = (ImageView)findViewById(R.id.title_imgBack);
        imgBack.setOnClickListener(new BackClickListener());

        llBack = (LinearLayout)findViewById(R.id.title_llBack);
        llBack.setOnClickListener(new BackClickListener());

        llTitle = (LinearLayout)findViewById(R.id.title_llTitle);

        //注册到友盟推送
        PushAgent mPushAgent = PushAgent.getInstance(this);
        // A successful registration stores the device token in Global.umDeviceId. Failures are
        // ignored and leave that value unchanged.
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Global.umDeviceId = deviceToken;
            }

            @Override
            public void onFailure(String s, String s1) {

            }
        });

        PushAgent.getInstance(this).onAppStart();
    }

    /**
     * Each call creates a new dialog and replaces the field, so it pairs one-to-one with
     * hideProgress.
     */
    protected void openProgress() {
        progress = new DialogProgress(this);
        progress.show();
    }

    /**
     * Assumes openProgress ran first, since it calls dismiss on the field and then clears it.
     */
    protected void hideProgress() {
        progress.dismiss();
        progress = null;
    }

    /**
     * Returns 0 when the package lookup throws. getVersionName returns null in the same case.
     */
    protected int getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    protected String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The back arrow and its surrounding layout both behave like the system back button.
     */
    private class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    }
}
