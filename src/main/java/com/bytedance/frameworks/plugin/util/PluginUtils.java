/*
 * Builds the absolute path of one version of a plugin APK inside the host's private "plugins"
 * directory. For example, package a.b at version 7 gives …/plugins/a.b/7/base.apk.
 */
package com.bytedance.frameworks.plugin.util;

import com.bytedance.frameworks.plugin.HostContext;

import java.io.File;

public class PluginUtils {
    /** Where a plugin's APK of a version is installed: plugins/&lt;package&gt;/&lt;version&gt;/base.apk in the host's files. */
    public static String getApkPath(String packageName, int versionCode) {
        // getDir creates the plugins directory if it is missing. The package and version folders
        // are only named here, not created.
        File dir = new File(HostContext.getContext().getDir("plugins", 0), packageName + File.separator + versionCode);
        return new File(dir, "base.apk").getAbsolutePath();
    }
}
