// Stand-in for the vendor's digest helper `b` (com.ss.android.common.util, not served): MD5 of a string as hex.
package com.ss.android.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class b {
    public static String a(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
