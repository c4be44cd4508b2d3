// Stand-in for the vendor's device register `d` (com.ss.android.deviceregister, not served): ids made on the device and kept in SharedPreferences, no network.
package com.ss.android.deviceregister;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.UUID;

public class d {
    private static String deviceId = "", installId = "", openUdid = "";

    /** Loads the ids saved by an earlier run, or makes and saves new ones. */
    public static synchronized void a(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_register", Context.MODE_PRIVATE);
        UUID uuid = UUID.randomUUID();
        deviceId = prefs.getString("device_id", String.valueOf(Math.abs(uuid.getMostSignificantBits() % 1_000_000_000_000L)));
        installId = prefs.getString("install_id", String.valueOf(Math.abs(uuid.getLeastSignificantBits() % 1_000_000_000_000L)));
        openUdid = prefs.getString("openudid", uuid.toString().replace("-", "").substring(0, 16));
        prefs.edit().putString("device_id", deviceId).putString("install_id", installId).putString("openudid", openUdid).apply();
    }

    /** The device id, "" before registration. */
    public static String d() { return deviceId; }

    public static String e() { return installId; }

    public static String f() { return openUdid; }

    /** Puts the ids into a request parameter map. */
    public static void a(Map<String, String> params) {
        params.put("device_id", deviceId);
        params.put("iid", installId);
        params.put("openudid", openUdid);
    }
}
