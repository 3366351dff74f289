/*
 * Shows and edits the user's profile: contact, phone, areas, vehicle data and a circular avatar.
 * loadData fetches the profile on a worker thread, and getHandler decrypts it and spreads it over
 * the views on the UI thread. Tapping the avatar starts PicCropUtil's gallery crop;
 * onActivityResult forwards results with cropHandler, which copies the cropped file, shows it and
 * calls uploadFileToServer. Address edits come from a ConfirmDialogInput and are posted directly,
 * reporting through updateHandler. Each request encrypts the token plus fields with Des.encrypt
 * into one form field and reads the same state and message reply.
 */
package com.elretia.driver;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elretia.driver.dialog.CallbackInput;
import com.elretia.driver.dialog.ConfirmDialogInput;
import com.elretia.driver.util.Des;
import com.elretia.driver.util.ImageCircleTransformUtil;
import com.elretia.driver.util.JsonUtil;
import com.elretia.driver.util.PicCropUtil;
import com.elretia.driver.zxing.ImageUtil;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PersonalInfoActivity extends BaseActivity {

    // 个人信息
    private LinearLayout llSettingLoginPwd; // 设置登录密码
    /**
     * Hidden for USER_ROLE_BANFU users in onCreate.
     */
    private LinearLayout llDriver; // 司机管理

    private TextView tvContract; // 联系人
    private TextView tvMobile; // 电话
    private ImageView imgUserFace;
    /**
     * A second tap target for the avatar crop; the new image is drawn only into imgUserFace.
     */
    private ImageView imgRightUserFace;
    private TextView tvAddress; // 联系地区
    private ImageView imgAddress; // 联系地区
    private TextView tvServiceAddress; // 业务地址

    private TextView tvCarModel; // 车辆型号
    private TextView tvCarPlate; // 车牌号
    private TextView tvBuyDate; // 购车日期

    // 头像裁剪
    private PicCropUtil.CropHandler cropHandler = new PicCropUtil.CropHandler() {
        // Copies the cropped file, then shows it and uploads it. An IOException from the copy
        // leaves this method before the display and upload steps run.
        @Override
        public void handleCropResult(Uri uri, int requestCode) throws IOException {
            // 将裁剪后的大头像保存到本地
            String sdDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            // Prefixing the current milliseconds keeps repeated crops of the same file apart, for
            // example 12345_crop.jpg in the public Downloads folder.
            String fileName = String.format("%d_%s", Calendar.getInstance().getTimeInMillis(),
                    uri.getLastPathSegment());
            File destFile = new File(sdDir, fileName);
            // Opened outside the try, so a missing source file throws before anything needs
            // closing.
            FileInputStream inStream = new FileInputStream(new File(uri.getPath()));
            FileOutputStream outStream = null;
            try {
                outStream = new FileOutputStream(destFile);

                // 获取文件通道
                FileChannel inChannel = inStream.getChannel();
                FileChannel outChannel = outStream.getChannel();

                // 复制文件内容
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                // 关闭输入输出流
                inStream.close();
                // outStream stays null when the destination cannot be opened, hence the check
                // before closing.
                if (outStream != null) {
                    outStream.close();
                }
            }

            // 显示
            Picasso.with(PersonalInfoActivity.this).load(uri).resize(300, 300)
                    .transform(new ImageCircleTransformUtil()).into(imgUserFace);

            // 上传到服务器
            uploadFileToServer(ImageUtil.uriToBitmap(uri, PersonalInfoActivity.this));
        }

        // Only shows a toast; nothing is shown in the avatar or uploaded when cropping fails.
        @Override
        public void handleCropError(Intent data) {
            Toast.makeText(PersonalInfoActivity.this, "图片裁剪出错!", Toast.LENGTH_SHORT).show();
        }
    };

    // 上传头像
    Handler uploadHandler = new Handler() {
        // Hides the progress opened by uploadFileToServer. It then shows the server message on
        // success or hands the failure text to Global.checkLogin.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PersonalInfoActivity.super.hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Toast.makeText(PersonalInfoActivity.this, msg.obj.toString(),
                            Toast.LENGTH_SHORT).show();
                    break;
                case Constants.FAIL:
                    Global.checkLogin(PersonalInfoActivity.this, msg.obj);
                    break;
            }
        }
    };

    /**
     * Encodes the bitmap as PNG and then Base64, and posts it as shop_logo to the settings save
     * endpoint. The result reaches uploadHandler.
     */
    private void uploadFileToServer(final Bitmap bitmap) {
        super.openProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 does not change the output; the whole
                // image is buffered in memory before encoding.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                // Base64.DEFAULT wraps its output with line breaks. The replaceAll strips every CR
                // and LF so the value is one unbroken string.
                String base64Str = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
                        .replaceAll("\r|\n", "");
                Message msg = uploadHandler.obtainMessage();

                // The Base64 text passes through Global.encode before it is joined with the token,
                // and the whole query string is then encrypted.
                String parameter = "token=" + Global.token + "&shop_logo=" + Global.encode(base64Str);
                String sign = Des.encrypt(parameter);

                OkHttpClient client = new OkHttpClient();
                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add("parameter", sign);

                FormBody requestBody = formBuilder.build();

                Request request = new Request.Builder().url(
                        Global.hostUrl + "/public/index.php/shop/setting/appsave.html").post(
                        requestBody).build();
                Call call = client.newCall(request);

                try {
                    Response response = call.execute();
                    Map<String, Object> getMap = JsonUtil.Json2Map(response.body().string());

                    if (getMap.get("state").equals("success")) {
                        msg.what = Constants.SUCCESS;
                    } else {
                        msg.what = Constants.FAIL;
                    }
                    msg.obj = getMap.get("message").toString();
                } catch (Exception ex) {
                    msg.what = Constants.FAIL;
                    msg.obj = ex.getMessage();
                } finally {
                    // Sent in finally, so the progress opened above is hidden even when the call
                    // or the reply parsing throws.
                    uploadHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    // 获取信息
    Handler getHandler = new Handler() {
        // On success the message text is still encrypted, so it is decrypted with Des.decrypt and
        // then parsed. Each view is filled only when its key is present, so absent fields keep
        // their previous text.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PersonalInfoActivity.super.hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    String desRet = Des.decrypt(msg.obj.toString());
                    Map<String, Object> retMsg = JsonUtil.Json2Map(desRet);

                    if (retMsg.containsKey("shop_addr")) {
                        tvAddress.setText(retMsg.get("shop_addr").toString());
                    }

                    if (retMsg.containsKey("service")) {
                        tvServiceAddress.setText(retMsg.get("service").toString());
                    }

                    // 联系人
                    if (retMsg.containsKey("shopuser_name")) {
                        tvContract.setText(retMsg.get("shopuser_name").toString());
                    }

                    // logo图片
                    if (retMsg.containsKey("shop_logo") && retMsg.get("shop_logo") != null) {
                        // The shop_logo value is appended to Global.hostUrl. The user_face
                        // drawable shows while the image loads, and the image is then resized to
                        // 60 by 60 and made circular. A null value is skipped so toString is never
                        // called on it.
                        Picasso.with(PersonalInfoActivity.this)
                                .load(Global.hostUrl + retMsg.get("shop_logo").toString())
                                .placeholder(R.drawable.user_face).resize(60, 60)
                                .transform(new ImageCircleTransformUtil()).into(imgUserFace);
                    }

                    // 电话
                    if (retMsg.containsKey("mobile")) {
                        tvMobile.setText(retMsg.get("mobile").toString());
                    }

                    // 车型
                    if (retMsg.containsKey("model")) {
                        tvCarModel.setText(retMsg.get("model").toString());
                    }

                    // 车牌号
                    if (retMsg.containsKey("carnum")) {
                        tvCarPlate.setText(retMsg.get("carnum").toString());
                    }

                    // 购车日期
                    if (retMsg.containsKey("car_time")) {
                        tvBuyDate.setText(retMsg.get("car_time").toString());
                    }
                    break;
                case Constants.FAIL:
                    Global.checkLogin(PersonalInfoActivity.this, msg.obj);
                    break;
            }
        }
    };

    /**
     * Fetches the profile from the appunpdate endpoint with only the token. The encrypted reply
     * text travels in message to getHandler.
     */
    private void loadData() {
        super.openProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = getHandler.obtainMessage();

                String parameter = "token=" + Global.token;
                String sign = Des.encrypt(parameter);

                OkHttpClient client = new OkHttpClient();
                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add("parameter", sign);

                FormBody requestBody = formBuilder.build();

                Request request = new Request.Builder().url(
                        Global.hostUrl + "/public/index.php/shop/setting/appunpdate.html").post(
                        requestBody).build();
                Call call = client.newCall(request);

                try {
                    Response response = call.execute();
                    Map<String, Object> getMap = JsonUtil.Json2Map(response.body().string());

                    // A reply lacking state or message throws inside the try and is reported as
                    // FAIL with the exception text.
                    if (getMap.get("state").equals("success")) {
                        msg.what = Constants.SUCCESS;
                    } else {
                        msg.what = Constants.FAIL;
                    }
                    msg.obj = getMap.get("message").toString();
                } catch (Exception ex) {
                    msg.what = Constants.FAIL;
                    msg.obj = ex.getMessage();
                } finally {
                    getHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Reports address saves. It hides no progress because AddressClickListener opens none.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.SUCCESS:
                    Toast.makeText(PersonalInfoActivity.this, msg.obj.toString(),
                            Toast.LENGTH_SHORT).show();
                    break;
                case Constants.FAIL:
                    Global.checkLogin(PersonalInfoActivity.this, msg.obj);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_personal_info);
        super.onCreate(savedInstanceState);

        llSettingLoginPwd = (LinearLayout) findViewById(R.id.personal_llSettingLoginPwd);
        llDriver = (LinearLayout) findViewById(R.id.personal_llDriver);

        tvContract = (TextView) findViewById(R.id.personal_tvContract);
        tvMobile = (TextView) findViewById(R.id.personal_tvMobile);
        tvAddress = (TextView) findViewById(R.id.personal_tvAddress);
        tvServiceAddress = (TextView) findViewById(R.id.personal_tvServiceAddress);
        imgUserFace = (ImageView) findViewById(R.id.personal_imgUserFace);
        imgRightUserFace = (ImageView) findViewById(R.id.personal_imgRightUserFace);
        imgAddress = (ImageView) findViewById(R.id.personal_imgAddress);

        tvCarModel = (TextView) findViewById(R.id.personal_tvCarModel);
        tvCarPlate = (TextView) findViewById(R.id.personal_tvCarPlate);
        tvBuyDate = (TextView) findViewById(R.id.personal_tvBuyDate);

        llSettingLoginPwd.setOnClickListener(new SettingLoginPwdClickListener());

        imgUserFace.setOnClickListener(new UserFaceClickListener());
        imgRightUserFace.setOnClickListener(new UserFaceClickListener());

        if (Global.userRole == Global.USER_ROLE_BANFU) {
            llDriver.setVisibility(View.GONE);
        } else {
            llDriver.setVisibility(View.VISIBLE);
        }

        // The address text and its icon share one listener type, so tapping either opens the same
        // edit dialog.
        tvAddress.setOnClickListener(new AddressClickListener());
        imgAddress.setOnClickListener(new AddressClickListener());
        // Views are looked up and wired before loadData, because getHandler writes into them when
        // the reply arrives.
        loadData();
    }

    // 设置登录密码
    private class SettingLoginPwdClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent SettingLoginPwdIntent = new Intent();
            SettingLoginPwdIntent.putExtra("update", "1");
            SettingLoginPwdIntent.setClass(PersonalInfoActivity.this, ChangeLoginPwdActivity.class);
            startActivity(SettingLoginPwdIntent);
        }
    }

    // 上传头像
    private class UserFaceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Results come back through onActivityResult, which passes them together with
            // cropHandler to PicCropUtil.
            PicCropUtil.cropAvatarFromGallery(PersonalInfoActivity.this);
        }
    }

    // 联系人
    private class ContractClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

        }
    }

    // 联系地址
    private class AddressClickListener implements View.OnClickListener {
        /**
         * On confirm, the entered text is shown at once in tvAddress and then posted as
         * company_addr to the save endpoint. The view therefore changes before the save's outcome
         * is known.
         */
        @Override
        public void onClick(View v) {
            ConfirmDialogInput confirmDialog = new ConfirmDialogInput(PersonalInfoActivity.this,
                    new CallbackInput() {
                        @Override
                        public void callback(String confirm) {
                            tvAddress.setText(confirm);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Message msg = updateHandler.obtainMessage();

                                    // The value is read back from tvAddress, which already holds
                                    // the confirmed text set just above.
                                    String parameter = "token=" + Global.token
                                            + "&company_addr=" + Global.encode(tvAddress.getText().toString());
                                    String sign = Des.encrypt(parameter);

                                    OkHttpClient client = new OkHttpClient();
                                    FormBody.Builder formBuilder = new FormBody.Builder();
                                    formBuilder.add("parameter", sign);

                                    FormBody requestBody = formBuilder.build();

                                    Request request = new Request.Builder().url(
                                            Global.hostUrl
                                                    + "/public/index.php/shop/setting/appsave.html")
                                            .post(requestBody).build();
                                    Call call = client.newCall(request);

                                    try {
                                        Response response = call.execute();
                                        Map<String, Object> getMap = JsonUtil.Json2Map(response.body().string());

                                        if (getMap.get("state")
                                                .equals("success")) {
                                            msg.what = Constants.SUCCESS;
                                        } else {
                                            msg.what = Constants.FAIL;
                                        }
                                        msg.obj = getMap.get("message").toString();
                                    } catch (Exception ex) {
                                        msg.what = Constants.FAIL;
                                        msg.obj = ex.getMessage();
                                    } finally {
                                        updateHandler.sendMessage(msg);
                                    }
                                }
                            }).start();
                        }
                    });
            confirmDialog.setContext("修改联系地区", "请输入联系地区");
            confirmDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Every result, whatever its request code, is handed to PicCropUtil together with
        // cropHandler, the handler that copies, shows and uploads a cropped avatar.
        super.onActivityResult(requestCode, resultCode, result);
        PicCropUtil.onActivityResult(requestCode, resultCode, result, this, cropHandler);
    }
}
