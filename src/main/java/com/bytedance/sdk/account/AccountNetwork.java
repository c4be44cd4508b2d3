/*
 * Transport supplied by the host: account requests run their GET and POST calls through it, and
 * getErrorCode turns the exceptions of those calls into account error codes.
 */
package com.bytedance.sdk.account;

import android.content.Context;

import java.util.Map;

/** The host's HTTP client for the account SDK. */
public interface AccountNetwork {
    String executeGet(int maxLength, String url) throws Exception;

    String executePost(int maxLength, String url, Map<String, String> postParams) throws Exception;

    int getErrorCode(Context context, Throwable e);
}
