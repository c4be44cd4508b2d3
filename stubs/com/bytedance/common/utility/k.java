// Stand-in for the vendor utility's minified string helper `k` (com.bytedance.common.utility, not served): StringUtils under the called names.
package com.bytedance.common.utility;

public class k {
    public static boolean a(CharSequence s) { return s == null || s.length() == 0; }

    public static String b(String s) { return StringUtils.encode(s); }
}
