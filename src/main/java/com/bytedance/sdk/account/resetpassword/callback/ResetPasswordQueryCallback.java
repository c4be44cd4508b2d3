/*
 * The callback type ResetPasswordRequest reports to, receiving ApiResponse<SocialLoginModel> for
 * the success, error and captcha cases.
 */
package com.bytedance.sdk.account.resetpassword.callback;

import com.bytedance.sdk.account.BaseCallback;
import com.bytedance.sdk.account.api.response.ApiResponse;
import com.bytedance.sdk.account.model.SocialLoginModel;

public abstract class ResetPasswordQueryCallback extends BaseCallback<ApiResponse<SocialLoginModel>, SocialLoginModel> {
}
