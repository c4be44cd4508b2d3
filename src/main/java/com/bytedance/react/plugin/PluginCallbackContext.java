/*
 * Contract for sending a plugin result back to whichever caller made the call.
 */
package com.bytedance.react.plugin;

public interface PluginCallbackContext {


    /**
     * Sends a plugin result to the JS.
     *
     * @param pluginResult
     *            The result to return.
     */
    public abstract void sendPluginResult(PluginResult pluginResult);

}
