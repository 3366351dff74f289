/*
 * Listener that a dialog calls when its confirm action fires.
 */
package com.elretia.driver.dialog;

public interface Callback {

    /**
     * 确定点击事件
     */
    void callback();
}
