/*
 * Scans a plugin class and its superclasses by reflection for bridge-annotated methods and builds
 * a feature-name map of SubscriberInfo for BridgeHelper. Each scan walks from the given class up
 * the superclass chain, stopping at the first java., javax. or android. class, and classifies each
 * annotated method by its parameter types. JS and RN methods use separate annotations and separate
 * caches; otherwise the two find methods follow the same steps.
 */
package com.bytedance.react.plugin.utils;

import android.text.TextUtils;

import com.bytedance.react.plugin.PluginCallbackContext;
import com.bytedance.react.plugin.annotation.JSBridgeMethod;
import com.bytedance.react.plugin.annotation.RNBridgeMethod;
import com.bytedance.react.plugin.model.SubscriberInfo;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

class BridgePluginMethodFinder {

    /**
     * Class-to-result caches held in ConcurrentHashMap; a hit hands back the stored map itself,
     * shared between all callers.
     */
    private static final Map<Class<?>, Map<String, SubscriberInfo>> JS_METHOD_CACHE = new ConcurrentHashMap<>();

    private static final Map<Class<?>, Map<String, SubscriberInfo>> RN_METHOD_CACHE = new ConcurrentHashMap<>();

    /**
     * Find the JS bridge methods of a plugin class and its non-system superclasses
     */
    static Map<String, SubscriberInfo> findJSBridgePluginMethods(Class<?> subscriberClass) {

        // A stored map is returned as is, skipping the reflective scan.
        Map<String, SubscriberInfo> methods = JS_METHOD_CACHE.get(subscriberClass);
        if (methods != null) {
            return methods;
        }

        Map<String, SubscriberInfo> subscriberMethods = new HashMap<>();
        Class<?> clazz = subscriberClass;
        JSBridgeMethod bridgeMethod = null;
        // The subclass is scanned first, so when a superclass declares the same feature its method
        // replaces the subclass one in the map; for a plain plugin the walk ends at
        // java.lang.Object.
        while (clazz != null && !isSystemClass(clazz.getName())) {
            Method[] realMethods = clazz.getDeclaredMethods();
            for (Method method : realMethods) {
                // Methods without the annotation, and those with an empty feature name, are
                // ignored.
                bridgeMethod = method.getAnnotation(JSBridgeMethod.class);
                if (bridgeMethod != null) {
                    String feature = bridgeMethod.value();
                    if (!TextUtils.isEmpty(feature)) {
                        // Lets Method.invoke reach private or package-private bridge methods
                        // later.
                        method.setAccessible(true);
                        String privilege = bridgeMethod.privilege();
                        boolean hasParam = true;
                        boolean needCallback = false;
                        // Accepted shapes: no parameters (hasParam false), one JSONObject
                        // (hasParam true, no callback), or JSONObject plus PluginCallbackContext
                        // (both true); types must match exactly, so a parameter declared as a
                        // JSONObject subclass is rejected.
                        Class<?>[] params = method.getParameterTypes();
                        if (params == null || params.length == 0) {
                            hasParam = false;
                        } else if (params.length == 1 && params[0].equals(JSONObject.class)) {
                            needCallback = false;
                        } else if (params.length == 2 && params[0].equals(JSONObject.class)
                                && params[1].equals(PluginCallbackContext.class)) {
                            needCallback = true;
                        } else {
                            // Any other signature aborts the whole scan, so the class yields no
                            // methods and registration gets the exception.
                            throw new IllegalArgumentException("param only support PluginBridgeParams and PluginCallbackContext");
                        }
                        SubscriberInfo subscriberInfo = new SubscriberInfo(method, hasParam, needCallback);
                        subscriberInfo.setMethodPrivilege(privilege);
                        // Two methods in one class with the same feature overwrite each other in
                        // getDeclaredMethods order, which the JVM does not fix.
                        subscriberMethods.put(feature, subscriberInfo);
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }
        JS_METHOD_CACHE.put(clazz, subscriberMethods);
        return subscriberMethods;

    }

    /**
     * Same scan as the JS version, reading RNBridgeMethod and leaving the privilege unset.
     */
    static Map<String, SubscriberInfo> findRNBridgePluginMethods(Class<?> subscriberClass) {

        Map<String, SubscriberInfo> methods = RN_METHOD_CACHE.get(subscriberClass);
        if (methods != null) {
            return methods;
        }

        Map<String, SubscriberInfo> subscriberMethods = new HashMap<>();
        Class<?> clazz = subscriberClass;
        RNBridgeMethod bridgeMethod = null;
        while (clazz != null && !isSystemClass(clazz.getName())) {
            Method[] realMethods = clazz.getDeclaredMethods();
            for (Method method : realMethods) {
                bridgeMethod = method.getAnnotation(RNBridgeMethod.class);
                if (bridgeMethod != null) {
                    String feature = bridgeMethod.value();
                    if (!TextUtils.isEmpty(feature)) {
                        method.setAccessible(true);
                        boolean hasParam = true;
                        boolean needCallback = false;
                        Class<?>[] params = method.getParameterTypes();
                        if (params == null || params.length == 0) {
                            hasParam = false;
                        } else if (params.length == 1 && params[0].equals(JSONObject.class)) {
                            needCallback = false;
                        } else if (params.length == 2 && params[0].equals(JSONObject.class)
                                && params[1].equals(PluginCallbackContext.class)) {
                            needCallback = true;
                        } else {
                            throw new IllegalArgumentException("param only support PluginBridgeParams and PluginCallbackContext");
                        }
                        subscriberMethods
                                .put(feature, new SubscriberInfo(method, hasParam, needCallback));
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }
        RN_METHOD_CACHE.put(clazz, subscriberMethods);
        return subscriberMethods;

    }

    /**
     * Matches on the fully qualified name's package prefix, so for example java.lang.Object and
     * android.app.Activity end the walk.
     */
    private static boolean isSystemClass(String name) {
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.");
    }

}
