/*
 * Signs a user in and stores the result for later sessions. LoginClickListener posts the
 * credentials from a worker thread, and the reply reaches handler on the UI thread. The handler
 * saves the token, role and remembered values to the "userinfo" preferences, updates Global and
 * opens MainActivity. readUser runs in onCreate to prefill the form from those same preferences,
 * so saving and reading must use matching keys and paired Des calls. Other buttons open the join
 * or forgotten-password screens, and the back control leaves only once a token exists.
 */
package com.elretia.driver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.elretia.driver.util.Des;
import com.elretia.driver.util.JsonUtil;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoginActivity extends BaseActivity {

    private Button btnLogin;
    private Button btnForgetPwd;
    private Button btnJoinUs;
    private EditText etMobile;
    private EditText etAccountPwd;
    private CheckBox chkRemember;

    /**
     * Runs on the UI thread; the progress opened by LoginClickListener is hidden before branching
     * on the result.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoginActivity.super.hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    SharedPreferences.Editor editor = getSharedPreferences("userinfo",Activity.MODE_PRIVATE).edit();
                    // The mobile number is saved on every successful login, whether or not
                    // remember is checked.
                    editor.putString("userName", Des.encrypt(etMobile.getText().toString()));

                    //获取登录后返回的JSON字符串
                    Map returnMap = JsonUtil.Json2Map(msg.obj.toString());
                    if (returnMap.containsKey("token")){
                        Global.token = returnMap.get("token").toString();
                        editor.putString("token", Global.token + "");
                    }
                    // Only "banfu" and "driver" change Global.userRole; any other value leaves the
                    // previous role in Global while its raw name is still saved.
                    if(returnMap.containsKey("shop_type")) {
                        String userRoleName = returnMap.get("shop_type").toString();
                        if (userRoleName.equals("banfu")){
                            Global.userRole = Global.USER_ROLE_BANFU;
                            Global.userRoleName = "banfu";
                        } else if (userRoleName.equals("driver")) {
                            Global.userRole = Global.USER_ROLE_DRIVER;
                            Global.userRoleName = "driver";
                        }
                        editor.putString("userRole", Global.userRole + "");
                        editor.putString("userRoleName", userRoleName);
                    }

                    if (returnMap.containsKey("login_account")){
                        Global.userName = etMobile.getText().toString();
                    }

                    // With remember unchecked any stored password is deleted, so none is kept for
                    // the next launch.
                    if (chkRemember.isChecked()){
                        editor.putString("password", Des.encrypt(etAccountPwd.getText().toString()));
                    }else{
                        editor.remove("password");
                    }

                    // commit writes synchronously, so the preferences are saved before
                    // MainActivity starts.
                    editor.commit();

                    //登录成功跳转到首页
                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, MainActivity.class);
                    startActivity(intent);

                    break;
                case Constants.FAIL:
                    Global.checkLogin(LoginActivity.this, msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);

        super.onCreate(savedInstanceState);

        btnLogin = (Button)findViewById(R.id.login_btnLogin);
        btnLogin.setOnClickListener(new LoginClickListener());

        btnJoinUs = (Button)findViewById(R.id.login_btnJoinUs);
        btnJoinUs.setOnClickListener(new JoinClickListener());

        etMobile = (EditText)findViewById(R.id.login_etMobile);
        etAccountPwd = (EditText)findViewById(R.id.login_etAccountPwd);
        chkRemember = (CheckBox)findViewById(R.id.login_chkRemember);

        btnForgetPwd = (Button)findViewById(R.id.login_btnForgetPwd);
        btnForgetPwd.setOnClickListener(new ForgetPwdClickListener());

        // llBack comes from BaseActivity, and its listener blocks leaving until a token exists.
        llBack.setOnClickListener(new BackClickListener());

        readUser();
    }

    /**
     * Prefills mobile and password from "userinfo" when any preference is stored, reversing the
     * Des.encrypt used when saving.
     */
    private void readUser(){
        SharedPreferences sp = getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
        Map<String, ?> mapInfo = sp.getAll();
        if (mapInfo.size() > 0) {
            String spName = sp.getString("userName", "");
            String spAccountPwd = sp.getString("password", "");;

            if (spName != null) {
                etMobile.setText(Des.decrypt(spName));
            }
            if (spAccountPwd != null) {
                etAccountPwd.setText(Des.decrypt(spAccountPwd));
            }
        }
    }

    //登录
    private class LoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            LoginActivity.super.openProgress();

            //启动线程去登录
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // remember_me is appended as true or false, and deviceId is added without
                    // Global.encode; the whole string goes through Des.encrypt as the single
                    // "parameter" field.
                    String parameter = Des.encrypt("login_account=" + Global.encode(etMobile.getText().toString())
                            + "&login_password=" + Global.encode(etAccountPwd.getText().toString())
                            + "&remember_me=" + chkRemember.isChecked()
                            + "&deviceId=" + Global.umDeviceId);
                    OkHttpClient client = new OkHttpClient();

                    FormBody.Builder formBodyBuilder = new FormBody.Builder();
                    formBodyBuilder.add("parameter", parameter);

                    FormBody formBody = formBodyBuilder.build();
                    Request request = new Request.Builder()
                            .url(Global.hostUrl + "/public/index.php/shop/passport/login-app-signin.html")
                            .post(formBody)
                            .build();
                    Message message = handler.obtainMessage();
                    try {
                        Response response = client.newCall(request).execute();
                        Map returnMap = JsonUtil.Json2Map(response.body().string());
                        if (returnMap.get("state").equals("success")) {
                            message.what = Constants.SUCCESS;
                            //返回正确的JSON对象 TOKEN
                            message.obj = returnMap.get("message");
                        } else {
                            message.what = Constants.FAIL;
                            message.obj = returnMap.get("message");
                        }
                    } catch (Exception ex) {
                        // Exceptions, including a reply without "state", become FAIL with the
                        // exception message, and finally sends one message per attempt.
                        message.what = Constants.FAIL;
                        message.obj = ex.getMessage();
                    } finally {
                        handler.sendMessage(message);
                    }
                }
            }).start();
        }
    }

    //申请加入
    private class JoinClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, JoinActivity.class);
            startActivity(intent);
        }
    }

    //忘记密码
    private class ForgetPwdClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            // The "send_vcode" extra carries "forget_pass" for SendVCodeActivity to read.
            intent.putExtra("send_vcode", "forget_pass");
            intent.setClass(LoginActivity.this, SendVCodeActivity.class);
            startActivity(intent);
        }
    }

    private class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Leaving is allowed only when Global.token is set; otherwise a toast asks the user to
            // log in first.
            if (Global.token != null){
                LoginActivity.this.onBackPressed();
            }else{
                Toast.makeText(LoginActivity.this, "请先登录!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
