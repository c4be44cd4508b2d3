/*
 * Binds BaseCallback to responses carrying a RefreshCaptchaModel, so implementations receive
 * ApiResponse<RefreshCaptchaModel> results.
 */
package com.bytedance.sdk.account.resetpassword.callback;

import com.bytedance.sdk.account.BaseCallback;
import com.bytedance.sdk.account.api.response.ApiResponse;
import com.bytedance.sdk.account.model.RefreshCaptchaModel;

public abstract class ProfileDataCallback extends BaseCallback<ApiResponse<RefreshCaptchaModel>, RefreshCaptchaModel> {
}
