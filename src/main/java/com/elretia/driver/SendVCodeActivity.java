/*
 * Drives an SMS verification step in which the user enters a mobile number, requests a code, types
 * it, and continues. Sending and checking each build a query string, encrypt it with Des.encrypt,
 * and POST it from a new thread as the single parameter field. Each outcome goes as a Message to a
 * main-thread Handler, which hides the progress indicator and then either acts on success or
 * passes the message text to Global.checkLogin. The send_vcode extra supplies the type sent with
 * the SMS request and decides what Next does. A 60-second CountDownTimer blocks repeat sends and
 * is cancelled in onDestroy.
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
import android.widget.Toast;

import com.elretia.driver.util.Des;
import com.elretia.driver.util.JsonUtil;
import com.elretia.driver.util.ValidateUtil;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SendVCodeActivity extends BaseActivity {

	private Button btnSend;
	private Button btnNext;
	private EditText etMobile;
	private EditText etVcode;
	CountDownTimer timer = null;
	private String sendVcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_send_vcode);
		super.onCreate(savedInstanceState);

		btnSend = (Button)this.findViewById(R.id.sendVcode_btnSend);
		btnSend.setOnClickListener(new SendClickListener());

		btnNext = (Button)this.findViewById(R.id.sendVcode_btnNext);
		btnNext.setOnClickListener(new NextClickListener());

		etMobile = (EditText)this.findViewById(R.id.sendVcode_etMobile);
		etVcode = (EditText)this.findViewById(R.id.sendVCode_etVcode);

		Intent intent = this.getIntent();
		if(intent.hasExtra("send_vcode")){
			// This value is read once and serves both as the type in the send request and as the
			// switch in NextClickListener.
			sendVcode = intent.getStringExtra("send_vcode");
		}

	}

	Handler valHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message, whether success or failure, first hides the progress opened in
			// ValVCode.
			SendVCodeActivity.super.hideProgress();
			switch (msg.what){
				case Constants.SUCCESS:/**验证成功**/
					Intent intent = new Intent();
					// The mobile is read from the field again at this point, so
					// ChangeLoginPwdActivity receives whatever the field holds when the reply is
					// handled.
					intent.putExtra("mobile", etMobile.getText().toString());
					intent.setClass(SendVCodeActivity.this, ChangeLoginPwdActivity.class);
					SendVCodeActivity.this.startActivity(intent);
					break;
				case Constants.FAIL:
					Global.checkLogin(SendVCodeActivity.this, msg.obj);
					break;
			}
		}
	};

	private void ValVCode(){
		super.openProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = valHandler.obtainMessage();
				// Each value goes through Global.encode before joining, and the whole string is
				// then encrypted, so the server sees only the encrypted parameter. The type here
				// is fixed to forget_pass, whatever sendVcode holds.
				String str = "mobile="+Global.encode(etMobile.getText().toString())+"&find_code="+Global.encode(etVcode.getText().toString())+"&type=forget_pass";
				String key = Des.encrypt(str);
				OkHttpClient client = new OkHttpClient();
				FormBody.Builder params = new FormBody.Builder();
				params.add("parameter", key);
				FormBody postBody = params.build();
				Request request = new Request.Builder()
						.url(Global.hostUrl+"/public/index.php/wap/checkinfoapp.html")
						.post(postBody)
						.build();
				try {
					Response resp = client.newCall(request).execute();
					String results = resp.body().string();
					Map<String,Object> map = JsonUtil.Json2Map(results);
					Object state = map.get("state");
					if(state.equals("success")) {
						msg.what = Constants.SUCCESS;

					}
					else{
						msg.what = Constants.FAIL;
					}
					// The message is read for both states. If it is missing, toString throws and
					// the catch turns the outcome into FAIL carrying the exception text.
					msg.obj  = map.get("message").toString();
				}
				catch (Exception ex){
					msg.what = Constants.FAIL;
					msg.obj = ex.getMessage();
				}finally {
					// Sending in finally delivers exactly one message per request, so the
					// handler's hideProgress runs after every attempt.
					valHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/***
	 * 验证验证码
	 */
	private boolean ValidateVcode(){
		String vcode = etVcode.getText().toString();
		// An empty code gets its own prompt, separate from a code that fails
		// ValidateUtil.valVCodeLen.
		if(vcode.length() == 0){
			Toast.makeText(this, "请输入验证码!", Toast.LENGTH_SHORT).show();
			etVcode.setFocusable(true);
			return false;
		}
		else if(!ValidateUtil.valVCodeLen(vcode)){
			Toast.makeText(this, "验证码错误!", Toast.LENGTH_SHORT).show();
			etVcode.setFocusable(true);
			return false;
		}

		return true;
	}

	/***
	 * 验证手机号
	 */
	private boolean validateMobile(){
		String mobile = etMobile.getText().toString();
		if(ValidateUtil.isEmpty(mobile)){
			Toast.makeText(this, "请输入您的手机号码!", Toast.LENGTH_SHORT).show();
			etMobile.setFocusable(true);
			return false;
		}
		else if(!ValidateUtil.isMobile(mobile)){
			Toast.makeText(this, "手机号码为11位!", Toast.LENGTH_SHORT).show();
			etMobile.setFocusable(true);
			return false;
		}

		return  true;
	}

	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SendVCodeActivity.super.hideProgress();
			switch (msg.what){
				case Constants.SUCCESS:/**短信发送成功**/
					Toast.makeText(SendVCodeActivity.this, "已经发送验证码到您的手机上!", Toast.LENGTH_SHORT).show();
					break;
				case Constants.FAIL:
					Global.checkLogin(SendVCodeActivity.this, msg.obj);
					break;
			}
		}
	};

	private class SendClickListener implements View.OnClickListener{

		/**
		 * Holds the seconds left on the resend lock, where 0 means a send is allowed. It lives on
		 * the single listener instance, so it persists between clicks.
		 */
		long time = 0;
		@Override
		public void onClick(View view) {
			if(validateMobile()){
				if(time > 0){
					Toast.makeText(SendVCodeActivity.this, "一分钟内只能发送一次短信!", Toast.LENGTH_SHORT).show();
					return;
				}

				// The lock starts before the request is made, so it applies even when the send
				// fails. A tick with 59600 ms left stores 59 and shows it on the button. onFinish
				// resets time to 0 and re-enables the button.
				timer = new CountDownTimer(60*1000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						time = millisUntilFinished/1000;
						btnSend.setText(time + "秒");
						btnSend.setEnabled(false);
					}

					@Override
					public void onFinish() {
						time = 0;
						btnSend.setText(getString(R.string.send_vcode));
						btnSend.setEnabled(true);
					}
				};
				timer.start();

				SendVCodeActivity.super.openProgress();

				new Thread(new Runnable() {
					@Override
					public void run() {
						String str = "auth_info="+Global.encode(etMobile.getText().toString())+"&type="+sendVcode;
						String key = Des.encrypt(str);
						OkHttpClient client = new OkHttpClient();
						FormBody.Builder params = new FormBody.Builder();
						params.add("parameter", key);
						FormBody postBody = params.build();
						Request request = new Request.Builder()
								.url(Global.hostUrl+"/public/index.php/wap/sendcode.html")
								.post(postBody)
								.build();
						Message msg = handler.obtainMessage();
						try {
							Response resp = client.newCall(request).execute();
							String results = resp.body().string();
							Map<String, Object> map = JsonUtil.Json2Map(results);
							Object state = map.get("state");
							if(state.equals("success")){
								msg.what = Constants.SUCCESS;
								// On success the message is attached, but the handler ignores it
								// and shows a fixed toast.
								msg.obj = map.get("message");
							}
							else{
								msg.what = Constants.FAIL;
								msg.obj = map.get("message");
							}
						}
						catch (Exception ex){
							msg.what = Constants.FAIL;
							msg.obj = ex.getMessage();
						}finally {
							handler.sendMessage(msg);
						}
					}
				}).start();

			}
		}
	}

	private class NextClickListener implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			if(validateMobile()){
				if(ValidateVcode()){
					// Only the forget_pass type sends the code to the server for checking; the
					// forget_pass_money branch does nothing.
					if(sendVcode.equals("forget_pass")) {

						ValVCode();

					}
					else if(sendVcode.equals("forget_pass_money")){

					}
				}

			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further onTick and onFinish calls from touching btnSend after the
		// screen is destroyed.
		if(timer != null)
			timer.cancel();
	}
}
