// Stand-in for the vendor's video engine (com.ss.ttvideoengine, not served): log switches (minified f.c).
package com.ss.ttvideoengine.f;

public class c {
    public static int logFlag;
    public static int logLevel;

    public static void a(int flag, int level) {
        logFlag = flag;
        logLevel = level;
    }
}
