/*
 * Encrypts and decrypts the request parameter string with DES in ECB mode using a fixed key, and
 * writes and reads the ciphertext as Base64 without line breaks. Each call builds a fresh Cipher,
 * so the class keeps no shared state between calls or threads.
 */
package com.elretia.driver.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 与服务器约定的参数加密: DES/ECB/PKCS5Padding, UTF-8 文本, Base64 (无换行)
 */
public class Des {
    private static final String KEY = "elretia8";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encrypt(String text) {
        try {
            byte[] bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(UTF8));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            // Encryption failures are rethrown unchecked, while decrypt returns an empty string
            // for null, empty or undecodable input.
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        try {
            byte[] bytes = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
            return new String(bytes, UTF8);
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // DESKeySpec takes the first eight bytes of the UTF-8 key bytes as the DES key.
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes(UTF8))));
        return cipher;
    }
}
