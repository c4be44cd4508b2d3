/*
 * Form request that sends the send-code parameters built from its ErrorDialogModel and records the
 * server's retry time on success. On either outcome it posts a CallbackTask carrying an
 * ApiResponse with that same model. The callback is held only weakly, so it must be kept reachable
 * elsewhere, as e does with NetworkTask.keep, or the answer is dropped.
 */
package com.bytedance.sdk.account.resetpassword;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.collection.WeakHandler;
import com.bytedance.sdk.account.api.response.ApiResponse;
import com.bytedance.sdk.account.api.url.AccountUrlProvider;
import com.bytedance.sdk.account.model.BaseModel;
import com.bytedance.sdk.account.model.ErrorDialogModel;
import com.bytedance.sdk.account.resetpassword.callback.BindDataCallback;
import com.bytedance.sdk.account.task.CallbackTask;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the server to send an SMS code to a mobile for an action type, reporting with result code 1002.
 */
public class SendCodeTask extends FormRequestTask<BaseModel> {

    WeakReference<BindDataCallback> callbackRef;

    public SendCodeTask(Context context, WeakHandler handler, String mobile, String captcha, int type, BindDataCallback callback) {
        // The model carries the request inputs and later the parsed countdown, and it is the
        // object the callback receives.
        super(context, handler, AccountUrlProvider.getSendCodeUrl(), new ErrorDialogModel(mobile, captcha, type, 0));
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    protected Map buildParams(BaseModel baseModel) {
        // The cast holds because the constructor always builds this task with an ErrorDialogModel.
        ErrorDialogModel model = (ErrorDialogModel) baseModel;
        Map<String, String> params = new HashMap<>();
        params.put("mobile", StringUtils.encode(model.mobile));
        // model.code is sent as captcha only when it is non-empty, so a null or blank value leaves
        // the field out.
        if (!TextUtils.isEmpty(model.code)) {
            params.put("captcha", model.code);
        }
        params.put("type", String.valueOf(model.type));
        params.put("mix_mode", "1");
        return params;
    }

    @Override
    protected void parseSuccess(JSONObject response, JSONObject data, BaseModel model) {
        ErrorDialogModel dialogModel = (ErrorDialogModel) model;
        // A response without retry_time keeps the countdown the model already had.
        dialogModel.countdown = data.optInt("retry_time", dialogModel.countdown);
    }

    @Override
    protected void fillErrorFields(BaseModel model, JSONObject data, JSONObject response) {
    }

    @Override
    public void onSuccess(BaseModel model) {
        postCallback(new CallbackTask(callbackRef, new ApiResponse<>(true, 1002, (ErrorDialogModel) model)));
    }

    @Override
    public void onFailure(BaseModel model) {
        postCallback(new CallbackTask(callbackRef, new ApiResponse<>(false, 1002, (ErrorDialogModel) model)));
    }
}
