// Stand-in for the vendor video engine's native key helper (com.ss.ttvideoengine, not served): the key is
// used as given.
package com.ss.ttvideoengine;

public class JniUtils {
    public static String getEncryptionKey(String key) {
        return key == null ? "" : key;
    }
}
