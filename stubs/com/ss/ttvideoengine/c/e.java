// Stand-in for the vendor's video engine (com.ss.ttvideoengine, not served): a cache entry (minified c.e): a = file path, d = decryption key.
package com.ss.ttvideoengine.c;

public class e {
    public final String a;
    public final String d;

    public e(String path, String key) {
        a = path;
        d = key;
    }
}
