/*
 * Shows the "all" order list one server page at a time, as rows inflated into a LinearLayout
 * inside a pull-to-refresh frame. getData shows a progress dialog and, on a worker thread, posts
 * an encrypted form carrying token, role, page, status and an optional search filter, then hands
 * the result to allHandler. allHandler runs on the main thread and hides the dialog. It then
 * either builds one row per order or, on failure, steps the page back and passes the message to
 * Global.checkLogin. Pull-down clears the rows, the search and the page before reloading, and
 * pull-up raises the page and appends. page, keyType and keyword are also written by
 * MyOrderActivity's search callback.
 */
package com.elretia.driver;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elretia.driver.dialog.DialogProgress;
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

/**
 * 全部订单列表
 */
public class MyOrderAll extends Fragment {
	/**
	 * Rows are only appended here. They are cleared by pull-down refresh, by a search's first
	 * page, and by an empty first page of a search.
	 */
	private LinearLayout llContent;//列表容器
	/**
	 * Pull-to-refresh wrapper. Pulling down refreshes and pulling up loads more, through the
	 * handler set in onCreateView.
	 */
	private PtrClassicFrameLayout lvContent;//列表外层容器
	/**
	 * One-based page number. Load-more raises it, refresh and a new search reset it to 1, and an
	 * empty or failed later page lowers it again.
	 */
	protected int page = 1;
	/**
	 * Created lazily by openProgress and reused afterwards, so hideProgress relies on openProgress
	 * having run first.
	 */
	private DialogProgress progress;
	/**
	 * These are reassigned for each row built, so after a page they point at the last row's views.
	 */
	private TextView tvOrderNo, tvStatus, tvInfactPayedMoney;
	private String orderStatus;

	/**
	 * Set by the search callback in MyOrderActivity and cleared on pull-to-refresh. While keyType
	 * is set, its first page replaces the list and later pages add to it.
	 */
	protected String keyType;
	protected String keyword;

	/**
	 * Holds only the most recent page of orders and is replaced on every successful response.
	 */
	List<Map<String, Object>> list = null;

