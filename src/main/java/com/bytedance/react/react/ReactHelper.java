/*
 * Reads per-service React settings from the app's shared preferences, keyed by a fixed prefix
 * followed by the service name.
 */
package com.bytedance.react.react;

import com.bytedance.react.utils.AppContext;

public class ReactHelper {
    public static final String REACT_EXCEPTION_VERSION = "react_exception_version";
    public static final String REACT_CONFIG_VERSION = "react_last_modified";
    public static final String REACT_CONFIG_KEY_VERSION = "react_config_key_version";
    public static final String REACT_CONFIG_KEY_ANIM = "react_config_key_anim";

    /**
     * For service "home" the key is "react_config_key_versionhome"; returns 0 when nothing is
     * stored.
     */
    public static int getVersion(String serviceName) {
        return AppContext.getInstance().getSharedPreferences().getInt(REACT_CONFIG_KEY_VERSION + serviceName, 0);
    }

    /**
     * Defaults to false when unset.
     */
    public static boolean getSupportAnim(String serviceName) {
        return AppContext.getInstance().getSharedPreferences().getBoolean(REACT_CONFIG_KEY_ANIM + serviceName, false);
    }

}
