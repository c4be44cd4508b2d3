/* Stand-in for the gecko client (com.bytedance.ies.geckoclient), the vendor's resource-package
   downloader, which is not served: a plain stand-in that lets the code run. It keeps its set-up
   and the channels checked; a check fetches nothing (there is no package server), so no package
   is updated and the listener is told so. */
package com.bytedance.ies.geckoclient;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class h {
    private static boolean debug;
    private static String accessKey;
    private static String appVersion;
    private static String deviceId;

    private final String dir;
    private final String table;
    private final String host;
    private final j listener;
    private final List<com.bytedance.ies.geckoclient.a.a> packages;

    private h(a builder) {
        dir = builder.dir;
        table = builder.table;
        host = builder.host;
        listener = builder.listener;
        packages = builder.packages;
    }

    /** Debug mode on. */
    public static void a() {
        debug = true;
    }

    /** The app's keys for the package server. */
    public static void a(Context context, String key, String version, String device) {
        accessKey = key;
        appVersion = version;
        deviceId = device;
    }

    public static a a(Context context, String dir, String table) {
        return new a(dir, table);
    }

    /** The directory packages are kept in. */
    public String c() {
        return dir;
    }

    /** Checks the channels for new packages. */
    public void a(String... channels) {
        List<com.bytedance.ies.geckoclient.a.a> checked = new ArrayList<>();
        for (String channel : channels) {
            checked.add(new com.bytedance.ies.geckoclient.a.a(channel));
        }
        if (listener != null) {
            listener.a(checked, Collections.<com.bytedance.ies.geckoclient.a.a>emptyList());
        }
    }

    public static class a {
        private final String dir;
        private final String table;
        private String host;
        private j listener;
        private final List<com.bytedance.ies.geckoclient.a.a> packages = new ArrayList<>();

        a(String dir, String table) {
            this.dir = dir;
            this.table = table;
        }

        public a a(j l) {
            listener = l;
            return this;
        }

        public a a(long timeout, TimeUnit unit) {
            return this;
        }

        public a b(long timeout, TimeUnit unit) {
            return this;
        }

        public a a(String apiHost) {
            host = apiHost;
            return this;
        }

        public a a(com.bytedance.ies.geckoclient.a.a p) {
            packages.add(p);
            return this;
        }

        public h a() {
            return new h(this);
        }
    }
}
