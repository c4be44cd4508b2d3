// Stand-in for the vendor utility's minified string helper `k` (com.bytedance.common.utility, not served): StringUtils under the called names.
package com.bytedance.common.utility;

public class k {
    public static boolean a(String s) { return StringUtils.isEmpty(s); }

    public static String b(String s) { return StringUtils.encode(s); }
}
