// Stand-in for the vendor utility's network client (com.bytedance.common.utility, not served; minified h):
// a()/a(client) the app's client; its GET, form POST and data POST; a(url) a plain GET. Options a: whether
// to add the common parameters.
package com.bytedance.common.utility;

import android.util.Pair;

import java.util.List;
import java.util.Map;

public abstract class h {
    private static volatile h client;

    public static class a {
        public boolean a;

        public a(boolean addCommonParams) {
            a = addCommonParams;
        }
    }

    public static h a() {
        return client;
    }

    public static void a(h c) {
        client = c;
    }

    public abstract String a(String url, Map<String, String> headers, a options) throws Exception;

    public abstract String a(String url, List<Pair<String, String>> params, Map<String, String> headers, a options) throws Exception;

    public abstract String a(String url, byte[] data, Map<String, String> headers, a options) throws Exception;

    public String a(String url) throws Exception {
        return a(url, (Map<String, String>) null, null);
    }
}
