/*
 * Reports whether a file exists at a path, giving false for empty paths.
 */
package com.bytedance.react.utils;

import java.io.File;

public class FileUtils {

    public static boolean exists(String path) {
        if (!Tools.isEmpty(path)) {
            return new File(path).exists();
        }
        return false;
    }

}
