/* Stand-in for React Native's runtime (com.facebook.react), a host that cannot run on the JVM: only the members the project calls; its JS never runs. */
package com.facebook.react.uimanager;

import com.facebook.react.bridge.ReactApplicationContext;

public class UIViewOperationQueue {
    /**
     * Empty here; React Native's queue keeps these arguments to run the queued view operations on
     * the UI thread.
     */
    public UIViewOperationQueue(ReactApplicationContext reactContext, NativeViewHierarchyManager nativeViewHierarchyManager, int minTimeLeftInFrameForNonBatchedOperationMs) {
    }
}
