/*
 * Asks the server for a new captcha. The only parameter sent is the model's type. On success the
 * data's captcha is copied into captcha4. Either outcome is wrapped in an ApiResponse tagged 1000
 * and posted to a weakly held ProfileDataCallback. The hooks cast to RefreshCaptchaModel, which
 * the constructor always supplies.
 */
package com.bytedance.sdk.account.resetpassword;

import android.content.Context;

import com.bytedance.common.utility.collection.WeakHandler;
import com.bytedance.sdk.account.api.response.ApiResponse;
import com.bytedance.sdk.account.api.url.AccountUrlProvider;
import com.bytedance.sdk.account.debug.DebugConfig;
import com.bytedance.sdk.account.model.BaseModel;
import com.bytedance.sdk.account.model.RefreshCaptchaModel;
import com.bytedance.sdk.account.resetpassword.callback.ProfileDataCallback;
import com.bytedance.sdk.account.task.CallbackTask;
import com.bytedance.sdk.account.utils.DebugLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RefreshCaptchaTask extends FormRequestTask<BaseModel> {

    /**
     * Held weakly; the caller must keep its own reference for delivery to reach it.
     */
    WeakReference<ProfileDataCallback> callbackRef;

    /**
     * The cast holds because the constructor always creates a RefreshCaptchaModel.
     */
    @Override
    protected Map buildParams(BaseModel model) {
        return buildRefreshParams((RefreshCaptchaModel) model);
    }

    @Override
    protected void parseSuccess(JSONObject response, JSONObject data, BaseModel model) throws Exception {
        parseRefreshFields(response, data, (RefreshCaptchaModel) model);
    }

    @Override
    protected void fillErrorFields(BaseModel model, JSONObject response, JSONObject data) {
        fillRefreshFields((RefreshCaptchaModel) model, response, data);
    }

    @Override
    public void onSuccess(BaseModel model) {
        notifyRefreshSuccess((RefreshCaptchaModel) model);
    }

    @Override
    public void onFailure(BaseModel model) {
        notifyRefreshFailure((RefreshCaptchaModel) model);
    }

    /**
     * In debug builds a null callback becomes a logging default; otherwise null is kept.
     */
    public RefreshCaptchaTask(Context pContext, WeakHandler aHandler, int type, ProfileDataCallback aDataCallback) {
        super(pContext, aHandler, AccountUrlProvider.getRefreshCaptchaUrl(), new RefreshCaptchaModel(type));
        if (aDataCallback == null && DebugConfig.isDebug()) {
            aDataCallback = createDefaultCallback();
        }
        this.callbackRef = new WeakReference(aDataCallback);
    }

    /**
     * The type is sent as a decimal string and is never empty, so the form filter always keeps it;
     * for example, type 24 is sent as "24".
     */
    protected Map<String, String> buildRefreshParams(RefreshCaptchaModel model) {
        Map params = new HashMap();
        params.put("type", String.valueOf(model.type));
        return params;
    }

    /**
     * Empty hook that runs during error handling before the shared error fields are copied.
     */
    protected void fillRefreshFields(RefreshCaptchaModel model, JSONObject response, JSONObject data) {
    }

    /**
     * data is non-null here because sendAndParse calls parseSuccess only when it exists; a missing
     * key gives an empty string. On an error reply the base class writes the captcha to the
     * inherited captcha field instead.
     */
    protected void parseRefreshFields(JSONObject response, JSONObject data, RefreshCaptchaModel model) {
        model.captcha4 = data.optString("captcha");
    }

    /**
     * Success and failure both use tag 1000 and differ only in the boolean flag.
     */
    public void notifyRefreshSuccess(RefreshCaptchaModel model) {
        ApiResponse<RefreshCaptchaModel> result = new ApiResponse<RefreshCaptchaModel>(
                true, 1000, model);
        postCallback(new CallbackTask(callbackRef, result));
    }

    public void notifyRefreshFailure(RefreshCaptchaModel model) {
        ApiResponse<RefreshCaptchaModel> result = new ApiResponse<RefreshCaptchaModel>(
                false, 1000, model);
        postCallback(new CallbackTask(callbackRef, result));
    }


    /**
     * Debug-only listener that logs each outcome with the possibly cleared context.
     */
    private ProfileDataCallback createDefaultCallback() {
        return new ProfileDataCallback() {
            @Override
            public void onSuccess(ApiResponse<RefreshCaptchaModel> aRefreshResponse) {
                DebugLog.log(contextRef.get(), " RefreshCaptchaQueryObj success");
            }

            ;

            @Override
            public void onError(ApiResponse<RefreshCaptchaModel> aRefreshResponse, int errorCode) {
                DebugLog.log(contextRef.get(), "  RefreshCaptchaQueryObj error " + errorCode);
            }

            ;

            @Override
            public void onNeedCaptcha(ApiResponse<RefreshCaptchaModel> aRefreshResponse, String captcha) {
                DebugLog.log(contextRef.get(), " RefreshCaptchaQueryObj captcha" + captcha);
            }

            ;

        };

    }

}
