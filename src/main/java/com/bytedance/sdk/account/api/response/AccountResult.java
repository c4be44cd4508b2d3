/*
 * Outcome record whose success and type are fixed at construction, while errorCode, errorMsg and
 * userInfo stay unset until the caller fills them.
 */
package com.bytedance.sdk.account.api.response;

import com.bytedance.sdk.account.user.UserInfo2;

/** The answer of an account call (platform login, logout). */
public class AccountResult {
    public final boolean success;
    public final int type;
    public int errorCode;
    public String errorMsg;
    public UserInfo2 userInfo;

    public AccountResult(boolean success, int type) {
        this.success = success;
        this.type = type;
    }
}
