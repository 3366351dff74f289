/*
 * Listener that receives the text a dialog's confirm action submits.
 */
package com.elretia.driver.dialog;

public interface CallbackInput {

    /**
     * 确定点击事件
     */
    void callback(String result);
}
