/*
 * Sends an OAuth login GET request and turns its outcome into an AccountResult for the caller's
 * callback. start builds the request with no auth code or profile key and submits it. Parameters
 * come from OAuthParamsRequest, and NetworkTask.OAuthResponseParser fills the result from the
 * reply. In debug builds with a handler, each outcome is also posted to that handler as a message.
 */
package com.bytedance.sdk.account.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bytedance.sdk.account.api.response.AccountCallback;
import com.bytedance.sdk.account.api.response.AccountResult;
import com.bytedance.sdk.account.api.url.OAuthUrlProvider;
import com.bytedance.sdk.account.message.ErrorInfo;
import com.bytedance.sdk.account.message.ResponseInfo;
import com.bytedance.sdk.account.task.NetworkTask;
import com.bytedance.sdk.account.debug.DebugConfig;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

public class OAuthLoginRequest extends OAuthParamsRequest<OAuthLoginRequest.OAuthLoginResult> {
    /**
     * Held weakly, so a pending request does not keep the caller's callback alive.
     */
    private WeakReference<AccountCallback<AccountResult>> callbackRef;

    public static class OAuthLoginResult extends ApiDataResult {
    }

    public OAuthLoginRequest(Handler handler, Context context, String str, String str2, String str3, String str4, String str5, String str6, Map map, AccountCallback<AccountResult> accountCallback) {
        super(handler, context, str, str2, str3, str4, str5, str6, map, new OAuthLoginResult());
        this.callbackRef = new WeakReference<>(accountCallback);
    }

    /**
     * str is the platform app id, str2 the platform, str3 the access token and str4 the expires-in
     * value, matching OAuthParamsRequest's constructor order.
     */
    public static void start(Handler handler, Context context, String str, String str2, String str3, String str4, Map map, AccountCallback<AccountResult> accountCallback) {
        new OAuthLoginRequest(handler, context, str, str2, str3, null, null, str4, map, accountCallback).submit();
    }

    @Override
    public String getUrl() {
        return OAuthUrlProvider.getOAuthLoginUrl();
    }

    @Override
    public void onSuccess(OAuthLoginResult oAuthLoginResult) {
        // The debug-only message 1055 carries the logged-in user info.
        if (DebugConfig.isDebug() && this.handler != null) {
            Message obtainMessage = this.handler.obtainMessage(1055);
            ResponseInfo responseInfo = new ResponseInfo();
            responseInfo.userInfo = oAuthLoginResult.userInfo;
            obtainMessage.obj = responseInfo;
            this.handler.sendMessage(obtainMessage);
        }
        AccountResult accountResult = new AccountResult(true, 1);
        accountResult.userInfo = oAuthLoginResult.userInfo;
        dispatchCallback(this.callbackRef, accountResult);
    }

    @Override
    public void onFailure(OAuthLoginResult oAuthLoginResult) {
        // The debug-only message 1002 carries the error code and description.
        if (DebugConfig.isDebug() && this.handler != null) {
            Message obtainMessage = this.handler.obtainMessage(1002);
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.errorCode = oAuthLoginResult.errorCode;
            errorInfo.errorMsg = oAuthLoginResult.description;
            obtainMessage.obj = errorInfo;
            this.handler.sendMessage(obtainMessage);
        }
        AccountResult accountResult = new AccountResult(false, 1);
        accountResult.errorCode = oAuthLoginResult.errorCode;
        // The message comes from description, which onServerError fills from the data field, and
        // not from errorMessage.
        accountResult.errorMsg = oAuthLoginResult.description;
        dispatchCallback(this.callbackRef, accountResult);
    }

    @Override
    protected void onError(OAuthLoginResult oAuthLoginResult, JSONObject jSONObject) {
        NetworkTask.OAuthResponseParser.parseError(oAuthLoginResult, jSONObject);
    }

    @Override
    protected void parseSuccess(JSONObject jSONObject, JSONObject jSONObject2, OAuthLoginResult oAuthLoginResult) throws Exception {
        NetworkTask.OAuthResponseParser.parseSuccess(jSONObject, jSONObject2, oAuthLoginResult);
    }
}
