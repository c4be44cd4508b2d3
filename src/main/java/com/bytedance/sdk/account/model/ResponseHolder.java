/*
 * Lets callers read parsed user info from any login-style model without knowing its concrete
 * class.
 */
package com.bytedance.sdk.account.model;

import com.bytedance.sdk.account.user.UserInfo2;

public interface ResponseHolder {

    public UserInfo2 getResponse();

}
