/*
 * Feeds synthetic preview frames to CaptureActivity's camera callback and checks what comes back.
 * A decoded QR code finishes the activity with result_type 1 and the decoded text. A refused
 * camera permission finishes it with result_type 2 and an empty string. assertResult reads both
 * outcomes from the activity's result intent.
 */
package com.elretia.driver.zxing.activity;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    private static void assertResult(Activity a, int type, String text) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(type, shadowOf(a).getResultIntent().getIntExtra("result_type", 0));
        assertEquals(text, shadowOf(a).getResultIntent().getStringExtra("result_string"));
    }

    @Test
    public void aQrCodeInThePreviewIsReturned() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        CaptureActivity a = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // The camera is read from the activity's private field so that its preview size and
        // callback can be used.
        Camera camera = ReflectionHelpers.getField(a, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // The frame holds w*h brightness bytes followed by half as many colour bytes, which is the
        // 3/2 size of the NV21 preview format.
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        // Colour bytes of 128 are neutral and brightness 255 is white, so the frame is a blank
        // white picture. The first call gets a copy, so the array drawn on below is not the one
        // handed to the callback.
        Arrays.fill(frame, 0, w * h, (byte) 255);
        // 一帧空白画面不算结果, 等下一帧
        shadowOf(camera).invokePreviewCallback(frame.clone());
        assertTrue(!a.isFinishing());

        BitMatrix qr = new QRCodeWriter().encode("G-88", BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Dark modules are written as 0 into the brightness plane only, shifted 170 right
                // and 90 down. The preview must be at least 470 by 390 for the code to fit.
                if (qr.get(x, y)) frame[(y + 90) * w + x + 170] = 0;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertResult(a, 1, "G-88");
    }

    @Test
    public void aRefusedCameraEndsTheScanAsFailed() {
        CaptureActivity a = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // The denial arrives with request code 101, and the scan ends as failed with no text.
        a.onRequestPermissionsResult(101, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertResult(a, 2, "");
    }
}
