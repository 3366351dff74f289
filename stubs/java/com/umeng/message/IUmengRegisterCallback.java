// Stand-in for the Umeng push service client (com.umeng.message), written for this app: the push cloud service cannot be had.
package com.umeng.message;

/**
 * 推送注册结果
 */
public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String s, String s1);
}
