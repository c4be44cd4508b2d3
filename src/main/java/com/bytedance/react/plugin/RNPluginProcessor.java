/*
 * Process-wide singleton that dispatches named actions from the React Native bridge: built-in
 * names go to inherited helpers or local methods, and any other name goes to subscriptions
 * registered with BridgeHelper, called by reflection. Replies travel through the React Native
 * Callback, mostly as JSON strings, while openWillCallBack sends a bare boolean. onResume must run
 * before context-dependent actions work, since it stores the context and hands it to each
 * registered BridgePlugin; setRnBridgeCallback supplies bundle details and the load-finished
 * signal. Both references are weak, so a collected page turns those actions into no-ops.
 */
package com.bytedance.react.plugin;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bytedance.react.ReactNativeSdk;
import com.bytedance.react.api.AppInfoGetter;
import com.bytedance.react.api.LoginHandler;
import com.bytedance.react.api.MonitorHandler;
import com.bytedance.react.api.RNNetwork;
import com.bytedance.react.api.ResponseListener;
import com.bytedance.react.api.ShareCallback;
import com.bytedance.react.jsbridge.IRNBridgeCallback;
import com.bytedance.react.network.RNNetError;
import com.bytedance.react.plugin.model.Subscription;
import com.bytedance.react.plugin.utils.BridgeHelper;
import com.bytedance.react.utils.NetworkUtils;
import com.bytedance.react.utils.RNUtils;
import com.bytedance.react.utils.Tools;
import com.facebook.react.bridge.Callback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RNPluginProcessor extends PluginProcessor {
    /**
     * Created lazily on the first getInstance call, with the second null check done under a
     * class-level lock.
     */
    private static RNPluginProcessor processor;
    /**
     * Weak so this statically held processor does not keep a page's bridge callback alive.
     */
    private WeakReference<IRNBridgeCallback> rnBridgeCallback;

    public static RNPluginProcessor getInstance() {
        if (processor == null) {
            synchronized (RNPluginProcessor.class) {
                if (processor == null) {
                    processor = new RNPluginProcessor();
                    return processor;
                }
            }
        }

        return processor;
    }

    public void setRnBridgeCallback(IRNBridgeCallback mRNBridgeCallback) {
        this.rnBridgeCallback = new WeakReference<>(mRNBridgeCallback);
    }

    /**
     * Unknown actions fall through to processOtherMethod; a subscription registered under a
     * built-in name is never reached, because the built-in branch wins.
     */
    public void process(@NonNull String action, final JSONObject params, final Callback callback) {
        if ("close".equals(action)) {
            close();
        } else if ("open".equals(action)) {
            // The routing result is discarded here, unlike openWillCallBack below.
            openScheme(params.optString("url", ""));
        } else if ("openWillCallBack".equals(action)) {
            boolean result = openScheme(params.optString("url", ""));
            if (callback != null) {
                callback.invoke(result);
            }
        } else if ("toast".equals(action)) {
            toast(params);
        } else if ("monitor_duration".equals(action)) {
            // Both monitor actions reply with a PluginResult holding only code: 1 when a
            // MonitorHandler took the data, 0 when input was incomplete or no handler exists.
            boolean result = callMonitorDuration(params);
            if (callback == null) {
                return;
            }
            PluginResult pluginResult = new PluginResult();
            pluginResult.setResultCode(result ? PluginResult.CODE_SUCCESS : PluginResult.CODE_FAILED);
            callback.invoke(pluginResult.toJSONObject().toString());
        } else if ("monitor_common_log".equals(action)) {
            boolean result = callMonitorCommonLog(params);
            if (callback == null) {
                return;
            }
            PluginResult pluginResult = new PluginResult();
            pluginResult.setResultCode(result ? PluginResult.CODE_SUCCESS : PluginResult.CODE_FAILED);
            callback.invoke(pluginResult.toJSONObject().toString());

        } else if ("get_bundle_load_start_time".equals(action)) {
            loadStartTime(callback);
        } else if ("load_finish".equals(action)) {
            onLoadFinished();
        } else if ("sharePanel".equals(action)) {
            sharePanel(params);
        } else if ("gallery".equals(action)) {
            // The results of gallery, log_v3 and saveImage are dropped, so script gets no reply
            // even when it passed a callback.
            showGallery(params);
        } else if ("log_v3".equals(action)) {
            logV3(params);
        } else if ("saveImage".equals(action)) {
            saveImage(params);
        } else if ("bundleInfo".equals(action)) {
            getBundleInfo(callback);
        } else if ("appInfo".equals(action)) {
            getAppInfo(callback);
        } else if ("login".equals(action)) {
            // Login and share replies use PluginResult's shape, {"code":1} on success and
            // {"code":0} on error, but are built by hand.
            login(params, new LoginHandler.LoginCallback() {
                @Override
                public void onSuccess() {
                    if (callback == null) {
                        return;
                    }
                    JSONObject js = new JSONObject();

                    try {
                        js.put("code", 1);
                        callback.invoke(js.toString());
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onError() {
                    if(callback == null) {
                        return;
                    }
                    JSONObject js = new JSONObject();
                    try{
                        js.put("code", 0);
                        callback.invoke(js.toString());
                    }catch (Exception e){}
                }
            });
        } else if ("share".equals(action)) {
            share(params, new ShareCallback() {
                @Override
                public void onSuccess() {
                    if (callback == null) {
                        return;
                    }
                    JSONObject js = new JSONObject();

                    try {
                        js.put("code", 1);
                        callback.invoke(js.toString());
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onError() {
                    if(callback == null) {
                        return;
                    }
                    JSONObject js = new JSONObject();
                    try{
                        js.put("code", 0);
                        callback.invoke(js.toString());
                    }catch (Exception e){

                    }
                }
            });
        } else if ("request".equals(action)) {
            // Successful responses go to script verbatim; on error the code and message are
            // discarded and the default message from RNNetError is sent instead.
            sendRequest(params, new ResponseListener() {
                @Override
                public void onSuccess(String data) {
                    if (callback != null) {
                        callback.invoke(data);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if (callback != null) {
                        callback.invoke(RNNetError.getDefaultErrorMsg());
                    }
                }
            });
        } else {
            processOtherMethod(action, params, callback);
        }
    }


    private void onLoadFinished() {
        if (rnBridgeCallback == null || rnBridgeCallback.get() == null) {
            return;
        }
        rnBridgeCallback.get().onLoadFinished();
    }

    private void loadStartTime(Callback responseCallback) {
        // Stays 0 when no bridge callback is set or it was collected, so script receives
        // load_start_time 0 rather than no reply.
        long time = 0L;
        if (rnBridgeCallback != null && rnBridgeCallback.get() != null) {
            time = rnBridgeCallback.get().getBundleStartTime();
        }
        if (responseCallback == null) {
            return;
        }
        try {
            JSONObject js = new JSONObject();
            js.put("load_start_time", time);
            responseCallback.invoke(js.toString());
        } catch (Exception e) {
        }

    }

    private void getBundleInfo(Callback responseCallback) {
        // Unlike loadStartTime, no reply is sent at all when the bridge callback is missing.
        if (rnBridgeCallback == null || responseCallback == null) {
            return;
        }
        if (rnBridgeCallback.get() == null) {
            return;
        }
        try {
            JSONObject js = new JSONObject();
            js.put("bundleName", rnBridgeCallback.get().getBundleName());
            js.put("moduleName", rnBridgeCallback.get().getModuleName());
            js.put("bundleSize", rnBridgeCallback.get().getBundleSize());
            // bundleInitTime is the same value that get_bundle_load_start_time reports.
            js.put("bundleInitTime", rnBridgeCallback.get().getBundleStartTime());
            responseCallback.invoke(js.toString());
        } catch (Exception e) {
        }
    }


    /**
     * 监控数据上报，如耗时监控数据
     */
    private boolean callMonitorDuration(JSONObject params) {
        // service_name and a duration object are required; log_extra is optional and may be passed
        // on as null.
        String service_name = params.optString("service_name");
        JSONObject duration = params.optJSONObject("duration");
        JSONObject log_extra = params.optJSONObject("log_extra");

        if (Tools.isEmpty(service_name) || duration == null) {
            return false;
        }
        MonitorHandler monitorHandler = ReactNativeSdk.getConfig().getMonitorHandler();
        if (monitorHandler != null) {
            monitorHandler.monitorDuration(service_name, duration, log_extra);
            return true;
        }
        return false;
    }

    /**
     * 监控数据上报
     */
    private boolean callMonitorCommonLog(JSONObject params) {
        String type = params.optString("log_type");
        JSONObject log_extra = params.optJSONObject("log_extra");

        // Both log_type and a log_extra object are required here, unlike callMonitorDuration,
        // where log_extra is optional.
        if (Tools.isEmpty(type) || log_extra == null) {
            return false;
        }
        MonitorHandler monitorHandler = ReactNativeSdk.getConfig().getMonitorHandler();
        if (monitorHandler != null) {
            monitorHandler.monitorCommonLog(type, log_extra);
            return true;
        }
        return false;
    }

    /**
     * 处理发送的Request
     */
    private void sendRequest(JSONObject params, ResponseListener callback) {
        // Null params, an empty url or a missing RNNetwork return without calling the listener, so
        // script gets no reply in those cases.
        if (params == null) {
            return;
        }
        String url = params.optString("url");
        String type = params.optString("type");


        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Enabled only when the key is present with integer value 1; e.g. 0, an absent key or a
        // non-numeric value leave it false.
        boolean needCommonParams = params.has("needCommonParams")
                && params.optInt("needCommonParams", 0) == 1;
        JSONObject reqParams = params.optJSONObject("params");
        HashMap<String, String> paramMap = null;
        try {
            // If conversion fails, the request still goes out with an empty parameter map rather
            // than being dropped.
            paramMap = RNUtils.convertJSONToHashMap(reqParams);
        } catch (JSONException e) {
            e.printStackTrace();
            paramMap = new HashMap<>();
        }

        RNNetwork network = ReactNativeSdk.getConfig().getNetwork();
        // Only the exact string POST selects POST; e.g. post, PUT or an empty type all send GET.
        String method = "POST".equals(type) ? "POST" : "GET";
        if (network != null) {
            network.execute(method, url, needCommonParams, paramMap, callback);
        }
    }

    /**
     * get app info
     */
    private void getAppInfo(Callback cb) {
        // No reply is sent without a callback, without an AppInfoGetter, or when any getter call
        // throws, since the catch below skips invoke.
        if (cb == null) {
            return;
        }
        AppInfoGetter getter = ReactNativeSdk.getConfig().getAppInfoGetter();
        if (getter == null) {
            return;
        }
        JSONObject js = new JSONObject();
        try {
            js.put("appName", getter.getAppName());
            js.put("aid", getter.getAppId());
            js.put("appVersion", getter.getAppVersion());
            js.put("channel", getter.getChannel());
            js.put("versionCode", getter.getVersionCode());
            js.put("netType", NetworkUtils.getNetworkAccessType(ReactNativeSdk.getApplication()));
            String did = getter.getDeviceId();
            // device_id and user_id are left out when empty rather than sent as empty strings.
            if (!Tools.isEmpty(did)) {
                js.put("device_id", did);
            }
            String uid = getter.getUserId();
            if (!Tools.isEmpty(uid)) {
                js.put("user_id", uid);
            }
            // Extras are written last, so an extra whose key matches a fixed field such as appName
            // replaces that value.
            HashMap<String, String> extras = getter.getExtras();
            if (extras != null) {
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    js.put(key, extras.get(key));
                }
            }
            cb.invoke(js.toString());
        } catch (Exception e) {
        }


    }

    @Override
    public void onResume(Context context) {
        // Runs on each resume so the latest page becomes the context for close, open, toast and
        // the others, and every registered BridgePlugin is re-pointed at it.
        weakReference = new WeakReference<>(context);
        List<BridgePlugin> rnjsPlugins = BridgeHelper.getRNJSPlugins();
        if (rnjsPlugins.size() == 0) {
            return;
        }
        for (BridgePlugin rnjsPlugin : rnjsPlugins) {
            rnjsPlugin.setContext(context);
        }
    }

    /**
     * Looks up subscribers by action name and calls each target method reflectively, choosing the
     * argument list from the subscription's flags: params plus an RNCallbackContext, params only,
     * or no arguments.
     */
    private void processOtherMethod(String action, JSONObject params, Callback callback) {
        List<Subscription> subscriptions = BridgeHelper.getRNSubscriptions(action);
        // With no subscribers the call is ignored and no reply is sent.
        if (subscriptions == null) {
            return;
        }
        for (Subscription subscription : subscriptions) {
            // Each invocation has its own try, so a failing subscriber is skipped without notice
            // and the rest still run.
            try {
                if (subscription.hasParam() && subscription.isNeedCallback()) {
                    subscription.getTargetMethod()
                            .invoke(subscription.getSubscriber(), params, new RNCallbackContext(callback));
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
