// Stand-in for the vendor network library's client hook holder (com.bytedance.frameworks.baselib.network,
// not served; minified http.e): d() the registered hook, none in the stand-in, so no download is
// bandwidth-sampled; c(url) whether a url is. The app's request hooks: a<T> request done/failed, e_2 the
// common parameters, f a sampling filter, j<T> the API monitor; a(boolean) / a(f) keep the monitor switch
// and the filter.
package com.bytedance.frameworks.baselib.network.http;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class e {
    public interface a<T> {
        void a(String url, long consume, T info);

        void a(String url, Throwable e, long consume, T info);
    }

    public interface e_2 {
        String a(String url, boolean isStdUrl);

        void a(Map<String, String> params, boolean isStdUrl);

        void a();

        String b();

        HashMap<String, String> c();

        void a(List<String> values);

        String a(String url, boolean isStdUrl, Object... extra);
    }

    public interface f {
        boolean a(String s);
    }

    public interface j<T> {
        void a(long duration, long sendTime, String url, String traceCode, T info);

        void a(long duration, long sendTime, String url, String traceCode, T info, Throwable throwable);
    }

    private static volatile boolean monitorEnabled;
    private static volatile f samplingFilter;

    public static void a(boolean enabled) {
        monitorEnabled = enabled;
    }

    public static void a(f filter) {
        samplingFilter = filter;
    }

    public static e d() {
        return null;
    }

    public boolean c(String url) {
        return false;
    }
}
