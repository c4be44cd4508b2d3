/*
 * Provides one process-wide object that the push library calls back through two listener
 * interfaces. Most callbacks are empty, and a few return null or fixed strings. Two forward their
 * arguments to AppLog.b and v.a, and f builds a map of language and region parameters from the
 * default locale. Callers obtain the object through getInstance, which creates it lazily.
 */
package com.aldenor.android.bach.push;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.bytedance.common.utility.f;
import com.bytedance.common.utility.k;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.applog.v;
import com.ss.android.message.IPushLifeCycleListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PushLifecycleCallbacks implements IPushLifeCycleListener, com.ss.android.pushmanager.b {
    private static final String TAG = "b";
    /**
     * volatile makes the double-checked lock in getInstance publish a fully constructed object to
     * other threads.
     */
    private static volatile PushLifecycleCallbacks sInstance;

    public static PushLifecycleCallbacks getInstance() {
        if (sInstance == null) {
            synchronized (PushLifecycleCallbacks.class) {
                // Checking again under the lock stops two threads that both saw null from creating
                // two instances.
                if (sInstance == null) {
                    sInstance = new PushLifecycleCallbacks();
                }
            }
        }
        return sInstance;
    }

    /**
     * Private so that getInstance is the only way to obtain an object.
     */
    private PushLifecycleCallbacks() {
    }

    public void a(Context context) {
    }

    public void a(Context context, int msgId, String payload, int mode, String extra) {
    }

    public void a(Context context, String type, JSONObject params) {
    }

    public void a(int code, int status, String payload, int needToast, String extra) {
    }

    public void a(Throwable exception) {
    }

    public void onNotifyServiceCreate(Context context) {
    }

    public void onNotifyServiceStart(Intent intent) {
    }

    public void onNotifyDestroy() {
    }

    public Pair<String, String> b() {
        return null;
    }

    public Pair<String, String> c() {
        return null;
    }

    public Pair<String, String> d() {
        return null;
    }

    public String e() {
        return "https://log.service.example";
    }

    public String g() {
        return "payload";
    }

    public void a(Context mContext, String tag, String label, String clickTag, long adId, long extVal, JSONObject extJson) {
        // Passes all seven arguments through unchanged and adds nothing of its own.
        AppLog.b(mContext, tag, label, clickTag, adId, extVal, extJson);
    }

    public void a(boolean enable, String reason, String error) {
    }

    public void a(boolean success, String message, String appid, String errtype) {
    }

    public int a(Throwable throwable, String[] urls) {
        // Returns whatever v.a reports for the same throwable and URLs.
        return v.a(throwable, urls);
    }

    public Map<String, String> f() {
        // A new map is built on every call, so it reflects the default locale at that moment.
        return buildDefaultParams();
    }

    private static Map<String, String> buildDefaultParams() {
        Map<String, String> params = new HashMap<>();
        try {
            Locale local = Locale.getDefault();
            String language = local.getLanguage();
            // The language goes in only when k.a(language) is false.
            if (!k.a(language)) {
                params.put("app_language", language);
            }
            String region = local.getCountry();
            if (!k.a(region)) {
                // The country is lowercased, so a default locale of en_US yields app_language en
                // and app_region us.
                params.put("app_region", region.toLowerCase());
            }
        } catch (Exception e) {
            // On any exception the map built so far is returned, possibly empty, after logging
            // with TAG.
            f.d(TAG, "初始化参数", e);
        }
        return params;
    }
}
