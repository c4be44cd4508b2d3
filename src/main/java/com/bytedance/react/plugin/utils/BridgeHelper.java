/*
 * Keeps process-wide static registries of bridge plugins for the JS and RN sides. Registering a
 * plugin adds it to that side's plugin list, asks BridgePluginMethodFinder for its annotated
 * methods, and appends one Subscription per feature; JS features are also sorted into public and
 * protected sets by privilege. Unregistering removes the plugin's subscriptions by equality and
 * drops features left with none. The getters return the live collections, not copies.
 */
package com.bytedance.react.plugin.utils;

import android.support.annotation.NonNull;

import com.bytedance.react.plugin.BridgePlugin;
import com.bytedance.react.plugin.annotation.JSMethodPrivilege;
import com.bytedance.react.plugin.model.SubscriberInfo;
import com.bytedance.react.plugin.model.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BridgeHelper {

    /**
     * Feature names of JS methods, split by declared privilege and filled by registerJSPlugin.
     */
    private static Set<String> mPublicFeatureList = new HashSet<>();
    private static Set<String> mProtectedFeatureList = new HashSet<>();

    /**
     * Feature name to every JS subscription for it; several plugins may subscribe to the same
     * feature, kept in registration order.
     */
    private static Map<String, List<Subscription>> jsSubscriptionMap = new HashMap<>();

    private static Map<String, List<Subscription>> rnSubscriptionMap = new HashMap<>();

    private static ArrayList<BridgePlugin> jsPlugins = new ArrayList<>();//原生平台对接的Plugin，用于web和rn通信
    private static ArrayList<BridgePlugin> rnPlugins = new ArrayList<>();//rn平台对接的Plugin，用于web和rn通信


    public static void registerJSPlugin(BridgePlugin plugin) {
        if (plugin == null) {
            return;
        }

        // Only the plugin list is guarded against duplicates; subscriptions below are appended on
        // every call, so registering the same plugin twice yields two subscriptions per feature.
        if (!jsPlugins.contains(plugin)) {
            jsPlugins.add(plugin);
        }

        Map<String, SubscriberInfo> subscriberMethods = BridgePluginMethodFinder.findJSBridgePluginMethods(plugin.getClass());
        for (String feature : subscriberMethods.keySet()) {
            SubscriberInfo subscriberInfo = subscriberMethods.get(feature);
            // The JS finder always sets a privilege from the annotation, so the switch never sees
            // null; a value other than public or protected puts the feature in neither set.
            switch(subscriberInfo.getMethodPrivilege()){
                case JSMethodPrivilege.PRIVILEGE_PUBLIC:
                    mPublicFeatureList.add(feature);
                    break;
                case JSMethodPrivilege.PRIVILEGE_PROTECTED:
                    mProtectedFeatureList.add(feature);
                    break;
                default:
                    break;
            }
            if (!jsSubscriptionMap.containsKey(feature)) {
                jsSubscriptionMap.put(feature, new ArrayList<Subscription>());
            }

            jsSubscriptionMap.get(feature)
                    .add(new Subscription(plugin, subscriberInfo.getMethod(), subscriberInfo.hasParam(), subscriberInfo.needCallback()));
        }

    }

    // 注册RN plugin
    public static void registerRNPlugin(BridgePlugin plugin) {
        if (plugin == null) {
            return;
        }

        if (!rnPlugins.contains(plugin)) {
            rnPlugins.add(plugin);
        }

        // RN methods carry no privilege, so only the subscription map is filled.
        Map<String, SubscriberInfo> subscriberMethods = BridgePluginMethodFinder.findRNBridgePluginMethods(plugin.getClass());
        for (String feature : subscriberMethods.keySet()) {
            SubscriberInfo subscriberInfo = subscriberMethods.get(feature);
            if (!rnSubscriptionMap.containsKey(feature)) {
                rnSubscriptionMap.put(feature, new ArrayList<Subscription>());
            }

            rnSubscriptionMap.get(feature)
                    .add(new Subscription(plugin, subscriberInfo.getMethod(), subscriberInfo.hasParam(), subscriberInfo.needCallback()));
        }
    }

    public static void unregisterJSPlugin(BridgePlugin plugin) {
        if (plugin == null) {
            return;
        }
        jsPlugins.remove(plugin);
        // Iterator.remove is used at both levels so entries can be dropped during the walk without
        // ConcurrentModificationException.
        Iterator iter = jsSubscriptionMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            Iterator<Subscription> event = jsSubscriptionMap.get(key).iterator();
            while (event.hasNext()) {
                // Matches by equals, so every subscription of an equal plugin goes, including
                // duplicates from repeated registration.
                if (plugin.equals(event.next().getSubscriber())) {
                    event.remove();
                }
            }
            // Dropping emptied keys means getJSSubscriptions returns null, not an empty list, once
            // a feature has no subscribers.
            if (jsSubscriptionMap.get(key).isEmpty()) {
                iter.remove();
            }
        }
    }

    public static void unregisterRNPlugin(BridgePlugin plugin) {
        if (plugin == null) {
            return;
        }
        rnPlugins.remove(plugin);
        // Same walk as the JS version, over the RN map.
        Iterator iter = rnSubscriptionMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            Iterator<Subscription> event = rnSubscriptionMap.get(key).iterator();
            while (event.hasNext()) {
                if (plugin.equals(event.next().getSubscriber())) {
                    event.remove();
                }
            }
            if (rnSubscriptionMap.get(key).isEmpty()) {
                iter.remove();
            }
        }
    }

    /**
     * Returns null for a feature no plugin registered; the list returned is the live one, so
     * changes by the caller alter the registry.
     */
    public static List<Subscription> getJSSubscriptions(String feature) {
        return jsSubscriptionMap.get(feature);
    }

    public static List<Subscription> getRNSubscriptions(String feature) {
        return rnSubscriptionMap.get(feature);
    }

    @NonNull
    public static List<BridgePlugin> getJSPlugins() {
        return jsPlugins;
    }

    @NonNull
    public static List<BridgePlugin> getRNJSPlugins() {
        return rnPlugins;
    }

    @NonNull
    public static Set<String> getPublicFeature() {
        return mPublicFeatureList;
    }

    public static Set<String> getProtectedFeature() {
        return mProtectedFeatureList;
    }

}
