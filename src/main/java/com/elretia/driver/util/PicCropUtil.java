/*
 * Starts a gallery pick or a camera capture and then hands the chosen image to uCrop, reporting
 * the cropped file back through CropHandler. The activity result arrives later, so the
 * photo-or-gallery choice and the avatar flag are kept in static fields set when a flow starts and
 * read in onActivityResult. Because of this, only one flow can be in progress at a time. The
 * caller's onActivityResult must forward both the pick code and UCrop.REQUEST_CROP here: the first
 * result starts the crop, and the crop's result reaches the handler.
 */
package com.elretia.driver.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

/**
 * 选图 / 拍照, 再用 uCrop 裁剪
 */
public class PicCropUtil {

    // 选图、拍照的请求码
    private static final int REQUEST_PICK = 1;
    /**
     * Used only as the permission request code; this class does not read the permission result.
     */
    private static final int REQUEST_PERMISSION = 2;

    // 是否头像 (正方形裁剪)
    private static boolean isAvatar;
    // 拍照的文件, 选图时为 null
    private static File cameraFile;

    public interface CropHandler {
        void handleCropResult(Uri uri, int requestCode) throws IOException;

        void handleCropError(Intent data);
    }

    public static void cropFromGallery(Activity activity) {
        pickImage(activity, false);
    }

    public static void cropAvatarFromGallery(Activity activity) {
        pickImage(activity, true);
    }

    public static void cropFromCamera(Activity activity) {
        isAvatar = false;
        // A unique file in the app's cache dir. The camera writes the full photo here through the
        // FileProvider Uri, and onActivityResult reads it back through this field instead of the
        // returned Intent.
        cameraFile = new File(activity.getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        // The permission request does not block, so the camera starts at once whether or not it is
        // granted.
        askStorage(activity);
        // The authority must match a FileProvider declared in the manifest, and the cache dir must
        // be among its paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, "com.elretia.driver.fileprovider", cameraFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write to the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_PICK);
    }

    private static void pickImage(Activity activity, boolean avatar) {
        isAvatar = avatar;
        // Cleared so onActivityResult takes the Uri from the returned Intent instead of an earlier
        // photo file.
        cameraFile = null;
        askStorage(activity);
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, REQUEST_PICK);
    }

    // 裁剪结果要复制到下载目录, 需要存储权限
    private static void askStorage(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data,
                                        Activity activity, CropHandler handler) {
        // A cancelled pick or capture falls through both branches, so no handler method is called.
        if (requestCode == REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            // 选图或拍照完成, 开始裁剪
            Uri source = cameraFile != null ? Uri.fromFile(cameraFile) : data.getData();
            // Each crop writes a new timestamped file, so repeated crops never overwrite an
            // earlier output.
            File dest = new File(activity.getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
            UCrop crop = UCrop.of(source, Uri.fromFile(dest));
            // Avatar crops are locked to 1:1; for other crops no ratio is set here.
            if (isAvatar) {
                crop = crop.withAspectRatio(1, 1);
            }
            // uCrop returns to the same activity with UCrop.REQUEST_CROP, which the next branch
            // handles.
            crop.start(activity);
        } else if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The request code passed on is always UCrop.REQUEST_CROP; an IOException from
                    // the handler is reported as a crop error with the same data Intent.
                    handler.handleCropResult(UCrop.getOutput(data), requestCode);
                } catch (IOException e) {
                    handler.handleCropError(data);
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {
                // A crop the user cancels gives neither result code, so nothing is reported.
                handler.handleCropError(data);
            }
        }
    }
}
