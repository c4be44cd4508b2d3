/*
 * Holds one UserInfo2, which stays null until a sender assigns it.
 */
package com.bytedance.sdk.account.message;

import com.bytedance.sdk.account.user.UserInfo2;

/** Debug-handler message of a successful login. */
public class ResponseInfo {
    public UserInfo2 userInfo;
}
