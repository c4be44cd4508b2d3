/*
 * Carries what the method finder learned about one annotated method: the reflected method, whether
 * it takes a JSONObject, whether it also takes a callback context, and its privilege.
 */
package com.bytedance.react.plugin.model;

import java.lang.reflect.Method;

public class SubscriberInfo {
    /**
     * Set only by the JS finder; stays null for RN methods.
     */
    private String methodPrivilege;
    private Method method;

    private boolean needCallback;
    private boolean hasParam;


    public SubscriberInfo(Method method, boolean hasParam, boolean needCallback) {
        this.method = method;
        this.needCallback = needCallback;
        this.hasParam = hasParam;
    }

    public void setMethodPrivilege(String privilege) {
        methodPrivilege = privilege;
    }

    public String getMethodPrivilege() {
        return methodPrivilege;
    }

    public Method getMethod() {
        return method;
    }


    public boolean needCallback() {
        return needCallback;
    }

    public boolean hasParam() {
        return hasParam;
    }
}
