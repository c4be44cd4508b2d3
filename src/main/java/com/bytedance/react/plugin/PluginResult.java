/*
 * Builds the JSON payload returned to script for a plugin call: each setter writes into one
 * JSONObject and returns this for chaining, and the result code is kept both in a field and under
 * the code key.
 */
package com.bytedance.react.plugin;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

public class PluginResult {
    /**
     * Source-retained IntDef, so only lint checks that setResultCode receives CODE_FAILED or
     * CODE_SUCCESS.
     */
    @IntDef({CODE_FAILED, CODE_SUCCESS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CodeResult {}
    public static final int CODE_FAILED = 0;
    public static final int CODE_SUCCESS = 1;

    String KEY_CODE = "code";

    /**
     * Defaults to success, but the code key is absent from the JSON until setResultCode is called.
     */
    private int mResultCode = 1;

    private JSONObject jsonObject = new JSONObject();

    public PluginResult setResultCode(@CodeResult int resultCode) {
        this.mResultCode = resultCode;
        try {
            jsonObject.put(KEY_CODE, resultCode);
        } catch (Exception e) {
        }
        return this;
    }

    public PluginResult put(String key, boolean value) {
        try {
            jsonObject.put(key, value);
        } catch (Exception e) {
        }
        return this;
    }

    public PluginResult put(String key, long value) {
        try {
            jsonObject.put(key, value);
        } catch (Exception e) {
        }
        return this;
    }

    public PluginResult put(String key, Object value) {
        try {
            // putOpt skips the entry when the key or the value is null instead of storing it.
            jsonObject.putOpt(key, value);
        } catch (Exception e) {
        }
        return this;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public JSONObject toJSONObject() {
        return jsonObject;
    }


}
