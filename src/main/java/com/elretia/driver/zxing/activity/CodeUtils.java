/*
 * Decodes QR codes with zxing's QRCodeReader, either from a live luminance source supplied by
 * CaptureActivity or from an image file, and defines the extra keys and type values of the
 * scanner's result Intent. decode returns null when no code is found, and analyzeBitmap reports
 * its outcome through AnalyzeCallback on the calling thread.
 */
package com.elretia.driver.zxing.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class CodeUtils {

    public static final String RESULT_TYPE = "result_type";
    public static final String RESULT_STRING = "result_string";
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 2;

    // 解析图片时的最大边长, 大图先缩小
    private static final int MAX_SIZE = 1024;

    /**
     * 解析图片文件中的二维码
     */
    public static void analyzeBitmap(String path, AnalyzeCallback analyzeCallback) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the image bounds, without allocating pixels, so the sample
        // size can be chosen before the real decode.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits MAX_SIZE; for example, a 4000x3000
        // image goes 4000, 2000, 1000 and stops with inSampleSize 4.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap mBitmap = BitmapFactory.decodeFile(path, options);
        // A missing or unreadable file leaves outWidth at -1, so the loop stops at once and this
        // null check reports the failure.
        if (mBitmap == null) {
            analyzeCallback.onAnalyzeFailed();
            return;
        }

        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        int[] pixels = new int[width * height];
        mBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        String result = decode(new RGBLuminanceSource(width, height, pixels));
        if (result != null) {
            analyzeCallback.onAnalyzeSuccess(mBitmap, result);
        } else {
            analyzeCallback.onAnalyzeFailed();
        }
    }

    /**
     * 用zxing解析二维码, 没有二维码返回null
     */
    static String decode(LuminanceSource source) {
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /**
     * 解析二维码结果
     */
    public interface AnalyzeCallback {

        void onAnalyzeSuccess(Bitmap mBitmap, String result);

        void onAnalyzeFailed();
    }
}
