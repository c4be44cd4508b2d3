/*
 * Reaches configuration methods of the EventsSender singleton through reflection, so verification
 * settings can be pushed into it. loadMethods resolves the Method objects once into static fields.
 * Each wrapper calls loadMethods first, then invokes its method on EventsSender.inst() only when
 * that Method is non-null. Failures in lookup or invocation are printed and swallowed, so callers
 * never see an exception.
 */
package com.ss.android.module.verify_applog;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;

public class EventsSenderBridge {

    /**
     * Set before any lookup, so loadMethods runs its body at most once per process even if a
     * lookup throws. Methods resolved before a failure stay usable; the ones after it stay null.
     */
    static boolean initialized;
    static Method setApplicationContextMethod;
    static Method setVerifyUrlMethod;
    static Method setVerifyEnabledMethod;
    static Method setTestVerifyDemandItemMethod;
    static Method verifyMethod;
    static Method setAppIdMethod;
    static Method interceptEventMethod;
    static Method interceptDemandMethod;


    private static void loadMethods() {
        if(initialized){
            return;
        }
        try {
            // This must come before the lookups. The interceptEvent call at the end re-enters
            // loadMethods, which returns at once only because this flag is already true.
            initialized = true;
            Class<?> eventsSenderClass = Class.forName("com.ss.android.common.util.EventsSender");
            setApplicationContextMethod = eventsSenderClass.getDeclaredMethod("setApplicationContext", Context.class);
            setVerifyUrlMethod = eventsSenderClass.getDeclaredMethod("setVerifyUrl", String.class);
            setVerifyEnabledMethod = eventsSenderClass.getDeclaredMethod("setVerifyEnable", Boolean.TYPE);
            // getMethod finds public methods, inherited ones included, while getDeclaredMethod
            // finds any method declared directly on EventsSender.
            setTestVerifyDemandItemMethod = eventsSenderClass.getMethod("setTestVerifyDemandItem", String.class, String.class, List.class, List.class, Boolean.TYPE, String.class);
            verifyMethod = eventsSenderClass.getMethod("verify", String.class, JSONObject.class);
            setAppIdMethod= eventsSenderClass.getDeclaredMethod("setAppId", String.class);
            interceptEventMethod = eventsSenderClass.getDeclaredMethod("interceptEvent", String.class);
            interceptDemandMethod = eventsSenderClass.getDeclaredMethod("interceptDemand", String.class);
            // Runs only if every lookup above succeeded, because any earlier exception jumps
            // straight to the catch.
            interceptEvent("get_cookie");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void setApplicationContext(Context context) {
        loadMethods();
        if (setApplicationContextMethod != null) {
            try {
                // The result of invoke is discarded. Errors thrown by the target arrive wrapped in
                // InvocationTargetException and are only printed.
                setApplicationContextMethod.invoke(com.ss.android.common.util.EventsSender.inst(), context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void setVerifyUrl(String url) {
        loadMethods();
        if (setVerifyUrlMethod != null) {
            try {
                setVerifyUrlMethod.invoke(com.ss.android.common.util.EventsSender.inst(), url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void setAppId(String appId) {
        loadMethods();
        if (setAppIdMethod != null) {
            try {
                setAppIdMethod.invoke(com.ss.android.common.util.EventsSender.inst(), appId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void setVerifyEnabled(boolean enable) {
        loadMethods();
        if (setVerifyEnabledMethod != null) {
            try {
                // The boolean is autoboxed here and unboxed by reflection to match the primitive
                // parameter resolved via Boolean.TYPE.
                setVerifyEnabledMethod.invoke(com.ss.android.common.util.EventsSender.inst(), enable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void setTestVerifyDemandItem(String verifyID, String demandName, List<String> keys, List<String> params, boolean forceFilter, String inputName) {
        loadMethods();
        if (setTestVerifyDemandItemMethod != null) {
            try {
                // Arguments must follow the six-parameter signature resolved in loadMethods, in
                // the same order; forceFilter is unboxed the same way as in setVerifyEnabled.
                setTestVerifyDemandItemMethod.invoke(com.ss.android.common.util.EventsSender.inst(), verifyID, demandName, keys, params, forceFilter, inputName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void interceptEvent(String event){
        loadMethods();
        if (interceptEventMethod != null) {
            try {
                interceptEventMethod.invoke(com.ss.android.common.util.EventsSender.inst(), event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
