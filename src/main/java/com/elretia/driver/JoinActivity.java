/*
 * Collects an application to join as either a driver or a "banfu" account and submits it to the
 * server. On creation it wires the form, records today's date for the date dialog and starts
 * loadData. The result of loadData reaches getServiceAreaHandler on the UI thread, and only then
 * does the service-area field become clickable. The Driver and Banfu listeners set shopType and
 * show or hide the car rows. JoinUsClickListener validates the form against that type and then
 * posts one encoded form field from a background thread, with replies from both requests coming
 * back as Messages because the network work runs off the UI thread.
 */
package com.elretia.driver;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bigkoo.pickerview.OptionsPickerView;
import com.elretia.driver.util.Des;
import com.elretia.driver.util.JsonUtil;
import com.elretia.driver.util.ValidateUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class JoinActivity extends BaseActivity {

    private ImageView imgvDriver;
    private ImageView imgvBanfu;
    private LinearLayout llCarPlate;
    private LinearLayout llCarModels;
    private LinearLayout llCarBuyDate;
    private Button btnJoinUs;
    private EditText etName;
    private EditText etMobile;
    private EditText etAddress;
    private EditText etCarPlate;
    private EditText etCarModel;
    private EditText etCarBuyDate;
    private EditText etServiceArea;
    /**
     * Service-area rows parsed from the server, each read for its "service" label and its "ser_id"
     * key; stays null until getServiceAreaHandler receives a success.
     */
    List<Map<String, Object>> listMap = null;
    private DatePicker dpCarBuyDate;
    /**
     * Selected account type; it defaults to "driver", so the car fields are required unless the
     * Banfu image is tapped.
     */
    private String shopType = "driver";
    /**
     * Id of the chosen service area, set only by the picker; the visible etServiceArea text is
     * just its label, and submission checks this value instead.
     */
    private String srtServiceArea;
    private Calendar cal;
    /**
     * Current date captured once by getDate; the purchase-date dialog always opens here, not at a
     * date picked earlier.
     */
    private int year;
    private int month;
    private int day;

    /**
     * Created on the UI thread during field initialisation, so it handles messages there even when
     * the OkHttp callback in loadData sends them from another thread.
     */
    Handler getServiceAreaHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.SUCCESS:
                    // On success the server's "message" value is itself a JSON list, which becomes
                    // listMap; the picker is enabled only after this, so it never reads a null
                    // list.
                    listMap = JsonUtil.GetMapList(msg.obj.toString());
                    loadServiceData();
                    break;
                case Constants.FAIL:
                    // The failure text, either the server message or the IOException message, is
                    // handed to Global.checkLogin.
                    Global.checkLogin(JoinActivity.this, msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives the submit result and hides the progress opened by JoinUsClickListener before
     * branching, so the progress closes for success, failure and exceptions alike.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            JoinActivity.super.hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    // On success the server's message text is shown as a toast.
                    Toast.makeText(JoinActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case Constants.FAIL:
                    Global.checkLogin(JoinActivity.this, msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_join);
        super.onCreate(savedInstanceState);

        imgvDriver = (ImageView)findViewById(R.id.join_imgvDriver);
        imgvBanfu = (ImageView)findViewById(R.id.join_imgvBanfu);
        llCarPlate = (LinearLayout)findViewById(R.id.join_llCarPlate);
        llCarModels = (LinearLayout)findViewById(R.id.join_llCarModels);
        llCarBuyDate = (LinearLayout)findViewById(R.id.join_llCarBuyDate);
        btnJoinUs = (Button)findViewById(R.id.join_btnJoinUs);
        etName = (EditText)findViewById(R.id.join_etName);
        etMobile = (EditText)findViewById(R.id.join_etMobile);
        etAddress = (EditText)findViewById(R.id.join_etAddress);
        etCarModel = (EditText)findViewById(R.id.join_etCarModels);
        etCarPlate = (EditText)findViewById(R.id.join_etCarPlate);
        etCarBuyDate = (EditText)findViewById(R.id.join_etCarBuyDate);
        etServiceArea = (EditText)findViewById(R.id.join_etServiceArea);
        //设置EditText不可被编辑
        etServiceArea.setKeyListener(null);

        imgvDriver.setOnClickListener(new DriverClickListener());
        imgvBanfu.setOnClickListener(new BanfuClickListener());
        btnJoinUs.setOnClickListener(new JoinUsClickListener());
        etCarBuyDate.setOnClickListener(new CarBuyDateClickListener());

        //实例日历日期对象
        getDate();

        // Starts the service-area request; until it succeeds, tapping the service-area field does
        // nothing.
        loadData();
    }

    private void loadData(){
        // enqueue is itself asynchronous and its callbacks run on an OkHttp thread, which is why
        // results travel through getServiceAreaHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .url(Global.hostUrl + "/public/index.php/wap/appservi.html")
                        .build();

                OkHttpClient client = new OkHttpClient();
                client.newCall(request).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException ioex) {
                        // 请求失败执行该方法
                        Message message = getServiceAreaHandler.obtainMessage();
                        message.what = Constants.FAIL;
                        message.obj = ioex.getMessage();
                        getServiceAreaHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // 请求成功执行该方法
                        Message message = getServiceAreaHandler.obtainMessage();
                        Map returnMap = JsonUtil.Json2Map(response.body().string());
                        // The reply is a JSON object whose "state" decides the outcome and whose
                        // "message" carries either the area list or an error text.
                        if (returnMap.get("state").equals("success")){
                            message.what = Constants.SUCCESS;
                        }else{
                            message.what = Constants.FAIL;
                        }
                        message.obj = returnMap.get("message").toString();
                        getServiceAreaHandler.sendMessage(message);
                    }
                });
            }
        }).start();
    }

    /**
     * Installs the service-area click handler; it is called each time a successful area list
     * arrives and replaces any earlier listener.
     */
    private void loadServiceData(){
        etServiceArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /**
                 * 条件选择器
                 */
                OptionsPickerView pvOptions = new OptionsPickerView.Builder(JoinActivity.this, new OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3, View v) {
                        //返回的分别是三个级别的选中位置
                        etServiceArea.setText(listMap.get(options1).get("service").toString());
                        srtServiceArea = listMap.get(options1).get("ser_id").toString();
                    }}).setCancelText("取消").setSubmitText("确定").build();

                // Labels are rebuilt from listMap on every click, in list order, so picker
                // position i matches row i.
                List<String> listSerArea = new ArrayList<String>();
                for (int i=0;i<listMap.size();i++){
                    listSerArea.add(listMap.get(i).get("service").toString());
                }

                pvOptions.setPicker(listSerArea);
                pvOptions.show();
            }
        });
    }

    private class DriverClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // setBackground exists from API 16 on; older devices use setBackgroundDrawable for the
            // same image swap.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                imgvDriver.setBackground(getResources().getDrawable(R.drawable.join_driver_sel));
                imgvBanfu.setBackground(getResources().getDrawable(R.drawable.join_banfu));
            } else {
                imgvDriver.setBackgroundDrawable(getResources().getDrawable(R.drawable.join_driver_sel));
                imgvBanfu.setBackgroundDrawable(getResources().getDrawable(R.drawable.join_banfu));
            }
            // Driver mode shows the plate, model and purchase-date rows, which JoinUsClickListener
            // then requires.
            llCarPlate.setVisibility(View.VISIBLE);
            llCarModels.setVisibility(View.VISIBLE);
            llCarBuyDate.setVisibility(View.VISIBLE);
            shopType = "driver";
        }
    }

    private class BanfuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                imgvBanfu.setBackground(getResources().getDrawable(R.drawable.join_banfu_sel));
                imgvDriver.setBackground(getResources().getDrawable(R.drawable.join_driver));
            } else {
                imgvBanfu.setBackgroundDrawable(getResources().getDrawable(R.drawable.join_banfu_sel));
                imgvDriver.setBackgroundDrawable(getResources().getDrawable(R.drawable.join_driver));
            }
            // Banfu mode hides the car rows and skips their validation, though their text is still
            // sent on submit.
            llCarPlate.setVisibility(View.GONE);
            llCarModels.setVisibility(View.GONE);
            llCarBuyDate.setVisibility(View.GONE);
            shopType = "banfu";
        }
    }

    private class CarBuyDateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            DatePickerDialog.OnDateSetListener dateListener =
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {
                            // monthOfYear is zero-based, so index 2 is written as 3; values are
                            // not zero-padded, giving text such as year-3-5.
                            etCarBuyDate.setText(
                                    new StringBuilder().append(year).append("-")
                                            .append((monthOfYear + 1)).append("-").append(dayOfMonth));
                        }
                    };
            // Theme 0 selects the context's default dialog theme, and the dialog starts at the
            // date captured by getDate.
            DatePickerDialog dialog = new DatePickerDialog(
                    JoinActivity.this,
                    0,
                    dateListener,
                    year, month, day);
            dialog.show();
        }
    }

    private class JoinUsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // These values are read only for validation; the background thread reads the fields
            // again when it builds the request.
            String shopName = etName.getText().toString();
            String mobile = etMobile.getText().toString();
            String address = etAddress.getText().toString();
            String carModel = etCarModel.getText().toString();
            String carPlate = etCarPlate.getText().toString();
            String carBuyDate = etCarBuyDate.getText().toString();

            // Checks run in field order and stop at the first empty field, showing that field's
            // hint as the message.
            if (ValidateUtil.isEmpty(shopName)){
                Toast.makeText(JoinActivity.this, etName.getHint().toString(), Toast.LENGTH_SHORT).show();
                return;
            }
            if (ValidateUtil.isEmpty(mobile)){
                Toast.makeText(JoinActivity.this, etMobile.getHint().toString(), Toast.LENGTH_SHORT).show();
                return;
            }
            if (ValidateUtil.isEmpty(address)){
                Toast.makeText(JoinActivity.this, etAddress.getHint().toString(), Toast.LENGTH_SHORT).show();
                return;
            }
            // The service area is checked through srtServiceArea, so it passes only after a picker
            // selection.
            if (ValidateUtil.isEmpty(srtServiceArea)){
                Toast.makeText(JoinActivity.this, "请选择服务地区!", Toast.LENGTH_SHORT).show();
                return;
            }


            if (shopType.equals("driver")){
                if (ValidateUtil.isEmpty(carModel)){
                    Toast.makeText(JoinActivity.this, etCarModel.getHint().toString(), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (ValidateUtil.isEmpty(carPlate)){
                    Toast.makeText(JoinActivity.this, etCarPlate.getHint().toString(), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (ValidateUtil.isEmpty(carBuyDate)){
                    Toast.makeText(JoinActivity.this, etCarBuyDate.getHint().toString(), Toast.LENGTH_SHORT).show();
                    return;
                }
            }else if(shopType.equals("banfu")) {

            }

            // Progress is opened only after validation passes, and handler hides it when the
            // result arrives.
            JoinActivity.super.openProgress();
            //启动线程去提交数据
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Every value except shopType goes through Global.encode, and the pairs are
                    // joined as a query string. The whole string then passes through Des.encrypt
                    // into the single "parameter" form field, and the car fields are included for
                    // both account types.
                    String parameter = Des.encrypt("shop_type=" + shopType
                            + "&company_contacts=" + Global.encode(etName.getText().toString())
                            + "&company_cmobile=" + Global.encode(etMobile.getText().toString())
                            + "&company_addr=" + Global.encode(etAddress.getText().toString())
                            + "&carnum=" + Global.encode(etCarPlate.getText().toString())
                            + "&model=" + Global.encode(etCarModel.getText().toString())
                            + "&service=" + Global.encode(srtServiceArea)
                            + "&car_time=" + Global.encode(etCarBuyDate.getText().toString()));
                    OkHttpClient client = new OkHttpClient();

                    FormBody.Builder formBodyBuilder = new FormBody.Builder();
                    formBodyBuilder.add("parameter", parameter);

                    FormBody formBody = formBodyBuilder.build();
                    Request request = new Request.Builder()
                            .url(Global.hostUrl + "/public/index.php/wap/appsave.html")
                            .post(formBody)
                            .build();
                    Message message = handler.obtainMessage();
                    try {
                        // This is a blocking call, which is why it runs on this worker thread.
                        Response response = client.newCall(request).execute();
                        Map returnMap = JsonUtil.Json2Map(response.body().string());
                        if (returnMap.get("state").equals("success")) {
                            message.what = Constants.SUCCESS;
                            message.obj = returnMap.get("message");
                        } else {
                            message.what = Constants.FAIL;
                            message.obj = returnMap.get("message");
                        }
                    } catch (Exception ex) {
                        // Any exception, including a reply with no "state" key, becomes FAIL with
                        // the exception message; the finally block sends exactly one message per
                        // submission.
                        message.what = Constants.FAIL;
                        message.obj = ex.getMessage();
                    } finally {
                        handler.sendMessage(message);
                    }
                }
            }).start();
        }
    }

    /**
     * Fills year, month and day from the current Calendar; Calendar.MONTH is zero-based, which is
     * the form DatePickerDialog expects.
     */
    private void getDate(){
        cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
    }
}
