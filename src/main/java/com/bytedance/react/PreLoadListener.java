/*
 * PreLoadReactRootView holds this listener only weakly, so whoever passes one in must keep its own
 * strong reference to it.
 */
package com.bytedance.react;

/** Told whether a module's instance was readied ahead of its page. */
public interface PreLoadListener {
    void onSuccess();

    void onError(Exception e);
}
