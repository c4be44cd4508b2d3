/*
 * Password login. The constructor builds a LoginModel aimed at the login URL. The overridden hooks
 * cast to LoginModel and pass to helpers that build mobile, password and captcha parameters and
 * parse user info on success. Either outcome is wrapped in an ApiResponse tagged 1007 and posted
 * to the callback through CallbackTask.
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
import com.bytedance.sdk.account.model.LoginModel;
import com.bytedance.sdk.account.resetpassword.callback.SessionDataCallback;
import com.bytedance.sdk.account.task.CallbackTask;
import com.bytedance.sdk.account.utils.DebugLog;
import com.bytedance.sdk.account.utils.ErrorUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginTask extends FormRequestTask<BaseModel> {

    /**
     * Held weakly, so the caller must keep its own reference for the callback to stay reachable.
     */
    WeakReference<SessionDataCallback> callbackRef;

    /**
     * The cast holds because the constructor always passes a LoginModel.
     */
    @Override
    protected Map buildParams(BaseModel model) {
        return buildLoginParams((LoginModel) model);
    }

    @Override
    protected void parseSuccess(JSONObject response, JSONObject data, BaseModel model) throws Exception {
        parseLoginFields(response, data, (LoginModel) model);
    }

    @Override
    protected void fillErrorFields(BaseModel model, JSONObject response, JSONObject data) {
        fillLoginFields((LoginModel) model, response, data);
    }

    @Override
    public void onSuccess(BaseModel model) {
        notifyLoginSuccess((LoginModel) model);
    }

    @Override
    public void onFailure(BaseModel model) {
        notifyLoginFailure((LoginModel) model);
    }

    /**
     * A null callback is replaced by a logging default only in debug builds; otherwise the weak
     * reference wraps null.
     */
    public LoginTask(Context pContext, WeakHandler aHandler, String mobile, String userPwd, String captcha, SessionDataCallback aDataCallback) {
        super(pContext, aHandler, AccountUrlProvider.getLoginUrl(), new LoginModel(mobile, userPwd, captcha));
        if (aDataCallback == null && DebugConfig.isDebug()) {
            aDataCallback = createDefaultCallback();
        }
        this.callbackRef = new WeakReference(aDataCallback);
    }

    protected Map<String, String> buildLoginParams(LoginModel model) {
        Map params = new HashMap();
        // Mobile and password go through StringUtils.encode, while captcha is sent as is and only
        // when non-empty; mix_mode is always "1".
        params.put("mobile", StringUtils.encode(model.mobile));
        if (!TextUtils.isEmpty(model.captcha2)) {
            params.put("captcha", model.captcha2);
        }
        params.put("password", StringUtils.encode(model.password));
        params.put("mix_mode", "1");

        return params;
    }

    /**
     * Empty hook that handleErrorResponse calls before copying the shared error fields; override
     * it to read extra error data.
     */
    protected void fillLoginFields(LoginModel model, JSONObject response, JSONObject data) {
    }

    /**
     * A parse failure only sets errorCode and does not propagate, so sendAndParse still returns
     * true and notifyLoginSuccess runs with response still null.
     */
    protected void parseLoginFields(JSONObject response, JSONObject data, LoginModel model) {
        try {
            model.response = ResponseParser.parseUserInfo(response, data);
        } catch (Exception e) {
            model.errorCode = ErrorUtils.getErrorCode(contextRef.get(), e);
        }
    }

    /**
     * Success and failure share the tag 1007 and differ only in the boolean flag; the listener
     * reads the details from the model.
     */
    public void notifyLoginSuccess(LoginModel model) {
        ApiResponse<LoginModel> result = new ApiResponse<LoginModel>(
                true, 1007, model);
        postCallback(new CallbackTask(callbackRef, result));
    }

    public void notifyLoginFailure(LoginModel model) {
        ApiResponse<LoginModel> result = new ApiResponse<LoginModel>(
                false, 1007, model);
        postCallback(new CallbackTask(callbackRef, result));
    }


    /**
     * Debug-only listener that logs each outcome using the current context, which may be null by
     * then.
     */
    private SessionDataCallback createDefaultCallback() {
        return new SessionDataCallback() {
            @Override
            public void onSuccess(ApiResponse<LoginModel> aSessionResponse) {
                DebugLog.log(contextRef.get(), " LoginQueryObj success");
            }

            ;

            @Override
            public void onError(ApiResponse<LoginModel> aSessionResponse, int errorCode) {
                DebugLog.log(contextRef.get(), "  LoginQueryObj error " + errorCode);
            }

            ;

            @Override
            public void onNeedCaptcha(ApiResponse<LoginModel> aSessionResponse, String captcha) {
                DebugLog.log(contextRef.get(), " LoginQueryObj captcha" + captcha);
            }

            ;
        };

    }

}
