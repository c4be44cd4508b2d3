/*
 * Records crashes that involve the SDK package, then passes every crash on to whatever default
 * handler existed when the singleton was built. getInstance creates it and start installs it as
 * the default handler. setLastModified supplies the value written on a matching crash, which
 * lastModified reads back later, returning -1 when none was stored.
 */
package com.bytedance.react.utils;

import android.content.SharedPreferences;

/**
 * description: 自定义的异常捕获和处理类
 */
public class CustomUncaughtExceptionHandlerHandler implements Thread.UncaughtExceptionHandler {
    private final static String PACKAGE_NAME = "com.bytedance.android.reactnative";
    private Thread.UncaughtExceptionHandler defaultHandler;
    private static CustomUncaughtExceptionHandlerHandler instance;
    private long lastModified;
    private SharedPreferences sharedPreferences;


    public static CustomUncaughtExceptionHandlerHandler getInstance() {
        if (instance == null) {
            synchronized (CustomUncaughtExceptionHandlerHandler.class) {
                if (instance == null) {
                    instance = new CustomUncaughtExceptionHandlerHandler();
                }
            }
        }
        return instance;
    }

    public void start() {
        // Skips reinstalling when it is already the default, so repeated start calls change
        // nothing.
        if (Thread.getDefaultUncaughtExceptionHandler() != instance) {
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
    }

    public long lastModified() {
        // This reads the same key that uncaughtException writes.
        return sharedPreferences.getLong("react_exception_version", -1);
    }

    private CustomUncaughtExceptionHandlerHandler() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        sharedPreferences = AppContext.getInstance().getSharedPreferences();
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StackTraceElement[] elements = e.getStackTrace();
        for (StackTraceElement ele : elements) {
            // Only the frames of the thrown object itself are checked, not those of its causes.
            if (ele.getClassName().contains(PACKAGE_NAME)) {
                // commit writes synchronously, so the value is stored before the handler chain
                // continues.
                sharedPreferences.edit().putLong("react_exception_version", lastModified).commit();
                break;
            }
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
