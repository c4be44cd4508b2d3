/*
 * Runtime-retained method annotation, so subscriber methods can be found by reflection while the
 * app runs.
 */
package com.ss.android.messagebus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a one-argument method of a registered object: it gets every posted event of its argument's
 * type (or a subtype), on the thread the mode names.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscriber {
    /**
     * Unset, a subscriber runs on the posting thread.
     */
    ThreadMode mode() default ThreadMode.POST;
}
