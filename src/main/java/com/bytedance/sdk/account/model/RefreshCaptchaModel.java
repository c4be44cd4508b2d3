/*
 * Carries a caller-chosen type to RefreshCaptchaTask, which stores the returned captcha in
 * captcha4.
 */
package com.bytedance.sdk.account.model;

public class RefreshCaptchaModel extends BaseModel {

    public String captcha4;

    public RefreshCaptchaModel(int type) {
        super(type);
    }

}
