// Stand-in for the vendor's video engine (com.ss.ttvideoengine, not served): string helpers (minified f.b).
package com.ss.ttvideoengine.f;

import java.security.MessageDigest;

public class b {
    /** MD5 hex of a string */
    public static String c(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
