/*
 * Receives the exception and the bundle URL when loading a bundle fails.
 */
package com.bytedance.react.api;

public interface BundleLoadErrorCallback {
    void onError(Exception e, String bundleUrl);
}
