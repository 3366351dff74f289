// Stand-in for the Umeng push service client (com.umeng.message), written for this app: the push cloud service cannot be had,
// so no message ever arrives; register() hands back a device token derived from the device itself.
package com.umeng.message;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;

/**
 * 推送客户端替身: 设备号 = SHA-1(ANDROID_ID + 包名) 的十六进制串, 同一设备同一应用始终相同
 */
public class PushAgent {

    private final Context context;

    private PushAgent(Context context) {
        this.context = context;
    }

    /**
     * 替身不带状态, 每次给一个新对象(测试里每次都是新的 Application)
     */
    public static PushAgent getInstance(Context context) {
        return new PushAgent(context);
    }

    public void register(IUmengRegisterCallback callback) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = Build.FINGERPRINT;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((androidId + context.getPackageName()).getBytes("UTF-8"));
            StringBuilder token = new StringBuilder();
            for (byte b : digest) {
                token.append(String.format("%02x", b & 0xff));
            }
            callback.onSuccess(token.toString());
        } catch (Exception e) {
            callback.onFailure(e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * 真实客户端用它统计应用启动; 替身没有服务可报
     */
    public void onAppStart() {
    }
}
