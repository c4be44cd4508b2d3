/*
 * Binds BaseCallback to responses carrying a LoginModel, so implementations receive
 * ApiResponse<LoginModel>.
 */
package com.bytedance.sdk.account.resetpassword.callback;

import com.bytedance.sdk.account.BaseCallback;
import com.bytedance.sdk.account.api.response.ApiResponse;
import com.bytedance.sdk.account.model.LoginModel;

public abstract class SessionDataCallback extends BaseCallback<ApiResponse<LoginModel>, LoginModel> {
}
