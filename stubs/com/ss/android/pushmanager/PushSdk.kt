// Stand-in for the vendor's push SDK entry points (com.ss.android.pushmanager, not served): the app context interface, the lifecycle listener and the SDK switches; no push channel, no network.
package com.ss.android.pushmanager

import android.content.Context

/** What the push SDK reads about the app. */
interface IMessageContext {
    fun getContext(): Context
    fun getAppName(): String
    fun getAid(): Int
    fun getTweakedChannel(): String?
    fun getVersion(): String
    fun getVersionCode(): Int
}

/** The app's push lifecycle callbacks: g() the payload key, a(e) errors, a(ctx, type, params) monitor events. */
interface b {
    fun g(): String
    fun a(e: Throwable)
    fun a(context: Context, type: String, params: org.json.JSONObject)
}

object c {
    var listener: b? = null
        private set

    @JvmStatic fun a(listener: b) { this.listener = listener }
}

/** The push SDK's settings. */
class d private constructor() {
    var allowNetwork = false
        private set

    fun a(allow: Boolean) { allowNetwork = allow }

    companion object {
        private val instance = d()
        @JvmStatic fun a(): d = instance
    }
}
