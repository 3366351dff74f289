/*
 * Checks whether the server offers a newer app version and, if the user agrees, downloads the APK
 * with the system DownloadManager. Both version numbers are read on a new background thread so the
 * caller's thread is not held. The result is posted to the main looper, because the dialog and
 * toasts must be shown from the UI thread. The download itself is left to the system: a
 * notification appears when the file is complete, and nothing here installs it.
 */
package com.elretia.driver.version;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.elretia.driver.Global;
import com.elretia.driver.PlateFormActivity;

/**
 * 版本更新
 */
public class UpdateAppUtil {

    public static void updateApp(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int serverVersion = PlateFormActivity.getAPPServerVersion();
                final int localVersion = PlateFormActivity.getAppLocalVersion(activity);

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a strictly larger server number offers an update; with server 12
                        // and local 12 the up-to-date toast is shown.
                        if (serverVersion > localVersion) {
                            // The dialog is built on the passed activity after the background
                            // wait, so that activity must still be showing when this runs.
                            new AlertDialog.Builder(activity)
                                    .setTitle("发现新版本")
                                    .setMessage("是否下载新版本?")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            downloadApk(activity);
                                        }
                                    })
                                    .setNegativeButton("取消", null)
                                    .show();
                        } else {
                            Toast.makeText(activity, "已是最新版本!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    // 交给系统下载管理器下载到公共下载目录
    private static void downloadApk(Activity activity) {
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(Global.hostUrl + Global.API_APP_DOWNLOAD));
        request.setTitle("司机板夫新版本");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saved as driver.apk in the public Downloads folder; older Android versions need storage
        // permission to write there.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "driver.apk");
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once, and the download goes on in the system service even if the
        // activity closes.
        manager.enqueue(request);
        Toast.makeText(activity, "开始下载新版本...", Toast.LENGTH_SHORT).show();
    }
}
