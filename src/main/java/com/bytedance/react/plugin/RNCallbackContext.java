/*
 * Adapts a React Native Callback to PluginCallbackContext by invoking it with the result
 * serialized as a JSON string, ignoring a null callback or result and swallowing invoke failures.
 */
package com.bytedance.react.plugin;

import com.facebook.react.bridge.Callback;

public class RNCallbackContext implements PluginCallbackContext {
    private Callback callback;

    public RNCallbackContext(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void sendPluginResult(PluginResult result) {
        if (this.callback == null || result == null) {
            return;
        }
        try {
            callback.invoke(result.toJSONObject().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
