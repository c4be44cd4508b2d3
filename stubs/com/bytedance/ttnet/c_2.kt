// Stand-in for TTNet's host dependency interface (com.bytedance.ttnet, not served; minified c_2): what the
// network stack asks the app for: context, events, GET of a url, error status, shared settings, hosts.
package com.bytedance.ttnet

import android.content.Context
import android.location.Address
import org.json.JSONObject

interface c_2 {
    fun a(): Context
    fun a(context: Context, eventName: String, labelName: String, extraJson: JSONObject)
    fun a(context: Context, extJson: JSONObject)
    fun a(i: Int, url: String): String
    fun a(throwable: Throwable, remote_ip: Array<String>): Int
    fun a(context: Context, key: String, defaultValue: Int): Int
    fun a(context: Context, key: String, defaultValue: String): String
    fun a(context: Context, map: Map<String, *>?)
    fun a(logType: String, json: JSONObject)
    fun b(): Boolean
    fun c(): Array<String>
    fun d(): String
    fun e(): String
    fun f(): String
    fun g(): Map<String, String>?
    fun a(context: Context): Address?
    fun h(): String?
}
