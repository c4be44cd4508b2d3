/*
 * Decodes the page's Base64 message queue into JsMsg objects and posts each to a WeakHandler, so
 * every message is processed from the handler's queue instead of inside the parsing loop. Only
 * call messages are acted on: a page whose host UrlHelper.isValidHost accepts is privileged, while
 * any other page may call only public features. appInfo is answered here, refused calls get a
 * JSB_NO_PERMISSION reply, and the rest go to JSPluginProcessor.
 */
package com.bytedance.react.plugin;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import com.bytedance.react.ReactNativeSdk;
import com.bytedance.react.api.AppInfoGetter;
import com.bytedance.react.jsbridge.UrlHelper;
import com.bytedance.react.plugin.utils.BridgeHelper;
import com.bytedance.react.utils.NetworkUtils;
import com.bytedance.react.utils.RNLogger;
import com.bytedance.react.utils.WeakHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSCommandQueue implements WeakHandler.IHandler {

    /**
     * Message code for queued JsMsg objects; handleMsg drops messages with any other code.
     */
    private static final int JS_MSG = 11;
    private static final String KEY_PROTECTED = "protected";
    private static final String KEY_PUBLIC = "public";

    private WebView webView;
    protected Handler mHandler;
    /**
     * Set before mFeatureList is filled, so the supportList sent by appInfo is built at most once
     * per queue.
     */
    private boolean mFeatureListInited = false;
    private final JSONArray mFeatureList = new JSONArray();
    /**
     * Feature lists by key; getFeature fills each on first request, and later calls return that
     * same list object.
     */
    private HashMap<String,List<String>> mFeatureMap = new HashMap<>();

    private JSPluginProcessor processor;

    public JSCommandQueue(WebView webView) {
        this.webView = webView;
        mHandler = new WeakHandler(this);
        processor = new JSPluginProcessor(webView);
    }

    JSPluginProcessor getProcessor() {
        return processor;
    }

    /**
     * Expects Base64 text of a JSON array of message objects. Entries with an empty type or func
     * are skipped, but a missing __msg_type makes getString throw and stops the batch; messages
     * posted before that stay queued. Failures are only logged.
     */
    public void parseMsgQueue(String queue) {
        try {
            byte[] berfore = Base64.decode(queue, Base64.NO_WRAP);
            // Uses the platform default charset, which is UTF-8 on Android.
            String afterString = new String(berfore);
            RNLogger.d(afterString);
            JSONArray json = new JSONArray(afterString);
            int len = json.length();
            for (int i = 0; i < len; i++) {
                JSONObject msg = json.getJSONObject(i);
                JsMsg jsMsg = new JsMsg();
                jsMsg.type = msg.getString("__msg_type");
                // The null fallback keeps a missing callback id null rather than an empty string.
                jsMsg.callback_id = msg.optString("__callback_id", null);
                jsMsg.func = msg.optString("func");
                jsMsg.params = msg.optJSONObject("params");
                jsMsg.version = msg.optInt("JSSDK");
                if (!TextUtils.isEmpty(jsMsg.type) && !TextUtils.isEmpty(jsMsg.func)) {
                    Message message = mHandler.obtainMessage(JS_MSG);
                    message.obj = jsMsg;
                    mHandler.sendMessage(message);
                }
            }
        } catch (Exception e) {
            RNLogger.w("failed to parse jsbridge msg queue " + queue);

        }
    }

    @Override
    public void handleMsg(Message msg) {
        if (msg == null) {
            return;
        }
        if (msg.what == JS_MSG && msg.obj instanceof JsMsg) {
            try {
                processJsMsg((JsMsg) msg.obj);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Example: a page whose host isValidHost rejects calls toast, which is in the public list, so
     * it runs; the same page calling a name outside the public list gets JSB_NO_PERMISSION.
     */
    private void processJsMsg(JsMsg msg) throws Exception {
        if (!"call".equals(msg.type)) {
            return;
        }
        // 获取白名单
        String url = null;
        if (webView != null) {
            url = webView.getUrl();
        }
        boolean valid_url = false;
        boolean privilege_call = false;
        // A null URL makes Uri.parse throw; the catch leaves the call unprivileged.
        try {
            String host = Uri.parse(url).getHost();
            valid_url = UrlHelper.isValidHost(host);
        } catch (Exception e) {
        }
        privilege_call = valid_url;

        boolean hasPermissionInvoke = privilege_call || getFeature(KEY_PUBLIC).contains(msg.func);

        // appInfo
        if ("appInfo".equals(msg.func)) {
            if (!TextUtils.isEmpty(msg.callback_id)) {
                getAppInfo(msg.callback_id, privilege_call);
            }
            return;
        } else if (!hasPermissionInvoke) {
            // The refusal goes back through the call's own callback id with result code 0 and ret
            // JSB_NO_PERMISSION.
            PluginResult result = new PluginResult();
            PluginCallbackContext callbackContext = new JSCallbackContext(webView, msg.callback_id);
            result.setResultCode(0);
            result.put("ret", "JSB_NO_PERMISSION");
            callbackContext.sendPluginResult(result);
            return;
        }

        processor.processJsMsg(msg);
    }

    /**
     * supportList always holds both public and protected names, whatever the caller's privilege,
     * while device_id and user_id are added only for privileged callers and only when non-empty.
     * Extras are copied after the fixed fields, so an extra keyed appName replaces that field, but
     * device_id and user_id are written after the extras.
     */
    private void getAppInfo(String callback_id, boolean protectedAuth) {
        if (!mFeatureListInited) {
            mFeatureListInited = true;
            try {
                List<String> featureList = getFeature(KEY_PUBLIC);
                for (String feature: featureList) {
                    mFeatureList.put(feature);
                }
                featureList = getFeature(KEY_PROTECTED);
                for (String feature: featureList) {
                    mFeatureList.put(feature);
                }
            } catch (Exception e){
            }
        }
        // With no AppInfoGetter configured, the page gets no reply at all.
        AppInfoGetter appInfoGetter = ReactNativeSdk.getConfig().getAppInfoGetter();
        if (appInfoGetter == null)
            return;
        PluginResult result = new PluginResult();
        result.setResultCode(1);
        result.put("appName",appInfoGetter.getAppName());
        result.put("aid",appInfoGetter.getAppId());
        result.put("appVersion",appInfoGetter.getAppVersion());
        result.put("channel",appInfoGetter.getChannel());
        result.put("versionCode",appInfoGetter.getVersionCode());
        // Needs a non-null webView; otherwise the exception ends the call in handleMsg and no
        // reply is sent.
        result.put("netType", NetworkUtils.getNetworkAccessType(webView.getContext()));
        result.put("supportList",mFeatureList);
        HashMap<String,String> extInfo = appInfoGetter.getExtras();
        if (extInfo != null) {
            Set<String> keys = extInfo.keySet();
            for (String k: keys) {
                result.put(k,extInfo.get(k));
            }
        }
        boolean needDeviceId = false;
        boolean needUserId = false;
        if (protectedAuth) {
            needDeviceId = true;
        }
        if (protectedAuth) {
            needUserId = true;
        }
        String deviceId = appInfoGetter.getDeviceId();
        if (needDeviceId && !TextUtils.isEmpty(deviceId)) {
            result.put("device_id",deviceId);
        }
        String userId = appInfoGetter.getUserId();
        if (needUserId && !TextUtils.isEmpty(userId)) {
            result.put("user_id",userId);
        }
        JSCallbackContext callbackContext = new JSCallbackContext(webView,callback_id);
        callbackContext.sendPluginResult(result);
    }

    public static class JsMsg {
        public String type;
        public String callback_id;
        public String func;
        public JSONObject params;
        public int version;
    }

    /**
     * Never returns null: an unknown key gets a fresh empty list that is not cached.
     */
    @NonNull
    private List<String> getFeature(String key) {
        List<String> list = mFeatureMap.get(key);
        if (list != null) {
            return list;
        }
        list = new ArrayList<>();
        boolean shouldPutMap = false;
        if (KEY_PUBLIC.equals(key)) {
            shouldPutMap = true;
            addPublicFeature(list);
        } else if (KEY_PROTECTED.equals(key)) {
            shouldPutMap = true;
            addProtectedFeature(list);
        }
        if (shouldPutMap) {
            mFeatureMap.put(key, list);
        }
        return list;
    }

    /**
     * These names must match the func values JSPluginProcessor handles itself; BridgeHelper adds
     * further public names.
     */
    private void addPublicFeature(List<String> list) {
        list.add("close");
        list.add("open");
        list.add("openWillCallBack");
        list.add("request");
        list.add("share");
        list.add("sharePanel");
        list.add("saveImage");
        list.add("gallery");
        list.add("toast");
        list.add("login");
        list.add("log_v3");
        list.add("appInfo");
        list.addAll(BridgeHelper.getPublicFeature());
    }

    private void addProtectedFeature(List<String> list) {
        list.addAll(BridgeHelper.getProtectedFeature());
    }
}
