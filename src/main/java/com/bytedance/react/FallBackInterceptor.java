/*
 * A single-method callback that the host supplies through RNConfigure.Builder.fallBackInterceptor
 * and that is read back with getFallBackInterceptor.
 */
package com.bytedance.react;

import android.content.Context;

/** Lets the host open a fallback url itself; true when it did. */
public interface FallBackInterceptor {
    boolean process(Context context, String fallbackUrl);
}
