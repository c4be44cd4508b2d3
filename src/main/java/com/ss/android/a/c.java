/*
 * Holds the host configuration in one static field that every account request reads; calling a
 * again replaces it for all later calls.
 */
package com.ss.android.a;

import com.ss.android.AccountHostConfig;

/** The account SDK's entry point: a(config) sets the host configuration every request reads. */
public class c {
    public static AccountHostConfig config;

    public static void a(AccountHostConfig hostConfig) {
        config = hostConfig;
    }
}
