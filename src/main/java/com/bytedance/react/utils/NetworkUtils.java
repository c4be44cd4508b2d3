/*
 * Reduces the active network to a short label for the bridge. Wifi and a few known cellular
 * subtypes get names, and everything else becomes "mobile" or "none".
 */
package com.bytedance.react.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    /** The network type as the bridge reports it: "wifi", "2g", "3g", "4g", "mobile" or "none". */
    public static String getNetworkAccessType(Context context) {
        if (context == null) {
            return "none";
        }
        // Any failure, such as a SecurityException from a missing network-state permission, reads
        // as "none".
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            // A network that exists but is not connected counts as none.
            if (info == null || !info.isConnected()) {
                return "none";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Only the listed subtypes get a generation. For example, LTE gives "4g", while
                // any other cellular subtype falls back to "mobile".
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return "2g";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return "3g";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "4g";
                    default:
                        return "mobile";
                }
            }
            // Connected types other than wifi and mobile, such as ethernet, also read as "mobile".
            return "mobile";
        } catch (Exception e) {
            return "none";
        }
    }
}
