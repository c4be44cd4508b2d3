/*
 * Holds the process-wide application and configuration that the rest of the SDK reads. They are
 * set once by init, which also starts the custom uncaught exception handler.
 */
package com.bytedance.react;

import android.app.Application;
import android.support.annotation.NonNull;

import com.bytedance.react.utils.CheckUtils;
import com.bytedance.react.utils.CustomUncaughtExceptionHandlerHandler;

public final class ReactNativeSdk {
    private static boolean isInited = false;
    private static Application application;
    private static RNConfigure config;

    /**
     * A second call throws. The flag is set last, so if the parameter check or the handler start
     * throws, init can be called again.
     */
    public static void init(Application application, RNConfigure config) {
        if (isInited) {
            throw new IllegalArgumentException("ReactNativeSdk is inited");
        }
        CheckUtils.checkInitParam(application,config);
        ReactNativeSdk.application = application;
        ReactNativeSdk.config = config;
        CustomUncaughtExceptionHandlerHandler.getInstance().start();
        isInited = true;
    }

    public static
    @NonNull
    RNConfigure getConfig() {
        return config;
    }

    public static boolean isInited() {
        return isInited;
    }

    public static Application getApplication() {
        return application;
    }

}
