/*
 * Splash screen that sets Global.hostUrl, clears Global.token and restores the saved session.
 * After one second it opens the login screen if the token is empty and the main screen otherwise.
 */
package com.elretia.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elretia.driver.util.Des;

import java.util.Timer;
import java.util.TimerTask;

public class InitActivity extends Activity {

    private final int SPLASH_DISPLAY_LENGHT = 1000; // 启动页停留时长(毫秒)
    Timer timer = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_init);
        timer = new Timer(true);
        Global.hostUrl = getString(R.string.httpHost);
        Global.token = "";

        SharedPreferences sp = getSharedPreferences(Global.SHARED_PREFERENCES_USERINFO, Context.MODE_PRIVATE);
        // The stored role must be a decimal string or parseInt throws; if the saved token is
        // empty, the login screen still opens.
        if(sp != null && sp.getAll().size() > 0 && sp.getString(Global.SHARED_PREFERENCES_PASSWORD, "").length() > 0){
            Global.token = sp.getString(Global.SHARED_PREFERENCES_TOKEN, "");
            Global.userName = Des.decrypt(sp.getString(Global.SHARED_PREFERENCES_USERNAME, ""));
            Global.userRole = Integer.parseInt(sp.getString(Global.SHARED_PREFERENCES_USERROLE, "0"));
            Global.userRoleName = sp.getString(Global.SHARED_PREFERENCES_USERROLENAME, "");
        }
        // This runs on the timer's daemon thread; the long period never repeats because the first
        // run cancels the timer.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                Intent i;
                if(Global.token.equals("")){
                    i = new Intent();
                    i.setClass(InitActivity.this, LoginActivity.class);
                }else{
                    i= new Intent();
                    i.setClass(InitActivity.this, MainActivity.class);
                }
                startActivity(i);
                finish();
                timer.cancel();
            }
        }, SPLASH_DISPLAY_LENGHT , 10000000);
    }

}
