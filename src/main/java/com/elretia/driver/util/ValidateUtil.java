/*
 * Input checks done before a form is sent; every method except isEmpty calls a method on its
 * argument, so those need a non-null string.
 */
package com.elretia.driver.util;

/**
 * 输入校验
 */
public class ValidateUtil {

    // null 或 ""
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    // 手机号码为11位数字
    public static boolean isMobile(String mobile) {
        return mobile.matches("\\d{11}");
    }

    // 短信验证码为6位
    public static boolean valVCodeLen(String vcode) {
        return vcode.length() == 6;
    }

    // 密码长度为6-16位
    public static boolean valPwdLen(String pwd) {
        return pwd.length() >= 6 && pwd.length() <= 16;
    }

    // 数字, 最多一个小数点 (运费金额, 物流单号)
    public static boolean isNumber(String str) {
        // Example: '12' and '12.5' pass; '12.', '.5', '-1' and '1.2.3' fail.
        return str.matches("\\d+(\\.\\d+)?");
    }
}