	MyOrderActivity myOrder = new MyOrderActivity(getContext());

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_my_order_content, container, false);// 加载页面
		llContent = (LinearLayout) view.findViewById(R.id.myOrder_llContent);
		lvContent = (PtrClassicFrameLayout) view.findViewById(R.id.myOrder_lvContent);
		lvContent.setLastUpdateTimeRelateObject(this);
		// Refresh fires once the pull reaches 1.2 times the header height. With
		// setPullToRefresh(false) it fires on release rather than on reaching that height.
		// Durations are in milliseconds.
		lvContent.setRatioOfHeaderHeightToRefresh(1.2f);
		lvContent.setDurationToClose(200);
		lvContent.setDurationToCloseHeader(1000);
		lvContent.setPullToRefresh(false);
		lvContent.setKeepHeaderWhenRefresh(true);
		lvContent.setPtrHandler(new PtrDefaultHandler2() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Pull-down is allowed only while the content is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}

			@Override
			public void onLoadMoreBegin(final PtrFrameLayout frame) {
				// After a 1000 ms delay the footer closes and the next page is requested. The new
				// rows arrive later through allHandler.
				lvContent.postDelayed(new Runnable() {
					@Override
					public void run() {
						lvContent.refreshComplete();
						// 下一页
						page++;
						getData();
					}
				}, 1000);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				lvContent.postDelayed(new Runnable() {

					@Override
					public void run() {
						// The rows are cleared before the request, so a plain refresh's first page
						// appends into an empty list. The search filter is dropped as well.
						llContent.removeAllViews();// 清空列表
						lvContent.refreshComplete();
						page = 1;// 第一页
						keyType = null;
						keyword = null;
						getData();
					}
				}, 1500);
			}
		});

		// This runs each time the view is created, using whatever page and filter the fields hold
		// at that moment.
		getData();
		return view;
	}

	/**
	 * 进度条
	 */
	protected void openProgress() {
		if (progress == null) {
			progress = new DialogProgress(getContext());
		}
		progress.show();
	}

	protected void hideProgress() {
		progress.dismiss();
	}

	/**
	 * 请求数据
	 */
	protected void getData() {
		openProgress();
		// 线程中请求数据
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The message comes from allHandler so that it is delivered on the main thread.
				// Sending it in finally means every request sends it, whether it succeeds or
				// fails.
				Message msg = allHandler.obtainMessage();
				// 搜索
				String search = "";
				// Both fields must be set. Only the key types 单号, 时间 and 物流点 add a filter. Any
				// other key type sends no filter but still counts as a search in allHandler,
				// because keyType is non-null.
				if (keyType != null && keyword != null) {
					if (keyType.equals("单号")) {
						search = "&order_number=" + Global.encode(keyword);
					} else if (keyType.equals("时间")) {
						search = "&time=" + Global.encode(keyword);
					} else if (keyType.equals("物流点")) {
						search = "&logistics_address=" + Global.encode(keyword);
					}
				}
				// The whole query string is encrypted and sent as the single form field
				// "parameter". For page 2 with no search, the plain text is
				// token=…&shop_type=…&page=2&status=all.
				String parame = Des.encrypt("token=" + Global.token + "&shop_type=" + Global.userRoleName + "&page="
						+ page + "&status=all" + search);
				// A new client is built for each request.
				OkHttpClient client = new OkHttpClient();
				FormBody.Builder formbuilder = new FormBody.Builder();
				formbuilder.add("parameter", parame);
				FormBody formBody = formbuilder.build();// 表单
				Request request = new Request.Builder().url(Global.hostUrl + "/public/index.php/shop/trade/inmyorder.html").post(formBody).build();
				try {
					Response response = client.newCall(request).execute();
					String responesStr = response.body().string();
					Map<String, Object> map = JsonUtil.Json2Map(responesStr);

					// A missing "state" or "message" throws here and is reported through the catch
					// as what=FAIL.
					if (map.get("state").equals("success")) {
						msg.what = Constants.SUCCESS;
					} else {
						msg.what = Constants.FAIL;
					}
					// On success this message is itself JSON text, which allHandler parses again
					// for orderlist. On failure it goes to Global.checkLogin.
					msg.obj = map.get("message").toString();
				} catch (Exception ex) {
					msg.what = Constants.FAIL;
					// The exception message may be null.
					msg.obj = ex.getMessage();
				} finally {
					allHandler.sendMessage(msg);
				}
			}
		}).start();

	}

	/**
	 * 请求结果处理
	 */
	@SuppressLint("HandlerLeak")
	Handler allHandler = new Handler() {
		@SuppressLint("InflateParams")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 页面已离开: 不再处理
			if (getActivity() == null) {
				return;
			}
			hideProgress();
			switch (msg.what) {
			case Constants.SUCCESS:
				Map<String, Object> resultMap = JsonUtil.Json2Map(msg.obj.toString());
				// A success without orderlist shows a data-error toast and leaves page unchanged,
				// so after a load-more the page stays raised.
				if(resultMap.containsKey("orderlist")){
					list = JsonUtil.GetMapList(resultMap.get("orderlist").toString());
					if (list.size() > 0) {
						// A search's first page replaces the current rows. Later pages and the
						// plain list add to them.
						if (keyType != null && page == 1) {
							// 清空列表
							llContent.removeAllViews();
						}
						for (int i = 0; i < list.size(); i++) {
							// Each row is inflated with no parent and added to llContent at the
							// end of the loop body.
							View viewItem = View.inflate(getContext(), R.layout.activity_my_order_item, null);// 子LAYOUT
							tvOrderNo = (TextView) viewItem.findViewById(R.id.myOrderItem_tvOrderNo);
							TextView tvMyPosition = (TextView) viewItem.findViewById(R.id.myOrderItem_tvMyPosition);
							TextView tvDeliverPosition = (TextView) viewItem
									.findViewById(R.id.myOrderItem_tvDeliverPosition);
							TextView tvOrderTime = (TextView) viewItem.findViewById(R.id.myorderItem_tvOrderTime);
							TextView tvOrderItemQty = (TextView) viewItem.findViewById(R.id.myOrderItem_tvOrderItemQty);
							tvStatus = (TextView) viewItem.findViewById(R.id.myorderItem_tvStatus);
							tvInfactPayedMoney = (TextView) viewItem.findViewById(R.id.myOrderItem_tvInfactPayedMoney);
							Button btnBanfuAuditOrder = (Button) viewItem.findViewById(R.id.myOrderItem_btnBanfuAuditOrder);
							TextView tvTimesCard = (TextView) viewItem.findViewById(R.id.myOrderItem_tvTimesCard);
							Map<String, Object> map = list.get(i);
							// Without order_number, the row keeps its layout text, and neither the
							// number nor the audit button gets a click listener.
							if (map.containsKey("order_number")) {
								tvOrderNo.setText(map.get("order_number").toString());// 订单号
								tvOrderNo
										.setOnClickListener(new OrderNoClickListener(map.get("order_number").toString()));
								btnBanfuAuditOrder.setOnClickListener(new BanfuAuditOrder(map.get("order_number").toString()));
							}
							// service and my_location are joined with no separator. Either may be
							// missing, and if both are missing the text is empty.
							String myPosition = "";
							if(map.containsKey("service")){
								myPosition = map.get("service").toString();
							}
							if(map.containsKey("my_location")){
								myPosition += map.get("my_location").toString();
							}
							tvMyPosition.setText(myPosition);// 我的位置
							if (map.containsKey("logistics_address")) {
								tvDeliverPosition.setText(map.get("logistics_address").toString());// 发货地址
							}
							if (map.containsKey("preorder_pay_time")) {
								tvOrderTime.setText(map.get("preorder_pay_time").toString());// 下单时间
							}
							if (map.containsKey("actual_frequency")) {
								tvOrderItemQty.setText(map.get("actual_frequency").toString());// 数量
							}
							if (map.containsKey("payment")) {
								tvInfactPayedMoney.setText("￥" + map.get("payment").toString());
							}
							if (map.containsKey("qty")) {
								// This reads both qty and title. For example, qty 3 shows " + 3次"
								// followed by the title. Rows without qty hide this view.
								tvTimesCard.setText(" + " + map.get("qty").toString() + "次" + map.get("title").toString());
							}else{
								tvTimesCard.setVisibility(View.GONE);
							}
							if(map.containsKey("status")){
								orderStatus = map.get("status").toString();
								// Of the statuses checked, only WAIT_SELLER_SEND_GOODS keeps the
								// audit button visible. The two in-progress statuses and
								// TRADE_FINISHED hide it, and an unchecked status leaves the
								// layout's text and button as they are.
								if (orderStatus.equals("WAIT_SELLER_SEND_GOODS")) {
									tvStatus.setText("已经下单");
								} else if (orderStatus.equals("WAIT_SELLER_SEND_GOODS_BAN") ||
										orderStatus.equals("WAIT_BUYER_CONFIRM_GOODS")) {
									tvStatus.setText("进行中");
									btnBanfuAuditOrder.setVisibility(View.GONE);
								} else if (orderStatus.equals("TRADE_FINISHED")) {
									tvStatus.setText("已完成");
									btnBanfuAuditOrder.setVisibility(View.GONE);
								}
								if (Global.mapOrderStatuColor.containsKey(orderStatus)) {
									// The map holds colour resource ids, resolved here.
									tvStatus.setTextColor(getResources().getColor(Integer.parseInt(Global.mapOrderStatuColor.get(orderStatus).toString())));
								}
							}

							// 把整个订单加到列表中
							llContent.addView(viewItem);
						}

					} else {
						// For an empty page past page 1, page steps back so the next load-more
						// asks for the same number again. On page 1 of a search the old rows are
						// cleared. On page 1 of the plain list nothing changes.
						if (page > 1) {
							page--;
							Toast.makeText(getContext(), "没有更多的数据了!", Toast.LENGTH_SHORT).show();
						} else if (keyType != null) {
							// 清空列表
							llContent.removeAllViews();
							Toast.makeText(getContext(), "暂无相关数据!", Toast.LENGTH_SHORT).show();
						}
					}
				}else{
					Toast.makeText(getContext(), "数据异常!", Toast.LENGTH_SHORT).show();
				}
				break;
			case Constants.FAIL://错误
				// All failures, including request exceptions, are passed to Global.checkLogin with
				// their message. A failed load-more steps back, so the next pull asks for that page again.
				if (page > 1) {
					page--;
				}
				Global.checkLogin(getActivity(), msg.obj);
				break;
			}
		}
	};

	/**
	 * 订单号点击
	 */
	protected class OrderNoClickListener implements View.OnClickListener {
		/**
		 * Null when the no-argument constructor is used.
		 */
		private String orderNum;

		public OrderNoClickListener() {
		}

		public OrderNoClickListener(String orderNum) {
			this.orderNum = orderNum;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// Opens OrderDetailActivity with the order number as the "orderNum" extra.
			intent.setClass(getContext(), OrderDetailActivity.class);
			intent.putExtra("orderNum", orderNum);
			startActivity(intent);
		}
	}

	/**
	 * 搬夫审核
	 */
	private class BanfuAuditOrder implements View.OnClickListener {
		private String orderNum;

		public BanfuAuditOrder() {

		}

		public BanfuAuditOrder(String orderNum) {
			this.orderNum = orderNum;
		}

		@Override
		public void onClick(View v) {
			// Goes to the same OrderDetailActivity as tapping the order number, with the same
			// extra.
			Intent intent = new Intent();
			intent.setClass(getContext(), OrderDetailActivity.class);
			intent.putExtra("orderNum", orderNum);
			startActivity(intent);
		}

	}
}
