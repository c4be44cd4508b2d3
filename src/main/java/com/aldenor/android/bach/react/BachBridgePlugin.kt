/*
 * Exposes native services to the React Native and JS bridge layers under string method names.
 * Storage calls read and merge a JSON string held by BachReactManager. Navigation, loading,
 * page-finished and read-state calls are turned into EventBus events, and info calls reply through
 * the PluginCallbackContext with result code 1. loginInfo is the only asynchronous method: it
 * builds a query string first, then replies from the AppModule subscription, or through
 * LoginErrorCallback with the same query string if that subscription fails.
 */
package com.aldenor.android.bach.react

import android.util.Pair
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.DataLogger
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.common.locale.LocaleHelper
import com.aldenor.android.common.module.AppModule
import com.aldenor.android.common.module.ModuleManager
import com.bytedance.common.utility.NetworkUtils
import com.bytedance.common.utility.f
import com.bytedance.react.plugin.BridgePlugin
import com.bytedance.react.plugin.PluginCallbackContext
import com.bytedance.react.plugin.PluginResult
import com.bytedance.react.plugin.annotation.JSBridgeMethod
import com.bytedance.react.plugin.annotation.RNBridgeMethod
import com.ss.android.common.applog.v
import io.reactivex.functions.Consumer
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

class BachBridgePlugin : BridgePlugin() {
    /**
     * Stays null until assigned; while it is null, anoteAnalytics drops every event.
     */
    internal var log: DataLogger? = null
    val TAG = "RNPlugin"

    @RNBridgeMethod("getStorage")
    @JSBridgeMethod("getStorage")
    fun getStorage(objects: JSONObject, callback: PluginCallbackContext) {
        val storage = BachReactManager.getLocalStorage()
        // Sends the stored string as-is under "value", without parsing it.
        callback.sendPluginResult(PluginResult().put("value", storage))
    }

    @RNBridgeMethod("setStorage")
    @JSBridgeMethod("setStorage")
    fun setStorage(objects: JSONObject, callback: PluginCallbackContext) {
        var currentStorage = BachReactManager.getLocalStorage()

        // Missing or unparsable storage falls back to an empty object, so one bad write does not
        // block later merges.
        var jsonStorage = try {
            JSONObject(currentStorage)
        } catch (e: Exception) {
            JSONObject()
        }
        // Merges only top-level keys: each incoming key replaces the stored value whole, and
        // stored keys not in the request are kept; e.g. stored {"a":1,"b":2} with {"b":3} becomes
        // {"a":1,"b":3}.
        for (key in objects.keys()) {
            jsonStorage.put(key, objects.get(key))
        }
        BachReactManager.setLocalStorage(jsonStorage.toString())
    }

    @JSBridgeMethod(value = "deviceInfo", privilege = "public")
    @RNBridgeMethod("deviceInfo")
    fun deviceInfo(objects: JSONObject, callback: PluginCallbackContext) {
        f.b(TAG, "deviceInfo")
        val pluginResult = PluginResult()
        // Replies with result code 1 and no fields.
        pluginResult.setResultCode(1)
        callback.sendPluginResult(pluginResult)
    }

    @JSBridgeMethod(value = "onJsFinish", privilege = "public")
    @RNBridgeMethod("onJsFinish")
    fun onJsFinish(objects: JSONObject, callback: PluginCallbackContext) { //这个方法通知 native rn页面加载完成了
        EventBus.post(JsFinishEvent())
    }

    @JSBridgeMethod(value = "jumpPages", privilege = "public")
    @RNBridgeMethod("jumpPages")
    fun jumpPages(objects: JSONObject, callback: PluginCallbackContext) {
        // optString gives an empty string when "openURL" is missing, and that empty value is still
        // posted.
        var openURL = objects.optString("openURL")
        EventBus.post(DeepLinkEvent2(openURL))
    }

    @JSBridgeMethod(value = "allReaded", privilege = "public")
    @RNBridgeMethod("allReaded")
    fun allReaded(objects: JSONObject, callback: PluginCallbackContext) {
        EventBus.post(ReactEmptyMarker())
    }

    @JSBridgeMethod(value = "loginInfo", privilege = "public")
    @RNBridgeMethod("loginInfo")
    fun loginInfo(objects: JSONObject, callback: PluginCallbackContext) {
        // The builder starts empty, so the check below appends "?" and the url reply has the form
        // "?key=value&...".
        val builder = StringBuilder()
        if (builder.indexOf('?') < 0) {
            builder.append("?")
        } else {
            builder.append("&")
        }
        val map = mutableMapOf<String, String>()
        v.a(map, false)
        // Set after v.a, so this replaces any "language" entry already in the map.
        map["language"] = LocaleHelper.getLanguageCode(AppContextHolder.getContext());
        val list = ArrayList<Pair<String, String>>()
        for ((key, value) in map) {
            list.add(Pair(key, value))
        }
        builder.append(NetworkUtils.a(list, "UTF-8"))

        // The reply is sent from this subscription, not when loginInfo returns; on error
        // LoginErrorCallback answers with the same query string and a logged-out state.
        ModuleManager.create(AppModule::class.java).subscribe(Consumer { appModule ->
            val language: String = Locale.getDefault().isO3Language;
            f.b(TAG, "language $language")
            f.b(TAG, "extra url: $builder")
            val cookies = appModule.getName()
            val pluginResult = PluginResult()
            val login = appModule.isReady()
            pluginResult.setResultCode(1)
            pluginResult.put("url", builder.toString())
            pluginResult.put("cookie", cookies)
            pluginResult.put("isLogin", login)
            callback.sendPluginResult(pluginResult)
        }, LoginErrorCallback(builder, callback))
    }

    @JSBridgeMethod(value = "anoteInfo", privilege = "public")
    @RNBridgeMethod("anoteInfo")
    fun appInfo(objects: JSONObject, callback: PluginCallbackContext) {
        val map = HashMap<String, String>()
        v.a(map, false)

        // Put after v.a so it overrides any existing "language" key; every map entry then becomes
        // a top-level field of the reply.
        map["language"] = LocaleHelper.getLanguageCode(AppContextHolder.getContext())
        val pluginResult = PluginResult()
        f.b(TAG, "appInfo url: $map")
        pluginResult.setResultCode(1)
        for ((key, value) in map) {
            pluginResult.put(key, value)
        }
        pluginResult.put("DisplayName", AppContextHolder.getContext().getString(R.string.app_name))
        callback.sendPluginResult(pluginResult)
    }

    @JSBridgeMethod(value = "loading", privilege = "public")
    @RNBridgeMethod("loading")
    fun loading(objects: JSONObject, callback: PluginCallbackContext) {
        val loadingState: Int = objects.optInt("loadingState", 0)
        // Only 1 turns loading on; 0, a missing key or any other number turns it off.
        EventBus.post(LoadingEvent(loadingState == 1))
    }

    // 供rn层打点
    @JSBridgeMethod(value = "anoteAnalytics", privilege = "public")
    @RNBridgeMethod("anoteAnalytics")
    fun anoteAnalytics(objects: JSONObject, callback: PluginCallbackContext) {
        log?.logData(objects)
    }

    @JSBridgeMethod(value = "showToast", privilege = "public")
    @RNBridgeMethod("showToast")
    fun showToast(objects: JSONObject, callback: PluginCallbackContext) {
        val content: String = objects.optString("content", "")
        // Missing or empty content shows no toast.
        if (content == "")
            return
        ToastUtil.showMessage(content)
    }

}
