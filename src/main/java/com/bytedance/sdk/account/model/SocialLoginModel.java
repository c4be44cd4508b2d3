/*
 * Holds mobile, code, captcha6 and ticket with type fixed at 6, and exposes whatever user info is
 * stored in response through ResponseHolder.
 */
package com.bytedance.sdk.account.model;

import com.bytedance.sdk.account.user.UserInfo2;

public class SocialLoginModel extends BaseModel implements ResponseHolder {

    public String mobile;
    public String code;
    public String captcha6;
    public String ticket;
    public UserInfo2 response;

    public SocialLoginModel(String mobile, String code, String captcha6, String ticket) {
        super(6);
        this.mobile = mobile;
        this.code = code;
        this.captcha6 = captcha6;
        this.ticket = ticket;
    }

    @Override
    public UserInfo2 getResponse() {
        return response;
    }

}
