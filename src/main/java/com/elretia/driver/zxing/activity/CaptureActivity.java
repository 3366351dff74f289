/*
 * Scans a QR code from the back camera preview and returns its text to the caller in a result
 * bundle keyed by CodeUtils constants. The camera is opened in onResume when the permission is
 * already held, or when EasyPermissions reports a grant, and it is released in onPause. The
 * SurfaceHolder callback and openCamera each attach the preview surface if the other is already
 * ready, so either order works. Frames are decoded one at a time, and every exit goes through
 * finishWithResult with RESULT_OK.
 */
package com.elretia.driver.zxing.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.elretia.driver.R;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 扫描二维码: 后置摄像头预览, 逐帧用zxing解析, 结果按CodeUtils的格式返回
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
        EasyPermissions.PermissionCallbacks {

    /**
     * Passed to EasyPermissions as the request code for the camera permission.
     */
    public static final int REQUEST_CAMERA_PERM = 101;

    private SurfaceHolder surfaceHolder;
    /**
     * True while the preview surface exists; tracked because the surface and the camera become
     * ready in no fixed order.
     */
    private boolean hasSurface = false;
    private Camera camera = null;
    /**
     * Preview size read once on open; the decoder needs it to interpret each raw frame.
     */
    private int previewWidth;
    private int previewHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        // 扫描框: 屏幕宽度的0.6, 居中
        int size = (int) (ZXingLibrary.screenWidth * 0.6);
        View box = findViewById(R.id.capture_box);
        box.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));

        surfaceHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        surfaceHolder.addCallback(this);

        // The answer comes back through onRequestPermissionsResult: a grant opens the camera, and
        // a denial ends the activity with a failed result.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            EasyPermissions.requestPermissions(this, "需要请求camera权限",
                    REQUEST_CAMERA_PERM, Manifest.permission.CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume so the camera is reopened after onPause released it.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    private void openCamera() {
        // Prevents a second open, for example when onResume and onPermissionsGranted both run
        // after a grant.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open() returns null when there is no back-facing camera and throws when the
            // camera cannot be opened; both cases end the scan as failed.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            // 打不开摄像头
            finishWithResult(CodeUtils.RESULT_FAILED, "");
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        // This only rotates what is drawn on screen; the frames given to the callback keep the
        // camera's own orientation, which matches previewWidth and previewHeight.
        camera.setDisplayOrientation(90);
        // If the surface is not ready yet, surfaceCreated attaches it later.
        if (hasSurface) {
            setPreviewDisplay();
        }
        camera.startPreview();
        // A one-shot callback delivers a single frame, so a new frame is requested only after the
        // previous one has been decoded.
        camera.setOneShotPreviewCallback(new DecodeCallback());
    }

    private void setPreviewDisplay() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Reset to null so the next openCamera call opens the camera again instead of
            // returning early.
            camera = null;
        }
    }

    private void finishWithResult(int type, String result) {
        Bundle bundle = new Bundle();
        bundle.putInt(CodeUtils.RESULT_TYPE, type);
        bundle.putString(CodeUtils.RESULT_STRING, result);
        Intent resultIntent = new Intent();
        resultIntent.putExtras(bundle);
        // RESULT_OK is set for failures too; the caller tells the cases apart by RESULT_TYPE, and
        // a failure carries an empty result string.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        // Attaches the surface only if the camera is already open; otherwise openCamera does it.
        if (camera != null) {
            setPreviewDisplay();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released in onPause, not here; this only records that the surface is gone.
        hasSurface = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions reads the raw result and calls onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        openCamera();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        finishWithResult(CodeUtils.RESULT_FAILED, "");
    }

    /**
     * 解析一帧预览(NV21), 没有二维码就等下一帧
     */
    private class DecodeCallback implements Camera.PreviewCallback {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The whole frame is decoded, not just the on-screen box; NV21 data begins with the
            // width-times-height luminance plane this source reads.
            String result = CodeUtils.decode(new PlanarYUVLuminanceSource(data,
                    previewWidth, previewHeight, 0, 0, previewWidth, previewHeight, false));
            if (result != null) {
                finishWithResult(CodeUtils.RESULT_SUCCESS, result);
            } else {
                // No code was found, so exactly one more frame is requested; this repeats until a
                // code is found or the camera is released.
                camera.setOneShotPreviewCallback(this);
            }
        }
    }
}
