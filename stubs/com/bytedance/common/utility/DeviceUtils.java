// Stand-in for the vendor's device helper (com.bytedance.common.utility, not served): whether the phone maker's own
// push service is there; this host has none.
package com.bytedance.common.utility;

public class DeviceUtils {
    public static boolean isSupported() {
        return false;
    }
}
