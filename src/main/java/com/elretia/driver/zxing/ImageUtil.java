/*
 * Turns an image Uri into something usable: either a Bitmap decoded through the ContentResolver,
 * or a filesystem path worked out from the Uri's scheme and provider. The path lookup tries a file
 * Uri first, then document Uris from the external storage and media providers, then a plain
 * content Uri through the MediaStore DATA column. It returns null when none of these applies.
 */
package com.elretia.driver.zxing;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

    /**
     * 读取Uri指向的图片(file:和content:都可以)
     */
    public static Bitmap uriToBitmap(Uri uri, Context context) throws IOException {
        // openInputStream throws FileNotFoundException, an IOException, before the try when the
        // Uri cannot be opened, so there is no stream to close in that case.
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            // decodeStream returns null for data it cannot decode instead of throwing, so callers
            // may receive a null Bitmap.
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * 根据Uri取得图片的绝对路径, 取不到返回null
     */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids have the form 'volume:path', and split[1] is the text after the first
            // colon; for example 'primary:DCIM/a.jpg' becomes the external storage dir plus
            // '/DCIM/a.jpg'.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // 媒体库的文档id形如 image:123
                return getDataColumn(context, ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(split[1])));
            }
            // Other document providers, and volumes other than primary, end here with null.
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            // Only the DATA column is requested; the finally block closes the cursor whether or
            // not a row is found.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws if the provider has no DATA column, so the method
                // then ends with an exception instead of returning null.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
