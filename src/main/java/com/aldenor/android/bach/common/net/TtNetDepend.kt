/*
 * Answers the network layer's c_2 callbacks for this app. It supplies the application context,
 * delegates status extraction to v.a, reads and writes settings through
 * MultiProcessSharedProvider, and returns fixed host names and flags. The event and config-update
 * callbacks only log, a(logType, json) does nothing, and the location and h() callbacks return
 * null.
 */
package com.aldenor.android.bach.common.net

import android.content.Context
import android.location.Address
import com.aldenor.android.common.AppContextHolder
import com.bytedance.common.utility.f
import com.bytedance.common.utility.h
import com.bytedance.ttnet.c_2
import com.ss.android.common.applog.v
import org.json.JSONObject

internal object TtNetDepend : c_2 {


    override fun a(): Context {
        return AppContextHolder.getApp()
    }

    override fun a(context: Context, eventName: String, labelName: String, extraJson: JSONObject) {
        f.c("TTNetDepend", "mobOnEvent: $eventName | $labelName | $extraJson")
    }

    override fun a(context: Context, extJson: JSONObject) {
        f.c("TTNetDepend", "onAppConfigUpdated: $extJson")
    }

    /**
     * The Int argument is ignored, and the url is passed to h.a().a as is.
     */
    override fun a(i: Int, url: String): String {
        return h.a().a(url)
    }

    override fun a(throwable: Throwable, remote_ip: Array<String>): Int {
        return v.a(throwable, remote_ip)
    }

    override fun a(context: Context, key: String, defaultValue: Int): Int {
        return MultiProcessSharedProvider.Editor.shared(context).getInt(key, defaultValue)
    }

    override fun a(context: Context, key: String, defaultValue: String): String {
        return MultiProcessSharedProvider.Editor.shared(context).getString(key, defaultValue)
    }

    /**
     * Only Int, Long, Float, Boolean and String values are stored; other types, including null
     * values, are skipped. save runs only for a non-null map, and any thrown error is swallowed.
     */
    override fun a(context: Context, map: Map<String, *>?) {
        try {
            val editor = MultiProcessSharedProvider.Editor.edit(context)
            if (map != null) {
                val entries = map.entries

                for (item in entries) {
                    val key = item.key
                    val value = item.value
                    if (value is Int) {
                        editor.put(key, value)
                    } else if (value is Long) {
                        editor.put(key, value)
                    } else if (value is Float) {
                        editor.put(key, value)
                    } else if (value is Boolean) {
                        editor.put(key, value)
                    } else if (value is String) {
                        editor.put(key, value)
                    }
                }

                editor.save()
            }
        } catch (ex: Throwable) {

        }

    }

    override fun a(logType: String, json: JSONObject) {
    }

    /**
     * Always true; addCronetInfo reports this value as cronet_plugin_install.
     */
    override fun b(): Boolean {
        return true
    }

    override fun c(): Array<String> {
        return arrayOf("dm.news-host.example", "dm.corp-host.example", "dm.static-host.example")
    }

    override fun d(): String {
        return "api-host.example"
    }

    override fun e(): String {
        return "ib"
    }

    override fun f(): String {
        return ".static-host.example"
    }

    /**
     * Returns a new empty map on every call.
     */
    override fun g(): Map<String, String>? {
        return HashMap()
    }

    override fun a(context: Context): Address? {
        return null
    }

    override fun h(): String? {
        return null
    }
}
