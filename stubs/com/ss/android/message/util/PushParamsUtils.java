// Stand-in for the push SDK's parameter helper (com.ss.android.message.util, not served): header pairs as "k=v" lines.
package com.ss.android.message.util;

import android.util.Pair;

import java.util.List;

public class PushParamsUtils {
    public static String formatParams(List<Pair<String, String>> params) {
        StringBuilder out = new StringBuilder();
        for (Pair<String, String> p : params) {
            if (out.length() > 0) out.append('\n');
            out.append(p.first).append('=').append(p.second);
        }
        return out.toString();
    }
}
