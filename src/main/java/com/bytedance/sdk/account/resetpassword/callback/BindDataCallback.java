/*
 * Binds BaseCallback to responses carrying an ErrorDialogModel, so implementations receive
 * ApiResponse<ErrorDialogModel>.
 */
package com.bytedance.sdk.account.resetpassword.callback;

import com.bytedance.sdk.account.BaseCallback;
import com.bytedance.sdk.account.api.response.ApiResponse;
import com.bytedance.sdk.account.model.ErrorDialogModel;

public abstract class BindDataCallback extends BaseCallback<ApiResponse<ErrorDialogModel>, ErrorDialogModel> {
}
