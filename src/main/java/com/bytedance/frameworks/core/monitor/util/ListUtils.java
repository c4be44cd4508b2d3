/*
 * Emptiness check for a raw List where null and size zero both count as empty.
 */
package com.bytedance.frameworks.core.monitor.util;

import java.util.List;

public class ListUtils {
    public static boolean isEmpty(List list) {
        return list == null || list.size() == 0;
    }
}
