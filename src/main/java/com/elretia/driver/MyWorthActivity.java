/*
 * Shows the user's balance and bank-card state and routes taps to the bank, withdrawal, detail and
 * pay-password screens. loadData posts the token to the settlement endpoint on a worker thread,
 * and handler, on the UI thread, fills tvBalance and sets isBindBank from the reply. The bank and
 * balance listeners read isBindBank to choose between their target screen and BankAddActivity. Any
 * return from that screen reloads through onActivityResult.
 */
package com.elretia.driver;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elretia.driver.util.Des;
import com.elretia.driver.util.JsonUtil;

import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MyWorthActivity extends BaseActivity {
    private LinearLayout llBank;
    private LinearLayout llDetail;
    private LinearLayout llBalance;
    private LinearLayout llPayPwd;

    private TextView tvBalance;

    /**
     * Set only from the reply's is_bank field. Until a successful load it stays false, so both
     * card-dependent taps lead to the add-card screen.
     */
    private boolean isBindBank = false;

    /**
     * Without a token the login screen is started on top, and this activity keeps running
     * underneath it.
     */
    protected void onStart() {
        // 如果token为空，跳转到登录界面
        if (Global.token == null) {
            Intent LoginIntent = new Intent();
            LoginIntent.setClass(MyWorthActivity.this, LoginActivity.class);
            startActivity(LoginIntent);
        }
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_commission);
        super.onCreate(savedInstanceState);

        llBank = (LinearLayout) findViewById(R.id.worth_llBank);
        llPayPwd = (LinearLayout) findViewById(R.id.worth_llPayPwd);
        llDetail = (LinearLayout) findViewById(R.id.worth_llDetail);
        llBalance = (LinearLayout) findViewById(R.id.worth_llBalance);

        tvBalance = (TextView) findViewById(R.id.worth_tvBalance);

        llBank.setOnClickListener(new BankClickListener());
        llDetail.setOnClickListener(new DetailClickListener());
        llBalance.setOnClickListener(new MyCommissionClickListener());

        loadData();
    }

    // 绑卡页返回后重新加载, 更新绑卡状态
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any request or result code, including a cancelled add-card screen.
        loadData();
    }

    private void loadData() {
        super.openProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();

                // The query string is passed through Des.encrypt and sent as the single form field
                // named parameter.
                String parameter = "token=" + Global.token;
                String sign = Des.encrypt(parameter);

                OkHttpClient client = new OkHttpClient();
                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add("parameter", sign);

                FormBody requestBody = formBuilder.build();

                Request request = new Request.Builder().url(
                        Global.hostUrl + "/public/index.php/shop/shop/appsettlement.html").post(
                        requestBody).build();
                Call call = client.newCall(request);

                try {
                    Response response = call.execute();
                    Map<String, Object> getMap = JsonUtil.Json2Map(response.body().string());
                    // A reply lacking state or message throws here, and the catch turns it into
                    // FAIL. For example, state success with no message first sets SUCCESS, then
                    // ends as FAIL with the exception text.
                    if (getMap.get("state").equals("success")) {
                        msg.what = Constants.SUCCESS;
                    } else {
                        msg.what = Constants.FAIL;
                    }
                    // On success this text is itself JSON, which handler parses again for money
                    // and is_bank.
                    msg.obj = getMap.get("message").toString();
                } catch (Exception ex) {
                    msg.what = Constants.FAIL;
                    msg.obj = ex.getMessage();
                } finally {
                    // Sending in finally lets handler hide the progress indicator even after a
                    // network or parsing exception.
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Built with no looper argument while the activity is created on the main thread, so
     * handleMessage runs there and may touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyWorthActivity.super.hideProgress();

            switch (msg.what) {
                case Constants.SUCCESS:
                    Map<String, Object> retMsg = JsonUtil.Json2Map(msg.obj.toString());

                    if (retMsg.containsKey("money")) {
                        tvBalance.setText(retMsg.get("money").toString());
                    }

                    // Boolean.parseBoolean gives true only for the text true in any letter case,
                    // so a value like 1 counts as unbound. The pay-password row and its listener
                    // appear only when bound.
                    if (retMsg.containsKey("is_bank")) {
                        isBindBank = Boolean.parseBoolean(retMsg.get("is_bank").toString());

                        if (isBindBank) {
                            llPayPwd.setVisibility(View.VISIBLE);
                            llPayPwd.setOnClickListener(new PayPwdClickListener());
                        } else {
                            llPayPwd.setVisibility(View.GONE);
                        }
                    }
                    break;
                case Constants.FAIL:
                    Global.checkLogin(MyWorthActivity.this, msg.obj);
                    break;
            }
        }
    };

    /**
     * Bound users open the card list. Others get a toast and BankAddActivity with request code 1,
     * and its return triggers a reload.
     */
    private class BankClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isBindBank) {
                Intent BankListIntent = new Intent();
                BankListIntent.setClass(MyWorthActivity.this, BankListActivity.class);
                startActivity(BankListIntent);
            } else {
                Toast.makeText(MyWorthActivity.this, "您还没有绑定银行卡，请先绑定!", Toast.LENGTH_SHORT).show();
                Intent BankAddIntent = new Intent();
                BankAddIntent.setClass(MyWorthActivity.this, BankAddActivity.class);
                startActivityForResult(BankAddIntent, 1);
            }
        }
    }

    private class PayPwdClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent ChangePayIntent = new Intent();
            ChangePayIntent.setClass(MyWorthActivity.this, ChangePayActivity.class);
            startActivity(ChangePayIntent);
        }
    }

    private class DetailClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent DetailIntent = new Intent();
            DetailIntent.setClass(MyWorthActivity.this, CommissionDetailActivity.class);
            startActivity(DetailIntent);
        }
    }

    /**
     * Opens withdrawal only when bound; otherwise it takes the same add-card path as
     * BankClickListener.
     */
    private class MyCommissionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isBindBank) {
                Intent DrawIntent = new Intent();
                DrawIntent.setClass(MyWorthActivity.this,
                        WithdrawalsActivity.class);
                startActivity(DrawIntent);
            } else {
                Toast.makeText(MyWorthActivity.this,
                        "您还没有绑定银行卡，请先绑定!", Toast.LENGTH_SHORT).show();
                Intent BankAddIntent = new Intent();
                BankAddIntent
                        .setClass(MyWorthActivity.this, BankAddActivity.class);
                startActivityForResult(BankAddIntent, 1);
            }
        }
    }
}
