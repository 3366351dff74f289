/*
 * Lets the user withdraw balance to a bank account. loadData fetches the bank name, card number,
 * holder name and available money into map and shows them. The submit button checks the amount
 * against that data, asks for a password in a dialog, and posts the withdrawal on a background
 * thread. handler receives the account data and submitHandler receives the withdrawal result. The
 * screen closes after a successful withdrawal.
 */
package com.elretia.driver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elretia.driver.dialog.CallbackInput;
import com.elretia.driver.dialog.ConfirmDialogInputPassword;
import com.elretia.driver.util.Des;
import com.elretia.driver.util.JsonUtil;
import com.elretia.driver.util.ValidateUtil;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WithdrawalsActivity extends BaseActivity {
	private TextView tvOwnMoney, tvBankName, tvBankNo;
	private EditText etWithdwawalsMoney;
	private Button btnSubmit;
	/**
	 * Holds the account data from the last successful load. It stays null until then, and
	 * SubmitClickListener refuses to submit while it is null.
	 */
	private Map<String, Object> map = null;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			WithdrawalsActivity.super.hideProgress();
			switch (msg.what) {
			case Constants.SUCCESS:
				// On success the message itself is the JSON object with the account fields.
				map = JsonUtil.Json2Map(msg.obj.toString());
				if (map.containsKey("bank_name")) {
					tvBankName.setText(map.get("bank_name").toString());
				}
				if (map.containsKey("bankID")) {
					// Shows the card number and holder name joined by a comma. String
					// concatenation prints "null" for a missing holder.
					tvBankNo.setText(map.get("bankID") + "," + map.get("bank_user_name"));
				}
				if (map.containsKey("money")) {
					tvOwnMoney.setText(map.get("money").toString() + "元");
				}
				break;
			case Constants.FAIL:
				Global.checkLogin(WithdrawalsActivity.this, msg.obj);
				break;
			}
		}
	};
	Handler submitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			WithdrawalsActivity.super.hideProgress();
			switch (msg.what) {
			case Constants.SUCCESS:
				// Shows the server's message, then leaves the screen.
				Toast.makeText(WithdrawalsActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				onBackPressed();
				break;
			case Constants.FAIL:
				Global.checkLogin(WithdrawalsActivity.this, msg.obj);
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_withdrawals);
		super.onCreate(savedInstanceState);
		btnSubmit = (Button) findViewById(R.id.withdrawals_btnSubmit);
		btnSubmit.setOnClickListener(new SubmitClickListener());
		// The labels are found after this call, which is fine because the handler's reply is only
		// processed after onCreate returns on the main thread.
		loadData();
		tvOwnMoney = (TextView) findViewById(R.id.withdrawals_tvOwnMoney);
		tvBankName = (TextView) findViewById(R.id.withdrawals_tvBankName);
		tvBankNo = (TextView) findViewById(R.id.withdrawals_tvBankNo);
		etWithdwawalsMoney = (EditText) findViewById(R.id.withdrawals_etWithdwawalsMoney);
	}
	
	private void loadData() {
		super.openProgress();
		new Thread(new Runnable() {
			public void run() {
				Message msg = handler.obtainMessage();
				String content = "token=" + Global.token;
				String parameter = Des.encrypt(content);
				OkHttpClient client = new OkHttpClient();
				FormBody.Builder formBuilder = new FormBody.Builder();
				formBuilder.add("parameter", parameter);
				FormBody body = formBuilder.build();
				Request request = new Request.Builder().url(Global.hostUrl + "/public/index.php/shop/shop/appcash.html").post(body).build();
				try {
					Response resp = client.newCall(request).execute();
					String result = resp.body().string();
					Map<String, Object> map = JsonUtil.Json2Map(result);
					if (map.get("state").equals("success")) {
						msg.what = Constants.SUCCESS;
					} else {
						msg.what = Constants.FAIL;
					}
					msg.obj = map.get("message").toString();
				} catch (Exception ex) {
					msg.what = Constants.FAIL;
					msg.obj = ex.getMessage();
				} finally {
					handler.sendMessage(msg);
				}}	
		}).start();
	}

	private class SubmitClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The checks run in order: data loaded, amount not empty, amount numeric, then amount
			// not above the balance.
			if (map == null) {
				Toast.makeText(WithdrawalsActivity.this, "数据异常！", Toast.LENGTH_SHORT).show();
				return;
			}
			if (etWithdwawalsMoney.getText().toString().length() == 0) {
				Toast.makeText(WithdrawalsActivity.this, "请输入提现金额!", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!ValidateUtil.isNumber(etWithdwawalsMoney.getText().toString())) {
				Toast.makeText(WithdrawalsActivity.this, "您输入的不是数字!", Toast.LENGTH_SHORT).show();
				return;
			}
			// For example, a balance of "100.50" with an input of "120" is rejected because 100.5
			// < 120. If money is absent, no upper limit is checked.
			if (map.containsKey("money")) {
				double dbOwnMoney = Double.parseDouble(map.get("money").toString());
				double dbCurWithdrawalsMoney = Double.parseDouble(etWithdwawalsMoney.getText().toString());
				if (dbOwnMoney < dbCurWithdrawalsMoney) {
					Toast.makeText(WithdrawalsActivity.this, "提现金额不能大于可提现金额!", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			ConfirmDialogInputPassword inputPwdDialog = new ConfirmDialogInputPassword(WithdrawalsActivity.this, new CallbackInput() {
				@Override
				public void callback(final String val) {
					// An empty password stops the submission before any request is made.
					if (val.length() == 0) {
						Toast.makeText(WithdrawalsActivity.this, "请输入支付密码!", Toast.LENGTH_SHORT).show();
						return;
					}
					WithdrawalsActivity.super.openProgress();
					new Thread(new Runnable() {
						public void run() {
							Message msg = submitHandler.obtainMessage();
							// Each field value goes through Global.encode before being joined into
							// the query string that is then encrypted.
							String content = "token=" + Global.token + "&bank_user_name=" + Global.encode(map.get("bank_user_name")) + 
									"&bankID=" + Global.encode(map.get("bankID")) + "&bank_name=" + Global.encode(map.get("bank_name")) + "&money=" +
									Global.encode(etWithdwawalsMoney.getText().toString()) + "&show_password=" + Global.encode(val);
							String parameter = Des.encrypt(content);
							OkHttpClient client = new OkHttpClient();
							FormBody.Builder formBuilder = new FormBody.Builder();
							formBuilder.add("parameter", parameter);
							FormBody body = formBuilder.build();
							Request request = new Request.Builder().url(Global.hostUrl + "/public/index.php/shop/shop/appcashfrom.html").post(body).build();
							try {
								Response resp = client.newCall(request).execute();
								String result = resp.body().string();
								// This local map shadows the field, so the account data kept for
								// later submissions is not replaced by the reply.
								Map<String, Object> map = JsonUtil.Json2Map(result);
								if (map.get("state").equals("success")) {
									msg.what = Constants.SUCCESS;
								} else {
									msg.what = Constants.FAIL;
								}
								msg.obj = map.get("message").toString();
							} catch (Exception ex) {
								msg.what = Constants.FAIL;
								msg.obj = ex.getMessage();
							} finally {
								// submitHandler always receives one message, so the progress
								// indicator is hidden whether the call succeeds, is refused or
								// throws.
								submitHandler.sendMessage(msg);
							}}	
					}).start();
				}
			});
			// The title and prompt are set before show, so the dialog opens with them.
			inputPwdDialog.setContext("提现密码", "请输入提现密码");
			inputPwdDialog.show();
		}
	}
}
