/*
 * Shows the user's orders that are still in progress as a paged pull-to-refresh list. It works
 * like the finished tab, but sends a different status and gives each row's audit button a click
 * target. onCreateView sets up the frame and requests page 1. getData queries on a background
 * thread and passes a Message to allHandler, which parses the order list and appends one row per
 * order to llContent. page is read by the worker and written by the delayed refresh runnables and
 * by allHandler: pull-up increments it, pull-down resets it after clearing the rows, and an empty
 * or failed later page undoes the increment. Both the order number and the audit button open
 * OrderDetailActivity.
 */
package com.elretia.driver;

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
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 我的订单 - 订单进行中
 */
public class MyOrderNotFinished extends Fragment {
    /**
     * Built on the first openProgress call and shown again for each later request; hideProgress
     * assumes it already exists.
     */
    private DialogProgress progress;
    /**
     * Gains one row per order for every page loaded since the last pull-down refresh.
     */
    private LinearLayout llContent;
    /**
     * Refer only to the views of the most recently built row.
     */
    private TextView tvOrderNo, tvStatus;
    private String orderStatus;
    /**
     * Search key pair; getData reads them only when both are set.
     */
    private String keyType, keyword;
    /**
     * Page number for the next request, starting at 1.
     */
    private int page = 1;
    /**
     * Orders from the most recent successful response.
     */
    List<Map<String, Object>> list = null;
    MyOrderActivity myOrderActivity = new MyOrderActivity(getContext());
    private PtrClassicFrameLayout lvContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_my_order_content, container, false);
        llContent = (LinearLayout) view.findViewById(R.id.myOrder_llContent);
        lvContent = (PtrClassicFrameLayout) view.findViewById(R.id.myOrder_lvContent);
        lvContent.setLastUpdateTimeRelateObject(this);
        // A refresh fires once the header is pulled 1.2 times its own height and released, because
        // pull-to-refresh mode is switched off below.
        lvContent.setRatioOfHeaderHeightToRefresh(1.2f);
        lvContent.setDurationToClose(200);
        lvContent.setDurationToCloseHeader(1000);
        lvContent.setPullToRefresh(false);
        lvContent.setKeepHeaderWhenRefresh(true);
        lvContent.setPtrHandler(new PtrDefaultHandler2() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull-down refresh is allowed only when the list is already at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                // Load more: after 1000 ms close the footer, bump page and fetch it, keeping the
                // rows already shown. Example: with page 1 shown, this fetches page 2 and adds its
                // rows below.
                lvContent.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        lvContent.refreshComplete();
                        page += 1;
                        getData();
                    }
                }, 1000);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Refresh: after 1500 ms drop all rows, reset page to 1 and fetch again, so the
                // list is rebuilt from the first page instead of duplicated.
                lvContent.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        llContent.removeAllViews();
                        lvContent.refreshComplete();
                        page = 1;
                        getData();
                    }
                }, 1500);
            }
        });
        // Initial request, made before the user pulls anything.
        getData();
        return view;
    }

    /**
     * Called once for each getData; allHandler dismisses the dialog on either outcome.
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
     * Blocking HTTP must stay off the main thread, so the request runs on a new thread and all
     * view work waits for allHandler.
     */
    private void getData() {
        openProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Taken before the call so the finally block always has a message to send, whether
                // the call succeeds or fails.
                Message m = allHandler.obtainMessage();
                String atrr = "";
                if (keyType != null && keyword != null) {
                    if (keyType.equals("单号")) {
                        atrr = "&order_number=" + keyword;
                    } else if (keyType.equals("时间")) {
                        atrr = "&time=" + keyword;
                    } else if (keyType.equals("物流点")) {
                        atrr = "&logistics_address=" + keyword;
                    }
                }
                // Packs token, role, page and status=incomplete into one string, passes it through
                // Des.encrypt, and posts it as the form field parameter to the same endpoint the
                // finished tab uses.
                String parameterCode = Des.encrypt("token=" + Global.token + "&shop_type=" + Global.userRoleName + "&page=" + page + "&status=incomplete"); //未完成
                OkHttpClient client = new OkHttpClient();
                final FormBody.Builder builder = new FormBody.Builder()
                        .add("parameter", parameterCode);
                RequestBody formBody = builder.build();
                Request request = new Request.Builder().url(Global.hostUrl + "/public/index.php/shop/trade/inmyorder.html").post(formBody).build();
                try {
                    Response response = client.newCall(request).execute();
                    Map<String, Object> mapJson = JsonUtil.Json2Map(response.body().string());

                    // A state other than success is reported as FAIL, but message is still
                    // attached so Global.checkLogin can use it.
                    if (mapJson.get("state").equals("success")) {
                        m.what = Constants.SUCCESS;
                    } else {
                        m.what = Constants.FAIL;
                    }
                    m.obj = mapJson.get("message").toString(); // 如果返回数据为对象,则显示错误信息
                } catch (Exception e) {
                    m.what = Constants.FAIL;
                    m.obj = e.getMessage();
                } finally {
                    // Sending from finally means each completed try leads to exactly one handler
                    // call, and that call hides the dialog.
                    allHandler.sendMessage(m);
                }
            }
        }).start();
    }

    /**
     * Runs on the looper of the thread that constructs the fragment and turns each worker result
     * into either rows or the failure path.
     */
    Handler allHandler = new Handler() {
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
                    // 成功,得到我的所有订单信息
                    Map<String, Object> mapJson = JsonUtil.Json2Map(msg.obj.toString()); //必须要加Tostring() 如再次解析就要去掉
                    // A response without orderlist shows a data-error toast and leaves page
                    // unchanged.
                    if (mapJson.containsKey("orderlist")) {
                        list = JsonUtil.GetMapList(mapJson.get("orderlist").toString());
                        Double actualVol = 0.0;
                        if (list.size() > 0) {
                            // Rows are added in the server's order, after any rows already shown
                            // from earlier pages.
                            for (int i = 0; i < list.size(); i++) {
                                View vOrderLine = View.inflate(getContext(), R.layout.activity_my_order_item, null);
                                tvOrderNo = (TextView) vOrderLine.findViewById(R.id.myOrderItem_tvOrderNo);
                                TextView tvMyPosition = (TextView) vOrderLine.findViewById(R.id.myOrderItem_tvMyPosition);
                                TextView tvDeliverPosition = (TextView) vOrderLine.findViewById(R.id.myOrderItem_tvDeliverPosition);
                                TextView tvOrderTime = (TextView) vOrderLine.findViewById(R.id.myorderItem_tvOrderTime);
                                TextView tvOrderItemQty = (TextView) vOrderLine.findViewById(R.id.myOrderItem_tvOrderItemQty);
                                tvStatus = (TextView) vOrderLine.findViewById(R.id.myorderItem_tvStatus);
                                tvStatus = (TextView) vOrderLine.findViewById(R.id.myorderItem_tvStatus);
                                Button btnBanfuAuditOrder = (Button) vOrderLine.findViewById(R.id.myOrderItem_btnBanfuAuditOrder);  // 待板辅审核
                                TextView tvInfactPayedMoney = (TextView) vOrderLine.findViewById(R.id.myOrderItem_tvInfactPayedMoney);
                                Map<String, Object> item = list.get(i);
                                // The order number sets the displayed text and both click targets,
                                // so a row without it gets no listeners from this block.
                                if (item.containsKey("order_number")) {
                                    tvOrderNo.setText(item.get("order_number").toString());
                                    tvOrderNo.setOnClickListener(new OrderNoClickListener(item.get("order_number").toString()));
                                    btnBanfuAuditOrder.setOnClickListener(new BanfuAuditOrder(item.get("order_number").toString()));
                                }
                                // service and my_location are joined directly; if both are missing
                                // the line stays empty.
                                String strService = "";
                                if (item.containsKey("service")) {
                                    strService = item.get("service").toString();
                                }
                                if (item.containsKey("my_location")) {
                                    strService += item.get("my_location").toString();
                                }
                                tvMyPosition.setText(strService);
                                if (item.containsKey("logistics_address"))
                                    tvDeliverPosition.setText(item.get("logistics_address").toString());
                                if (item.containsKey("preorder_pay_time"))
                                    tvOrderTime.setText(item.get("preorder_pay_time").toString());
                                if (item.containsKey("actual_frequency"))
                                    tvOrderItemQty.setText(item.get("actual_frequency").toString());
                                // Payment is shown with a ￥ prefix, so 120 appears as ￥120;
                                // without it the layout's default text stays.
                                if (item.containsKey("payment")) {
                                    tvInfactPayedMoney = (TextView) vOrderLine.findViewById(R.id.myOrderItem_tvInfactPayedMoney);
                                    tvInfactPayedMoney.setText("￥" + item.get("payment").toString());
                                }
                                TextView tvTimesCard = (TextView) vOrderLine.findViewById(R.id.myOrderItem_tvTimesCard);
                                // Times-card line: qty 5 with a title gives " + 5次" followed by
                                // the title; with no qty the view is set to GONE so it takes no
                                // space.
                                if (item.containsKey("qty")) {
                                    tvTimesCard.setText(
                                            " + " + item.get("qty").toString() + "次" + item.get("title").toString());
                                } else {
                                    tvTimesCard.setVisibility(View.GONE);
                                }
                                tvOrderNo.setOnClickListener(new OrderNoClickListener(item.get("order_number").toString()));
                                orderStatus = item.get("status").toString();
                                // Only WAIT_SELLER_SEND_GOODS rows keep the audit button. The two
                                // in-progress statuses and TRADE_FINISHED hide it, and any other
                                // status leaves the label and button as inflated.
                                if (orderStatus.equals("WAIT_SELLER_SEND_GOODS")) {
                                    tvStatus.setText("已经下单");
                                } else if (orderStatus.equals("WAIT_SELLER_SEND_GOODS_BAN") || orderStatus.equals("WAIT_BUYER_CONFIRM_GOODS")) {
                                    tvStatus.setText("进行中");
                                    btnBanfuAuditOrder.setVisibility(View.GONE);
                                } else if (orderStatus.equals("TRADE_FINISHED")) {
                                    tvStatus.setText("已完成");
                                    btnBanfuAuditOrder.setVisibility(View.GONE);
                                }
                                // The colour map's value is a resource id stored as a string, so
                                // it is parsed to int before getColor.
                                if (Global.mapOrderStatuColor.containsKey(orderStatus)) {
                                    tvStatus.setTextColor(getResources().getColor(
                                            Integer.parseInt(Global.mapOrderStatuColor.get(orderStatus).toString())));
                                }
                                llContent.addView(vOrderLine);
                            }
                        } else {
                            // No orders on a later page: undo the increment from load more and
                            // tell the user there is no more data. An empty first page just shows
                            // no rows.
                            if (page > 1) {
                                page -= 1;
                                Toast.makeText(getContext(), "没有更多的数据了!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(getContext(), "数据异常!", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Constants.FAIL:
                    // 加载更多失败: 退回一页, 下次仍请求这一页
                    if (page > 1) {
                        page -= 1;
                    }
                    Global.checkLogin(getActivity(), msg.obj);
                    break;
            }
        }
    };

    /**
     * Opens OrderDetailActivity with orderNum as an extra; an instance built with the no-argument
     * constructor sends a null extra.
     */
    protected class OrderNoClickListener implements View.OnClickListener {
        private String orderNum;

        public OrderNoClickListener() {
        }

        public OrderNoClickListener(String orderNo) {
            this.orderNum = orderNo;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getContext(), OrderDetailActivity.class);
            intent.putExtra("orderNum", orderNum);
            startActivity(intent);
        }

    }

    /**
     * Click target for each row's audit button; it opens the same OrderDetailActivity with the
     * row's order number as orderNum.
     */
    private class BanfuAuditOrder implements View.OnClickListener {
        private String orderNum;

        public BanfuAuditOrder() {
        }

        public BanfuAuditOrder(String orderNo) {
            this.orderNum = orderNo;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getContext(), OrderDetailActivity.class);
            intent.putExtra("orderNum", orderNum);
            startActivity(intent);
        }

    }
}
