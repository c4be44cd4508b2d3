/*
 * Emptiness checks for org.json arrays and objects that treat a null reference the same as one of
 * zero length, so callers need no separate null test.
 */
package com.bytedance.frameworks.core.monitor.util;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtils {
    public static boolean isEmpty(JSONArray array) {
        return array == null || array.length() == 0;
    }

    public static boolean isNotEmpty(JSONArray array) {
        return array != null && array.length() > 0;
    }

    public static boolean isNotEmpty(JSONObject object) {
        return object != null && object.length() > 0;
    }
}
