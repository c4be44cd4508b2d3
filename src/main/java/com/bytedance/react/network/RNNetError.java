/*
 * Builds small JSON error bodies as strings, holding a single message field with either a fixed
 * text or one the caller gives.
 */
package com.bytedance.react.network;

import org.json.JSONException;
import org.json.JSONObject;

public class RNNetError {

    public static String getDefaultErrorMsg() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("message","error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * A null errorText makes JSONObject.put remove the key, so the result is then an empty object.
     */
    public static String getErrorMsg(String errorText) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("message",errorText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
