/*
 * Exposes one method, call, to JavaScript under the module name TTRNBridge. The params string is
 * parsed as JSON, tagged with a __runtime marker and posted to the main thread, where
 * RNPluginProcessor handles the named function with the JS callback. The handler is used only for
 * posting Runnables, so handleMsg has nothing to do.
 */
package com.bytedance.react.module;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.bytedance.react.plugin.RNPluginProcessor;
import com.bytedance.react.utils.RNLogger;
import com.bytedance.react.utils.WeakHandler;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import org.json.JSONException;
import org.json.JSONObject;

@ReactModule(name = "TTRNBridge")
public class RNBridgeModule extends ReactContextBaseJavaModule implements WeakHandler.IHandler {

    private Handler mHandler = new WeakHandler(Looper.getMainLooper(), this);

    public RNBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        RNLogger.d("new RNBridgeModule");
    }

    @ReactMethod
    public void call(final String func, final String params, final Callback callback) {
        RNLogger.e("call:func:" + func + " params:" + params + " callback:" + callback);
        // An empty function name or a params string that is not valid JSON is dropped without
        // calling the callback.
        if (TextUtils.isEmpty(func)) {
            return;
        }
        try {
            call(func, new JSONObject(params), callback);
        } catch (JSONException e) {
            //传递的参数不是json
        }
    }

    private void call(final String func, final JSONObject jsonObjectParams, final Callback callback) throws JSONException {
        jsonObjectParams.put("__runtime", "react_native");

        // Methods marked @ReactMethod run off the main thread, so the plugin call is posted to the
        // main looper.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                RNPluginProcessor.getInstance().process(func, jsonObjectParams, callback);
            }
        });
    }

    @Override
    public String getName() {
        return "TTRNBridge";
    }

    @Override
    public void handleMsg(Message msg) {

    }
}
