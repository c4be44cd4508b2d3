/*
 * Checks whether a host is allowed by matching it against a fixed built-in list, then against a
 * list read from the SDK's web view settings.
 */
package com.bytedance.react.jsbridge;

import android.text.TextUtils;

import com.bytedance.react.ReactNativeSdk;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class UrlHelper {
    private static final List<String> LOCAL_HOST_LIST = Arrays.asList(
            "alpha.example", "bravo.example", "charlie.example", "delta.example", "echo.example",
            "foxtrot.example", "golf.example", "hotel.example", "india.example");

    private static final List<String> LOCAL_SCHEME_LIST = Arrays.asList(
            "sslocal", "snssdk", "localsdk"
    );

    /**
     * Cached configured hosts; refetched whenever null or empty, so an empty configured list is
     * read again on every check.
     */
    private static List<String> mDynamicHostList;

    public static boolean isValidHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        return checkHost(host, LOCAL_HOST_LIST) || checkHost(host, getDynamicHostList());
    }


    private static List<String> getDynamicHostList() {
        if (mDynamicHostList == null || mDynamicHostList.isEmpty()) {
            mDynamicHostList = ReactNativeSdk.getConfig().getWebViewSettings().getSafeDomainHostList();
        }
        return mDynamicHostList;
    }

    /**
     * A host matches a listed one exactly or as a subdomain: with alpha.example listed,
     * m.alpha.example matches through the dot suffix, but xalpha.example does not.
     */
    private static boolean checkHost(String host, Collection<String> hostList) {
        if (TextUtils.isEmpty(host) || hostList == null || hostList.isEmpty()) {
            return false;
        }

        for (String safeHost : hostList) {
            if (TextUtils.equals(host, safeHost) || host.endsWith("." + safeHost)) {
                return true;
            }
        }
        return false;
    }
}
