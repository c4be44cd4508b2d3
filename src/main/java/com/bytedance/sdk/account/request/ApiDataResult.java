/*
 * Extends the basic result with the keys, session id, user info and extra bundle that a successful
 * account call can fill in.
 */
package com.bytedance.sdk.account.request;

import android.os.Bundle;

import com.bytedance.sdk.account.user.UserInfo2;

public class ApiDataResult extends ApiResult {
    public String authKey;
    public String accessKey;
    public Bundle extras = new Bundle();
    public UserInfo2 userInfo;
    public String sessionId;
}
