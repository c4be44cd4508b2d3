package com.bytedance.react.jsbridge;

/**
 * Implemented per bundle load. The getters describe the bundle whose load onLoadFinished reports.
 */
public interface IRNBridgeCallback {
    /**
     * load finished
     * call only in one situation of success / cache / fail
     */
    void onLoadFinished();

    /**
     * module name of the js bundle
     */
    String getModuleName();

    /**
     * name of the js bundle
     */
    String getBundleName();

    /**
     * start time of download js bundle
     */
    long getBundleStartTime();

    /**
     * bundle size (byte)
     */
    long getBundleSize();
}
