/*
 * Holds the privilege strings that JSBridgeMethod.privilege() takes and that registration sorts
 * features by.
 */
package com.bytedance.react.plugin.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE) //dex过后不可见了
public @interface JSMethodPrivilege {
    String PRIVILEGE_PUBLIC = "public";
    String PRIVILEGE_PROTECTED = "protected";
}
