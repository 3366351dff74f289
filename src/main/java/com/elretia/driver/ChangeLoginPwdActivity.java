/*
 * Changes or resets the login password. onCreate picks the mode from the launching intent. The
 * submit listener checks the fields and posts a form request on a worker thread, and the handler
 * shows the outcome on the main thread. With an "update" extra the old password is required and
 * sent; without it the old-password row is hidden and the intent's "mobile" value is sent instead.
 * On success the user is sent to LoginActivity and this screen closes.
 */
package com.elretia.driver;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elretia.driver.util.Des;
import com.elretia.driver.util.JsonUtil;
import com.elretia.driver.util.ValidateUtil;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ChangeLoginPwdActivity extends BaseActivity {
    private Button btnSubmit;
    private EditText etOldPwd, etNewPwd, etSurePwd;
    /**
     * True only when the screen is launched with the "update" extra. The validation reads it, and
     * so does the worker thread, which uses it to choose the request body and endpoint.
     */
    private boolean isUpdate = false;

    /**
     * Phone number from the intent's "mobile" extra; only the reset request sends it.
     */
    private String mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_change_login_pwd);
        super.onCreate(savedInstanceState);

        this.btnSubmit = (Button) this.findViewById(R.id.changepwd_btnSubmit);
        this.etOldPwd = (EditText) this.findViewById(R.id.changLoginPwd_etOldPwd);
        this.etNewPwd = (EditText) this.findViewById(R.id.changLoginPwd_etNewPwd);
        this.etSurePwd = (EditText) this.findViewById(R.id.changLoginPwd_etSurePwd);

        if (this.getIntent().hasExtra("update")) {
            this.isUpdate = true;//修改密码
        } else {
            //找回密码
            LinearLayout llOldPwd = (LinearLayout) this.etOldPwd.getParent();
            // Hides the whole row that holds the old-password field, since reset mode does not ask
            // for it. The cast above requires that row to be a LinearLayout.
            llOldPwd.setVisibility(View.GONE);
        }

        btnSubmit.setOnClickListener(new SubmitClickListener());

        this.mobile = this.getIntent().getStringExtra("mobile");
    }

    private class SubmitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String newPwd = etNewPwd.getText().toString();
            String surePwd = etSurePwd.getText().toString();

            // Checks run in order, and the first one that fails shows its toast and returns. So an
            // empty new password is reported before any length problem.
            if (newPwd.length() == 0) {
                Toast.makeText(ChangeLoginPwdActivity.this, "请输入密码！", Toast.LENGTH_SHORT).show();
                return;
            }

            if (surePwd.length() == 0) {
                Toast.makeText(ChangeLoginPwdActivity.this, "请确认您的密码!", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!ValidateUtil.valPwdLen(newPwd)) {
                Toast.makeText(ChangeLoginPwdActivity.this, "密码长度为6-16位!", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!ValidateUtil.valPwdLen(surePwd)) {
                Toast.makeText(ChangeLoginPwdActivity.this, "密码长度为6-16位!", Toast.LENGTH_SHORT).show();
                return;
            }

            // The old password is demanded only in update mode; in reset mode the hidden field is
            // ignored.
            if (isUpdate) {
                if (etOldPwd.getText().toString().length() == 0) {
                    Toast.makeText(ChangeLoginPwdActivity.this, "请输入当前登录密码！", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Progress is opened here and closed in the handler. The handler runs for every
            // request because the worker sends a message in its finally block.
            ChangeLoginPwdActivity.super.openProgress();

            new Thread(new Runnable() {
                @Override
                public void run() {

                    String param = "";
                    String api = "";
                    if (isUpdate) {
                        param = "token=" + Global.token + "&login_password=" + Global.encode(etNewPwd.getText().toString())
                                + "&psw_confirm=" + Global.encode(etSurePwd.getText().toString()) + "&login_password_old=" + Global.encode(etOldPwd.getText().toString());
                        api = "/public/index.php/shop/passport/appupdate.html";
                    } else {
                        param = "token=" + Global.token + "&mobile=" + Global.encode(mobile)
                                + "&login_password=" + Global.encode(etNewPwd.getText().toString()) + "&psw_confirm=" + Global.encode(etSurePwd.getText().toString());
                        api = "/public/index.php/shop/find/resetpwdapp.html";
                    }

                    // Each value goes through Global.encode, then the whole query string goes to
                    // Des.encrypt and is posted as the single form field "parameter".
                    param = Des.encrypt(param);

                    //向后台请求数据
                    OkHttpClient client = new OkHttpClient();
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("parameter", param);
                    FormBody body = builder.build();
                    Request request = new Request.Builder().url(Global.hostUrl + api).post(body).build();

                    Message msg = handler.obtainMessage();

                    try {
                        Response resp = client.newCall(request).execute();
                        String resMsg = resp.body().string();
                        // A reply whose "state" is anything but "success" becomes FAIL with the
                        // server message. A missing "state" or a body that cannot be parsed
                        // throws, which also ends as FAIL, carrying the exception message.
                        Map map = JsonUtil.Json2Map(resMsg);

                        if (map.get("state").equals("success")) {
                            msg.what = Constants.SUCCESS;
                            msg.obj = map.get("message");
                        } else {
                            msg.what = Constants.FAIL;
                            msg.obj = map.get("message");
                        }
                    } catch (Exception e) {
                        msg.what = Constants.FAIL;
                        msg.obj = e.getMessage();
                    } finally {
                        handler.sendMessage(msg);
                    }
                }
            }).start();
        }

    }

    /**
     * Created on the main thread with no explicit Looper, so it binds to that thread's looper and
     * handleMessage can touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ChangeLoginPwdActivity.super.hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS://success
                    Toast.makeText(ChangeLoginPwdActivity.this, "密码修改成功，请重新登录!", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.setClass(ChangeLoginPwdActivity.this, LoginActivity.class);
                    startActivity(intent);
                    ChangeLoginPwdActivity.this.finish();
                    break;
                case Constants.FAIL://fail
                    // The failure text, from the server or from an exception, is passed unchanged
                    // to Global.checkLogin.
                    Global.checkLogin(ChangeLoginPwdActivity.this, msg.obj);
                    break;
                default:
                    break;
            }
        }
    };
}
