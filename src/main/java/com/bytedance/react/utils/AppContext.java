/*
 * Gives access to the application context taken from ReactNativeSdk and to one shared preferences
 * file. The holder class creates the singleton on the first getInstance call. The preferences are
 * opened lazily and cached in a static field for later calls.
 */
package com.bytedance.react.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.react.ReactNativeSdk;

/**
 * description: 持有最顶层Application的应用上下文信息 方便后期使用
 */
public class AppContext {
    public static final String REACT_CONFIG_SP = "react_config";
    private static SharedPreferences sharedPreferences;

    static private class InnerHolder {
        static AppContext instance = new AppContext();
    }

    public static AppContext getInstance() {
        return InnerHolder.instance;
    }

    public Context getContext() {
        Context context = ReactNativeSdk.getApplication();
        return context;
    }

    public SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            sharedPreferences = getContext().getSharedPreferences(REACT_CONFIG_SP, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }
}
