/*
 * Source-retention annotation with no members, so it is dropped at compile time.
 */
package com.bytedance.react.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface HttpMethod {
}
