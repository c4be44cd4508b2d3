/*
 * Starts a third-party token sign-in through OAuthLoginRequest.start with a null handler, holding
 * the callback strongly through NetworkTask.keep until its result is delivered.
 */
package com.bytedance.sdk.account.a;

import android.content.Context;

import com.bytedance.sdk.account.api.response.AccountCallback;
import com.bytedance.sdk.account.api.response.AccountResult;
import com.bytedance.sdk.account.request.OAuthLoginRequest;

import com.bytedance.sdk.account.task.NetworkTask;

import java.util.Map;

/** The platform API: sign-in with a third-party (Facebook, Google) token. */
public class f {
    private final Context context;

    public f(Context context) {
        this.context = context;
    }

    public void a(String platformAppId, String platform, String accessToken, long expiresIn,
                  Map<String, String> extra, AccountCallback<AccountResult> callback) {
        // expiresIn is sent as its decimal string, so 3600 becomes "3600"; extra is passed on
        // unchanged.
        OAuthLoginRequest.start(null, context, platformAppId, platform, accessToken,
                String.valueOf(expiresIn), extra, NetworkTask.keep(callback));
    }
}
