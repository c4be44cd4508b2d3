/*
 * Keeps one process-wide gecko client and the directory it downloads into. It is set up either
 * from a GeckoConfig, which builds a new client with defaults for unset options, or by adopting a
 * client the caller already built. Both paths end with inited true and mGeckoClient set, the pair
 * isInited() checks. Only after that do getDownloadDir() and checkUpdate() stop throwing, and
 * later init calls return without changing anything.
 */
package com.bytedance.react.gecko;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bytedance.ies.geckoclient.a.a;
import com.bytedance.ies.geckoclient.h;
import com.bytedance.react.utils.CheckUtils;
import com.bytedance.react.utils.Tools;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public class RNGeckoManager {

    /**
     * Volatile so the double-checked locking in getInstance() publishes a fully built instance.
     */
    private static volatile RNGeckoManager sInstance = null;
    /**
     * Local table name used when the config's localInfo is empty.
     */
    private static final String GECKO_TABLE = "rn_widget_gecko";

    private h mGeckoClient;
    private String downloadDir;
    private volatile boolean inited = false;

    public static RNGeckoManager getInstance() {
        if (sInstance == null) {
            synchronized (RNGeckoManager.class) {
                if (sInstance == null) {
                    sInstance = new RNGeckoManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns quietly on null arguments or when already set up; if building fails or credentials
     * are missing the manager stays uninitialized, so init can be called again.
     */
    public void init(Context context, GeckoConfig config) {
        if (config == null || context == null) {
            return;
        }

        if (isInited()) {
            return;
        }

        if (config.isDebug()) {
            h.a();
        }

        initGeckoClient(context, config);

    }

    /**
     * Throws when the client's c() is empty, since that value becomes downloadDir; this check runs
     * before the already-initialized check, so it throws even then.
     */
    public void init(@NonNull h geckoClient) {
        CheckUtils.checkInitParam(geckoClient);
        if (Tools.isEmpty(geckoClient.c())) {
            throw new IllegalArgumentException("GeckoClient downloadDir is not null");
        }
        if (isInited()) {
            return;
        }
        inited = true;
        mGeckoClient = geckoClient;
        downloadDir = getGeckoClient().c();
    }

    public h getGeckoClient() {
        return mGeckoClient;
    }

    /**
     * The mkdirs() result is not checked, so the path is returned even if the folder could not be
     * created.
     */
    public String getDefaultResourceDir(Context context) {
        File file = new File(context.getFilesDir(), "/.react/");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getPath();
    }

    public String getDownloadDir() {
        if (isInited()) {
            return downloadDir;
        } else {
            throw new IllegalArgumentException("RNGeckoManager is not init");
        }
    }

    /**
     * check the update
     */
    public void checkUpdate(HashSet<String> channels) {
        // After init, channels must be non-null because it is turned into an array for the client.
        if (!isInited()) {
            throw new IllegalStateException("you must init first");
        }

        if (mGeckoClient != null) {
            mGeckoClient
                    .a(channels.toArray(new String[channels.size()]));
        }
    }

    private boolean isInited() {
        return inited && mGeckoClient != null;
    }

    private void initGeckoClient(Context context, GeckoConfig config) {
        if (context == null || config == null) {
            return;
        }

        // downloadDir is set before the credential check, so an early return still leaves it
        // filled, yet getDownloadDir() keeps throwing because inited stays false.
        downloadDir = config.getDownloadDir();
        if (Tools.isEmpty(downloadDir)) {
            downloadDir = getDefaultResourceDir(context);
        }

        if (TextUtils.isEmpty(config.getAccessKey())
                || TextUtils.isEmpty(config.getAppVersion())
                || TextUtils.isEmpty(config.getDeviceId())) {
            return;
        }
        // Any exception while building is printed and swallowed, leaving the manager
        // uninitialized.
        try {
            h.a(context, config.getAccessKey(), config.getAppVersion(),
                    config.getDeviceId());
            h.a builder = h.a(context,
                    downloadDir,
                    Tools.isEmpty(config.getLocalInfo()) ? GECKO_TABLE : config.getLocalInfo());
            if (config.getGeckoListener() != null) {
                builder.a(config.getGeckoListener());
            }

            // Each timeout left unset in the config falls back to 60 seconds.
            if (config.getApiTimeoutInfo() != null) {
                builder.b(config.getApiTimeoutInfo().timeout, config.getApiTimeoutInfo().unit);
            } else {
                builder.b(60L, TimeUnit.SECONDS);
            }

            if (config.getDownloadTimeoutInfo() != null) {
                builder.a(config.getDownloadTimeoutInfo().timeout, config.getDownloadTimeoutInfo().unit);
            } else {
                builder.a(60L, TimeUnit.SECONDS);
            }

            if (!TextUtils.isEmpty(config.getHost())) {
                builder.a(config.getHost());
            }
            for (String channel : config.getChannels()) {
                builder.a(new a(channel));
            }
            // inited turns true only when the builder returns a client.
            mGeckoClient = builder.a();
            if (mGeckoClient != null) {
                inited = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
