/*
 * A callback pair: onInvoke gets the target object, the called method and its arguments.
 */
package com.bytedance.apm.battery.hook;

import java.lang.reflect.Method;

/**
 * Told of each call made on a hooked system service (named by getServiceName).
 */
public interface InvocationListener {
    void onInvoke(Object object, Method method, Object[] args);

    String getServiceName();
}
