/*
 * Shows the user's cash withdrawal records as a paged list that supports pull-down refresh and
 * pull-up load-more. onCreateView binds the views, sets up the pull frame and requests the first
 * page. getWidthdrawals posts a form request on a background thread and hands the outcome to
 * withdrawHandler as a Message, and the handler inflates one row per record into llContent. The
 * page counter is shared by every path. A load-more increments it, an empty or failed later page
 * rolls it back, and reload clears the rows and resets it to 1.
 */
package com.elretia.driver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import okhttp3.RequestBody;
import okhttp3.Response;

public class WithdrawalsDetail extends Fragment {
    private PtrClassicFrameLayout lvContent;
    private LinearLayout llContent;
    /**
     * 1-based page number sent as "pages". It is read when the request thread runs, not when the
     * load is triggered.
     */
    int page=1;
    /**
     * Reassigned for every inflated row, so after a page it refers only to the last row's status
     * view.
     */
    private TextView tvStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.activity_withdrawals_detail,container,false);
        // lvContent is the pull frame that triggers loads, and llContent is the container that
        // rows are appended to.
        lvContent= (PtrClassicFrameLayout) view.findViewById(R.id.withdrawals_lvContent);
        llContent= (LinearLayout) view.findViewById(R.id.withdrawals_llContent);
        initLoad();
        getWidthdrawals();
        return view;
    }


    /**
     * Rows are cleared before page is reset, so page 1 does not land below rows from the old list.
     */
    private void reload(){
        if (llContent!=null){
            llContent.removeAllViews();
        }
        page=1;
        getWidthdrawals();
    }


    private void initLoad(){

        // With pull-to-refresh off, refresh fires on release once the drag passes 1.2 times the
        // header height. The header stays visible while refreshing, and durations are in
        // milliseconds.
        lvContent.setLastUpdateTimeRelateObject(this);
        lvContent.setRatioOfHeaderHeightToRefresh(1.2f);
        lvContent.setDurationToClose(200);
        lvContent.setDurationToCloseHeader(1000);
        lvContent.setPullToRefresh(false);
        lvContent.setKeepHeaderWhenRefresh(true);
        lvContent.setPtrHandler(new PtrDefaultHandler2() {
            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                // After a 1000 ms delay the footer is closed first, and then the next page is
                // requested. For example, on page 2 a load-more requests page 3, and an empty
                // reply drops page back to 2.
                lvContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lvContent.refreshComplete();
                        page++;
                        getWidthdrawals();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows refresh only when the content cannot scroll further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // After a 1500 ms delay the header closes and the list is rebuilt from page 1.
                lvContent.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        lvContent.refreshComplete();
                        reload();
                    }
                }, 1500);
            }
        });

    }
    /**
     * Records of the most recently parsed page.
     */
    List<Map<String, Object>> list;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * rows are inflated there rather than on the request thread.
     */
    Handler withdrawHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 页面已离开: 不再处理
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case Constants.SUCCESS:

                    // msg.obj holds the response's "message" field as a string, which is parsed
                    // again here and is expected to contain a "cash" array.
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("cash")) {
                        list = JsonUtil.GetMapList(map.get("cash").toString());
                        if (list.size() > 0) {
                            for (int i = 0; i < list.size(); i++) {
                                View listitem = View.inflate(getContext(), R.layout.activity_commission_detail_item, null);
                                Map<String, Object> item = list.get(i);
                                TextView orderNo = (TextView) listitem.findViewById(R.id.commissionDetailItem_tvOrderNo);
                                TextView money = (TextView) listitem.findViewById(R.id.commissionDetailItem_tvMoney);
                                TextView time = (TextView) listitem.findViewById(R.id.commissionDetailItem_tvTime);
                                tvStatus = (TextView) listitem.findViewById(R.id.commissionDetailItem_tvStatus);
                                ImageView imgRight = (ImageView) listitem.findViewById(R.id.commissionDetailItem_imgRight);
                                // The item layout is shared with commission rows, and its right
                                // arrow is hidden in this list.
                                imgRight.setVisibility(View.GONE);
                                if (item.containsKey("cash_id")) {
                                    orderNo.setText(item.get("cash_id").toString());
                                }
                                if (item.containsKey("money")) {
                                    money.setText(item.get("money").toString());
                                }
                                if (item.containsKey("time")) {
                                    time.setText(item.get("time").toString());
                                }
                                // Any status other than exactly "success" shows the in-progress
                                // label.
                                if (item.containsKey("status")) {
                                    if (item.get("status").toString().equals("success")) {
                                        tvStatus.setText("提现成功");
                                    } else {
                                        tvStatus.setText("提现中");
                                    }
                                }
                                // Rows are appended, so successive pages stack below earlier ones.
                                llContent.addView(listitem);
                            }
                        } else {
                            // An empty first page shows no toast and leaves the list blank.
                            if (page > 1) {
                                page--;
                                Toast.makeText(getContext(), "没有更多数据了", Toast.LENGTH_SHORT).show();
                            }

                        }
                    } else {
                        Toast.makeText(getContext(), "数据异常!", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Constants.FAIL:
                    // 加载更多失败: 退回一页, 下次仍请求这一页
                    if (page > 1) {
                        page--;
                    }
                    // The failure text, which is either the server message or an exception
                    // message, is passed on to Global.checkLogin.
                    Global.checkLogin(getActivity(), msg.obj);
                    break;
            }
        }
    };



    private void getWidthdrawals(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = withdrawHandler.obtainMessage();
                // The token and page are joined into one query string and passed through
                // Des.encrypt. The result is sent as the single "parameter" form field.
                String parameter = Des.encrypt("token=" + Global.token+"&pages="+page);
                OkHttpClient client = new OkHttpClient();
                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add("parameter", parameter);
                RequestBody body = formBuilder.build();
                Request request = new Request.Builder().url(Global.hostUrl + "/public/index.php/shop/shop/appcashdetail.html").post(body).build();
                try {
                    Response response = client.newCall(request).execute();
                    Map<String, Object> map = JsonUtil.Json2Map(response.body().string());
                    // Any state other than "success" becomes FAIL, but the server's message is
                    // still forwarded.
                    if (map.get("state").equals("success")) {
                        msg.what = Constants.SUCCESS;
                    } else {
                        msg.what = Constants.FAIL;
                    }
                    msg.obj = map.get("message").toString();
                } catch (Exception ex) {
                    // Network, parsing or missing-field errors all become FAIL with the
                    // exception's message.
                    msg.what = Constants.FAIL;
                    msg.obj = ex.getMessage();
                } finally {
                    // The finally block sends the message whether the call succeeded or threw, so
                    // the handler gets one message per request.
                    withdrawHandler.sendMessage(msg);
                }
            }
        }).start();
    }
}
