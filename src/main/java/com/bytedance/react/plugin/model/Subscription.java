/*
 * Binds one registered plugin instance to one of its bridge methods, so a caller can invoke that
 * method on that instance with the argument shape recorded in the two flags.
 */
package com.bytedance.react.plugin.model;

import java.lang.reflect.Method;

public class Subscription {
    private Object subscriber;
    private Method targetMethod;
    private Class<?> clazz;
    private boolean hasParam;
    private boolean needCallback;

    public Subscription(Object subscriber, Method targetMethod, boolean hasParam, boolean needCallback) {
        this.subscriber = subscriber;
        this.targetMethod = targetMethod;
        // Taken from the instance, so a null subscriber throws NullPointerException here.
        this.clazz = subscriber.getClass();
        this.hasParam = hasParam;
        this.needCallback = needCallback;
    }

    public Method getTargetMethod() {
        return targetMethod;
    }

    public Object getSubscriber() {
        return subscriber;
    }

    public Class<?> getSubscriberClass() {
        return clazz;
    }

    public boolean hasParam() {
        return hasParam;
    }

    public boolean isNeedCallback() {
        return needCallback;
    }
}
