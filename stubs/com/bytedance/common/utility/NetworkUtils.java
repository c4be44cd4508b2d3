// Stand-in for the vendor utility's NetworkUtils (com.bytedance.common.utility, not served): the kind of the active network, whether one is up.
package com.bytedance.common.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class NetworkUtils {
    public enum NetworkType {
        NONE(0), MOBILE(1), WIFI(2);

        public final int value;

        NetworkType(int value) {
            this.value = value;
        }
    }

    /** The active network's kind; NONE when there is none or it is not connected. */
    public static NetworkType f(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return NetworkType.NONE;
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.WIFI : NetworkType.MOBILE;
    }

    /** Whether a network is connected. */
    public static boolean c(Context context) {
        return f(context) != NetworkType.NONE;
    }

    /** The pairs as a url query, "k=v&k2=v2", each part encoded in the charset. */
    public static String a(List<Pair<String, String>> params, String charset) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Pair<String, String> p : params) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(p.first, charset)).append('=')
                        .append(p.second == null ? "" : URLEncoder.encode(p.second, charset));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(charset, e);
        }
        return sb.toString();
    }
}
