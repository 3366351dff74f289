/*
 * Hosts two pages in a ViewPager, built from PlateFormActivity and MineFragment, and keeps the
 * bottom navigation and the pager in step through two listeners. It also finishes the driver's
 * photo flow. Results for request code 1 and for the uCrop code go to PicCropUtil, whose crop
 * callback decodes the cropped image and uploads it. The upload runs on a background thread and
 * reports to uploadHandler on the main thread. The handler closes the progress dialog opened
 * before the thread started, then shows the server's message or passes the failure to
 * Global.checkLogin.
 */
package com.elretia.driver;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.MenuItem;
import android.widget.Toast;

import com.elretia.driver.dialog.DialogProgress;
import com.elretia.driver.util.Des;
import com.elretia.driver.util.JsonUtil;
import com.elretia.driver.util.PicCropUtil;
import com.elretia.driver.zxing.ImageUtil;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 主界面: 平台 / 我的
 */
public class MainActivity extends FragmentActivity {

    private ViewPager viewPager;
    private BottomNavigationView navigation;
    private DialogProgress progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = (ViewPager) findViewById(R.id.main_viewPager);
        navigation = (BottomNavigationView) findViewById(R.id.main_navigation);
        BottomNavigationViewHelper.disableShiftMode(navigation);

        // Pages take the order they were added in, so index 0 is PlateFormActivity and index 1 is
        // MineFragment; the switch in NavigationSelectedListener and onPageSelected both depend on
        // this order.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new PlateFormActivity());
        adapter.addFragment(new MineFragment());
        viewPager.setAdapter(adapter);

        navigation.setOnNavigationItemSelectedListener(new NavigationSelectedListener());
        viewPager.addOnPageChangeListener(new PageChangeListener());
    }

    // 点击底部标签, 切换页面
    private class NavigationSelectedListener implements BottomNavigationView.OnNavigationItemSelectedListener {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning true lets the navigation view mark the tapped item as selected; an unknown
            // id returns false and leaves the selection as it was.
            switch (item.getItemId()) {
                case R.id.navigation_plateform:
                    viewPager.setCurrentItem(0);
                    return true;
                case R.id.navigation_mine:
                    viewPager.setCurrentItem(1);
                    return true;
            }
            return false;
        }
    }

    // 滑动页面, 选中对应标签
    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // The menu item index is taken as the page position, so the menu must list its items
            // in the same order as the adapter's pages.
            navigation.getMenu().getItem(position).setChecked(true);
        }
    }

    /**
     * super 把 Fragment 发起的请求 (扫码 111) 交给 Fragment; 1 和 UCrop.REQUEST_CROP 是司机扫码后的拍照裁剪
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 matches PicCropUtil's pick request code, so a finished photo starts a crop, and
        // the crop's own result comes back here under UCrop.REQUEST_CROP.
        if (requestCode == 1 || requestCode == UCrop.REQUEST_CROP) {
            PicCropUtil.onActivityResult(requestCode, resultCode, data, this, cropHandler);
        }
    }

    /**
     * Receives the cropped image's Uri. An IOException from uriToBitmap is caught inside
     * PicCropUtil and turned into handleCropError, so a failed read shows the crop error toast.
     */
    private PicCropUtil.CropHandler cropHandler = new PicCropUtil.CropHandler() {
        @Override
        public void handleCropResult(Uri uri, int requestCode) throws IOException {
            uploadFileToServer(ImageUtil.uriToBitmap(uri, MainActivity.this));
        }

        @Override
        public void handleCropError(Intent data) {
            Toast.makeText(MainActivity.this, "图片裁剪出错!", Toast.LENGTH_SHORT).show();
        }
    };

    // 司机上传结果
    Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // uploadFileToServer set progress before starting the thread, and the worker's finally
            // block always sends exactly one message, so the dialog is closed on success and on
            // failure alike.
            progress.dismiss();
            progress = null;
            switch (msg.what) {
                case Constants.SUCCESS:
                    Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case Constants.FAIL:
                    // On failure msg.obj holds either the server's message or an exception
                    // message, which may be null, and is handed to Global.checkLogin as is.
                    Global.checkLogin(MainActivity.this, msg.obj);
                    break;
            }
        }
    };

    // 上传司机拍的照片 (Global.driverGoodNum 对应的货物)
    private void uploadFileToServer(final Bitmap bitmap) {
        // Shown before the thread starts and closed by uploadHandler when the single result
        // message arrives.
        progress = new DialogProgress(this);
        progress.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 100 does not reduce the image before it
                // is Base64-encoded.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                String imageBase64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                // Base64.DEFAULT inserts line breaks; they are stripped so the image travels as
                // one unbroken form value.
                imageBase64 = imageBase64.replaceAll("\r|\n", "");

                // Obtained up front so that every path below, including the catch, fills and sends
                // this same message.
                Message msg = uploadHandler.obtainMessage();

                // Only the token and the goods number (passed through Global.encode) go into the
                // encrypted 'parameter' field; the image is sent beside it as a separate plain
                // field.
                String orderStr = "token=" + Global.token + "&goods_number=" + Global.encode(Global.driverGoodNum);
                orderStr = Des.encrypt(orderStr);

                OkHttpClient client = new OkHttpClient();
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("parameter", orderStr);
                builder.add("image", imageBase64);
                RequestBody body = builder.build();

                Request request = new Request.Builder()
                        .url(Global.hostUrl + Global.API_ORDER_DRIVER_UPLOAD)
                        .post(body)
                        .build();

                try {
                    Response response = client.newCall(request).execute();
                    Map<String, Object> rsMap = JsonUtil.Json2Map(response.body().string());
                    // A body without 'state' makes get return null and equals throw, which lands
                    // in the catch as a failure; a non-JSON body gives an empty map from Json2Map
                    // and takes the same path.
                    if (rsMap.get("state").equals("success")) {
                        msg.what = Constants.SUCCESS;
                    } else {
                        msg.what = Constants.FAIL;
                    }
                    // The same 'message' field is shown as a toast on success and passed to
                    // checkLogin on failure.
                    msg.obj = rsMap.get("message").toString();
                } catch (Exception e) {
                    msg.what = Constants.FAIL;
                    msg.obj = e.getMessage();
                } finally {
                    // Sent from finally so the progress dialog is closed even when the request or
                    // parsing throws.
                    uploadHandler.sendMessage(msg);
                }
            }
        }).start();
    }
}
