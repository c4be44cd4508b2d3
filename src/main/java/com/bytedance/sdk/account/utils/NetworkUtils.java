/*
 * Static facade whose execute methods forward to the host AccountNetwork, read from c.config on
 * each call, and let its exceptions pass straight through. getNetworkType returns whatever the
 * inherited f yields.
 */
package com.bytedance.sdk.account.utils;

import android.content.Context;

import com.ss.android.a.c;

import java.util.Map;

/** The account SDK's network access: the host's AccountNetwork, and the active network's kind. */
public class NetworkUtils extends com.bytedance.common.utility.NetworkUtils {
    public static NetworkType getNetworkType(Context context) {
        return f(context);
    }

    public static String executeGet(int maxLength, String url) throws Exception {
        return c.config.getNetwork().executeGet(maxLength, url);
    }

    public static String executePost(int maxLength, String url, Map<String, String> params) throws Exception {
        return c.config.getNetwork().executePost(maxLength, url, params);
    }
}
