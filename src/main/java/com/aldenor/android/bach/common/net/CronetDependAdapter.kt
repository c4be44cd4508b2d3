/*
 * Supplies app identity strings to the Cronet layer through the base class overrides and passes
 * Cronet's monitor logs on to e.a. loadCronetDepend must run to register one adapter instance with
 * both org.chromium.d.a() and org.chromium.c.a(). The A/B getters all return empty strings, and
 * getManifestVersionCode returns the same value as getVersionCode.
 */
package com.aldenor.android.bach.common.net

import com.aldenor.android.account.AccountManager
import com.aldenor.android.common.AppContextHolder
import com.bytedance.common.utility.f
import com.bytedance.framwork.core.monitor.e
import com.ss.android.common.applog.x
import org.json.JSONObject

/**
 * 为cronet提供接口，获取相关信息，如appname等
 */
class CronetDependAdapter : com.bytedance.ttnet.a.a() {

    override fun sendAppMonitorEvent(logContent: String?, logType: String?) {
        try {
            if (f.b()) {
                f.b(TAG, "Get monitor json = $logContent logType = $logType")
            }
            // logContent is parsed as a JSON object. Null or malformed content throws, and the
            // catch only prints the stack trace, so that event is dropped.
            e.a(logType, JSONObject(logContent))
        } catch (ex: Throwable) {
            (ex as java.lang.Throwable).printStackTrace()
        }
    }

    override fun loggerDebug(): Boolean {
        return f.b()
    }

    override fun getIId(): String {
        return x.e()
    }

    override fun getDeviceId(): String {
        return x.c()
    }

    override fun getUserId(): String {
        return AccountManager.getSessionKey()
    }

    override fun getAppId(): String {
        return 1301.toString()
    }

    override fun getAppName(): String {
        return AppContextHolder.getPackageName()
    }

    override fun getChannel(): String {
        return AppContextHolder.getChannel()
    }

    override fun getVersionCode(): String {
        return AppContextHolder.getVersionCode().toString()
    }

    override fun getVersionName(): String {
        return AppContextHolder.getVersionName()
    }

    override fun getUpdateVersionCode(): String {
        return AppContextHolder.getUpdateVersionCode().toString()
    }

    override fun getManifestVersionCode(): String {
        return AppContextHolder.getVersionCode().toString()
    }

    override fun getUUID(): String {
        return x.d()
    }

    override fun getOpenUdid(): String {
        // After x.a(params) only the openudid entry is read, and a missing entry yields an empty
        // string.
        val params = HashMap<String, String>()
        x.a(params)
        val tmp = params["openudid"]
        return tmp ?: ""
    }

    override fun getAbClient(): String {
        return ""
    }

    override fun getAbFeature(): String {
        return ""
    }

    override fun getAbFlag(): String {
        return ""
    }

    override fun getAbVersion(): String {
        return ""
    }

    companion object {

        private const val TAG = "CronetDependAdapter"

        fun loadCronetDepend() {
            val adapter = CronetDependAdapter()
            try {
                org.chromium.d.a().setAdapter(adapter)
                org.chromium.c.a().a(adapter)
            } catch (ex: Throwable) {
                f.d(TAG, "load CronetDependManager exception: $ex")
                // Rethrowing lets the caller see a registration failure; if the first registration
                // succeeded and the second failed, the first stays in place.
                throw ex
            }

        }

    }

}
