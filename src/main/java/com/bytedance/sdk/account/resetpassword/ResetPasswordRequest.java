/*
 * Submits a reset-password form through FormRequestTask and reports the outcome to a
 * ResetPasswordQueryCallback. The base class works with BaseModel, so each override casts to the
 * SocialLoginModel the constructor creates and forwards to a typed helper. Success and failure
 * both post a CallbackTask wrapping an ApiResponse with the model, and they differ only in the
 * success flag. Parsing stores the user info read from the reply on the model.
 */
package com.bytedance.sdk.account.resetpassword;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.common.utility.collection.d;
import com.bytedance.common.utility.k;
import com.bytedance.sdk.account.api.response.ApiResponse;
import com.bytedance.sdk.account.api.url.AccountUrlProvider;
import com.bytedance.sdk.account.task.CallbackTask;
import com.bytedance.sdk.account.task.NetworkTask;
import com.bytedance.sdk.account.debug.DebugConfig;
import com.bytedance.sdk.account.model.BaseModel;
import com.bytedance.sdk.account.model.SocialLoginModel;
import com.bytedance.sdk.account.resetpassword.callback.ResetPasswordQueryCallback;
import com.bytedance.sdk.account.utils.DebugLog;
import com.bytedance.sdk.account.utils.ErrorUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ResetPasswordRequest extends FormRequestTask<BaseModel> {
    /**
     * Weak, so the request doesn't keep the callback alive. It holds null when no callback was
     * given outside debug builds.
     */
    WeakReference<ResetPasswordQueryCallback> callbackRef;

    /**
     * The casts below hold because the constructor passes a SocialLoginModel as the model.
     */
    @Override
    public void onSuccess(BaseModel baseModel) {
        notifySuccess((SocialLoginModel) baseModel);
    }

    @Override
    protected void fillErrorFields(BaseModel baseModel, JSONObject jSONObject, JSONObject jSONObject2) {
        parseResult((SocialLoginModel) baseModel, jSONObject, jSONObject2);
    }

    @Override
    protected void parseSuccess(JSONObject jSONObject, JSONObject jSONObject2, BaseModel baseModel) throws Exception {
        parseResponse(jSONObject, jSONObject2, (SocialLoginModel) baseModel);
    }

    @Override
    public void onFailure(BaseModel baseModel) {
        notifyFailure((SocialLoginModel) baseModel);
    }

    @Override
    protected Map buildParams(BaseModel baseModel) {
        return buildParams((SocialLoginModel) baseModel);
    }

    /**
     * The four strings go straight to the SocialLoginModel constructor, and the URL comes from
     * AccountUrlProvider.
     */
    public ResetPasswordRequest(Context context, d dVar, String str, String str2, String str3, String str4, ResetPasswordQueryCallback accountDataCallback) {
        super(context, dVar, AccountUrlProvider.getResetPasswordUrl(), new SocialLoginModel(str, str2, str3, str4));
        ResetPasswordQueryCallback accountDataCallback2;
        // In debug builds a logging callback stands in for a missing one
        if (accountDataCallback != null || !DebugConfig.isDebug()) {
            accountDataCallback2 = accountDataCallback;
        } else {
            accountDataCallback2 = defaultCallback();
        }
        this.callbackRef = new WeakReference<>(accountDataCallback2);
    }

    /**
     * mobile, code and password are always sent, each passed through k.b. captcha is added only
     * for a non-empty ticket, and mix_mode is fixed at "1".
     */
    protected Map<String, String> buildParams(SocialLoginModel socialLoginModel) {
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("mobile", k.b(socialLoginModel.mobile));
        if (!TextUtils.isEmpty(socialLoginModel.ticket)) {
            hashMap.put("captcha", socialLoginModel.ticket);
        }
        hashMap.put("code", k.b(socialLoginModel.code));
        hashMap.put("password", k.b(socialLoginModel.captcha6));
        hashMap.put("mix_mode", "1");
        return hashMap;
    }

    protected void parseResult(SocialLoginModel socialLoginModel, JSONObject jSONObject, JSONObject jSONObject2) {
    }

    protected void parseResponse(JSONObject jSONObject, JSONObject jSONObject2, SocialLoginModel socialLoginModel) {
        try {
            // A parse exception doesn't propagate; it becomes the model's errorCode, computed by
            // ErrorUtils from the exception and the context held in contextRef.
            socialLoginModel.response = NetworkTask.ResponseParser.parseUserInfo(jSONObject, jSONObject2);
        } catch (Exception e) {
            socialLoginModel.errorCode = ErrorUtils.getErrorCode(this.contextRef.get(), e);
        }
    }

    public void notifySuccess(SocialLoginModel socialLoginModel) {
        ApiResponse response = new ApiResponse<>(true, 1003, socialLoginModel);
        postCallback(new CallbackTask(this.callbackRef, response));
    }

    public void notifyFailure(SocialLoginModel socialLoginModel) {
        ApiResponse response = new ApiResponse<>(false, 1003, socialLoginModel);
        postCallback(new CallbackTask(this.callbackRef, response));
    }

    /**
     * Used only in debug builds when no callback was given; each of its methods just writes a log
     * line through DebugLog.
     */
    private ResetPasswordQueryCallback defaultCallback() {
        return new ResetPasswordQueryCallback() {
            @Override
            public void onSuccess(ApiResponse<SocialLoginModel> apiResponse) {
                DebugLog.log(ResetPasswordRequest.this.contextRef.get(), " ResetPasswordQueryObj success");
            }

            @Override
            public void onError(ApiResponse<SocialLoginModel> apiResponse, int i) {
                DebugLog.log(ResetPasswordRequest.this.contextRef.get(), "  ResetPasswordQueryObj error " + i);
            }

            @Override
            public void onNeedCaptcha(ApiResponse<SocialLoginModel> apiResponse, String str) {
                DebugLog.log(ResetPasswordRequest.this.contextRef.get(), " ResetPasswordQueryObj captcha" + str);
            }
        };
    }
}
