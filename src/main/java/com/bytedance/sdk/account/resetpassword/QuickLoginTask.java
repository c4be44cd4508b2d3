/*
 * Login by mobile and code. The constructor builds a QuickLoginModel aimed at the quick-login URL.
 * The hooks cast to QuickLoginModel and pass to helpers that build the mobile, code and captcha
 * parameters and parse user info on success. Each result is wrapped in an ApiResponse tagged 1006
 * and posted through CallbackTask to a weakly held LoginDataCallback.
 */
package com.bytedance.sdk.account.resetpassword;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.collection.WeakHandler;
import com.bytedance.sdk.account.api.response.ApiResponse;
import com.bytedance.sdk.account.api.url.AccountUrlProvider;
import com.bytedance.sdk.account.debug.DebugConfig;
import com.bytedance.sdk.account.model.BaseModel;
import com.bytedance.sdk.account.model.QuickLoginModel;
import com.bytedance.sdk.account.resetpassword.callback.LoginDataCallback;
import com.bytedance.sdk.account.task.CallbackTask;
import com.bytedance.sdk.account.utils.DebugLog;
import com.bytedance.sdk.account.utils.ErrorUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QuickLoginTask extends FormRequestTask<BaseModel> {

    /**
     * Held weakly; the caller must keep its own reference for the callback to stay reachable.
     */
    WeakReference<LoginDataCallback> callbackRef;


    /**
     * The cast holds because the constructor always passes a QuickLoginModel.
     */
    @Override
    protected Map buildParams(BaseModel model) {
        return buildQuickLoginParams((QuickLoginModel) model);
    }

    @Override
    protected void parseSuccess(JSONObject response, JSONObject data, BaseModel model) throws Exception {
        parseQuickLoginFields(response, data, (QuickLoginModel) model);
    }

    @Override
    protected void fillErrorFields(BaseModel model, JSONObject response, JSONObject data) {
        fillQuickLoginFields((QuickLoginModel) model, response, data);
    }

    @Override
    public void onSuccess(BaseModel model) {
        notifyQuickLoginSuccess((QuickLoginModel) model);
    }

    @Override
    public void onFailure(BaseModel model) {
        notifyQuickLoginFailure((QuickLoginModel) model);
    }

    /**
     * In debug builds a null callback is replaced by a logging default; otherwise null is wrapped
     * as given.
     */
    public QuickLoginTask(Context pContext, WeakHandler aHandler, String mobile, String smsCode, String captcha, LoginDataCallback aDataCallback) {
        super(pContext, aHandler, AccountUrlProvider.getQuickLoginUrl(), new QuickLoginModel(mobile, smsCode, captcha));
        if (aDataCallback == null && DebugConfig.isDebug()) {
            aDataCallback = createDefaultCallback();
        }
        this.callbackRef = new WeakReference(aDataCallback);
    }

    /**
     * Mobile and code are encoded, and captcha is added only when non-empty. A null code becomes
     * the string "null" through String.valueOf, so it is not dropped by the empty-value filter in
     * FormRequestTask.
     */
    protected Map<String, String> buildQuickLoginParams(QuickLoginModel model) {
        Map params = new HashMap();
        params.put("mobile", StringUtils.encode(model.mobile));
        if (!TextUtils.isEmpty(model.captcha3)) {
            params.put("captcha", model.captcha3);
        }
        params.put("code", StringUtils.encode(String.valueOf(model.code)));
        params.put("mix_mode", "1");
        return params;
    }

    /**
     * Empty hook that runs in handleErrorResponse before the shared error fields are copied.
     */
    protected void fillQuickLoginFields(QuickLoginModel model, JSONObject response, JSONObject data) {
    }

    /**
     * Exceptions are caught and recorded in errorCode, so the task still takes the success path
     * and response may remain null.
     */
    protected void parseQuickLoginFields(JSONObject response, JSONObject data, QuickLoginModel model) {
        try {
            model.response = ResponseParser.parseUserInfo(response, data);
        } catch (Exception e) {
            model.errorCode = ErrorUtils.getErrorCode(contextRef.get(), e);
        }
    }

    /**
     * Success and failure both use tag 1006 and differ only in the boolean flag.
     */
    public void notifyQuickLoginSuccess(QuickLoginModel model) {
        ApiResponse<QuickLoginModel> result = new ApiResponse<QuickLoginModel>(
                true, 1006, model);
        postCallback(new CallbackTask(callbackRef, result));
    }

    public void notifyQuickLoginFailure(QuickLoginModel model) {
        ApiResponse<QuickLoginModel> result = new ApiResponse<QuickLoginModel>(
                false, 1006, model);
        postCallback(new CallbackTask(callbackRef, result));
    }

    /**
     * Debug-only listener that logs each outcome using the context, which may already be cleared.
     */
    private LoginDataCallback createDefaultCallback() {
        return new LoginDataCallback() {
            @Override
            public void onSuccess(ApiResponse<QuickLoginModel> aLoginResponse) {
                DebugLog.log(contextRef.get(), " QuickLoginQueryObj success");
            }

            ;

            @Override
            public void onError(ApiResponse<QuickLoginModel> aLoginResponse, int errorCode) {
                DebugLog.log(contextRef.get(), "  QuickLoginQueryObj error " + errorCode);
            }

            ;

            @Override
            public void onNeedCaptcha(ApiResponse<QuickLoginModel> aLoginResponse, String captcha) {
                DebugLog.log(contextRef.get(), " QuickLoginQueryObj captcha" + captcha);
            }

            ;
        };

    }

}
