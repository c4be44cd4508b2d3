/*
 * An off-screen ReactRootView that carries a PreLoadListener, so code that reaches the view can
 * report the preload's outcome to it.
 */
package com.bytedance.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

import java.lang.ref.WeakReference;

/**
 * A root view that is never shown: starting it makes the module's instance ahead of its page. The
 * listener is told of a failure through the instance's exception handler (ReactCacheManager).
 */
public class PreLoadReactRootView extends ReactRootView {
    /**
     * The reference is weak, so a view that outlives its caller does not keep the listener
     * reachable.
     */
    private final WeakReference<PreLoadListener> listener;

    public PreLoadReactRootView(Context context, PreLoadListener listener) {
        super(context);
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Returns null once the listener has been collected, so callers must check before calling it.
     */
    public PreLoadListener getListener() {
        return listener.get();
    }
}
