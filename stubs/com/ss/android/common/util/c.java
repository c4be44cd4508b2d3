// Stand-in for the vendor's request status helper `c` (com.ss.android.common.util, not served): a(t, ip) the
// status of a request that ended with t (200 without one), as AppLog's v computes it.
package com.ss.android.common.util;

public class c {
    public static int a(Throwable throwable, String[] remoteIp) {
        return com.ss.android.common.applog.v.a(throwable, remoteIp);
    }
}
