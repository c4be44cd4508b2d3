// Stand-in for the vendor's common-parameter helper `v` (com.ss.android.common.applog, not served): adds the app and device parameters to requests.
package com.ss.android.common.applog;

import android.net.Uri;
import android.os.Build;

import com.ss.android.common.a_2;
import com.ss.android.deviceregister.d;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class v {
    /** A listener on AppLog's parameters. */
    public interface b {
    }

    private static final List<b> listeners = new CopyOnWriteArrayList<>();

    public static void a(b listener) {
        listeners.add(listener);
    }

    public static void a(a_2 context) {
        AppLog.appContext = context;
    }

    public static void a(Map<String, String> params, boolean isStdUrl) {
        d.a(params);
        a_2 app = AppLog.appContext;
        if (app != null) {
            params.put("aid", app.getAid());
            params.put("channel", app.getChannel());
            params.put("version_code", String.valueOf(app.getVersionCode()));
        }
        params.put("device_platform", "android");
        params.put("device_type", Build.MODEL);
        params.put("os_api", String.valueOf(Build.VERSION.SDK_INT));
    }

    /** The url with the common parameters it lacks appended. */
    public static String a(String url, boolean isStdUrl) {
        Map<String, String> params = new HashMap<>();
        a(params, isStdUrl);
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (uri.getQueryParameter(e.getKey()) == null) builder.appendQueryParameter(e.getKey(), e.getValue());
        }
        return builder.build().toString();
    }

    /** The status of a failed request: 200 with no error, 1 for any error. */
    public static int a(Throwable throwable, String[] remoteIp) {
        return throwable == null ? 200 : 1;
    }
}
