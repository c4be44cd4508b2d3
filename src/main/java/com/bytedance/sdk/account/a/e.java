/*
 * Entry point for account calls. Each method keeps its callback through NetworkTask.keep, builds
 * one request or task with a null handler and submits it to run off the main thread. Logout is an
 * inline ParamsGetRequest that turns its outcome into an AccountResult, and the other overloads
 * hand their arguments to a dedicated task class. Overloads with the same String arguments differ
 * only by callback type, so passing a bare null callback to the four-argument or five-argument
 * forms does not compile.
 */
package com.bytedance.sdk.account.a;

import android.content.Context;

import com.bytedance.sdk.account.api.response.AccountCallback;
import com.bytedance.sdk.account.api.response.AccountResult;
import com.bytedance.sdk.account.api.url.AccountUrlProvider;
import com.bytedance.sdk.account.request.ApiResult;
import com.bytedance.sdk.account.request.ParamsGetRequest;
import com.bytedance.sdk.account.resetpassword.LoginTask;
import com.bytedance.sdk.account.resetpassword.QuickLoginTask;
import com.bytedance.sdk.account.resetpassword.RefreshCaptchaTask;
import com.bytedance.sdk.account.resetpassword.RegisterTask;
import com.bytedance.sdk.account.resetpassword.ResetPasswordRequest;
import com.bytedance.sdk.account.resetpassword.SendCodeTask;
import com.bytedance.sdk.account.resetpassword.callback.AccountDataCallback;
import com.bytedance.sdk.account.resetpassword.callback.BindDataCallback;
import com.bytedance.sdk.account.resetpassword.callback.LoginDataCallback;
import com.bytedance.sdk.account.resetpassword.callback.ProfileDataCallback;
import com.bytedance.sdk.account.resetpassword.callback.ResetPasswordQueryCallback;
import com.bytedance.sdk.account.resetpassword.callback.SessionDataCallback;
import com.bytedance.sdk.account.task.NetworkTask;

import java.lang.ref.WeakReference;

import java.util.Map;

import org.json.JSONObject;

/** The account API: phone sign-in, SMS codes, captchas and logout, each run as its own request. */
public class e {
    private final Context context;

    public e(Context context) {
        this.context = context;
    }

    /** Logout; the result has type 2. */
    public void a(final AccountCallback<AccountResult> callback) {
        // keep holds the callback strongly until delivery releases it, so this weak reference is
        // not cleared while the request is in flight.
        final WeakReference<AccountCallback<AccountResult>> callbackRef = new WeakReference<>(NetworkTask.keep(callback));
        new ParamsGetRequest<ApiResult>(context, new ApiResult()) {
            @Override
            public String getUrl() { return AccountUrlProvider.getLogoutUrl(); }

            @Override
            protected Map<String, String> buildParams(ApiResult result) { return null; }

            // Nothing is read from a successful body; success alone produces the result.
            @Override
            protected void parseSuccess(JSONObject response, JSONObject data, ApiResult result) {}

            @Override
            protected void onError(ApiResult result, JSONObject data) {}

            @Override
            public void onSuccess(ApiResult result) { dispatchCallback(callbackRef, new AccountResult(true, 2)); }

            @Override
            public void onFailure(ApiResult result) {
                // Failure carries the same type 2 as success, with errorCode and errorMsg copied
                // from the request's result.
                AccountResult accountResult = new AccountResult(false, 2);
                accountResult.errorCode = result.errorCode;
                accountResult.errorMsg = result.description;
                dispatchCallback(callbackRef, accountResult);
            }
        }.submit();
    }

    public void a(String mobile, String captcha, int type, BindDataCallback callback) {
        // Sends the mobile, captcha and action type; the BindDataCallback later receives the
        // ApiResponse that SendCodeTask builds.
        new SendCodeTask(context, null, mobile, captcha, type, NetworkTask.keep(callback)).submit();
    }

    public void a(int type, ProfileDataCallback callback) {
        new RefreshCaptchaTask(context, null, type, NetworkTask.keep(callback)).submit();
    }

    public void a(String mobile, String code, String captcha, LoginDataCallback callback) {
        new QuickLoginTask(context, null, mobile, code, captcha, NetworkTask.keep(callback)).submit();
    }

    public void a(String mobile, String code, String password, String captcha, AccountDataCallback callback) {
        new RegisterTask(context, null, mobile, code, password, captcha, NetworkTask.keep(callback)).submit();
    }

    public void a(String mobile, String password, String captcha, SessionDataCallback callback) {
        // Shares the three-String shape of the QuickLoginTask overload; only SessionDataCallback
        // versus LoginDataCallback decides which one is called.
        new LoginTask(context, null, mobile, password, captcha, NetworkTask.keep(callback)).submit();
    }

    public void a(String mobile, String code, String password, String captcha, ResetPasswordQueryCallback callback) {
        new ResetPasswordRequest(context, null, mobile, code, password, captcha, NetworkTask.keep(callback)).submit();
    }
}
