/*
 * Runs the form for adding or editing the bank card used for withdrawals. onCreate reads the
 * "type" extra: "edit" hides the pay-password rows, prefills the form from the server and submits
 * through UpdateClickListener; any other value, or no extra, goes through bankAdd and
 * SubmitClickListener. Every server call runs on a new thread. It encrypts a token-based query
 * string with Des into one "parameter" form field and posts it, and a Handler receives the outcome
 * back on the UI thread. The send-code button starts a 60-second CountDownTimer held in the shared
 * timer field, which onDestroy cancels.
 */
package com.elretia.driver;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import okhttp3.RequestBody;
import okhttp3.Response;

public class BankAddActivity extends BaseActivity {

    /**
     * Form inputs. The confirm-password field is compared against the pay-password field but is
     * never sent to the server.
     */
    private EditText etAccountNumber;
    private EditText etBankNo;
    private EditText etBankName;
    private EditText etPhone;
    private EditText etPayPwd;
    private EditText etSuresPayPwd;
    private EditText etVCode;

    private Button btnSendVcode;
    private Button btnSubmit;
    /**
     * Copied from the "type" intent extra in onCreate. Later code checks it with
     * "edit".equals(type) to choose the SMS type and the submit URL, and null counts as the add
     * case.
     */
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view has to be set before super.onCreate, because BaseActivity.onCreate
        // looks up the title views with findViewById and calls tvTitle.setText. Without a layout
        // those lookups return null.
        setContentView(R.layout.activity_bank_add);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        etAccountNumber = (EditText) findViewById(R.id.bankAdd_etAccountNumber);
        etBankNo = (EditText) findViewById(R.id.bankAdd_etBankNo);
        etBankName = (EditText) findViewById(R.id.bankAdd_etBankName);
        etPhone = (EditText) findViewById(R.id.bankAdd_etPhone);
        etPayPwd = (EditText) findViewById(R.id.bankAdd_etPayPwd);
        etSuresPayPwd = (EditText) findViewById(R.id.bankAdd_etSuresPayPwd);
        etVCode = (EditText) findViewById(R.id.bankAdd_etVCode);
        btnSendVcode = (Button) findViewById(R.id.bankAdd_btnSendVcode);
        btnSubmit = (Button) findViewById(R.id.bankAdd_btnSubmit);

        btnSendVcode.setOnClickListener(new SendVCodeClickListener());

