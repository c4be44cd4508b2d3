/*
 * Base for bridge plugins; holds the Android Context weakly so a plugin does not keep it alive.
 */
package com.bytedance.react.plugin;

import android.content.Context;

import java.lang.ref.WeakReference;

public abstract class BridgePlugin {

    private WeakReference<Context> weakReference;

    /**
     * Null until setContext runs, or once the context is collected.
     */
    public Context getContext() {
        if (weakReference == null)
            return null;
        return weakReference.get();
    }

    void setContext(Context context) {
        weakReference = new WeakReference<>(context);
    }

}
