// Stand-in for the vendor's video engine (com.ss.ttvideoengine, not served): the media cache (minified g): entries are files named by key.
package com.ss.ttvideoengine;

import com.ss.ttvideoengine.c.e;
import java.io.File;

public class g {
    private static final g instance = new g();
    private static File dir;
    private long maxSize;

    public static void a(File cacheDir) {
        dir = cacheDir;
    }

    public static g a() {
        return instance;
    }

    public void a(long maxSize) {
        this.maxSize = maxSize;
    }

    /** starts the cache: makes its folder */
    public void b() {
        if (dir != null) dir.mkdirs();
    }

    public e b(String key) {
        if (dir == null) return null;
        File f = new File(dir, key);
        return f.isFile() ? new e(f.getPath(), null) : null;
    }

    public boolean a(String key) {
        return b(key) != null;
    }
}
