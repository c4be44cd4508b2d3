// Stand-in for Facebook's SoLoader (served, but its init reads the APK's native library folder, which a
// JVM host has none of): init keeps the flags; loadLibrary loads through System.loadLibrary, so a library
// missing on the host fails with UnsatisfiedLinkError as it would on a device.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    private static volatile int sFlags;

    public static void init(Context context, int flags) {
        sFlags = flags;
    }

    public static void loadLibrary(String shortName) {
        System.loadLibrary(shortName);
    }
}
