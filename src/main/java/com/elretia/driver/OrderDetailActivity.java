/*
 * Shows one order's details to the logged-in user, whose role comes from Global.userRoleName, and
 * lets that user bind goods numbers to the order's delivery rows, add freight, call contacts and
 * upload a delivery photo. Every server call follows one pattern: a background thread builds a
 * query string, encrypts it with Des.encrypt, posts it as the form field parameter, reads the JSON
 * state and message, and sends a Message to a Handler that updates views on the main thread.
 * loadData feeds handler, which rebuilds the delivery rows and wires their listeners. Those
 * listeners store the row's lid, goodNum or upload icon in fields that later requests and handlers
 * read. A driver's photo path runs scan icon, QR scanner, driverScan, driverHandler, gallery crop,
 * cropHandler and then uploadFileToServer; a successful bind, freight change or upload ends in
 * reload.
 */
package com.elretia.driver;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elretia.driver.dialog.CallbackInput;
import com.elretia.driver.dialog.ConfirmDialog;
import com.elretia.driver.dialog.ConfirmDialogInput;
import com.elretia.driver.dialog.DialogImage;
import com.elretia.driver.util.Des;
import com.elretia.driver.util.JsonUtil;
import com.elretia.driver.util.PicCropUtil;
import com.elretia.driver.util.ValidateUtil;
import com.elretia.driver.zxing.ImageUtil;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Click listeners set the fields lid, goodNum and imgUpload, and background threads and Handlers
 * read them later. Each listener must therefore run before the request it feeds, and each new tap
 * overwrites the previous value.
 */
public class OrderDetailActivity extends BaseActivity {

    /**
     * Request code for ScanQrcodeActivity. onActivityResult tests it before the crop codes, so it
     * must differ from 1 and from UPDATE_CODE.
     */
    private int REQUEST_CODE = 111;
    /**
     * Code under which UCrop returns its crop result; onActivityResult passes that result to
     * PicCropUtil with cropHandler.
     */
    private int UPDATE_CODE=UCrop.REQUEST_CROP;

    /**
     * Sent by loadData and banfuScan; stays null when the intent has no orderNum extra.
     */
    private String orderNum;//提货单号
    /**
     * Pull-to-refresh container; initReload installs its handler and reload closes its header.
     */
    PtrClassicFrameLayout pcfContent = null;

    /**
     * Row id of the delivery row last tapped for binding or scanning. banfuScan reads it inside
     * its thread, so a tap on another row before that thread runs changes what is sent.
     */
    private String lid;
    /**
     * Goods number for the photo upload. driverScan and DriverUploadClickListener set it;
     * driverHandler and uploadFileToServer read it.
     */
    private String goodNum;

    private TextView tvDriverName;
    private TextView tvDriverMobile;

    private TextView tvBanFuName;
    private TextView tvBanFuMobile;

    private TextView tvUserName;
    private TextView tvUserMobile;

    private TextView tvTimesCardName;
    private ImageView imgQrcode;
    private ImageView imgItemPic;
    private TextView tvTimesCard;
    private TextView tvBeginAddress;
    private TextView tvEndAddress;
    private TextView tvItemQty;
    private TextView tvDeliverMoney;
    private TextView tvCoupon;

    /**
     * Holds one inflated row per entry of the order's list. handler only appends rows, so reload
     * must empty this layout first.
     */
    private LinearLayout llDeliverList;

    private TextView tvOrderNum;
    private TextView btnStatus;
    private TextView tvMoneyTotal;
    private TextView tvOrderTime;
    private TextView tvBanFuAuditOrderTime;
    private TextView tvDriverUploadTime;

    /**
     * handler reassigns these row view fields for every row it inflates, so after a load they
     * point at the last row's views.
     */
    private TextView tvIndex;
    private TextView tvDeliverName;
    private TextView tvDeliverContract;
    private TextView tvDeliverAddress;
    private TextView tvDeliverGoodMoney;

    private ImageView imgScan;
    private TextView tvGoodNum;

