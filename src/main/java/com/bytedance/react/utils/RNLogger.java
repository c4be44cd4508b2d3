/*
 * Static logging facade over android.util.Log with one global threshold, mLevel, and an optional
 * ILogWritter sink. Each call prints to logcat only when mLevel is at or below that call's level
 * (default VERBOSE, so everything prints). Calls to i, w, e and k also go to the registered writer
 * whatever the threshold; v and d never do. Setting the level to Log.WARN, for example, hides i
 * from logcat but still sends it to the writer. The class also builds call-stack traces and raises
 * exceptions only in debug level.
 */
package com.bytedance.react.utils;

import android.util.Log;

/**
 * RN Log utils
 */
@SuppressWarnings("unused")
public class RNLogger {
    private static final String TAG = "react_native";
    static int mLevel = Log.VERBOSE;

    /**
     * Every method is an empty no-op, so a subclass overrides only the levels it wants to capture.
     */
    public static abstract class ILogWritter {
        public void logI(String tag, String msg) {

        }
        public void logI(String tag, String msg, Throwable t) {

        }
        public void logE(String tag, String msg) {

        }
        public void logE(String tag, String msg, Throwable t) {

        }
        public void logW(String tag, String msg) {

        }
        public void logW(String tag, String msg, Throwable t) {

        }
        public void logK(String tag, String msg) {

        }
    }

    static ILogWritter sLogWritter;

    public static void setLogLevel(int level) {
        mLevel = level;
    }

    public static int getLogLevel() {
        return mLevel;
    }

    /**
     * True at VERBOSE or DEBUG. With the default VERBOSE level it is true, so throwException and
     * alertErrorInfo throw unless the level has been raised.
     */
    public static boolean debug() {
        return mLevel <= Log.DEBUG;
    }

    public static void v(String text) {
        v(TAG, text);
    }

    public static void v(String tag, String text) {
        if (text == null) {
            return;
        }
        if (mLevel <= Log.VERBOSE) {
            Log.v(tag, text);
        }
    }

    public static void v(String tag, String msg, Throwable t) {
        // A null message with a throwable still logs; only the case where both are null is
        // skipped.
        if (msg == null && t == null) {
            return;
        }
        if (mLevel <= Log.VERBOSE) {
            Log.v(tag, msg, t);
        }
    }

    public static void d(String text) {
        d(TAG, text);
    }

    private static void d(String tag, String text) {
        if (text == null) {
            return;
        }
        if (mLevel <= Log.DEBUG) {
            Log.d(tag, text);
        }
    }

    public static void d(String msg, Throwable t) {
        if (msg == null && t == null) {
            return;
        }
        if (mLevel <= Log.DEBUG) {
            Log.d(TAG, msg, t);
        }
    }

    public static void i(String text) {
        i(TAG, text);
    }

    public static void i(String tag, String text) {
        if (text == null) {
            return;
        }
        if (mLevel <= Log.INFO) {
            Log.i(tag, text);
        }

        if (sLogWritter != null) {
            sLogWritter.logI(tag, text);
        }
    }

    public static void i(String tag, String msg, Throwable t) {
        if (msg == null && t == null) {
            return;
        }
        if (mLevel <= Log.INFO) {
            Log.i(tag, msg, t);
        }

        if (sLogWritter != null) {
            sLogWritter.logI(tag, msg, t);
        }
    }

    public static void w(String text) {
        w(TAG, text);
    }

    private static void w(String tag, String text) {
        if (text == null) {
            return;
        }
        if (mLevel <= Log.WARN) {
            Log.w(tag, text);
        }

        if (sLogWritter != null) {
            sLogWritter.logW(tag, text);
        }
    }

    public static void w(String tag, String msg, Throwable t) {
        if (msg == null && t == null) {
            return;
        }
        if (mLevel <= Log.WARN) {
            Log.w(tag, msg, t);
        }

        if (sLogWritter != null) {
            sLogWritter.logW(tag, msg, t);
        }
    }

