/*
 * Holder for login by mobile and code: type is fixed at 24, QuickLoginTask sends mobile, code and
 * captcha3, and the parsed user info lands in response for getResponse.
 */
package com.bytedance.sdk.account.model;

import com.bytedance.sdk.account.user.UserInfo2;

public class QuickLoginModel extends BaseModel implements ResponseHolder {

    public String mobile;
    public String code;
    public String captcha3;
    public UserInfo2 response;

    public QuickLoginModel(String mobile, String code, String captcha3) {
        super(24);
        this.mobile = mobile;
        this.code = code;
        this.captcha3 = captcha3;
    }

    @Override
    public UserInfo2 getResponse() {
        return response;
    }

}
