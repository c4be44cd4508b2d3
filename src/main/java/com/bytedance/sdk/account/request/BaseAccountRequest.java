/*
 * Runs one account GET request as a NetworkTask and reports through a single shared result object.
 * run calls requestData, which checks the network, sends getUrl and buildParams through
 * executeGet, and reads the reply's message and data fields: "success" goes to parseSuccess,
 * anything else to onServerError. Afterwards run calls exactly one of onSuccess or onFailure with
 * that same result, whose errorCode says why a request failed.
 */
package com.bytedance.sdk.account.request;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;

import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.common.utility.k;
import com.bytedance.sdk.account.task.NetworkTask;
import com.bytedance.sdk.account.utils.ErrorUtils;

import java.util.Map;

import org.json.JSONObject;

public abstract class BaseAccountRequest<T extends ApiResult> extends NetworkTask {
    private T result;
    protected Context context;

    protected abstract String executeGet(String str, Map<String, String> map) throws Exception;

    public abstract void onSuccess(T t);

    protected abstract void onError(T t, JSONObject jSONObject);

    protected abstract void parseSuccess(JSONObject jSONObject, @Nullable JSONObject jSONObject2, T t) throws Exception;

    public abstract void onFailure(T t);

    protected abstract Map<String, String> buildParams(T t);

    public abstract String getUrl();

    public BaseAccountRequest(Context context, T t) {
        this.result = t;
        this.context = context;
    }

    /**
     * Only a message of "error" fills the result and calls onError; other non-success messages
     * leave errorCode as it was. Overrides must call super. Data {"name":"session_expired"}
     * without error_code yields 105, while an error_code of 1001 replaces it.
     */
    @CallSuper
    protected void onServerError(String str, JSONObject jSONObject) {
        if ("error".equals(str)) {
            if (jSONObject != null) {
                if ("session_expired".equals(jSONObject.optString("name"))) {
                    this.result.errorCode = 105;
                }
                this.result.errorCode = jSONObject.optInt("error_code", this.result.errorCode);
                this.result.description = jSONObject.optString("description");
            }
            onError(this.result, jSONObject);
        }
    }

    private boolean requestData() throws Exception {
        // 12: no network, 18: empty response
        if (NetworkUtils.f(this.context) == NetworkUtils.NetworkType.NONE) {
            this.result.errorCode = 12;
            return false;
        }
        String executeGet = executeGet(getUrl(), buildParams(this.result));
        if (k.a(executeGet)) {
            this.result.errorCode = 18;
            return false;
        }
        JSONObject jSONObject = new JSONObject(executeGet);
        String string = jSONObject.getString("message");
        JSONObject optJSONObject = jSONObject.optJSONObject("data");
        if (!"success".equals(string)) {
            onServerError(string, optJSONObject);
            return false;
        }
        parseSuccess(jSONObject, optJSONObject, this.result);
        return true;
    }

    @Override
    public final void run() {
        boolean success = false;
        try {
            success = requestData();
        } catch (Throwable th) {
            this.result.errorCode = ErrorUtils.getErrorCode(this.context, th);
        } finally {
            if (success) {
                onSuccess(this.result);
            } else {
                onFailure(this.result);
            }
        }
    }
}
