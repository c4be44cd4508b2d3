/*
 * Typed callback that CallbackTask drives through onResponse, which picks exactly one of the three
 * abstract handlers.
 */
package com.bytedance.sdk.account;

import com.bytedance.sdk.account.api.response.ApiResponse;
import com.bytedance.sdk.account.model.BaseModel;

/**
 * A request's answer: success, a captcha to show (the model asks for one), or an error code.
 */
public abstract class BaseCallback<R extends ApiResponse<M>, M extends BaseModel> {
    public abstract void onSuccess(R response);

    public abstract void onError(R response, int errorCode);

    public abstract void onNeedCaptcha(R response, String captcha);

    public void onResponse(R response) {
        if (response.success) {
            onSuccess(response);
        } else if (response.data.needsCaptcha()) {
            onNeedCaptcha(response, response.data.captcha);
        } else {
            onError(response, response.data.errorCode);
        }
    }
}
