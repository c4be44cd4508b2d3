/*
 * Registration by mobile. The constructor builds a RegisterModel aimed at the register URL. The
 * hooks cast to RegisterModel and pass to helpers that build the mobile, captcha, code, password
 * and type parameters and parse user info on success. Each result is wrapped in an ApiResponse
 * tagged 1004 and posted through CallbackTask to a weakly held AccountDataCallback.
 */
package com.bytedance.sdk.account.resetpassword;

import android.content.Context;

import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.collection.WeakHandler;
import com.bytedance.sdk.account.api.response.ApiResponse;
import com.bytedance.sdk.account.api.url.AccountUrlProvider;
import com.bytedance.sdk.account.debug.DebugConfig;
import com.bytedance.sdk.account.model.BaseModel;
import com.bytedance.sdk.account.model.RegisterModel;
import com.bytedance.sdk.account.resetpassword.callback.AccountDataCallback;
import com.bytedance.sdk.account.task.CallbackTask;
import com.bytedance.sdk.account.utils.DebugLog;
import com.bytedance.sdk.account.utils.ErrorUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterTask extends FormRequestTask<BaseModel> {

    /**
     * Held weakly; the caller must keep its own reference for delivery to reach it.
     */
    WeakReference<AccountDataCallback> callbackRef;

    /**
     * The cast holds because the constructor always passes a RegisterModel.
     */
    @Override
    protected Map buildParams(BaseModel model) {
        return buildRegisterParams((RegisterModel) model);
    }

    @Override
    protected void parseSuccess(JSONObject response, JSONObject data, BaseModel model) throws Exception {
        parseRegisterFields(response, data, (RegisterModel) model);
    }

    @Override
    protected void fillErrorFields(BaseModel model, JSONObject response, JSONObject data) {
        fillRegisterFields((RegisterModel) model, response, data);
    }

    @Override
    public void onSuccess(BaseModel model) {
        notifyRegisterSuccess((RegisterModel) model);
    }

    @Override
    public void onFailure(BaseModel model) {
        notifyRegisterFailure((RegisterModel) model);
    }

    /**
     * The arguments go to RegisterModel in the order mobile, code, password, captcha, which
     * matches its constructor. In debug builds a null callback becomes a logging default.
     */
    public RegisterTask(Context pContext, WeakHandler aHandler, String mobile, String smsCode, String userPwd, String captcha, AccountDataCallback aDataCallback) {
        super(pContext, aHandler, AccountUrlProvider.getRegisterUrl(), new RegisterModel(mobile, smsCode, userPwd, captcha));
        if (aDataCallback == null && DebugConfig.isDebug()) {
            aDataCallback = createDefaultCallback();
        }
        this.callbackRef = new WeakReference(aDataCallback);
    }

    /**
     * captcha5 is added even when empty, and FormRequestTask drops it then. A null code becomes
     * the string "null" and is sent. type is always 3 and goes out as the encoded "3".
     */
    protected Map<String, String> buildRegisterParams(RegisterModel model) {
        Map params = new HashMap();
        params.put("mobile", StringUtils.encode(model.mobile));
        params.put("captcha", model.captcha5);
        params.put("code", StringUtils.encode(String.valueOf(model.code)));
        params.put("password", StringUtils.encode(model.password));
        params.put("type", StringUtils.encode(String.valueOf(model.type)));
        params.put("mix_mode", "1");

        return params;
    }

    /**
     * Empty hook that runs during error handling before the shared error fields are copied.
     */
    protected void fillRegisterFields(RegisterModel model, JSONObject response, JSONObject data) {
    }

    /**
     * Exceptions are recorded in errorCode rather than thrown, so the success callback may fire
     * with response still null.
     */
    protected void parseRegisterFields(JSONObject response, JSONObject data, RegisterModel model) {
        try {
            model.response = ResponseParser.parseUserInfo(response, data);
        } catch (Exception e) {
            model.errorCode = ErrorUtils.getErrorCode(contextRef.get(), e);
        }
    }

    /**
     * Success and failure both use tag 1004 and differ only in the boolean flag.
     */
    public void notifyRegisterSuccess(RegisterModel model) {
        ApiResponse<RegisterModel> result = new ApiResponse<RegisterModel>(
                true, 1004, model);
        postCallback(new CallbackTask(callbackRef, result));
    }

    public void notifyRegisterFailure(RegisterModel model) {
        ApiResponse<RegisterModel> result = new ApiResponse<RegisterModel>(
                false, 1004, model);
        postCallback(new CallbackTask(callbackRef, result));
    }

    /**
     * Debug-only listener that logs each outcome with the context, which may already be cleared.
     */
    private AccountDataCallback createDefaultCallback() {
        return new AccountDataCallback() {
            @Override
            public void onSuccess(ApiResponse<RegisterModel> aMobileResponse) {
                DebugLog.log(contextRef.get(), " RegisterQueryObj success");
            }

            ;

            @Override
            public void onError(ApiResponse<RegisterModel> aMobileResponse, int errorCode) {
                DebugLog.log(contextRef.get(), "  RegisterQueryObj error " + errorCode);
            }

            ;

            @Override
            public void onNeedCaptcha(ApiResponse<RegisterModel> aMobileResponse, String captcha) {
                DebugLog.log(contextRef.get(), " RegisterQueryObj captcha" + captcha);
            }

            ;

        };

    }

}
