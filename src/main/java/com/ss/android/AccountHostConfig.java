/*
 * Host contract read through c.config: getHost feeds AccountUrlProvider, getNetwork carries every
 * request, and the context serves debug checks.
 */
package com.ss.android;

import android.content.Context;

import com.bytedance.sdk.account.AccountNetwork;

/** What the host app gives the account SDK: the sign-in host, its context and its network. */
public interface AccountHostConfig {
    String getHost();

    Context getApplicationContext();

    AccountNetwork getNetwork();
}
