/*
 * Receives the kind and the text chosen in the order search dialog.
 */
package com.elretia.driver;

public interface OrderSearchCallback {
    public void callback(String kind, String value);
}