    /**
     * Upload icon of the row whose scan icon was tapped, taken from that icon's tag. driverHandler
     * changes this icon after a successful driver scan.
     */
    private ImageView imgUpload;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_detail);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if(intent.hasExtra("orderNum"))
        {
            this.orderNum = intent.getStringExtra("orderNum");
        }else{
            Toast.makeText(this, "订单出错!", Toast.LENGTH_SHORT).show();
        }


        this.pcfContent = (PtrClassicFrameLayout)this.findViewById(R.id.orderDetail_pcfContent);

        this.tvDriverName = (TextView)this.findViewById(R.id.orderDetailItem_tvDriverName);
        this.tvDriverMobile = (TextView)this.findViewById(R.id.orderDetailItem_tvDriverMobile);

        this.tvBanFuMobile = (TextView)this.findViewById(R.id.orderDetailItem_tvBanFuMobile);
        this.tvBanFuName = (TextView)this.findViewById(R.id.orderDetailItem_tvBnaFuName);

        this.tvUserMobile = (TextView)this.findViewById(R.id.orderDetailItem_tvUserMobile);
        this.tvUserName = (TextView)this.findViewById(R.id.orderDetailItem_tvUserName);

        this.imgQrcode = (ImageView)this.findViewById(R.id.orderDetail_imgQrcode);
        this.imgItemPic = (ImageView)this.findViewById(R.id.orderDetail_imgItemPic);
        this.tvTimesCard = (TextView)this.findViewById(R.id.orderDetail_tvTimesCard);
        this.tvBeginAddress = (TextView)this.findViewById(R.id.orderDetail_tvBeginAddress);
        this.tvEndAddress = (TextView)this.findViewById(R.id.orderDetail_tvEndAddress);
        this.tvItemQty = (TextView)this.findViewById(R.id.orderDetail_tvItemQty);
        this.tvDeliverMoney = (TextView)this.findViewById(R.id.orderDetail_tvDeliverMoney);
        this.tvCoupon = (TextView)this.findViewById(R.id.orderDetail_tvCoupon);

        this.llDeliverList = (LinearLayout)this.findViewById(R.id.orderDetail_llDeliverList);
        this.tvOrderNum = (TextView)this.findViewById(R.id.orderDetail_tvOrderNum);
        this.btnStatus = (TextView)this.findViewById(R.id.orderDetail_btnStatus);
        this.tvMoneyTotal=(TextView)this.findViewById(R.id.orderDetail_tvMoneyTotal);
        this.tvOrderTime = (TextView)this.findViewById(R.id.orderDetail_tvOrderTime);

        this.tvBanFuAuditOrderTime=(TextView)this.findViewById(R.id.orderDetail_tvBanFuAuditOrderTime);
        this.tvDriverUploadTime=(TextView)this.findViewById(R.id.orderDetail_tvDriverUploadTime);

        this.tvTimesCardName = (TextView)this.findViewById(R.id.orderDetail_tvTimesCardName);


        this.initReload();
        loadData();

    }

    /**
     * Clears the rows before reloading because handler appends one row per delivery entry; without
     * this step every reload would double the list. refreshComplete runs as soon as the request
     * thread starts, not when the data arrives, so the pull header closes while the progress
     * indicator covers the load.
     */
    private void reload()
    {
        this.llDeliverList.removeAllViews();
        loadData();
        this.pcfContent.refreshComplete();
    }

    private void initReload()
    {
        // A refresh starts only when PtrDefaultHandler.checkContentCanBePulledDown allows it, that
        // is, when the content can be pulled down from its top.
        this.pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // Waits 1500 ms, then reloads. postDelayed queues the Runnable on the view's
                // thread, so reload touches the views on the main thread.
                pcfContent.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        reload();
                    }
                }, 1500);
            }
        });
    }



    private void test()
    {

        loadData();
    }


    /**
     * Passes the result to EasyPermissions so that the CALL_PHONE request made by
     * MobileCliclListener with code 1 is processed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }

    /**
     * Opens DialogImage with the row's image URL, which is Global.hostUrl followed by the row's
     * image path.
     */
    private class DeliverImageClickListener implements View.OnClickListener{

        private String imgUrl;
        public DeliverImageClickListener()
        {

        }

        public DeliverImageClickListener(String imgUrl)
        {
            this.imgUrl = imgUrl;
        }

        @Override
        public void onClick(View v) {
            DialogImage dialogImage = new DialogImage(OrderDetailActivity.this);

            dialogImage.setBackground(this.imgUrl);

            dialogImage.show();
        }
    }

    /**
     * Binds a goods number to a row that has none. The steps are an input dialog, a numeric check,
     * a non-cancelable confirmation and then banfuScan. goodId holds the row's lid.
     */
    private class EditGoodNumClickListener implements View.OnClickListener{

        private String goodId;
        public EditGoodNumClickListener()
        {

        }
        public EditGoodNumClickListener(String goodId)
        {
            this.goodId = goodId;
        }


        @Override
        public void onClick(View v) {
            ConfirmDialogInput input = new ConfirmDialogInput(OrderDetailActivity.this, new CallbackInput() {
                @Override
                public void callback(final String val) {
                    // Stores the row id before validation, so even rejected input leaves lid
                    // pointing at this row. banfuScan reads this field, not goodId.
                    lid = goodId;

                    // Non-numeric input stops here with a toast and sends no request.
                    if(!ValidateUtil.isNumber(val))
                    {
                        Toast.makeText(OrderDetailActivity.this, "不是数字!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    ConfirmDialog dialog = new ConfirmDialog(OrderDetailActivity.this, new com.elretia.driver.dialog.Callback() {
                        @Override
                        public void callback() {
                            // The typed number goes to the same endpoint that a banfu QR scan
                            // uses.
                            banfuScan(val);
                        }
                    });

                    dialog.setContext("确定绑定该物流单号，确定后将不能进行修改!");
                    dialog.setCancelable(false);
                    dialog.show();
                }
            });
            input.setContext("绑定物流单","请输入物流单进行绑定!");
            input.show();
        }


    }



    /**扫码按钮事件监听*/
    private class ScanQRCodeClickListener implements View.OnClickListener{

        private String goodId;

        public ScanQRCodeClickListener()
        {

        }

        public ScanQRCodeClickListener(String goodId)
        {
            this.goodId = goodId;
        }

        @Override
        public void onClick(View v) {
            // Records the row id and the row's upload icon, which handler stored in the tag,
            // before the scanner starts. The result arrives later in onActivityResult, and only
            // these fields tie it back to this row.
            lid = goodId;
            imgUpload = (ImageView) v.getTag();
            Intent intent = new Intent();
            intent.setClass(OrderDetailActivity.this,ScanQrcodeActivity.class);
            startActivityForResult(intent,REQUEST_CODE);
        }
    }

    /**
     * Result of a bind or scan request. what SUCCESS means the server replied "success": its message is
     * shown and the page reloads. what FAIL covers a server refusal or an exception, and the message
     * goes to Global.checkLogin.
     */
    Handler scanHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch ((msg.what))
            {
                case Constants.SUCCESS:
                    Toast.makeText(OrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();

                    reload();

                    break;
                case Constants.FAIL:
                    Global.checkLogin(OrderDetailActivity.this, msg.obj);
                    break;
            }
        }
    };

    /**
     * 打电话按钮事件
     */
    private class MobileCliclListener implements View.OnClickListener{
        private String mobile;
        public MobileCliclListener()
        {

        }
        public MobileCliclListener(String mobile)
        {
            this.mobile = mobile;
        }

        @Override
        public void onClick(View v) {
            // ACTION_CALL dials at once instead of opening the dialer, so CALL_PHONE must already
            // be granted. Without it the permission is requested and this tap places no call.
            Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + mobile));
            if (EasyPermissions.hasPermissions(OrderDetailActivity.this, Manifest.permission.CALL_PHONE)) {
                startActivity(intent);
            }else{
                EasyPermissions.requestPermissions(OrderDetailActivity.this, "需要拨打电话的权限", 1, Manifest.permission.CALL_PHONE);
            }
        }
    }

    /**
     * Starts the photo path for one row. It stores the goods number for uploadFileToServer, then
     * opens PicCropUtil.cropFromGallery; the crop result comes back through onActivityResult to
     * cropHandler.
     */
    private class DriverUploadClickListener implements View.OnClickListener{

        private String GoodNum;
        public DriverUploadClickListener()
        {

        }

        public DriverUploadClickListener(String GoodNum)
        {
            this.GoodNum = GoodNum;
        }


        @Override
        public void onClick(View v) {
            // goodNum must be set before the gallery opens, because the upload thread reads it
            // much later.
            goodNum = this.GoodNum;

            PicCropUtil.cropFromGallery(OrderDetailActivity.this);


        }
    }


    /**
     * Asks for a freight amount, checks that it is numeric, asks for a non-cancelable
     * confirmation, then posts the token, goods number and amount on a background thread. The
     * reply goes to addFreightHandler. Example: goods number G1 and input 12 give
     * token=...&goods_number=(encoded G1)&repair_money=(encoded 12) before encryption.
     */
    private void AddFreight(String goodNum)
    {
        // Copied into a final local so the anonymous callbacks can capture it.
        final String gN = goodNum;
        final ConfirmDialogInput input = new ConfirmDialogInput(OrderDetailActivity.this, new CallbackInput() {
            @Override
            public void callback(final String val) {
                if(!ValidateUtil.isNumber(val))
                {
                    Toast.makeText(OrderDetailActivity.this, "您输入的不是数字!", Toast.LENGTH_SHORT).show();
                    return;
                }

                final ConfirmDialog dialog = new ConfirmDialog(OrderDetailActivity.this, new com.elretia.driver.dialog.Callback() {
                    @Override
                    public void callback() {
                        //补运费
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = addFreightHandler.obtainMessage();

                                // Both user-supplied values pass through Global.encode. The whole
                                // string is then encrypted and sent as the single parameter field.
                                String orderStr = "token=" + Global.token + "&goods_number=" + Global.encode(gN) + "&repair_money=" + Global.encode(val);

                                orderStr= Des.encrypt(orderStr);

                                OkHttpClient client = new OkHttpClient();

                                FormBody.Builder builder = new FormBody.Builder();

                                builder.add("parameter",orderStr);

                                RequestBody Body = builder.build();

                                Request request = new Request.Builder()
                                        .url(Global.hostUrl+"/public/index.php/wap/apppassport-udpaterepair")
                                        .post(Body)
                                        .build();

                                try {
                                    Response response = client.newCall(request).execute();


                                    Map<String,Object> rsMap = JsonUtil.Json2Map(response.body().string());

                                    // A reply without "state" or "message" throws here and is
                                    // reported through the catch as what FAIL with the exception
                                    // text.
                                    if(rsMap.get("state").equals("success"))
                                    {
                                        msg.what=Constants.SUCCESS;
                                    }else{
                                        msg.what = Constants.FAIL;
                                    }
                                    msg.obj = rsMap.get("message").toString();

                                }catch (Exception e){
                                    msg.what = Constants.FAIL;
                                    msg.obj = e.getMessage();
                                }finally {
                                    // Sent from finally, so every outcome, including an exception,
                                    // reaches the main thread once.
                                    addFreightHandler.sendMessage(msg);
                                }

                            }
                        }).start();
                    }
                });

                dialog.setContext("确定补运费金额无误，提交后不能修改!");
                dialog.setCancelable(false);
                dialog.show();

            }
        });
        input.setContext("补运费","请输入补运费金额");
        input.show();
    }

    /**
     * On success it only reloads and does not show the server message. On failure the message or
     * exception text goes to Global.checkLogin.
     */
    Handler addFreightHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case Constants.SUCCESS:
                    reload();
                    break;
                case Constants.FAIL:
                    Global.checkLogin(OrderDetailActivity.this,msg.obj);
                    break;
            }
        }
    };

    /**
     * Renders loadData's reply. On success msg.obj is the server message, which is itself JSON;
     * its orderlist entry holds the order. Most fields are set only when their key exists, so
     * absent keys leave the layout's default text.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Hides the progress opened by loadData before either outcome is handled.
            OrderDetailActivity.super.hideProgress();

            switch (msg.what)
            {
                case Constants.SUCCESS:
                    Map<String,Object> detailMap = JsonUtil.Json2Map(msg.obj.toString());
                    // Without orderlist nothing is rendered, and after a reload the row list stays
                    // empty.
                    if(detailMap.containsKey("orderlist"))
                    {
                        Map<String,Object> orderMap = JsonUtil.Json2Map(detailMap.get("orderlist").toString());

                        if(orderMap.containsKey("order_number"))
                        {
                            tvOrderNum.setText(orderMap.get("order_number").toString());
                        }

                        if(orderMap.containsKey("title"))
                        {
                            // The title is shown followed by the fixed suffix 次卡.
                            tvTimesCardName.setText(orderMap.get("title").toString()+"次卡");
                        }

                        if(orderMap.containsKey("image_default_id"))
                        {
                            // Picasso loads the item picture scaled to 40x40 and shows login_logo
                            // while loading.
                            Picasso.with(OrderDetailActivity.this).load(orderMap.get("image_default_id").toString()).placeholder(R.drawable.login_logo).resize(40,40).into(imgItemPic);
                        }

                        tvTimesCard.setText(orderMap.get("count").toString());

                        // Stays empty when status is absent. The rows compare against
                        // TRADE_FINISHED later, so an absent or unknown status keeps the scan
                        // icons active.
                        String orderStatus = "";

                        if(orderMap.containsKey("status"))
                        {
                            orderStatus = orderMap.get("status").toString();
                            // Three known status groups each pick a label; any other value leaves
                            // btnStatus as it was.
                            if(orderStatus.equals("WAIT_SELLER_SEND_GOODS"))
                            {
                                btnStatus.setText("已经下单");
                            }else if(orderStatus.equals("WAIT_SELLER_SEND_GOODS_BAN") || orderStatus.equals("WAIT_BUYER_CONFIRM_GOODS"))
                            {
                                btnStatus.setText("进行中");
                            }else if(orderStatus.equals("TRADE_FINISHED")){
                                btnStatus.setText("已完成");
                            }
                        }

                        // The start address is service followed directly by my_location, with no
                        // separator; either part may be missing.
                        String BeginAddress = "";
                        if(orderMap.containsKey("service"))
                        {
                            BeginAddress=orderMap.get("service").toString();
                        }
                        if(orderMap.containsKey("my_location"))
                        {
                            BeginAddress+=orderMap.get("my_location").toString();
                        }

                        tvBeginAddress.setText(BeginAddress);

                        if(orderMap.containsKey("logistics_address"))
                            tvEndAddress.setText(orderMap.get("logistics_address").toString());

                        if(orderMap.containsKey("actual_frequency"))
                            tvItemQty.setText(orderMap.get("actual_frequency").toString()+"件");

                        if(orderMap.containsKey("allmoney"))
                            tvDeliverMoney.setText("￥"+orderMap.get("allmoney").toString());

                        // The coupon line needs both keys. Example: coupon_name A and deduct_money
                        // 5 show "A:￥5".
                        if(orderMap.containsKey("coupon_name") && orderMap.containsKey("deduct_money"))
                            tvCoupon.setText(orderMap.get("coupon_name").toString()+":￥"+orderMap.get("deduct_money").toString());

                        if(orderMap.containsKey("payment"))
                            tvMoneyTotal.setText("￥"+orderMap.get("payment").toString());

                        // A banfu user sees the driver block. If neither driver field exists, the
                        // block's grandparent layout is hidden. Every other role hides the parent
                        // layout of the driver name.
                        if(Global.userRoleName.equals("banfu"))
                        {
                            if(orderMap.containsKey("driver_name"))
                            {
                                tvDriverName.setText(orderMap.get("driver_name").toString());
                            }

                            if(orderMap.containsKey("driver_mobile"))
                            {
                                tvDriverMobile.setText(orderMap.get("driver_mobile").toString());
                                tvDriverMobile.setOnClickListener(new MobileCliclListener(orderMap.get("driver_mobile").toString()));
                            }

                            if(!(orderMap.containsKey("driver_name")) && !(orderMap.containsKey("driver_mobile")))
                                ((LinearLayout)((LinearLayout)tvDriverName.getParent()).getParent()).setVisibility(View.GONE);
                        }else
                        {
                            ((LinearLayout)tvDriverName.getParent()).setVisibility(View.GONE);
                        }


                        if(orderMap.containsKey("truename"))
                            tvUserName.setText(orderMap.get("truename").toString());

                        if(orderMap.containsKey("username"))
                        {
                            tvUserMobile.setText(orderMap.get("username").toString());
                            tvUserMobile.setOnClickListener(new MobileCliclListener(orderMap.get("username").toString()));
                        }


                        // Only a driver sees the banfu contact block; any other role hides its
                        // grandparent layout.
                        if(Global.userRoleName.equals("driver"))
                        {
                            if(orderMap.containsKey("banfu_name"))
                            {
                                tvBanFuName.setText(orderMap.get("banfu_name").toString());
                            }

                            if(orderMap.containsKey("banfu_mobile"))
                            {
                                tvBanFuMobile.setText(orderMap.get("banfu_mobile").toString());
                                tvBanFuMobile.setOnClickListener(new MobileCliclListener(orderMap.get("banfu_mobile").toString()));
                            }
                        }else
                        {
                            ((LinearLayout)((LinearLayout)tvBanFuName.getParent()).getParent()).setVisibility(View.GONE);
                        }

                        if(orderMap.containsKey("preorder_pay_time"))
                        {
                            tvOrderTime.setText(orderMap.get("preorder_pay_time").toString());
                        }

                        //快递单信息
                        if(orderMap.containsKey("list")){
                            // Each list entry becomes one inflated row appended to llDeliverList.
                            List<Map<String,Object>> deliverList = JsonUtil.GetMapList(orderMap.get("list").toString());

                            int j=0;

                            // This local lid shadows the field and is declared outside the loop. A
                            // row without a lid key therefore reuses the previous row's value, and
                            // a leading row without one gets an empty string.
                            String lid = "";

                            while (j<deliverList.size())
                            {
                                View deliverItemView = View.inflate(OrderDetailActivity.this,R.layout.activity_my_order_detail_item,null);

                                tvIndex = (TextView)deliverItemView.findViewById(R.id.orderDetailItem_tvIndex);
                                tvDeliverName= (TextView)deliverItemView.findViewById(R.id.orderDetailItem_tvDeliverName);
                                tvDeliverContract=(TextView)deliverItemView.findViewById(R.id.orderDetailItem_tvDeliverContract);
                                tvDeliverAddress=(TextView)deliverItemView.findViewById(R.id.orderDetailItem_tvDeliverAddress);
                                tvDeliverGoodMoney=(TextView)deliverItemView.findViewById(R.id.orderDetailItem_tvDeliverGoodMoney);

                                imgScan=(ImageView)deliverItemView.findViewById(R.id.orderDetail_imgScan);
                                tvGoodNum=(TextView)deliverItemView.findViewById(R.id.orderDetailItem_tvGoodNum);

                                ImageView imgDeliverImage = (ImageView)deliverItemView.findViewById(R.id.orderDetailItem_imgDeliverImage);

                                Button btnAddFreight = (Button)deliverItemView.findViewById(R.id.orderDetailItem_btnAddFreight);//补运费按钮


                                ImageView imgDriverUpload = (ImageView)deliverItemView.findViewById(R.id.orderDetailItem_imgDriverUpload);
                                // A driver's scan from this row hands the photo upload to this row's icon.
                                imgScan.setTag(imgDriverUpload);

                                // Hidden by default; it is shown further down only for a driver
                                // row that has no image key.
                                imgDriverUpload.setVisibility(View.GONE);

                                // The shown index is 1-based, so the first row shows 1.
                                tvIndex.setText((j+1)+"");


                                Map<String,Object> deliverMap = deliverList.get(j);

                                if(deliverMap.containsKey("provider_name"))
                                    tvDeliverName.setText(deliverMap.get("provider_name").toString());

                                // Contact and phone are joined by two spaces, and a missing part
                                // becomes empty. Example: only phone 123 shows "  123".
                                if(deliverMap.containsKey("contacts") || deliverMap.containsKey("phone"))
                                    tvDeliverContract.setText((deliverMap.containsKey("contacts") ? deliverMap.get("contacts").toString() : "")+"  "+(deliverMap.containsKey("phone") ? deliverMap.get("phone").toString() : ""));

                                if(deliverMap.containsKey("address"))
                                    tvDeliverAddress.setText(deliverMap.get("address").toString());

                                if(deliverMap.containsKey("order_post_fee"))
                                    tvDeliverGoodMoney.setText("￥"+deliverMap.get("order_post_fee").toString());

                                if(deliverMap.containsKey("lid"))
                                {
                                    lid = deliverMap.get("lid").toString();
                                }


                                ImageView imgEditGood =(ImageView)deliverItemView.findViewById(R.id.orderDetailItem_imgEditGood);

                                // A row that already has a goods number shows it and hides the
                                // edit icon. Otherwise the edit icon binds a number through
                                // EditGoodNumClickListener.
                                if(deliverMap.containsKey("goods_number"))
                                {
                                    tvGoodNum.setText(deliverMap.get("goods_number").toString());
                                    imgEditGood.setVisibility(View.GONE);
                                }else{
                                    imgEditGood.setOnClickListener(new EditGoodNumClickListener(lid));
                                }


                                // A finished order hides the scan icon. Otherwise scanning binds
                                // (banfu) or checks (driver) a goods number for this row's lid.
                                if(orderStatus.equals("TRADE_FINISHED"))
                                {
                                    imgScan.setVisibility(View.GONE);
                                }else{
                                    imgScan.setOnClickListener(new ScanQRCodeClickListener(lid));
                                }

                                // Three cases apply. An image key with a non-null value makes the
                                // picture open in a dialog and hides a driver's scan icon. A key
                                // present with a null value leaves the picture view visible with
                                // no listener. An absent key hides the picture and gives a driver
                                // the upload icon.
                                if(deliverMap.containsKey("image"))
                                {
                                    if(deliverMap.get("image")!=null)
                                    {
                                        imgDeliverImage.setOnClickListener(new DeliverImageClickListener(Global.hostUrl+deliverMap.get("image").toString()));

                                        if(Global.userRoleName.equals("driver"))
                                        {
                                            imgScan.setVisibility(View.GONE);
                                        }
                                    }
                                }else{
                                    imgDeliverImage.setVisibility(View.GONE);

                                    if(Global.userRoleName.equals("driver"))
                                    {
                                        imgDriverUpload.setVisibility(View.VISIBLE);
                                        // String.valueOf turns a missing goods_number into the
                                        // text "null", and that text is then sent by the upload.
                                        imgDriverUpload.setOnClickListener(new DriverUploadClickListener(String.valueOf(deliverMap.get("goods_number"))));
                                    }
                                }

                                // Freight controls are for drivers only. A finished order hides
                                // the button. is_repair 1 hides the button but keeps the amount
                                // label; any other value hides the label and shows the button.
                                // Without is_repair the button keeps its layout visibility and
                                // gets no listener.
                                if(Global.userRoleName.equals("driver"))
                                {
                                    TextView tvNeedAddFreightMoney = (TextView)deliverItemView.findViewById(R.id.orderDetailItem_tvNeedAddFreightMoney);

                                    if(deliverMap.containsKey("repair_money"))
                                    {
                                        tvNeedAddFreightMoney.setText("需补运费 ¥" + deliverMap.get("repair_money").toString());
                                    }

                                    if(orderStatus.equals("TRADE_FINISHED"))
                                    {
                                        btnAddFreight.setVisibility(View.GONE);
                                    }else{

                                        if(deliverMap.containsKey("is_repair"))
                                        {
                                            if(Integer.parseInt(deliverMap.get("is_repair").toString())==1)
                                            {
                                                btnAddFreight.setVisibility(View.GONE);
                                            }else
                                            {
                                                tvNeedAddFreightMoney.setVisibility(View.GONE);

                                                btnAddFreight.setVisibility(View.VISIBLE);
                                                // The goods number is stored in the button tag and
                                                // read back in onClick, so the listener captures no
                                                // per-row variable.
                                                btnAddFreight.setTag(deliverMap.get("goods_number"));
                                                btnAddFreight.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        AddFreight(String.valueOf(v.getTag()));
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }else if(Global.userRoleName.equals("banfu"))
                                {
                                    // A banfu user never gets the freight button; other roles
                                    // leave it as laid out.
                                    btnAddFreight.setVisibility(View.GONE);
                                }

                                llDeliverList.addView(deliverItemView);


                                j++;
                            }

                        }
                    }
                    break;
                case Constants.FAIL:
                    // On failure no rows are built, and the message goes to Global.checkLogin.
                    Global.checkLogin(OrderDetailActivity.this,msg.obj);
                    break;
            }
        }
    };

    /**
     * Posts a binding of goodsNumber to the current order and to the row held in the field lid; QR
     * scans and manual entry both use it. Only goodsNumber passes through Global.encode, while
     * orderNum and lid are inserted as they are. The reply goes to scanHandler, which reloads on
     * success.
     */
    private void banfuScan(final String goodsNumber)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = scanHandler.obtainMessage();

                String orderStr = "order_number=" + orderNum + "&token=" + Global.token + "&goods_number=" + Global.encode(goodsNumber) + "&lid=" + lid;

                orderStr= Des.encrypt(orderStr);

                OkHttpClient client = new OkHttpClient();

                FormBody.Builder builder = new FormBody.Builder();

                builder.add("parameter",orderStr);

                RequestBody Body = builder.build();

                Request request = new Request.Builder()
                        .url(Global.hostUrl+"/public/index.php/shop/trade/saogoods.html")
                        .post(Body)
                        .build();

                try {
                    Response response = client.newCall(request).execute();


                    Map<String,Object> rsMap = JsonUtil.Json2Map(response.body().string());

                    if(rsMap.get("state").equals("success"))
                    {
                        msg.what=Constants.SUCCESS;
                    }else{
                        msg.what = Constants.FAIL;
                    }
                    msg.obj = rsMap.get("message").toString();

                }catch (Exception e){
                    msg.what = Constants.FAIL;
                    msg.obj = e.getMessage();
                }finally {
                    scanHandler.sendMessage(msg);
                }

            }
        }).start();
    }

    /**
     * Posts the scanned goods number with the token only, without an order or row id. goodNum is
     * set on the calling thread before the thread starts, so driverHandler and the later upload
     * see the scanned number.
     */
    private void driverScan(final String goodsNumber)
    {
        goodNum = goodsNumber;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = driverHandler.obtainMessage();

                String orderStr = "goods_number=" + Global.encode(goodsNumber) + "&token=" + Global.token ;

                orderStr= Des.encrypt(orderStr);

                OkHttpClient client = new OkHttpClient();

                FormBody.Builder builder = new FormBody.Builder();

                builder.add("parameter",orderStr);

                RequestBody Body = builder.build();

                Request request = new Request.Builder()
                        .url(Global.hostUrl+"/public/index.php/shop/trade/drisaogoods.html")
                        .post(Body)
                        .build();

                try {
                    Response response = client.newCall(request).execute();


                    Map<String,Object> rsMap = JsonUtil.Json2Map(response.body().string());

                    if(rsMap.get("state").equals("success"))
                    {
                        msg.what=Constants.SUCCESS;
                    }else{
                        msg.what = Constants.FAIL;
                    }
                    msg.obj = rsMap.get("message").toString();

                }catch (Exception e){
                    msg.what = Constants.FAIL;
                    msg.obj = e.getMessage();
                }finally {
                    driverHandler.sendMessage(msg);
                }

            }
        }).start();
    }

    /**
     * Result of a driver scan. On success the scanned row's upload icon gets the photo background
     * and a listener for the scanned goods number.
     */
    Handler driverHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case Constants.SUCCESS:
                    // setBackground exists from API 16 (JELLY_BEAN); older devices use
                    // setBackgroundDrawable.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
                        imgUpload.setBackground(getResources().getDrawable(R.drawable.photo));
                    else
                        imgUpload.setBackgroundDrawable(getResources().getDrawable(R.drawable.photo));

                    // After a successful scan, tapping the icon opens the gallery crop for the
                    // scanned number.
                    imgUpload.setOnClickListener(new DriverUploadClickListener(goodNum));

                    break;
                case Constants.FAIL:
                    Global.checkLogin(OrderDetailActivity.this,msg.obj);
                    break;
            }
        }
    };


    /**
     * Result codes: REQUEST_CODE (111) is the QR scanner. 1 and UPDATE_CODE (UCrop.REQUEST_CROP) are both passed
     * to PicCropUtil with cropHandler. Any other code only shows a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scan results are routed by role; a role other than banfu or driver gets no request.
        if(requestCode==REQUEST_CODE)
        {
            // A cancelled scan brings no data or no result extra and only shows a toast.
            if(data != null && data.hasExtra("result")){
                String ScanCode = data.getStringExtra("result");
                if(Global.userRoleName.equals("banfu")){
                    banfuScan(ScanCode);
                }else if(Global.userRoleName.equals("driver"))
                {
                    driverScan(ScanCode);

                }
            }else{
                Toast.makeText(this, "您取消了扫码!", Toast.LENGTH_SHORT).show();
            }
        }else if(requestCode==1)
        {
            PicCropUtil.onActivityResult(requestCode,resultCode,data,OrderDetailActivity.this,cropHandler);

        }else if(requestCode==UPDATE_CODE)
        {
            //裁剪
            PicCropUtil.onActivityResult(UPDATE_CODE,resultCode,data,OrderDetailActivity.this,cropHandler);
        }
        else{
            Toast.makeText(this, "扫描结果有误", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Receives the cropped image URI from PicCropUtil, keeps a copy in the public Downloads
     * folder, then uploads the bitmap read from the same URI. An IOException while copying leaves
     * handleCropResult before the upload starts.
     */
    private PicCropUtil.CropHandler cropHandler = new PicCropUtil.CropHandler() {
        @Override
        public void handleCropResult(Uri uri,int requestCode) throws IOException{
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();


            // The name is the current milliseconds, an underscore and the URI's last path segment.
            // Example: 123 and crop.jpg give 123_crop.jpg, so crops saved at different
            // milliseconds get different names.
            String displayName = String.format("%d_%s", Calendar.getInstance().getTimeInMillis(), uri.getLastPathSegment());

            File des = new File(path,displayName);


            // uri.getPath() is opened directly as a local file path.
            FileInputStream in=new FileInputStream(new File(uri.getPath()));

            FileOutputStream out=null;

            try {
                out=new FileOutputStream(des);

                FileChannel inC=in.getChannel();

                FileChannel outC=out.getChannel();

                // Copies the whole source from position 0 through file channels.
                inC.transferTo(0, inC.size(), outC);
            } finally {
                in.close();

                if(out!=null)
                    out.close();
            }

            uploadFileToServer(ImageUtil.uriToBitmap(uri,OrderDetailActivity.this));
        }

        @Override
        public void handleCropError(Intent data) {
            Toast.makeText(OrderDetailActivity.this, "图片裁剪出错!", Toast.LENGTH_SHORT).show();
        }
    };



    /**
     * Hides the progress opened by uploadFileToServer. On success it shows the server message and
     * reloads, so the row picks up its new image.
     */
    Handler uploadHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            OrderDetailActivity.super.hideProgress();
            switch (msg.what)
            {
                case Constants.SUCCESS:
                    Toast.makeText(OrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();

                    reload();

                    break;
                case Constants.FAIL:
                    Global.checkLogin(OrderDetailActivity.this,msg.obj);
                    break;
            }
        }
    };

    /**
     * Sends the photo with the goods number held in goodNum. Only the token and goods number go
     * into the encrypted parameter; the image travels as a separate plain form field named image.
     */
    private void uploadFileToServer(final Bitmap bitmap)
    {
        super.openProgress();//显示请稍后...

        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so Bitmap.compress ignores the quality value 100.
                bitmap.compress(Bitmap.CompressFormat.PNG,100,stream);

                String imageBase64 = Base64.encodeToString(stream.toByteArray(),Base64.DEFAULT);

                // Base64.DEFAULT inserts line breaks; removing them leaves one continuous string
                // in the form field.
                imageBase64 = imageBase64.replaceAll("\r|\n","");

                Message msg = uploadHandler.obtainMessage();

                String orderStr= "token="+ Global.token +"&goods_number="+ Global.encode(goodNum);

                orderStr = Des.encrypt(orderStr);




                OkHttpClient client = new OkHttpClient();

                FormBody.Builder builder = new FormBody.Builder();

                builder.add("parameter",orderStr);
                builder.add("image",imageBase64);


                RequestBody Body = builder.build();

                Request request = new Request.Builder()
                        .url(Global.hostUrl+"/public/index.php/shop/setting/appwuliu.html")
                        .post(Body)
                        .build();

                try {
                    Response response = client.newCall(request).execute();


                    Map<String,Object> rsMap = JsonUtil.Json2Map(response.body().string());

                    if(rsMap.get("state").equals("success"))
                    {
                        msg.what=Constants.SUCCESS;
                    }else{
                        msg.what = Constants.FAIL;
                    }
                    msg.obj = rsMap.get("message").toString();

                }catch (Exception e){
                    msg.what = Constants.FAIL;
                    msg.obj = e.getMessage();
                }finally {
                    uploadHandler.sendMessage(msg);
                }

            }
        }).start();
    }






    /**
     * Requests the order's details for the current role, since shop_type is Global.userRoleName,
     * and hands the reply to handler. Progress opens here and closes in handler.
     */
    private void loadData()
    {
        super.openProgress();//显示请稍后...

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg= handler.obtainMessage();

                // Example: token T, order O and role driver give
                // token=T&order_number=O&shop_type=driver before encryption.
                String orderStr= "token=" + Global.token + "&order_number=" + orderNum + "&shop_type=" + Global.userRoleName;

                orderStr = Des.encrypt(orderStr);

                OkHttpClient client = new OkHttpClient();

                FormBody.Builder builder = new FormBody.Builder();

                builder.add("parameter",orderStr);

                RequestBody Body = builder.build();

                Request request = new Request.Builder()
                        .url(Global.hostUrl+"/public/index.php/shop/trade/inmydetails.html")
                        .post(Body)
                        .build();

                try {
                    Response response = client.newCall(request).execute();


                    Map<String,Object> rsMap = JsonUtil.Json2Map(response.body().string());

                    if(rsMap.get("state").equals("success"))
                    {
                        msg.what=Constants.SUCCESS;
                    }else{
                        msg.what = Constants.FAIL;
                    }
                    // On success, message holds the detail JSON that handler parses; on failure it
                    // holds the error text.
                    msg.obj = rsMap.get("message").toString();

                }catch (Exception e){
                    msg.what = Constants.FAIL;
                    msg.obj = e.getMessage();
                }finally {
                    // Sent from finally, so handler runs for every outcome and the progress
                    // closes.
                    handler.sendMessage(msg);
                }

            }
        }).start();
    }

}
