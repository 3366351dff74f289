/*
 * Shows the user's withdrawal bank card, or an add entry when the server reports none. loadData
 * posts the encrypted token to the server on a worker thread, and the handler switches between the
 * card row and the add row based on the returned "shop_info". The add row opens BankAddActivity in
 * add mode, the card's button opens it with type "edit", and any return from it triggers a reload.
 * Pull-to-refresh also reloads, after a 1500 ms delay.
 */
package com.elretia.driver;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elretia.driver.util.Des;
import com.elretia.driver.util.JsonUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BankListActivity extends BaseActivity {

    private TextView tvBankName, tvBankNum;
    private Button btnBankDel;
    private PtrClassicFrameLayout pcfContent;
    private LinearLayout llBankListItem;
    /**
     * Passed to both startActivityForResult calls. onActivityResult does not check it.
     */
    private int REQUEST_CODE = 1;
    LinearLayout llBankAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that BaseActivity can find the title views in this layout.
        setContentView(R.layout.bank_list_items);
        super.onCreate(savedInstanceState);
        llBankAdd = (LinearLayout) findViewById(R.id.bank_llBankAdd);
        tvBankName = (TextView) findViewById(R.id.bank_tvBankName);
        tvBankNum = (TextView) findViewById(R.id.bank_tvBankNum);
        btnBankDel = (Button) findViewById(R.id.bank_btnBankDel);
        llBankListItem = (LinearLayout) findViewById(R.id.bank_llBankListItem);
        pcfContent = (PtrClassicFrameLayout) findViewById(R.id.bankList_pcfContent);

        llBankAdd.setOnClickListener(new BankAddClickListener());
        btnBankDel.setOnClickListener(new BankEditClickListener());
        loadData();
        initReload();
    }

    private void initReload(){
        // 下拉刷新
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // The reload is delayed by 1500 ms. refreshComplete runs right after loadData has
                // started its thread, so the pull header closes before the data arrives.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                        pcfContent.refreshComplete();
                    }
                }, 1500);
            }
        });
    }

    private class BankAddClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(BankListActivity.this, BankAddActivity.class);
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * The card's button opens the form in edit mode by passing type "edit", which makes
     * BankAddActivity prefill the form and use the update endpoint.
     */
    private class BankEditClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(BankListActivity.this, BankAddActivity.class);
            intent.putExtra("type", "edit");
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loadData();
    }

    /**
     * Posts "token=" plus the token, encrypted, as the "parameter" field. It opens the progress
     * dialog that handler dismisses, and sends FAIL with the exception text if the request or JSON
     * parsing throws.
     */
    private void loadData() {
        super.openProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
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

    /**
     * Parses the "message" text as JSON on success. An empty "shop_info" map shows the add row,
     * and a non-empty one shows the card row. If "shop_info" is missing, neither row's visibility
     * changes.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BankListActivity.super.hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("shop_info")) {
                        Map<String, Object> bank_info = JsonUtil.Json2Map(map.get("shop_info").toString());
                        if (bank_info.size() > 0) {
                            llBankAdd.setVisibility(View.GONE);
                            llBankListItem.setVisibility(View.VISIBLE);
                            String bank_user_name = "";
                            if (bank_info.containsKey("bank_user_name")) {
                                bank_user_name = bank_info.get("bank_user_name").toString();
                            }
                            if (bank_info.containsKey("bankID")) {
                                tvBankNum.setText(bank_info.get("bankID").toString());
                            }

                            // The card title is the account holder name followed by two spaces and
                            // the bank name, for example "A  B". It is just the holder name when
                            // "bank_name" is absent, and empty when both keys are absent.
                            String bank_name = bank_user_name;
                            if (bank_info.containsKey("bank_name")) {
                                bank_name = bank_user_name + "  " + bank_info.get("bank_name").toString();

                            }
                            tvBankName.setText(bank_name);
                        } else {
                            llBankAdd.setVisibility(View.VISIBLE);
                            llBankListItem.setVisibility(View.GONE);
                        }
                    }
                    break;
                case Constants.FAIL:
                    Global.checkLogin(BankListActivity.this, msg.obj);
                    break;
            }
        }
    };
}
