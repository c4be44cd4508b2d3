// Stand-in for the vendor utility's StringUtils (com.bytedance.common.utility, not served): emptiness and parameter encoding.
package com.bytedance.common.utility;

import java.nio.charset.StandardCharsets;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Hex of the UTF-8 bytes, so a value travels as plain characters; null stays null. */
    public static String encode(String s) {
        if (s == null) return null;
        StringBuilder out = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
