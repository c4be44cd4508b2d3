/*
 * Marks a plugin method that the JS bridge registers under a feature name, read by reflection at
 * registration.
 */
package com.bytedance.react.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)//注解保留到什么时候，这个RetentionPolicy.RUNTIME表示运行时，容器里可以通过反射看到这个注解
@Target(ElementType.METHOD)//表示只用于方法之上
public @interface JSBridgeMethod {

    String privilege() default "protected";

    /**
     * Feature name; an empty value makes the finder skip the method.
     */
    String value();

}
