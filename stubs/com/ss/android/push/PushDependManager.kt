// Stand-in for the push SDK's host bridge (com.ss.android.push, not served): hands logging, errors, monitor
// events and the payload key to the app's push lifecycle listener (pushmanager.c), else to logcat.
package com.ss.android.push

import android.content.Context
import android.util.Log
import com.ss.android.pushmanager.c
import org.json.JSONObject

class PushDependManager private constructor() {
    /** The key of the FCM data field that carries the payload. */
    val gcmPayloadName: String
        get() = c.listener?.g() ?: "payload"

    fun loggerD(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun handleException(e: Throwable) {
        c.listener?.a(e) ?: Log.w("PushDependManager", e)
    }

    fun sendMonitor(context: Context, type: String, params: JSONObject) {
        c.listener?.a(context, type, params)
    }

    companion object {
        private val instance = PushDependManager()
        @JvmStatic fun inst(): PushDependManager = instance
    }
}
