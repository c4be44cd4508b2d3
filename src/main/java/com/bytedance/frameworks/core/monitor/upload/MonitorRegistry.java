/*
 * Keeps two process-wide lookup tables: HTTP senders by key, and upload gates by key joined with a
 * monitor name. trySend routes a body to the matching gate unless that gate reports it is
 * crash-blocked. Both tables are static ConcurrentHashMaps, so registration and lookup may happen
 * from any thread.
 */
package com.bytedance.frameworks.core.monitor.upload;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

public class MonitorRegistry {

    private static ConcurrentHashMap<String, UploadGate> monitors = new ConcurrentHashMap();
    private static ConcurrentHashMap<String, HttpSender> senders = new ConcurrentHashMap<String, HttpSender>();

    public static void registerDefault(HttpSender sender){
        register("default",sender);
    }

    public static void register(String key,HttpSender sender){
        senders.put(key,sender);
    }

    public static HttpSender get(String key){
        return senders.get(key);
    }


    /**
     * Empty key, empty name or null gate is ignored without error, so nothing is stored.
     */
    public static void putMonitor(String key, String monitorName, UploadGate gate) {
        if (TextUtils.isEmpty(key)
                || TextUtils.isEmpty(monitorName)
                || gate == null) {
            return;
        }

        // The entry key is plain concatenation, e.g. "default" + "monitor" gives "defaultmonitor",
        // and trySend rebuilds it the same way.
        monitors.put(key + monitorName, gate);
    }

    public static void registerMonitor(String monitorName, UploadGate gate) {
        putMonitor("default",monitorName,gate);
    }

    /**
     * Returns false for empty arguments, an unregistered pair or a crash-blocked gate; otherwise
     * returns the gate's own send result.
     */
    public static boolean trySend(String key,String monitorName, String body) {
        if (TextUtils.isEmpty(key)
                || TextUtils.isEmpty(monitorName)
                || TextUtils.isEmpty(body)) {
            return false;
        }

        UploadGate gate = monitors.get(key + monitorName);
        if (gate == null) {
            return false;
        }
        // While the gate is in its longest wait, bodies are dropped here instead of being queued.
        if (gate.isCrashBlocked()) {
            return false;
        }

        return gate.send(body);
    }

    public static boolean trySendMonitor(String body){
        return trySend("default","monitor",body);
    }
}
