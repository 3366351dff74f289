/*
 * Resets the payment password using an SMS code. The send-code listener starts a 60-second
 * countdown that locks its button, then posts a code request. The submit listener checks all four
 * fields and posts the new password with the code and mobile. Each request runs on its own thread
 * and reports through its own handler on the main thread. The countdown timer is kept in a field
 * so onDestroy can cancel it.
 */
package com.elretia.driver;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elretia.driver.util.Des;
import com.elretia.driver.util.JsonUtil;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ChangePayActivity extends BaseActivity {
    private EditText etMobile, etVCode, etNewPwd, etSurePwd;
    private Button btnSendVcode, btnSubmit;
    /**
     * The last countdown started by the send-code listener; null until the first send and replaced
     * on each later send.
     */
    private CountDownTimer timer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_change_pay_pwd);
        super.onCreate(savedInstanceState);

        this.etMobile = (EditText) this.findViewById(R.id.changPayPwd_etMobile);
        this.etVCode = (EditText) this.findViewById(R.id.changPayPwd_etVCode);
        this.etNewPwd = (EditText) this.findViewById(R.id.changPayPwd_etNewPwd);
        this.etSurePwd = (EditText) this.findViewById(R.id.changPayPwd_etSurePwd);
        this.btnSendVcode = (Button) this.findViewById(R.id.changePayPwd_btnSendVcode);
        this.btnSubmit = (Button) this.findViewById(R.id.changePayPwd_btnSubmit);

        // Prefilled with the saved user name, which the submit request sends as the mobile value
        // unless the user edits it.
        this.etMobile.setText(Global.userName);

        btnSendVcode.setOnClickListener(new SendVcodeClickListener());
        btnSubmit.setOnClickListener(new SubmitClickListener());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick and onFinish from running against a destroyed screen.
        if (timer != null) {
            timer.cancel();
        }
    }

    private class SubmitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Each empty field shows its own hint as the toast and stops submission. Checks run
            // top to bottom, so only the first empty field is reported.
            if (etMobile.getText().toString().length() == 0) {
                Toast.makeText(ChangePayActivity.this, etMobile.getHint(), Toast.LENGTH_SHORT).show();
                return;
            }

            if (etVCode.getText().toString().length() == 0) {
                Toast.makeText(ChangePayActivity.this, etVCode.getHint(), Toast.LENGTH_SHORT).show();
                return;
            }

            if (etNewPwd.getText().toString().length() == 0) {
                Toast.makeText(ChangePayActivity.this, etNewPwd.getHint(), Toast.LENGTH_SHORT).show();
                return;
            }

            if (etSurePwd.getText().toString().length() == 0) {
                Toast.makeText(ChangePayActivity.this, etSurePwd.getHint(), Toast.LENGTH_SHORT).show();
                return;
            }

            // The new and confirmed passwords must match exactly; only the confirmed value is
            // sent, as show_password.
            if (!etNewPwd.getText().toString().equals(etSurePwd.getText().toString())) {
                Toast.makeText(ChangePayActivity.this, "两次输入的密码不一致!", Toast.LENGTH_SHORT).show();
                return;
            }

            // No progress is opened for this request, and submitHandler does not close one.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = submitHandler.obtainMessage();

                    String param = "token=" + Global.token + "&show_password=" + Global.encode(etSurePwd.getText().toString())
                             + "&find_code=" + Global.encode(etVCode.getText().toString()) + "&mobile=" + Global.encode(etMobile.getText().toString());
                    param = Des.encrypt(param);

                    OkHttpClient client = new OkHttpClient();
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("parameter", param);
                    FormBody body = builder.build();
                    Request request = new Request.Builder().url(Global.hostUrl + "/public/index.php/shop/apply/appgetmoney.html").post(body).build();

                    try {
                        Response response = client.newCall(request).execute();
                        String resMsg = response.body().string();
                        Map map = JsonUtil.Json2Map(resMsg);
                        if (map.get("state").equals("success")) {
                            msg.what = Constants.SUCCESS;
                        } else {
                            msg.what = Constants.FAIL;
                        }
                        // The message text is taken on success and on failure alike. If the reply
                        // lacks "message" or "state", the thrown exception turns the result into
                        // FAIL with the exception's own message.
                        msg.obj = map.get("message").toString();
                    } catch (Exception e) {
                        msg.what = Constants.FAIL;
                        msg.obj = e.getMessage();
                    } finally {
                        // Sending in finally means each request delivers one message, whichever
                        // branch ran.
                        submitHandler.sendMessage(msg);
                    }
                }
            }).start();
        }
    }

    /**
     * Runs on the main thread, where the activity was built. On success it shows the server
     * message and leaves through onBackPressed followed by finish.
     */
    Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case Constants.SUCCESS:
                    Toast.makeText(ChangePayActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    ChangePayActivity.this.onBackPressed();
                    ChangePayActivity.this.finish();
                    break;
                case Constants.FAIL:
                    Global.checkLogin(ChangePayActivity.this, msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Keeps the remaining countdown seconds in time, which the timer's callbacks update. While
     * time is above zero, a second send is refused.
     */
    private class SendVcodeClickListener implements View.OnClickListener {

        /**
         * Remaining seconds of the current countdown; it is 0 before the first tick and again
         * after onFinish.
         */
        long time = 0;

        @Override
        public void onClick(View v) {
            if (etMobile.getText().toString().length() == 0) {
                Toast.makeText(ChangePayActivity.this, etMobile.getHint(), Toast.LENGTH_SHORT).show();
                return;
            }

            if (time > 0) {
                Toast.makeText(ChangePayActivity.this, "一分钟内只能发送一次短信!", Toast.LENGTH_SHORT).show();
                return;
            }

            // Counts down 60 000 ms in 1 000 ms ticks, turning the remaining time into whole
            // seconds and keeping the button disabled. For example, 45 500 ms left gives time 45
            // and the label "45秒".
            timer = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    time = millisUntilFinished / 1000;
                    btnSendVcode.setText(time + "秒");
                    btnSendVcode.setEnabled(false);
                }
                @Override
                public void onFinish() {
                    // Resetting time to 0 and restoring the label lets a new code be sent.
                    time = 0;
                    btnSendVcode.setText(getString(R.string.send_vcode));
                    btnSendVcode.setEnabled(true);
                }
            };

            // The countdown starts before the request is made and runs the full minute even if the
            // request fails.
            timer.start();

            ChangePayActivity.super.openProgress();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = sendVcodeHandler.obtainMessage();

                    // The body carries only the token and the type forget_pass_money, encrypted
                    // with Des.encrypt like the submit request.
                    String param = "token=" + Global.token + "&type=forget_pass_money";
                    param = Des.encrypt(param);

                    OkHttpClient client = new OkHttpClient();
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("parameter", param);
                    FormBody body = builder.build();
                    Request request = new Request.Builder().url(Global.hostUrl + "/public/index.php/shop/sendcodeapp.html").post(body).build();

                    try {
                        Response response = client.newCall(request).execute();
                        String resMsg = response.body().string();
                        Map map = JsonUtil.Json2Map(resMsg);

                        if (map.get("state").equals("success")) {
                            msg.what = Constants.SUCCESS;
                        } else {
                            msg.what = Constants.FAIL;
                        }
                        msg.obj = map.get("message").toString();

                    } catch (Exception e) {
                        msg.what = Constants.FAIL;
                        msg.obj = e.getMessage();
                    } finally {
                        sendVcodeHandler.sendMessage(msg);
                    }
                }
            }).start();
        }
    }

    Handler sendVcodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Closes the progress that the send-code listener opened.
            ChangePayActivity.super.hideProgress();

            switch (msg.what) {
                case Constants.SUCCESS://success
                    // On success only the server's message is shown; the countdown keeps running.
                    Toast.makeText(ChangePayActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case Constants.FAIL://fail
                    Global.checkLogin(ChangePayActivity.this, msg.obj);
                    break;
                default:
                    break;
            }
        }
    };
}
