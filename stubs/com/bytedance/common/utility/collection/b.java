// Stand-in for the vendor utility's minified collection helper (com.bytedance.common.utility.collection.b, not served).
package com.bytedance.common.utility.collection;

import java.util.Collection;

public class b {
    /** Whether the collection is null or empty. */
    public static boolean a(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
