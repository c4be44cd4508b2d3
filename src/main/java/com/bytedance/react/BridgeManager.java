/*
 * A singleton facade that passes plugin registration and removal on to BridgeHelper. It keeps the
 * web page JS bridge and the React Native bridge as two separate registries, so a plugin must be
 * registered with each bridge it should serve. Each register call should be paired with the
 * matching unregister of the same instance.
 */
package com.bytedance.react;

import com.bytedance.react.plugin.BridgePlugin;
import com.bytedance.react.plugin.utils.BridgeHelper;

/**
 * The host's entry to the bridge registry: a page registers its plugins while it lives, for the
 * web pages' JS bridge and for the React Native bridge.
 */
public final class BridgeManager {
    private static final BridgeManager INSTANCE = new BridgeManager();

    /**
     * The constructor is private, so INSTANCE is the only BridgeManager there is.
     */
    private BridgeManager() {
    }

    public static BridgeManager getInstance() {
        return INSTANCE;
    }

    public void registerJSBridgePlugin(BridgePlugin plugin) {
        BridgeHelper.registerJSPlugin(plugin);
    }

    public void registerRNBridgePlugin(BridgePlugin plugin) {
        BridgeHelper.registerRNPlugin(plugin);
    }

    public void ungisterJSBridgePlugin(BridgePlugin plugin) {
        BridgeHelper.unregisterJSPlugin(plugin);
    }

    public void ungisterRNBridgePlugin(BridgePlugin plugin) {
        BridgeHelper.unregisterRNPlugin(plugin);
    }
}
