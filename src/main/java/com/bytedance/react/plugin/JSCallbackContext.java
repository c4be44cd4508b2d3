/*
 * Delivers a plugin result back to the page by running a bridge callback in the WebView, tagged
 * with the callback id of the original call.
 */
package com.bytedance.react.plugin;

import android.webkit.WebView;

import com.bytedance.react.utils.LoadUrlUtils;
import com.bytedance.react.utils.RNLogger;

import org.json.JSONObject;

public class JSCallbackContext implements PluginCallbackContext {

    private static final String TAG = "JSCallbackContext";
    private WebView webView;
    private String callbackId;

    public JSCallbackContext(WebView webView, String callbackId) {
        this.webView = webView;
        this.callbackId = callbackId;
    }

    @Override
    public void sendPluginResult(PluginResult result) {
        if (webView == null || result == null)
            return;
        // Any failure while building the JSON or loading the script is swallowed, so the page
        // simply gets no callback.
        try {
            JSONObject json = new JSONObject();
            json.put("__msg_type", "callback");
            // A null callbackId makes put drop this key from the message.
            json.put("__callback_id", callbackId);
            json.put("__params", result.toJSONObject());
            if (null != webView) {
                String js = "javascript:ToutiaoJSBridge._handleMessageFromToutiao(" + json.toString() + ")";
                LoadUrlUtils.loadUrl(webView,js);
                if (RNLogger.debug()) {
                    RNLogger.v(TAG, "js_msg " + js);
                }
            }
        } catch (Exception e) {
        }
    }
}
