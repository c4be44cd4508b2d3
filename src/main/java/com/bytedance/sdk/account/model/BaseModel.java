/*
 * Base for account request models: the task layer writes the server's errorCode, description,
 * captcha and alertText here, and needsCaptcha reads them back.
 */
package com.bytedance.sdk.account.model;

import android.text.TextUtils;

public abstract class BaseModel {

    public int errorCode;
    public String description;
    public String captcha;
    public String alertText;

    public int type;

    public BaseModel(int type) {
        super();
        this.type = type;
    }

    /**
     * Returns true only for error codes 1101 to 1103 that also carry a non-empty captcha, so code
     * 1102 with an empty captcha gives false.
     */
    public boolean needsCaptcha() {
        switch (errorCode) {
            case 1101:
            case 1102:
            case 1103:
                return !TextUtils.isEmpty(captcha);
            default:
                return false;
        }
    }
}
