// Stand-in for the vendor's AppLog (com.ss.android.common.applog, not served): registers the device locally, tells its listeners, writes events to logcat; no network.
package com.ss.android.common.applog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ss.android.common.a_2;
import com.ss.android.deviceregister.d;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppLog {
    /** AppLog's listener: config updated, ready (device registered), started or stopped. */
    public interface e {
        void b(JSONObject config);

        void g();

        void e(boolean started);
    }

    private static final List<e> listeners = new CopyOnWriteArrayList<>();
    static volatile a_2 appContext;

    /** Registers the device, then tells the listener, on the main thread, as the SDK does once it is ready. */
    public static void init(a_2 context, e listener) {
        appContext = context;
        listeners.add(listener);
        listener.e(true);
        d.a(context.getContext());
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject config = new JSONObject();
            try {
                config.put("device_id", d.d()).put("install_id", d.e());
            } catch (Exception ignored) {
            }
            for (e l : listeners) {
                l.g();
                l.b(config);
            }
        });
    }

    /** Fills the custom header map with the ids. */
    public static void a(Map<String, String> header) {
        d.a(header);
        if (appContext != null) header.put("aid", appContext.getAid());
    }

    public static void a(Context context, String tag, JSONObject params) {
        Log.d("AppLog", tag + " " + params);
    }

    public static void b(Context context, String tag, String label, String clickTag, long adId, long extValue, JSONObject extJson) {
        Log.d("AppLog", tag + "/" + label + "/" + clickTag + " ad=" + adId + " ext=" + extValue + " " + extJson);
    }
}