        // Only the exact value "edit" switches to edit mode. Any other value, or no extra, falls
        // back to the add setup.
        if (intent.hasExtra("type")) {
            type = intent.getStringExtra("type");
            if (type.equals("edit")) {
                setTitle("修改提现银行卡");
                tvTitle.setText("修改提现银行卡");
                btnSubmit.setText("确认修改");
                btnSubmit.setOnClickListener(new UpdateClickListener());
                // Hides the whole LinearLayout row that holds each pay-password field, not just
                // the EditText. The casts assume each field's direct parent is a LinearLayout.
                LinearLayout liner = (LinearLayout) etPayPwd.getParent();
                liner.setVisibility(View.GONE);
                liner = (LinearLayout) etSuresPayPwd.getParent();
                liner.setVisibility(View.GONE);

                // Edit mode fills the form from the server before the user changes anything. The
                // add mode starts with an empty form.
                loadData();
            } else {
                bankAdd();
            }
        } else {
            bankAdd();
        }

    }

    /**
     * Sets the add-mode title and button text and attaches SubmitClickListener, so submitting
     * posts the full form including the pay password.
     */
    protected void bankAdd() {
        tvTitle.setText("新增提现银行卡");
        setTitle("新增提现银行卡");
        btnSubmit.setText("确认添加");
        btnSubmit.setOnClickListener(new SubmitClickListener());
    }

    @Override
    protected void onDestroy() {
        // The countdown may still be running when the activity closes. Cancelling it stops onTick
        // and onFinish from touching btnSendVcode afterwards.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Fetches the current card details to prefill edit mode. It opens the progress dialog here,
     * and loadHandler dismisses it once the worker thread posts its result.
     */
    private void loadData() {
        super.openProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = loadHandler.obtainMessage();
                // The only plaintext sent is "token=" plus Global.token, encrypted and posted as
                // the single "parameter" field.
                String result = Des.encrypt("token=" + Global.token);
                OkHttpClient client = new OkHttpClient();
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("parameter", result);
                RequestBody body = builder.build();
                Request request = new Request.Builder()
                        .url(Global.hostUrl + "/public/index.php/shop/apply/appadmin.html")
                        .post(body)
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    String json = response.body().string();

                    // The reply must be a JSON object with a "state" key. If the key is missing,
                    // the call on null throws, and the catch below reports that as FAIL.
                    Map<String, Object> map = JsonUtil.Json2Map(json);
                    if (map.get("state").equals("success")) {
                        msg.what = Constants.SUCCESS;
                    } else {
                        msg.what = Constants.FAIL;
                    }
                    // The server's "message" value is passed on whichever state was returned. On
                    // success it is itself JSON, which loadHandler parses again.
                    msg.obj = map.get("message").toString();

                } catch (Exception e) {
                    // Network, parsing and missing-key errors all end here, so loadHandler still
                    // gets a FAIL message and hides the progress dialog.
                    msg.what = Constants.FAIL;
                    msg.obj = e.getMessage();
                } finally {
                    // Sending from finally means exactly one message reaches loadHandler per call,
                    // whatever the outcome.
                    loadHandler.sendMessage(msg);
                }

            }
        }).start();
    }

    /**
     * Runs on the main thread and is the only code here that touches views after loadData. The
     * progress dialog is dismissed first, on both success and failure.
     */
    Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BankAddActivity.super.hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    // msg.obj holds the "message" text. On success that text is parsed as a map,
                    // and its "shop_info" entry is parsed a second time as a nested map of card
                    // fields.
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("shop_info")) {
                        Map<String, Object> bank_info = JsonUtil.Json2Map(map.get("shop_info").toString());
                        if (bank_info.containsKey("bank_user_name")) {
                            etAccountNumber.setText(bank_info.get("bank_user_name").toString());
                        }

                        if (bank_info.containsKey("bankID")) {
                            etBankNo.setText(bank_info.get("bankID").toString());
                        }

                        if (bank_info.containsKey("bank_name")) {
                            etBankName.setText(bank_info.get("bank_name").toString());
                        }
                    }
                    // The mobile number is shown but locked, so it cannot be changed on this
                    // screen.
                    if (map.containsKey("mobile")) {
                        etPhone.setText(map.get("mobile").toString());
                        etPhone.setEnabled(false);
                    }
                    break;
                case Constants.FAIL:
                    // Both server-reported failures and exceptions go to Global.checkLogin with
                    // the message or exception text.
                    Global.checkLogin(BankAddActivity.this, msg.obj);
                    break;
            }
        }
    };


    /**
     * Shared between SendVCodeClickListener, which creates and starts it, and onDestroy, which
     * cancels it. It stays null until the first send.
     */
    CountDownTimer timer = null;

    /**
     * Receives the send-code result. It does not call hideProgress, because sending a code never
     * opens the progress dialog.
     */
    Handler sendhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.SUCCESS:
                    Toast.makeText(BankAddActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case Constants.FAIL:
                    Global.checkLogin(BankAddActivity.this, msg.obj);
                    break;
            }
        }
    };

    /**
     * Sends the SMS verification code. It also enforces a 60-second gap between sends, using a
     * countdown that holds the button disabled.
     */
    private class SendVCodeClickListener implements View.OnClickListener {

        /**
         * Whole seconds left in the current countdown, set by onTick and reset to 0 by onFinish.
         * Any value above 0 blocks another send.
         */
        long time = 0;

        @Override
        public void onClick(View v) {
            // Only checks that the phone field is not empty. The number itself is never added to
            // the request below, which carries just the token and a type.
            if (etPhone.getText().toString().length() == 0) {
                Toast.makeText(BankAddActivity.this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
                return;
            }

            // Guards against a second click after the countdown has started. onTick also disables
            // the button.
            if (time > 0) {
                Toast.makeText(BankAddActivity.this, "一分钟内只能发送一次短信!", Toast.LENGTH_SHORT).show();
                return;
            }

            // Counts down 60000 ms with a tick every 1000 ms. A tick with 45300 ms left sets time
            // to 45 through integer division, and the button shows 45 followed by the seconds
            // suffix. onFinish restores the label and re-enables the button.
            timer = new CountDownTimer(60 * 1000, 1 * 1000) {

                @Override
                public void onTick(long last_time) {
                    time = last_time / 1000;
                    btnSendVcode.setText(time + "秒");
                    btnSendVcode.setEnabled(false);
                }

                @Override
                public void onFinish() {
                    time = 0;
                    btnSendVcode.setText(getString(R.string.send_vcode));
                    btnSendVcode.setEnabled(true);
                }
            };

            // The countdown starts before the request is sent. The button stays locked for the
            // full minute even if the send fails.
            timer.start();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = sendhandler.obtainMessage();
                    String result;
                    // Edit mode asks for code type "ban_modify". Add mode asks for "ban_binding".
                    // The code entered must match the flow it is later submitted with.
                    if ("edit".equals(type)) {
                        result = Des.encrypt("token=" + Global.token + "&type=ban_modify");
                    } else {
                        result = Des.encrypt("token=" + Global.token + "&type=ban_binding");
                    }


                    OkHttpClient client = new OkHttpClient();
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("parameter", result);
                    RequestBody body = builder.build();
                    Request request = new Request.Builder()
                            .url(Global.hostUrl + "/public/index.php/shop/sendcodeapp.html")
                            .post(body)
                            .build();
                    try {
                        Response response = client.newCall(request).execute();
                        String json = response.body().string();

                        Map<String, Object> map = JsonUtil.Json2Map(json);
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
                        sendhandler.sendMessage(msg);
                    }

                }
            }).start();
        }
    }

    /**
     * Shared result handler for both SubmitClickListener and UpdateClickListener. It dismisses the
     * progress dialog that each of them opens.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BankAddActivity.super.hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Toast.makeText(BankAddActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    // Result code 1 with an empty intent is returned before finish().
                    // BankListActivity reloads its data in onActivityResult.
                    BankAddActivity.this.setResult(1, intent);
                    finish();
                    break;
                case Constants.FAIL:
                    Global.checkLogin(BankAddActivity.this, msg.obj);
                    break;
            }
        }
    };

    /**
     * Add-mode submit. It checks the fields in on-screen order and stops at the first empty one,
     * with a toast built from that field's hint. The passwords are compared only after every field
     * is non-empty.
     */
    private class SubmitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final String bank_user_name = etAccountNumber.getText().toString();
            final String mobile = etPhone.getText().toString();
            final String bankID = etBankNo.getText().toString();
            final String bank_name = etBankName.getText().toString();
            final String show_password = etPayPwd.getText().toString();
            String sure_password = etSuresPayPwd.getText().toString();
            String find_code = etVCode.getText().toString();
            String errorMsg;
            if (ValidateUtil.isEmpty(bank_user_name)) {
                errorMsg = etAccountNumber.getHint() + "不能为空!";
                Toast.makeText(BankAddActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            if (ValidateUtil.isEmpty(mobile)) {
                errorMsg = etPhone.getHint() + "不能为空!";
                Toast.makeText(BankAddActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            if (ValidateUtil.isEmpty(bankID)) {
                errorMsg = etBankNo.getHint() + "不能为空!";
                Toast.makeText(BankAddActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            if (ValidateUtil.isEmpty(bank_name)) {
                errorMsg = etBankName.getHint() + "不能为空!";
                Toast.makeText(BankAddActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            if (ValidateUtil.isEmpty(show_password)) {
                errorMsg = etPayPwd.getHint() + "不能为空!";
                Toast.makeText(BankAddActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            if (ValidateUtil.isEmpty(sure_password)) {
                errorMsg = etSuresPayPwd.getHint() + "不能为空!";
                Toast.makeText(BankAddActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            if (ValidateUtil.isEmpty(find_code)) {
                errorMsg = etVCode.getHint() + "不能为空!";
                Toast.makeText(BankAddActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            // The two pay-password entries must be identical. Otherwise no request is made and no
            // progress dialog opens.
            if (!sure_password.equals(show_password)) {
                errorMsg = "两次密码不一致!";
                Toast.makeText(BankAddActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            // Opened only after validation passes, so any early return leaves no dialog to
            // dismiss.
            BankAddActivity.super.openProgress();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = handler.obtainMessage();
                    // Builds a query string of token, mobile, find_code, show_password,
                    // bank_user_name, bankID and bank_name, in that order. Each value except the
                    // token goes through Global.encode, and the whole string is then encrypted.
                    // The code is read from the EditText again on the worker thread, not from the
                    // validated copy.
                    String result = Des.encrypt("token=" + Global.token + "&mobile=" + Global.encode(mobile) + "&find_code=" + Global.encode(etVCode.getText().toString()) + "&show_password=" + Global.encode(show_password) + "&bank_user_name=" + Global.encode(bank_user_name) + "&bankID=" + Global.encode(bankID) + "&bank_name=" + Global.encode(bank_name));
                    OkHttpClient client = new OkHttpClient();
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("parameter", result);
                    RequestBody body = builder.build();
                    String url;
                    // Picks the edit endpoint when type is "edit". Otherwise it uses the add
                    // endpoint.
                    if ("edit".equals(type)) {
                        url = "/public/index.php/shop/apply/appupdatenew.html";
                    } else {
                        url = "/public/index.php/shop/apply/appupdate.html";
                    }
                    Request request = new Request.Builder()
                            .url(Global.hostUrl + url)
                            .post(body)
                            .build();
                    try {
                        Response response = client.newCall(request).execute();
                        String json = response.body().string();

                        Map<String, Object> map = JsonUtil.Json2Map(json);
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
                        handler.sendMessage(msg);
                    }

                }
            }).start();
        }
    }

    /**
     * Edit-mode submit. It runs the same first-empty-field checks as the add form but skips the
     * hidden pay-password fields, then posts to the edit endpoint.
     */
    private class UpdateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final String bank_user_name = etAccountNumber.getText().toString();
            final String mobile = etPhone.getText().toString();
            final String bankID = etBankNo.getText().toString();
            final String bank_name = etBankName.getText().toString();
            final String show_password = etPayPwd.getText().toString();
            String sure_password = etSuresPayPwd.getText().toString();
            final String find_code = etVCode.getText().toString();
            String errorMsg;
            if (ValidateUtil.isEmpty(bank_user_name)) {
                errorMsg = etAccountNumber.getHint() + "不能为空!";
                Toast.makeText(BankAddActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            if (ValidateUtil.isEmpty(mobile)) {
                errorMsg = etPhone.getHint() + "不能为空!";
                Toast.makeText(BankAddActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            if (ValidateUtil.isEmpty(bankID)) {
                errorMsg = etBankNo.getHint() + "不能为空!";
                Toast.makeText(BankAddActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            if (ValidateUtil.isEmpty(bank_name)) {
                errorMsg = etBankName.getHint() + "不能为空!";
                Toast.makeText(BankAddActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            if (ValidateUtil.isEmpty(find_code)) {
                errorMsg = etVCode.getHint() + "不能为空!";
                Toast.makeText(BankAddActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            // The pay-password rows are hidden in edit mode and are not checked for emptiness.
            // This comparison only blocks the request if their contents differ.
            if (!sure_password.equals(show_password)) {
                errorMsg = "两次密码不一致!";
                Toast.makeText(BankAddActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            BankAddActivity.super.openProgress();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = handler.obtainMessage();
                    // The edit request carries only the token, bank_user_name, bankID, bank_name
                    // and find_code. Mobile and the pay password are not sent. The account name
                    // and code are read from their EditTexts on the worker thread.
                    String result = Des.encrypt("token=" + Global.token + "&bank_user_name=" + Global.encode(etAccountNumber.getText().toString()) + "&bankID=" + Global.encode(bankID) + "&bank_name=" + Global.encode(bank_name) + "&find_code=" + Global.encode(etVCode.getText().toString()));
                    OkHttpClient client = new OkHttpClient();
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("parameter", result);
                    RequestBody body = builder.build();
                    Request request = new Request.Builder()
                            .url(Global.hostUrl + "/public/index.php/shop/apply/appupdatenew.html")
                            .post(body)
                            .build();
                    try {
                        Response response = client.newCall(request).execute();
                        String json = response.body().string();

                        Map<String, Object> map = JsonUtil.Json2Map(json);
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
                        handler.sendMessage(msg);
                    }

                }
            }).start();
        }
    }
}
