/*
 * Marks a plugin method for the RN bridge under a feature name; unlike the JS marker it carries no
 * privilege.
 */
package com.bytedance.react.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RNBridgeMethod {

    String value();

}
