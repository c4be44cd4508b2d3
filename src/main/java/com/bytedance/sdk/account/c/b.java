/*
 * Factory whose a and b return a new account API e or platform API f on every call, with no
 * caching.
 */
package com.bytedance.sdk.account.c;

import android.content.Context;

import com.bytedance.sdk.account.a.e;
import com.bytedance.sdk.account.a.f;

/** Makes the account and platform APIs. */
public class b {
    public static e a(Context context) {
        return new e(context);
    }

    public static f b(Context context) {
        return new f(context);
    }
}
