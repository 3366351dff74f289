/*
 * Result codes that worker threads put in Message.what for handlers.
 */
package com.elretia.driver;

public class Constants {

    public static final int SUCCESS = 1;
    public static final int FAIL = 2;

    public static final int NEEDVCODE = 3;

}
