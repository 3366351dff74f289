/*
 * Shows a list of customer comments, each with order number, author, date, star score and text,
 * loaded page by page from the server. loadData runs the request on a background thread and posts
 * the result to handler, which inflates one row per comment into llContent on the main thread.
 * Pull-down refresh clears the rows, sets page back to 1 and calls loadData again. Tapping a row's
 * order number opens OrderDetailActivity for that row's order.
 */
package com.elretia.driver;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elretia.driver.util.Des;
import com.elretia.driver.util.JsonUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UserCommentActivity extends BaseActivity {
	private PtrClassicFrameLayout lvContent;
	private List<Map<String, Object>> list = null;
	private LinearLayout llContent;
	/**
	 * Value sent as the pages field. It is set back to 1 on refresh, advanced in handler once per
	 * row added, and stepped back by one when a later request returns no comments.
	 */
	private int page = 1;
	private ImageButton imgBtnOrder;
	private RatingBar rbItem;
	private String orderNum;
	private TextView tvOrderNum;
	/**
	 * Runs on the thread that created the activity, so it may touch views. msg.obj holds the
	 * server's message string on SUCCESS, or the server message or exception text on FAIL.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			UserCommentActivity.super.hideProgress();
			switch (msg.what) {
			case Constants.SUCCESS:
				// On success the message itself is a JSON object, and its comm key holds the array
				// of comments.
				Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
				if (map.containsKey("comm")) {
					list = JsonUtil.GetMapList(map.get("comm").toString());
					if (list.size() > 0) {
						for (int i = 0; i < list.size(); i++) {
							// Each row is inflated without a parent and appended, so rows from
							// earlier requests stay above the new ones until a refresh clears
							// them.
							View convertView = View.inflate(UserCommentActivity.this,
									R.layout.activity_user_comment_item,
									null);
							final Map<String, Object> item = list.get(i);
							tvOrderNum = (TextView) convertView.findViewById(R.id.userComment_tvOrderNum);
							TextView tvUserName = (TextView) convertView.findViewById(R.id.userComment_tvUserName);
							TextView tvCommentDate = (TextView) convertView.findViewById(R.id.userComment_tvCommentDate);
							TextView tvCommentScore = (TextView) convertView.findViewById(R.id.userComment_tvCommentScore);
							TextView tvContent = (TextView) convertView.findViewById(R.id.userComment_tvContent);
							rbItem = (RatingBar) convertView.findViewById(R.id.userComment_rbItem);
							LinearLayout llOrderNo = (LinearLayout) convertView.findViewById(R.id.userComment_llOrderNo);
							if (item.containsKey("order_number")) {
								tvOrderNum.setText(item.get("order_number").toString());
								orderNum = item.get("order_number").toString();
								// The listener keeps its own copy of the number, because the
								// orderNum field is overwritten by every later row.
								llOrderNo.setOnClickListener(new OrderNoClickListener(orderNum));
							}	
							if (item.containsKey("name")) {
								tvUserName.setText(item.get("name").toString());
							}
							if (item.containsKey("created_time")) {
								tvCommentDate.setText(item.get("created_time").toString());
							}
							if (item.containsKey("created_time")) {
								tvCommentDate.setText(item.get("created_time").toString());
							}
							
							if (item.containsKey("star")) {
								tvCommentScore.setText(item.get("star").toString());
								// The star value must parse as a float for the rating bar, for
								// example "4.5" shows four and a half stars.
								rbItem.setRating(Float.parseFloat(item.get("star").toString()));
							}
							if (item.containsKey("content")) {
								tvContent.setText(item.get("content").toString());
							}	
							llContent.addView(convertView);
							page++;
						}
					} else {
						// An empty list on the first page adds nothing and says nothing. On a
						// later page it undoes the last step of page and tells the user there is
						// no more data.
						if (page > 1) {
							page--;
							Toast.makeText(UserCommentActivity.this, "没有更多数据了!", Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			case Constants.FAIL:
				// The error text is handed to Global.checkLogin with this activity.
				Global.checkLogin(UserCommentActivity.this, msg.obj);
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_user_comment);
		super.onCreate(savedInstanceState);
		lvContent = (PtrClassicFrameLayout) findViewById(R.id.userComment_lvContent);
		llContent = (LinearLayout) findViewById(R.id.userComment_llContent);
		// The request runs asynchronously, so setting up the pull layout below does not wait for
		// it.
		loadData();
		// 设置刷新下拉
		lvContent.setLastUpdateTimeRelateObject(this);
		lvContent.setRatioOfHeaderHeightToRefresh(1.2f);
		lvContent.setDurationToClose(200);
		lvContent.setDurationToCloseHeader(1000);
		lvContent.setPullToRefresh(false);
		lvContent.setKeepHeaderWhenRefresh(true);
		lvContent.setPtrHandler(new PtrDefaultHandler2() {
			@Override
			public void onLoadMoreBegin(PtrFrameLayout frame) {
				// Pull-up only closes the footer after one second and requests no data.
				lvContent.postDelayed(new Runnable() {
					@Override
					public void run() {
						lvContent.refreshComplete();
					}
				}, 1000);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// After 1.5 seconds the rows are cleared and page is reset before loadData, so the
				// first page is requested again.
				lvContent.postDelayed(new Runnable() {
					@Override
					public void run() {
						llContent.removeAllViews();
						lvContent.refreshComplete();
						page = 1;
						loadData();
					}
				}, 1500);
			}
			
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
					// Pull-down starts only when the content can no longer scroll up.
					return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
	}
	
	private void loadData() {
		super.openProgress();
		new Thread(new Runnable() {
			public void run() {
				Message msg = handler.obtainMessage();
				// The plain query string, for example ending in "&pages=2" for the second page, is
				// encrypted by Des.encrypt and sent as the single parameter form field.
				String content = "token=" + Global.token + "&shop_type=" + Global.userRoleName + "&pages=" + page;
				String parameter = Des.encrypt(content);
				OkHttpClient client = new OkHttpClient();
				FormBody.Builder formBuilder = new FormBody.Builder();
				formBuilder.add("parameter", parameter);
				FormBody body = formBuilder.build();
				Request request = new Request.Builder().url(Global.hostUrl + "/public/index.php/shop/rate-comment.html").post(body).build();
				try {
					Response resp = client.newCall(request).execute();
					String result = resp.body().string();
					Map<String, Object> map = JsonUtil.Json2Map(result);
					// Any state other than success becomes FAIL, and message is passed on either
					// way. A missing key or a failed call lands in the catch block instead.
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
					// In the finally block handler always receives exactly one message, so the
					// progress indicator opened above is hidden in every case.
					handler.sendMessage(msg);
				}}	
		}).start();
	}
	
     /**
      * Opens the order detail screen for the order number given when this listener was created.
      */
     private class OrderNoClickListener implements View.OnClickListener {
		// 每条评论各自的订单号
		private final String itemOrderNum;

		OrderNoClickListener(String itemOrderNum) {
			this.itemOrderNum = itemOrderNum;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("orderNum", itemOrderNum);
			intent.setClass(UserCommentActivity.this, OrderDetailActivity.class);
			startActivity(intent);
		}
	}
}
