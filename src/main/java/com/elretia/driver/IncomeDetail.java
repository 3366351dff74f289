/*
 * Shows a paged list of commission entries, each with an order number, an amount and a time, in a
 * layout that refreshes on pull-down and loads more on pull-up. getIncomes posts the token and
 * page number from a worker thread. handler then runs on the main thread and appends one row per
 * entry to llContent. page is the shared cursor: a refresh clears the rows and sets it to 1,
 * load-more raises it by one, and an empty or failed later page lowers it again. Tapping an order
 * number opens OrderDetailActivity.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class IncomeDetail extends Fragment {
    private TextView tvOrderNo;
    private PtrClassicFrameLayout lvContent;
    private LinearLayout llContent;
    private DialogProgress progress;
    /**
     * The worker thread reads this when it builds the query; it is changed only on the main
     * thread.
     */
    int page = 1;
    /**
     * Holds only the most recently loaded page: it is replaced on every request and again when a
     * reply arrives, so it is not the whole list shown.
     */
    List<Map<String, Object>> listAll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_income_detail, container, false);
        lvContent = (PtrClassicFrameLayout) view.findViewById(R.id.incomeDetail_lvContent);
        llContent = (LinearLayout) view.findViewById(R.id.incomeDetail_llContent);
        lvContent.setLastUpdateTimeRelateObject(this);

        lvContent.setRatioOfHeaderHeightToRefresh(1.2f);
        lvContent.setDurationToClose(200);
        lvContent.setDurationToCloseHeader(1000);
        lvContent.setPullToRefresh(false);
        lvContent.setKeepHeaderWhenRefresh(true);
        lvContent.setPtrHandler(new PtrDefaultHandler2() {
            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                // Nothing is cleared here, so after the one-second delay the next page's rows are
                // appended below the existing ones.
                lvContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lvContent.refreshComplete();
                        page++;
                        getIncomes();
                    }
                },1000);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                lvContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The rows are removed before page resets, so page 1 replaces the list
                        // instead of being appended to it.
                        llContent.removeAllViews();
                        lvContent.refreshComplete();
                        page = 1;
                        getIncomes();
                    }
                }, 1500);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull-down is allowed only once the content cannot scroll further up, so inside
                // a scrolled list a pull scrolls instead of refreshing.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        getIncomes();
        return view;
    }

    protected void openProgress(){
        // The dialog is created on first use and reused; hideProgress depends on this, and
        // getIncomes opens it before any reply can arrive.
        if (progress == null) {
            progress = new DialogProgress(getContext());
        }
        progress.show();
    }

    protected void hideProgress(){
        progress.dismiss();
    }

    private void getIncomes(){
        openProgress();
        listAll = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message m = handler.obtainMessage();
                // 验证参数
                String str = "token="+Global.token+"&page="+page;
                // Token and page travel as one unencoded query string, for example
                // "token=abc&page=2", passed through Des.encrypt and sent as the single form field
                // named by Global.POST_PARAMETER.
                String parameter = Des.encrypt(str);

                OkHttpClient client = new OkHttpClient();

                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add(Global.POST_PARAMETER, parameter);
                FormBody body = formBuilder.build();
                //创建一个请求对象
                Request request = new Request.Builder()
                        .url(Global.hostUrl + Global.API_COMMISSION_LIST)
                        .post(body)
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    String json = response.body().string();

                    Map<String, Object> map = JsonUtil.Json2Map(json);

                    // A missing state key, or a missing message key on the next step, throws
                    // inside the try and is reported as failure with the exception text.
                    if(map.get("state").equals(Global.RESPONSE_STATE_SUCCESS)){
                        m.what = Constants.SUCCESS;
                    }else{
                        m.what = Constants.FAIL;
                    }
                    // On success, the message field is expected to hold the JSON with detail_list,
                    // and the handler parses it a second time.
                    m.obj = map.get("message").toString();
                }catch (Exception e){
                    m.what = Constants.FAIL;
                    m.obj = e.getMessage();
                }finally {
                    // Sending in finally gives one message for success, failure or exception
                    // alike, so the dialog opened by getIncomes is dismissed.
                    handler.sendMessage(m);
                }
            }
        }).start();
    }

    /**
     * It is built without a Looper argument, so it binds to the thread that constructs the
     * fragment, normally the main thread, which lets it touch views.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 页面已离开: 不再处理
            if (getActivity() == null) {
                return;
            }
            hideProgress();
            View itemView;
            switch (msg.what){
                case Constants.SUCCESS:
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    if(map.containsKey("detail_list")){
                        listAll = JsonUtil.GetMapList(map.get("detail_list").toString());
                        if(listAll.size() > 0){
                            for (int i=0; i<listAll.size(); i++){
                                itemView = View.inflate(getContext(), R.layout.activity_commission_detail_item, null);
                                // 订单号码 佣金 时间
                                TextView tvOrderNo = (TextView) itemView.findViewById(R.id.commissionDetailItem_tvOrderNo);
                                TextView tvMoney = (TextView) itemView.findViewById(R.id.commissionDetailItem_tvMoney);
                                TextView tvTime = (TextView) itemView.findViewById(R.id.commissionDetailItem_tvTime);

                                Map<String, Object> item = listAll.get(i);
                                if(item.containsKey("order_number")){
                                    tvOrderNo.setText(item.get("order_number").toString());
                                    tvOrderNo.setOnClickListener(new OrderNoClickListener(item.get("order_number").toString()));
                                }
                                if(item.containsKey("money")){
                                    tvMoney.setText(item.get("money").toString() + "元");
                                }
                                if(item.containsKey("time")){
                                    tvTime.setText(item.get("time").toString());
                                }
                                llContent.addView(itemView);
                            }
                        }else{
                            // This undoes load-more's increment so the next pull asks for the same
                            // page again; for example, if page 3 is empty, page returns to 2 and
                            // the no-more-data toast shows. An empty first page shows no rows and
                            // no toast.
                            if (page > 1) {
                                page--;
                                Toast.makeText(getContext(), "没有更多数据了", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                case Constants.FAIL:
                    // 加载更多失败: 退回一页, 下次仍请求这一页
                    if (page > 1) {
                        page--;
                    }
                    // If the message is null, as with an exception that has no text, checkLogin
                    // does nothing, and only the page rollback above takes effect.
                    Global.checkLogin(IncomeDetail.this.getActivity(), msg.obj);
                    break;
            }
        }
    };

    protected class OrderNoClickListener implements View.OnClickListener {
        private String orderNum;
        public OrderNoClickListener(){}
        public OrderNoClickListener(String orderNum){this.orderNum = orderNum;}
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(IncomeDetail.this.getContext(), OrderDetailActivity.class);
            intent.putExtra("orderNum", orderNum);
            startActivity(intent);
        }
    }
}
