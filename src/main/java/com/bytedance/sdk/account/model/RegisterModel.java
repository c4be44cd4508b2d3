/*
 * Holder for registration: type is fixed at 3, and RegisterTask sends it as a parameter along with
 * mobile, code, password and captcha5; the parsed user info lands in response.
 */
package com.bytedance.sdk.account.model;

import com.bytedance.sdk.account.user.UserInfo2;

public class RegisterModel extends BaseModel implements ResponseHolder {

    public String mobile;
    public String code;
    public String captcha5;
    public String password;
    public UserInfo2 response;

    /**
     * The parameters take password before captcha5, which is not the order the fields are declared
     * in.
     */
    public RegisterModel(String mobile, String code, String password, String captcha5) {
        super(3);
        this.mobile = mobile;
        this.code = code;
        this.captcha5 = captcha5;
        this.password = password;
    }

    @Override
    public UserInfo2 getResponse() {
        return response;
    }

}
