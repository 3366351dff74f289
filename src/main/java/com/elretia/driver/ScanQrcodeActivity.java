/*
 * Acts as a thin front for QR scanning. On creation it immediately starts CaptureActivity for
 * REQUEST_CODE and keeps the Intent it was launched with. When a scan returns, a decoded string is
 * put on that same Intent under result and sent back with result code 111, and every REQUEST_CODE
 * return ends this screen. The button handlers set up in initView offer picking an image to
 * decode, opening other scan screens, and a camera path guarded by EasyPermissions, whose
 * callbacks arrive through onRequestPermissionsResult. Results from image decoding are only shown
 * as toasts.
 */
package com.elretia.driver;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.elretia.driver.zxing.ImageUtil;
import com.elretia.driver.zxing.activity.CaptureActivity;
import com.elretia.driver.zxing.activity.CodeUtils;
import com.elretia.driver.zxing.activity.SecondActivity;
import com.elretia.driver.zxing.activity.ThreeActivity;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class ScanQrcodeActivity extends BaseActivity implements
        EasyPermissions.PermissionCallbacks {

    public static final int REQUEST_CAMERA_PERM = 101; // 请求码，与在setting页面返回时的请求码一致。
    public static final int REQUEST_CODE = 111; // 请求码
    public static final int REQUEST_IMAGE = 112; // 请求码
    public Button button1 = null;
    public Button button2 = null;
    public Button button3 = null;
    public Button button4 = null;

    private Intent intent2 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {



        setContentView(R.layout.activity_scan_qrcode);
        super.onCreate(savedInstanceState);



        Intent intent = new Intent(getApplication(), CaptureActivity.class);
        // Scanning starts before any button is used, and its outcome arrives in onActivityResult
        // under REQUEST_CODE.
        this.startActivityForResult(intent, REQUEST_CODE);

        // The caller's own Intent is reused as the result Intent, so any extras it already carries
        // go back along with result.
        intent2 = getIntent();




    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void initView() {

        button1 = (Button) findViewById(R.id.button1);
        button2 = (Button) findViewById(R.id.button2);
        button3 = (Button) findViewById(R.id.button3);
        button4 = (Button) findViewById(R.id.button4);

        // Each listener stores its button's id, so the camera path can later dispatch that id
        // through onClick(int).
        button1.setOnClickListener(new ButtonOnClickListener(button1.getId()));
        button2.setOnClickListener(new ButtonOnClickListener(button2.getId()));
        button3.setOnClickListener(new ButtonOnClickListener(button3.getId()));
        button4.setOnClickListener(new ButtonOnClickListener(button4.getId()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both CaptureActivity and SecondActivity return here. A null data, a null extras bundle,
        // success and failure all end in finish, so this screen does not stay open after a scan.
        // On RESULT_FAILED only a toast is shown and no result is set.
        if (requestCode == REQUEST_CODE) {
            // 处理扫描结果并返回给调用方; 取消或解析失败时也回到调用方
            if (null != data) {
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    finish();
                    return;
                }
                if (bundle.getInt("result_type") == CodeUtils.RESULT_SUCCESS) {
                    String result = bundle.getString("result_string");
                    intent2.putExtra("result",result);
                    // The result code 111 is the same number as REQUEST_CODE, and the caller reads
                    // the decoded text from the result extra.
                    setResult(111,intent2);
                    finish();
                } else if (bundle.getInt("result_type") == CodeUtils.RESULT_FAILED) {
                    Toast.makeText(ScanQrcodeActivity.this, "解析二维码失败", Toast.LENGTH_LONG)
                            .show();
                }
            }
            finish();
        } else if (requestCode == REQUEST_IMAGE) {
            // 解析所选图片中的二维码
            if (null != data) {
                Uri uri = data.getData();
                try {
                    // The picked content Uri is first turned into a file path and then decoded.
                    // Either outcome only shows a toast and neither sets a result nor finishes.
                    // Exceptions from the path lookup or the decode are printed and otherwise
                    // ignored.
                    CodeUtils.analyzeBitmap(ImageUtil.getImageAbsolutePath(this, uri),
                            new CodeUtils.AnalyzeCallback() {
                                @Override
                                public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
                                    Toast.makeText(ScanQrcodeActivity.this, "解析结果:" + result, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onAnalyzeFailed() {
                                    Toast.makeText(ScanQrcodeActivity.this, "解析二维码失败", Toast.LENGTH_LONG).show();
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_CAMERA_PERM) {// 从没有权限setting返回后，可以进行的操作
            Toast.makeText(this, "从设置页面返回...", Toast.LENGTH_SHORT).show();
        }
    }

    // 下面是检测权限相关方法。
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions,
                grantResults, this);
    }

    @AfterPermissionGranted(REQUEST_CAMERA_PERM)
    public void cameraTask(int rid) {
        // When camera permission is held, the action runs at once. Otherwise permission is
        // requested under REQUEST_CAMERA_PERM, and the answer flows through
        // onRequestPermissionsResult to the callbacks below.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            // Have permission, do the thing!
            onClick(rid);
        } else {
            // Ask for one permission
            EasyPermissions.requestPermissions(this, "需要请求camera权限",
                    REQUEST_CAMERA_PERM, Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Toast.makeText(this, "执行onPermissionsGranted()...", Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial opens the settings prompt; a plain denial does nothing further.
        // The prompt uses REQUEST_CAMERA_PERM, so coming back from settings lands in the toast
        // branch of onActivityResult.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this,
                    "当前App需要申请camera权限,需要打开设置页面么?")
                    .setTitle("权限申请").setPositiveButton("确认")
                    .setNegativeButton("取消", null)
                    .setRequestCode(REQUEST_CAMERA_PERM).build().show();
        }
    }

    private void onClick(int id) {
        // Only button1 and button3 reach this path. Both start for REQUEST_CODE, so their results
        // go to the same branch, which finishes this screen. Any other id is ignored.
        switch (id) {
            case R.id.button1: {
                Intent intent = new Intent(getApplication(),
                        CaptureActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
                break;
            }
            case R.id.button3: {
                Intent intent = new Intent(this, SecondActivity.class);
                this.startActivityForResult(intent, REQUEST_CODE);
                break;
            }
        }
    }

    class ButtonOnClickListener implements View.OnClickListener {

        private int buttonId;

        public ButtonOnClickListener(int id) {
            buttonId = id;
        }

        @Override
        public void onClick(View view) {
            // The button2 and button4 paths skip the permission check. The first opens the system
            // content picker for an image returned under REQUEST_IMAGE, and the second starts
            // ThreeActivity without expecting a result. Every other button goes through cameraTask
            // with its stored id.
            if (view.getId() == R.id.button2) {
                Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); // "android.intent.action.GET_CONTENT"
                innerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                innerIntent.setType("image/*");
                startActivityForResult(innerIntent, REQUEST_IMAGE);
            } else if (view.getId() == R.id.button4) {
                Intent intent = new Intent(ScanQrcodeActivity.this, ThreeActivity.class);
                startActivity(intent);
            } else {
                cameraTask(buttonId);
            }
        }
    }
}