    public static void e(String text) {
        e(TAG, text);
    }

    public static void e(String msg, Throwable t) {
        if (msg == null && t == null) {
            return;
        }
        if (mLevel <= Log.ERROR) {
            Log.e(TAG, msg, t);
        }

        if (sLogWritter != null) {
            sLogWritter.logE(TAG, msg, t);
        }
    }

    private static void e(String tag, String text) {
        if (text == null) {
            return;
        }
        if (mLevel <= Log.ERROR) {
            Log.e(tag, text);
        }
        if (sLogWritter != null) {
            sLogWritter.logE(tag, text);
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        if (msg == null && t == null) {
            return;
        }
        if (mLevel <= Log.ERROR) {
            Log.e(tag, msg, t);
        }

        if (sLogWritter != null) {
            sLogWritter.logE(tag, msg, t);
        }
    }

    public static void k(String text) {
        k(TAG, text);
    }

    /**
     * Unlike the other levels, a null text is not filtered out for the writer. A non-null text is
     * printed at DEBUG, and the writer is always called.
     */
    public static void k(String tag, String text) {
        // The writer is called even for a null text.
        if (mLevel <= Log.DEBUG && text != null) {
            Log.d(tag, text);
        }

        if (sLogWritter != null) {
            sLogWritter.logK(tag, text);
        }
    }

    public static void rnLog(String funcName, String eventName, String eventData) {
        if (debug()) {
            String log = "";
            log += funcName;
            log += ", ";
            // String concatenation turns a null name or data into the text "null", so the log
            // reads like "f, null, null".
            log += eventName == null ? null : eventName;
            log += ", ";
            log += eventData == null ? null : eventData;
            d(TAG, log);
        }
    }

    /**
     * 打印此行代码被调用链路
     * 从上往下是方法调用链
     * 最后的方法是本方法所处的方法
     *
     * @param tag  tag
     * @param deep 调用链层数
     */
    public static void st(String tag, int deep) {
        try {
            // The exception is thrown only to capture the current stack.
            throw new Exception();
        } catch (Exception e) {
            StackTraceElement[] traceElement = e.getStackTrace();
            StringBuilder stackMessageBuilder = new StringBuilder();
            // Index 0 is st itself and is skipped, so deep counts it. A deep of 3 prints frames 1
            // and 2, one per line, as ClassSimpleName.method. A deep of 0 or 1 prints an empty
            // string at VERBOSE.
            for (int i = 1; i <  Math.min(deep, traceElement.length); i++) {
                if (i > 1) {
                    stackMessageBuilder.append("\n");
                }
                String classSimpleName = getSimpleClassName(traceElement[i].getClassName());
                stackMessageBuilder.append(classSimpleName)
                        .append(".")
                        .append(traceElement[i].getMethodName());
            }
            v(tag, stackMessageBuilder.toString());
        }
    }

    private static String getSimpleClassName(String className){
        // Keeps the text after the last occurrence of character code 46, or the whole name if
        // there is none.
        int lastIndex = className.lastIndexOf(46);
        return lastIndex < 0 ? className : className.substring(lastIndex + 1);
    }

    public static void throwException(Throwable t) {
        if (t == null) {
            return;
        }

        // The stack trace is always printed. Only in debug level is the throwable also rethrown,
        // wrapped in a RuntimeException.
        t.printStackTrace();

        if (debug()) {
            String errorInfo = "Error! Now in debug, we alert to you to correct it !";
            throw new RuntimeException(errorInfo, t);
        }
    }

    public static void alertErrorInfo(String errorInfo) {
        if (debug()) {
            // 调试级别下直接抛出异常
            throw new IllegalStateException(errorInfo);
        }

    }

    public static void registerLogHandler(ILogWritter logWritter) {
        // Replaces any earlier writer; passing null stops forwarding.
        sLogWritter = logWritter;
    }
}
