/*
 * Binds BaseCallback to responses carrying a QuickLoginModel, so implementations receive
 * ApiResponse<QuickLoginModel>.
 */
package com.bytedance.sdk.account.resetpassword.callback;

import com.bytedance.sdk.account.BaseCallback;
import com.bytedance.sdk.account.api.response.ApiResponse;
import com.bytedance.sdk.account.model.QuickLoginModel;

public abstract class LoginDataCallback extends BaseCallback<ApiResponse<QuickLoginModel>, QuickLoginModel> {
}
