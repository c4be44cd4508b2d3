/*
 * Answers a failed loginInfo request with result code 0, the already built query string, an empty
 * cookie object and isLogin false, so the JS caller always gets a reply.
 */
package com.aldenor.android.bach.react

import com.bytedance.react.plugin.PluginCallbackContext
import com.bytedance.react.plugin.PluginResult
import io.reactivex.functions.Consumer

internal class LoginErrorCallback(private val builder: StringBuilder, private val callback: PluginCallbackContext) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        val pluginResult = PluginResult()
        pluginResult.setResultCode(0)
        pluginResult.put("url", builder.toString())
        pluginResult.put("cookie", "{}")
        pluginResult.put("isLogin", false)
        callback.sendPluginResult(pluginResult)
    }
}
