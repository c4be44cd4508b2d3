/*
 * Bridge helpers: whether React pages can show, tied to ReactNativeSdk.isInited, and flattening a
 * JSON object into a map of string values.
 */
package com.bytedance.react.utils;

import com.bytedance.react.ReactNativeSdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class RNUtils {

    /** React pages can show once the host has set the SDK up. */
    public static boolean isSupportRN() {
        return ReactNativeSdk.isInited();
    }

    /** A JSON object's entries as strings; null gives an empty map. */
    public static HashMap<String, String> convertJSONToHashMap(JSONObject json) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values become their toString form: nested objects and arrays turn into JSON text,
            // numbers into their digits, and JSONObject.NULL into "null".
            map.put(key, json.get(key).toString());
        }
        return map;
    }
}
