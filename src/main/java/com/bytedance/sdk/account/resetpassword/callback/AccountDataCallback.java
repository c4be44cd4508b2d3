/*
 * Binds BaseCallback to responses carrying a RegisterModel, so implementations receive
 * ApiResponse<RegisterModel>.
 */
package com.bytedance.sdk.account.resetpassword.callback;

import com.bytedance.sdk.account.BaseCallback;
import com.bytedance.sdk.account.api.response.ApiResponse;
import com.bytedance.sdk.account.model.RegisterModel;

public abstract class AccountDataCallback extends BaseCallback<ApiResponse<RegisterModel>, RegisterModel> {
}
