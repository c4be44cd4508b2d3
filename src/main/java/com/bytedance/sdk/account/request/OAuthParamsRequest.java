/*
 * Builds the query parameters for an OAuth request from the token, code and ids given at
 * construction, skipping empty ones and appending the caller's extras.
 */
package com.bytedance.sdk.account.request;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class OAuthParamsRequest<T extends ApiResult> extends HandlerRequest<T> {
    protected final String accessToken;
    protected final String expiresIn;
    protected final String authCode;
    protected final Map<String, String> extraParams;
    protected final String platformAppId;
    protected final String profileKey;

    /**
     * Argument order differs from field order: str is platformAppId, str2 the platform, str3
     * accessToken, str4 authCode, str5 profileKey and str6 expiresIn.
     */
    protected OAuthParamsRequest(Handler handler, Context context, String str, String str2, String str3, String str4, String str5, String str6, Map<String, String> map, T t) {
        super(handler, context, str2, t);
        this.accessToken = str3;
        this.expiresIn = str6;
        this.authCode = str4;
        this.extraParams = map;
        this.platformAppId = str;
        this.profileKey = str5;
    }

    @Override
    protected Map<String, String> buildParams(T t) {
        Map hashMap = new HashMap();
        if (!TextUtils.isEmpty(this.platform)) {
            hashMap.put("platform", Uri.encode(this.platform));
        }
        if (!TextUtils.isEmpty(this.accessToken)) {
            hashMap.put("access_token", Uri.encode(this.accessToken));
        }
        if (!TextUtils.isEmpty(this.expiresIn)) {
            hashMap.put("expires_in", Uri.encode(this.expiresIn));
        }
        if (!TextUtils.isEmpty(this.authCode)) {
            hashMap.put("code", Uri.encode(this.authCode));
        }
        // Unlike the four fields above, profile_key, platform_app_id and the extras go in without
        // Uri.encode.
        if (!TextUtils.isEmpty(this.profileKey)) {
            hashMap.put("profile_key", this.profileKey);
        }
        if (!TextUtils.isEmpty(this.platformAppId)) {
            hashMap.put("platform_app_id", this.platformAppId);
        }
        // Extras are added last, so an extra named "platform" or "code" overrides the value set
        // above. Entries with an empty key are dropped here, and ParamsGetRequest later drops
        // empty values.
        if (!(this.extraParams == null || this.extraParams.isEmpty())) {
            for (String str : this.extraParams.keySet()) {
                if (!TextUtils.isEmpty(str)) {
                    hashMap.put(str, this.extraParams.get(str));
                }
            }
        }
        return hashMap;
    }
}
