/*
 * Shows the signed-in user's account page: order counts, shop name and mobile, vehicle details,
 * commission figures and rating, all filled from one encrypted POST to the shop index endpoint.
 * onCreateView binds the views, sets the role-specific scan actions and pull-to-refresh, then
 * calls loadData. Each request runs on a new background thread and sends one Message to its own
 * Handler, which updates the views on the main thread or passes failures to Global.checkLogin. A
 * scan returns through onActivityResult, which either opens an order's details or calls
 * bindDriver, whose success starts a camera crop. Logout clears Global's login fields and opens
 * LoginActivity.
 */
package com.elretia.driver;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elretia.driver.dialog.DialogProgress;
import com.elretia.driver.util.Des;
import com.elretia.driver.util.ImageCircleTransformUtil;
import com.elretia.driver.util.JsonUtil;
import com.elretia.driver.util.PicCropUtil;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fragment state lives in these fields plus the static Global fields that the worker threads read,
 * such as Global.token and Global.hostUrl.
 */
public class MineFragment extends Fragment {
    private LinearLayout llPersonal;
    private Button btnAppExit;
    private LinearLayout lluserComment;
    private LinearLayout llMyOrder,llScan,llMyCommission;
    private ImageView imgBtnScan,imgUserFace;
    private TextView tvRoleName,tvOrderBottom;
    private LinearLayout llOrderBottom,llCarInto,llCommission,llCommissionDetail,llWithdrawals;
    private Button btnName,btnMobile;
    private TextView tvPlateForm,tvCarModel,tvBuydate;
    private TextView tvCommission,tvCanWithdrawals,tvDetailQty,tvStar,tvStartQty;
    private RatingBar rbItem;
    /**
     * Pull-to-refresh container; each completed pull reloads the page through loadData.
     */
    PtrClassicFrameLayout lvContent;
    private TextView tvOrderFinishedQty,tvOrderNeedService,tvOrderAllQty;
    private LinearLayout llAllOrder,llNeedServiceOrder,llFinishedOrder;
    private  AlertDialog mAlertDialog;
    /**
     * Both scan listeners start ScanQrcodeActivity with this code, and onActivityResult treats
     * only results carrying it as scans.
     */
    private int REQUEST_CODE = 111;
    /**
     * Created on the first loadData call and reused after that; handler dismisses this same
     * instance whenever a reply arrives.
     */
    private  DialogProgress progress = null;
    /**
     * Stays false until a successful reply contains "is_bank". Boolean.parseBoolean gives true
     * only for "true" in any letter case, so "1" or "yes" leave it false. WithdrawalsClickListener
     * reads it to choose its target screen.
     */
    private boolean isBindBank = false;
    /**
     * Runs on the thread that creates the fragment, so views are touched there. The worker in
     * loadData sends exactly one message per call. what=SUCCESS carries the encrypted "message" field of
     * a successful reply, and what=FAIL carries a server message or exception text for
     * Global.checkLogin.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // A reply that arrives after the fragment has left its activity is dropped.
            if (getActivity() == null) {
                return;
            }
            // The progress dialog is closed before the switch, so it closes on success, on server
            // failure and on exceptions alike.
            progress.dismiss();
            switch (message.what){
                case Constants.SUCCESS:
                    // Only the decrypted payload is JSON; every key below is optional, and a
                    // missing key leaves that view showing its previous or layout text.
                    String data = Des.decrypt(message.obj.toString());
                    Map map = JsonUtil.Json2Map(data);
                    if (map.containsKey("allorder")){
                        tvOrderAllQty.setText(map.get("allorder").toString());
                    }
                    if (map.containsKey("afterorder")){
                        tvOrderFinishedQty.setText(map.get("afterorder").toString());
                    }
                    if (map.containsKey("beforeorder")){
                        tvOrderNeedService.setText(map.get("beforeorder").toString());
                    }
                    if (map.containsKey("user_list")){
                        // The nested "user_list" value is parsed a second time from its string
                        // form, and the same is done below for "cash" and "comment".
                        Map uMap = JsonUtil.Json2Map(map.get("user_list").toString());
                        if (uMap.containsKey("shop_name")){
                            btnName.setText(uMap.get("shop_name").toString());
                        }
                        if (uMap.containsKey("mobile")){
                            btnMobile.setText(uMap.get("mobile").toString());
                        }
                        if (uMap.containsKey("carnum")){
                            tvPlateForm.setText(uMap.get("carnum").toString());
                        }
                        if (uMap.containsKey("model")){
                            tvCarModel.setText(uMap.get("model").toString());
                        }
                        if (uMap.containsKey("car_time")){
                            tvBuydate.setText(uMap.get("car_time").toString());
                        }
                        if (uMap.containsKey("shop_logo")){
                            String shopLogoUrl = uMap.get("shop_logo").toString();
                            if (!shopLogoUrl.contains("http://") && !shopLogoUrl.contains("https://")){
                                shopLogoUrl = Global.hostUrl+shopLogoUrl;
                            }
                            // Picasso shows user_face until the image arrives, resizes it to 75 by
                            // 75 and applies ImageCircleTransformUtil before setting it on
                            // imgUserFace.
                            Picasso.with(getContext())
                                    .load(shopLogoUrl)
                                    .placeholder(R.drawable.user_face)
                                    .resize(75, 75)
                                    .transform(new ImageCircleTransformUtil())
                                    .into(imgUserFace);
                        }
                    }
                    if (map.containsKey("is_bank")){
                        isBindBank = Boolean.parseBoolean(map.get("is_bank").toString());
                    }
                    if (map.containsKey("cash")){
                        Map cMap = JsonUtil.Json2Map(map.get("cash").toString());
                        if (cMap.containsKey("yong")){
                            // Both money figures are shown with a "￥" prefix; the "cash" count
                            // inside the "cash" object is shown without one.
                            tvCommission.setText("￥"+cMap.get("yong").toString());
                        }
                        if (cMap.containsKey("money")){
                            tvCanWithdrawals.setText("￥"+cMap.get("money").toString());
                        }
                        if (cMap.containsKey("cash")){
                            tvDetailQty.setText(cMap.get("cash").toString());
                        }
                    }
                    if (map.containsKey("comment")){
                        Map pMap = JsonUtil.Json2Map(map.get("comment").toString());
                        if (pMap.containsKey("star")){
                            tvStar.setText(pMap.get("star").toString());
                            // The same "star" text fills the label and the RatingBar. A value that
                            // is not a decimal number makes Float.parseFloat throw here, after
                            // tvStar has already been set.
                            rbItem.setRating(Float.parseFloat(pMap.get("star").toString()));
                        }
                        if (pMap.containsKey("comnum")){
                            // The comment count gets the "条" suffix; for example, "12" is shown as
                            // "12条".
                            tvStartQty.setText(pMap.get("comnum").toString()+"条");
                        }
                    }
                    break;
                case Constants.FAIL:
                    // message.obj is either the server's "message" text or an exception message.
                    // An exception message can be null.
                    Global.checkLogin(getActivity(), message.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives the one message sent by bindDriver. Unlike handler, it has no progress dialog to
     * close, and on success it ignores message.obj.
     */
    Handler bindDriverhandler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (getActivity() == null) {
                return;
            }
            switch (message.what){
                case Constants.SUCCESS:
                    // Only what=SUCCESS starts the crop; failures go through Global.checkLogin like the
                    // other handlers.
                    PicCropUtil.cropFromCamera(getActivity());
                    break;
                case Constants.FAIL:
                    Global.checkLogin(getActivity(), message.obj);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Receives the one message sent by AppExitClickListener. Local login state changes only when
     * the server reports success.
     */
    Handler exitHandler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (getActivity() == null) {
                return;
            }
            switch (message.what){
                case Constants.SUCCESS:
                    // The four Global login fields are cleared before LoginActivity starts, so
                    // onResume later finds Global.token null and asks for login again.
                    Global.token=null;
                    Global.userRole=0;
                    Global.userName=null;
                    Global.userRoleName="";
                    Toast.makeText(getContext(),"退出成功!",Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.setClass(getContext(), LoginActivity.class);
                    // The fragment and its activity are left running; LoginActivity is started on
                    // top of them.
                    startActivity(intent);
                    break;
                case Constants.FAIL:
                    Global.checkLogin(getActivity(), message.obj);
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();
        // This check repeats on every resume, not only the first. onCreateView has already called
        // loadData before it, and with no token string concatenation sends "token=null".
        if (Global.token == null ){
            Toast.makeText(getContext(),"您还没有登录，请登录!",Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setClass(getContext(), LoginActivity.class);
            startActivity(intent);
        }
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_mine,container,false);
        llPersonal = (LinearLayout)view.findViewById(R.id.mine_llPersonal);
        llPersonal.setOnClickListener(new PersoanalClickListener());
        btnAppExit = (Button)view.findViewById(R.id.mine_btnAppExit);
        btnAppExit.setOnClickListener(new AppExitClickListener());
        lluserComment = (LinearLayout)view.findViewById(R.id.mine_lluserComment);
        llMyOrder = (LinearLayout)view.findViewById(R.id.mine_llMyOrder);
        llScan = (LinearLayout)view.findViewById(R.id.mine_llScan);
        llMyCommission = (LinearLayout)view.findViewById(R.id.mine_llMyCommission);
        imgBtnScan = (ImageView)view.findViewById(R.id.mine_imgBtnScan);
        imgUserFace = (ImageView)view.findViewById(R.id.mine_imgUserFace);
        tvRoleName = (TextView)view.findViewById(R.id.mine_tvRoleName);
        llOrderBottom = (LinearLayout)view.findViewById(R.id.mine_llOrderBottom);
        tvOrderBottom = (TextView)view.findViewById(R.id.mine_tvOrderBottom);
        llCarInto = (LinearLayout)view.findViewById(R.id.mine_llCarInto);
        llCommission = (LinearLayout)view.findViewById(R.id.mine_llCommission);
        llCommissionDetail = (LinearLayout)view.findViewById(R.id.mine_llCommissionDetail);
        llWithdrawals = (LinearLayout)view.findViewById(R.id.mine_llWithdrawals);
        btnName = (Button)view.findViewById(R.id.mine_btnName);
        btnMobile = (Button)view.findViewById(R.id.mine_btnMobile);
        tvPlateForm = (TextView)view.findViewById(R.id.mine_tvPlateForm);
        tvCarModel = (TextView)view.findViewById(R.id.mine_tvCarModel);
        tvBuydate = (TextView)view.findViewById(R.id.mine_tvBuydate);

        tvCommission = (TextView)view.findViewById(R.id.mine_tvCommission);
        tvCanWithdrawals = (TextView)view.findViewById(R.id.mine_tvCanWithdrawals);
        tvDetailQty = (TextView)view.findViewById(R.id.mine_tvDetailQty);
        tvStar = (TextView)view.findViewById(R.id.mine_tvStar);
        tvStartQty = (TextView)view.findViewById(R.id.mine_tvStartQty);
        rbItem = (RatingBar) view.findViewById(R.id.mine_rbItem);
        lvContent = (PtrClassicFrameLayout)view.findViewById(R.id.mine_lvContent);

        tvOrderFinishedQty = (TextView)view.findViewById(R.id.mine_tvOrderFinishedQty);
        tvOrderNeedService =(TextView) view.findViewById(R.id.mine_tvOrderNeedService);
        tvOrderAllQty = (TextView)view.findViewById(R.id.mine_tvOrderAllQty);
        llAllOrder = (LinearLayout)view.findViewById(R.id.mine_llAllOrder);
        llNeedServiceOrder = (LinearLayout)view.findViewById(R.id.mine_llNeedServiceOrder);
        llFinishedOrder = (LinearLayout)view.findViewById(R.id.mine_llFinishedOrder);

        // The header must be pulled to 1.2 times its height to trigger a refresh. With
        // setPullToRefresh(false) the refresh starts on release, and the header stays visible
        // while refreshing.
        lvContent.setLastUpdateTimeRelateObject(this);
        lvContent.setRatioOfHeaderHeightToRefresh(1.2f);
        lvContent.setDurationToClose(200);
        lvContent.setDurationToCloseHeader(1000);
        lvContent.setPullToRefresh(false);
        lvContent.setKeepHeaderWhenRefresh(true);
        lvContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh may start only when the content cannot scroll further up, meaning it
                // is already at the top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // After a fixed 1500 ms wait, loadData only starts a thread, so refreshComplete
                // closes the header before the reply arrives; the progress dialog then covers the
                // rest of the wait.
                lvContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                        lvContent.refreshComplete();
                    }
                }, 1500);
            }
        });


        lluserComment.setOnClickListener(new UserCommentClickListener());
        // The "tag" extra selects the order list in MyOrderActivity: "all" here and on llAllOrder,
        // "notfinished" and "finished" on the two count rows below.
        llMyOrder.setOnClickListener(new MyOrderClickListener("all"));
        llMyCommission.setOnClickListener(new MyCommissionClickListener());
        imgUserFace.setOnClickListener(new UserFaceClickListener());
        llCommissionDetail.setOnClickListener(new CommissionDetailClickListener());
        llWithdrawals.setOnClickListener(new WithdrawalsClickListener());
        llCommission.setOnClickListener(new CommissionClickListener());
        // llScan opens the scanner for every role; only imgBtnScan and llOrderBottom depend on the
        // role below.
        llScan.setOnClickListener(new ScanClickListener());

        llAllOrder.setOnClickListener(new MyOrderClickListener("all"));
        llNeedServiceOrder.setOnClickListener(new MyOrderClickListener("notfinished"));
        llFinishedOrder.setOnClickListener(new MyOrderClickListener("finished"));

        // Only the two known roles get click listeners on imgBtnScan and llOrderBottom. For any
        // other Global.userRole value, both keep their layout defaults and have no listener.
        if (Global.userRole == Global.USER_ROLE_BANFU){//板夫
            // setBackground exists from API 16; older devices use the deprecated
            // setBackgroundDrawable, which does the same thing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                imgBtnScan.setBackground(getResources().getDrawable(R.drawable.scan));
            } else {
                imgBtnScan.setBackgroundDrawable(getResources().getDrawable(R.drawable.scan));
            }
            tvRoleName.setText("板夫");
            tvOrderBottom.setText("扫码核单");
            imgBtnScan.setOnClickListener(new ScanClickListener());
            llOrderBottom.setOnClickListener(new ScanClickListener());
            llCarInto.setVisibility(View.GONE);
        }else if (Global.userRole == Global.USER_ROLE_DRIVER){//司机
            tvRoleName.setText("司机");
            tvOrderBottom.setText("扫码上传物流单");
            // The driver listener opens the same scanner with the same REQUEST_CODE. The two roles
            // differ only in how onActivityResult routes the result.
            imgBtnScan.setOnClickListener( new DriverTackPhotoUpload());
            llOrderBottom.setOnClickListener(new DriverTackPhotoUpload());
            llCarInto.setVisibility(View.VISIBLE);
        }
        // Runs every time the view is created, so coming back after the view has been destroyed
        // reloads the data.
        loadData();
        return view;
    }
    /**
     * Each call shows the fragment's one progress dialog and creates a new OkHttpClient. The only
     * form field sent is "parameter", which holds the encrypted "token=..." string.
     */
    private void loadData(){
        // Creation is lazy because getContext() is only usable once the fragment is attached,
        // which onCreateView guarantees.
        if (progress == null) {
            progress = new DialogProgress(getContext());
        }
        progress.show();
        // A new thread is started on every call. A refresh that overlaps the first load runs in
        // parallel, and each reply dismisses the shared dialog and rewrites the views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // obtainMessage ties the message to handler. Sending it in finally means exactly
                // one reply per call, whichever path the try takes.
                Message message = handler.obtainMessage();
                String key = "token="+Global.token;
                String encrypt = Des.encrypt(key);
                OkHttpClient client = new OkHttpClient();
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("parameter", encrypt);
                FormBody body = builder.build();
                // The path is appended to Global.hostUrl, so that value must not end with a slash
                // if doubled slashes are to be avoided.
                Request request = new Request.Builder().url(Global.hostUrl+"/public/index.php/shop/index.html").post(body).build();
                try {
                    Response response = client.newCall(request).execute();
                    String json = response.body().string();
                    Map map = JsonUtil.Json2Map(json);
                    // A reply without a "state" or "message" key throws inside the try. It is then
                    // reported as what=FAIL carrying the exception message.
                    if (map.get("state").equals("success")) {
                        message.what = Constants.SUCCESS;
                    } else {
                        message.what = Constants.FAIL;
                    }
                    // On success this "message" value is the encrypted payload that handler later
                    // decrypts and parses.
                    message.obj = map.get("message").toString();
                } catch (Exception e) {
                    message.what = Constants.FAIL;
                    message.obj = e.getMessage();
                } finally {
                    handler.sendMessage(message);
                }
            }
        }).start();
    }
    /**
     *  返回Fragment后，接收onActivityResult参数
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code show the scan-error toast, whatever their content.
        if (requestCode == REQUEST_CODE) {
            // A null Intent, or one without a "result" extra, is treated as a cancelled scan.
            if (null != data && data.hasExtra("result") ) {
                String result = data.getStringExtra("result");
                if (result.length() == 0){
                    Toast.makeText(getContext(),"扫描结果为空!",Toast.LENGTH_LONG).show();
                } else {
                   // Routing reads the string Global.userRoleName, not the Global.userRole number
                   // used in onCreateView. Any value other than "banfu", including the "" set on
                   // logout, goes to bindDriver.
                   if (Global.userRoleName.equals("banfu")){
                       Intent intent = new Intent(getContext(),OrderDetailActivity.class);
                       // The raw scanned text is passed as "orderNum" without any checking or
                       // trimming.
                       intent.putExtra("orderNum",result);
                       startActivity(intent);
                   } else {
                       bindDriver(result);
                   }
                }
            } else {
                Toast.makeText(getContext(),"您取消了扫码！",Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(),"扫码结果出错!",Toast.LENGTH_SHORT).show();
        }
    }

    private void bindDriver(final String oNum){
        // The scanned number is stored globally before the request, so it stays set even when the
        // server rejects it or the call fails.
        Global.driverGoodNum = oNum;
        // No progress dialog is shown for this request; the only feedback is the crop on success
        // or Global.checkLogin on failure.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = bindDriverhandler.obtainMessage();
                // The scanned text is URL-encoded and appended to the key after "&goods_number=".
                String key = "token="+Global.token+"&goods_number="+Global.encode(oNum);
                String encrypt = Des.encrypt(key);
                OkHttpClient client = new OkHttpClient();
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("parameter", encrypt);
                FormBody body = builder.build();
                // The same encrypted "parameter" form as loadData, but with goods_number added and
                // sent to the trade endpoint.
                Request request = new Request.Builder().url(Global.hostUrl+"/public/index.php/shop/trade/drisaogoods.html").post(body).build();
                try {
                    Response response = client.newCall(request).execute();
                    String json = response.body().string();
                    Map map = JsonUtil.Json2Map(json);
                    if (map.get("state").equals("success")) {
                        message.what = Constants.SUCCESS;
                    } else {
                        message.what = Constants.FAIL;
                    }
                    message.obj = map.get("message").toString();
                } catch (Exception e) {
                    message.what = Constants.FAIL;
                    message.obj = e.getMessage();
                } finally {
                    bindDriverhandler.sendMessage(message);
                }
            }
        }).start();
    }
    /**
     * Opens PersonalInfoActivity with no extras.
     */
    private class PersoanalClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(getContext(), PersonalInfoActivity.class);
            startActivity(intent);
        }
    }
    private class AppExitClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
                        // The logout request starts straight away, without any confirmation step.
                        // exitHandler clears local state only when the server reports success, so
                        // on failure the user stays logged in here.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Message message = exitHandler.obtainMessage();
                                // The reply is handled the same way as in loadData; only the
                                // endpoint and the receiving handler differ.
                                String key = "token="+Global.token;
                                String encrypt = Des.encrypt(key);
                                OkHttpClient client = new OkHttpClient();
                                FormBody.Builder builder = new FormBody.Builder();
                                builder.add("parameter", encrypt);
                                FormBody body = builder.build();
                                Request request = new Request.Builder().url(Global.hostUrl+"/public/index.php/shop/passport/logoutapp.html").post(body).build();
                                try {
                                    Response response = client.newCall(request).execute();
                                    String json = response.body().string();
                                    Map map = JsonUtil.Json2Map(json);
                                    if (map.get("state").equals("success")) {
                                        message.what = Constants.SUCCESS;
                                    } else {
                                        message.what = Constants.FAIL;
                                    }
                                    message.obj = map.get("message").toString();
                                } catch (Exception e) {
                                    message.what = Constants.FAIL;
                                    message.obj = e.getMessage();
                                } finally {
                                    exitHandler.sendMessage(message);
                                }
                            }
                        }).start();

        }
    }
    private class UserCommentClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(getContext(), UserCommentActivity.class);
            startActivity(intent);
        }
    }
    private class MyOrderClickListener implements View.OnClickListener{
        /**
         * Null when the no-argument constructor is used; every listener created in onCreateView
         * passes a tag.
         */
        private String orderTag;
        private MyOrderClickListener() {
        }

        private MyOrderClickListener(String orderTag) {
            this.orderTag = orderTag;
        }
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            // The tag is put before the target class is set; the order of these two calls does not
            // change the Intent that is sent.
            intent.putExtra("tag", orderTag);
            intent.setClass(getContext(),MyOrderActivity.class);
            startActivity(intent);
        }
    }
    /**
     * Opens MyWorthActivity, the same screen as CommissionClickListener, but through a different
     * row.
     */
    private class MyCommissionClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) { //这里是我的佣金，与佣金明细不同
            Intent intent = new Intent();
            intent.setClass(getContext(), MyWorthActivity.class);
            startActivity(intent);
        }
    }
    /**
     * The result comes back to onActivityResult because the fragment's own startActivityForResult
     * is used, not the activity's.
     */
    private class ScanClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(getContext(),ScanQrcodeActivity.class);
            startActivityForResult(intent, REQUEST_CODE);
        }
    }
    //司机扫码上传回单信息
    private class DriverTackPhotoUpload implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(getContext(),ScanQrcodeActivity.class);
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    private class CommissionDetailClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(getContext(), CommissionDetailActivity.class);
            startActivity(intent);
        }
    }
    private class UserFaceClickListener implements  View.OnClickListener{
        @Override
        public void onClick(View view) {
        }
    }

    /**
     * Chooses its target from isBindBank as set by the latest successful loadData reply.
     */
    private class WithdrawalsClickListener implements View.OnClickListener{//提现信息判断
        @Override
        public void onClick(View view) {
            // Before any reply has arrived, isBindBank is still false, so an early tap goes to
            // BankAddActivity even for a user who already has a card.
            if (isBindBank){
                Intent intent = new Intent();
                intent.setClass(getContext(), WithdrawalsActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(getContext(),"您还没有绑定银行卡，请先绑定!",Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setClass(getContext(), BankAddActivity.class);
                startActivity(intent);
            }
        }
    }
    /**
     * Opens MyWorthActivity, the same target as MyCommissionClickListener.
     */
    private class CommissionClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(getContext(), MyWorthActivity.class);
            startActivity(intent);
        }
    }
}
