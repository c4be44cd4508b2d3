// Stand-in for the vendor's video engine (com.ss.ttvideoengine, not served): string helpers (minified f.b).
package com.ss.ttvideoengine.f;

import java.security.MessageDigest;

public class b {
    /** The Base64 text decoded, null when it isn't Base64 */
    public static String b(String s) {
        try {
            return new String(java.util.Base64.getDecoder().decode(s), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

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
