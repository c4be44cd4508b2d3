/*
 * Carries out bridge calls from the page once they have passed the permission check. processJsMsg
 * matches func against the built-in names and calls the inherited helper for each, replying
 * through a JSCallbackContext where the call expects an answer; any other name goes to methods
 * registered with BridgeHelper and is invoked by reflection. onResume records the context weakly
 * and hands it to every registered BridgePlugin.
 */
package com.bytedance.react.plugin;

import android.content.Context;
import android.webkit.WebView;

import com.bytedance.react.api.LoginHandler;
import com.bytedance.react.api.ShareCallback;
import com.bytedance.react.plugin.model.Subscription;
import com.bytedance.react.plugin.utils.BridgeHelper;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class JSPluginProcessor extends PluginProcessor {

    private WebView webView;

    public JSPluginProcessor(WebView webView) {
        this.webView = webView;
    }

    /**
     * Stores the context weakly and passes it to each BridgePlugin; until this runs, a plugin's
     * getContext returns null.
     */
    @Override
    public void onResume(Context context) {
        weakReference = new WeakReference<>(context);
        List<BridgePlugin> plugins = BridgeHelper.getJSPlugins();
        if (plugins.size() == 0)
            return;
        for (BridgePlugin plugin : plugins) {
            plugin.setContext(context);
        }
    }

    /**
     * callbackId is kept in a final local so the login and share callbacks can reply after this
     * method returns. Names not matched below fall through to subscriptions.
     */
    public void processJsMsg(final JSCommandQueue.JsMsg msg) {
        if (msg == null) {
            return;
        }
        String func = msg.func;
        JSONObject params = msg.params;
        final String callbackId = msg.callback_id;

        if ("close".equals(func)) {
            close();
        } else if ("open".equals(func)) {
            String url = params.optString("url", "");
            openScheme(url);
        } else if ("openWillCallBack".equals(func)){
            String url =  params.optString("url", "");
            boolean result = openScheme(url);
            PluginResult pluginResult = new PluginResult();
            if (result) {
                pluginResult.setResultCode(1);
            } else {
                pluginResult.setResultCode(0);
            }
            JSCallbackContext callbackContext = new JSCallbackContext(webView,msg.callback_id);
            callbackContext.sendPluginResult(pluginResult);
        } else if ("toast".equals(func)) {
            toast(params);
        } else if ("sharePanel".equals(func)) {
            sharePanel(params);
        } else if ("gallery".equals(func)) {
            showGallery(params);
        } else if ("log_v3".equals(func)) {
            logV3(params);
        } else if ("saveImage".equals(func)) {
            saveImage(params);
        } else if ("login".equals(func)) {
            // The reply waits for LoginHandler to call back, possibly long after this method
            // returns: code 1 on success, 0 on error. share below follows the same pattern.
            login(params, new LoginHandler.LoginCallback() {
                @Override
                public void onSuccess() {
                    PluginResult pluginResult = new PluginResult();
                    pluginResult.setResultCode(1);
                    JSCallbackContext callbackContext = new JSCallbackContext(webView,callbackId);
                    callbackContext.sendPluginResult(pluginResult);
                }

                @Override
                public void onError() {
                    PluginResult pluginResult = new PluginResult();
                    pluginResult.setResultCode(0);
                    JSCallbackContext callbackContext = new JSCallbackContext(webView,callbackId);
                    callbackContext.sendPluginResult(pluginResult);
                }
            });
        } else if ("share".equals(func)) {
            share(params, new ShareCallback() {
                @Override
                public void onSuccess() {
                    PluginResult pluginResult = new PluginResult();
                    pluginResult.setResultCode(1);
                    JSCallbackContext callbackContext = new JSCallbackContext(webView,callbackId);
                    callbackContext.sendPluginResult(pluginResult);
                }

                @Override
                public void onError() {
                    PluginResult pluginResult = new PluginResult();
                    pluginResult.setResultCode(0);
                    JSCallbackContext callbackContext = new JSCallbackContext(webView,callbackId);
                    callbackContext.sendPluginResult(pluginResult);
                }
            });
        } else {
            processOtherMethod(func, callbackId, params);
        }
    }

    /**
     * Invokes every subscription registered for func, choosing the arguments by its flags: params
     * plus a callback context, params only, or nothing. A subscription that needs a callback but
     * takes no params gets neither. An exception from one target is swallowed and the loop moves
     * on to the next; with no subscriptions the page gets no reply.
     */
    private void processOtherMethod(String func,String callbackId, JSONObject params) {
        // 查看注册未知方法
        List<Subscription> subscriptions = BridgeHelper.getJSSubscriptions(func);
        if (subscriptions == null) {
            return;
        }
        for (Subscription subscription : subscriptions) {
            try {
                if (subscription.hasParam() && subscription.isNeedCallback()) {
                    subscription.getTargetMethod().invoke(subscription.getSubscriber(), params, new JSCallbackContext(webView,callbackId));
                } else if (subscription.hasParam()) {
                    subscription.getTargetMethod().invoke(subscription.getSubscriber(), params);
                } else {
                    subscription.getTargetMethod().invoke(subscription.getSubscriber());
                }
            } catch (Exception e) {
            }
        }
    }

}
