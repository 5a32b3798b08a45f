// Stand-in for the payment SDK's hashing helper.
package com.weldatra.paysdk.http;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class KEY {

    private KEY() {
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text; "" for null.
     */
    public static String stringToMD5(String text) {
        if (text == null) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
