/*
 * Input and result holder for password login: type is fixed at 7, LoginTask sends mobile, password
 * and captcha2, and the parsed user info is stored in response for getResponse.
 */
package com.bytedance.sdk.account.model;

import com.bytedance.sdk.account.user.UserInfo2;

public class LoginModel extends BaseModel implements ResponseHolder {

    public String mobile;
    public String password;
    public String captcha2;
    public UserInfo2 response;

    public LoginModel(String mobile, String password, String captcha2) {
        super(7);
        this.mobile = mobile;
        this.password = password;
        this.captcha2 = captcha2;
    }

    @Override
    public UserInfo2 getResponse() {
        return response;
    }

}
