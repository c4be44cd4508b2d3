/*
 * Template for one account network call. run calls sendAndParse, which checks the context and
 * connectivity, sends the map from buildParams through sendRequest, and reads the JSON reply into
 * the model. A "success" message passes data to parseSuccess; any other message goes to
 * handleErrorResponse, which copies the server's error fields onto the model. A thrown exception
 * becomes an errorCode from ErrorUtils. In debug builds the model is also posted to the handler,
 * and then exactly one of onSuccess or onFailure receives that same model.
 */
package com.bytedance.sdk.account.resetpassword;

import android.content.Context;
import android.os.Message;
import android.support.annotation.CallSuper;

import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.collection.WeakHandler;
import com.bytedance.sdk.account.debug.DebugConfig;
import com.bytedance.sdk.account.model.BaseModel;
import com.bytedance.sdk.account.model.ErrorDialogModel;
import com.bytedance.sdk.account.task.NetworkTask;
import com.bytedance.sdk.account.utils.ErrorUtils;
import com.bytedance.sdk.account.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseRequestTask<T extends BaseModel> extends NetworkTask {

    /**
     * Receives the debug-only result message that run posts; it may be null.
     */
    private WeakHandler handler;

    /**
     * A single instance serves as request input and result output: it is changed during parsing
     * and then handed to the callbacks.
     */
    private T model;

    private String endpoint;

    /**
     * Held weakly so the task does not keep a Context alive; once it is cleared, sendAndParse
     * fails with code 18.
     */
    protected WeakReference<Context> contextRef;

    public BaseRequestTask(Context context, WeakHandler handler,
                           String endpoint, T model) {
        super();
        this.contextRef = new WeakReference(context);
        this.handler = handler;
        this.model = model;
        this.endpoint = endpoint;
    }

    /**
     * Final, so subclasses cannot change the order: parse, optional debug message, then one
     * callback. Any throw inside sendAndParse, such as malformed JSON or a missing "message" key,
     * leaves isSuccess false, so onFailure still runs.
     */
    public final void run() {
        boolean isSuccess = false;
        try {
            isSuccess = sendAndParse();
        } catch (Throwable t) {
            // Only errorCode is replaced here; any fields already written to the model before the
            // throw are kept.
            model.errorCode = ErrorUtils.getErrorCode(contextRef.get(), t);
        }

        if (DebugConfig.isDebug() && handler != null) {
            // The message what is 10 for success and 11 for failure; obj is the model after it has
            // been filled.
            Message msg = handler.obtainMessage(isSuccess ? 10 : 11);
            msg.obj = model;
            handler.sendMessage(msg);
        }

        if (isSuccess) {
            onSuccess(model);
        } else {
            onFailure(model);
        }
    }

    protected abstract Map<String, String> buildParams(T model);

    protected abstract void parseSuccess(JSONObject response, JSONObject data, T model) throws Exception;

    protected abstract void fillErrorFields(T model, JSONObject data, JSONObject response);

    @CallSuper
    protected void handleErrorResponse(String message, JSONObject response, JSONObject data) {
        if ("error".equals(message) && data != null) {
            String name = data.optString("name");
            if ("session_expired".equals(name)) {
                model.errorCode = 105;
            }
            // Subclass hook runs before the shared error fields are overwritten, so it sees the
            // model as it was before this reply.
            fillErrorFields(model, data, response);
            model.errorCode = data.optInt("error_code", model.errorCode);
            // optString yields an empty string for a missing key, so a stale captcha is cleared
            // and needsCaptcha then returns false.
            model.description = data.optString("description");
            model.captcha = data.optString("captcha");
            model.alertText = data.optString("alert_text");
            // dialogTips is set only when the final code is 1001 and the model is an
            // ErrorDialogModel.
            if (model.errorCode == 1001
                    && model instanceof ErrorDialogModel) {
                ErrorDialogModel errorDialogModel = (ErrorDialogModel) model;
                errorDialogModel.dialogTips = data.optString("dialog_tips");
            }
        }
    }

    /**
     * Returns false with errorCode 18 for a cleared context or an empty body, and 12 when there is
     * no network. Returns true for a "success" message even when there is no data object; in that
     * case parseSuccess is skipped and subclass result fields stay unset.
     */
    private boolean sendAndParse() throws Exception {
        if (contextRef.get() == null) {
            model.errorCode = 18;
            return false;
        }
        if (NetworkUtils.getNetworkType(contextRef.get()) == NetworkUtils.NetworkType.NONE) {
            model.errorCode = 12;
            return false;
        }
        String response = sendRequest(endpoint, buildParams(model));
        if (StringUtils.isEmpty(response)) {
            model.errorCode = 18;
            return false;
        }

        JSONObject responseJson = new JSONObject(response);
        JSONObject data = responseJson.optJSONObject("data");
        // getString throws when "message" is missing, and run turns that into a failure.
        String message = responseJson.getString("message");

        if (!"success".equals(message)) {
            handleErrorResponse(message, responseJson, data);
            return false;
        }
        if (data != null) {
            parseSuccess(responseJson, data, model);
        }
        return true;
    }

    /**
     * Receives the endpoint given at construction and the map returned by buildParams, and returns
     * the raw body.
     */
    protected abstract String sendRequest(String endpoint, Map<String, String> params) throws Exception;

    /**
     * Both callbacks run on whichever thread calls run, after any debug message has been posted.
     */
    public abstract void onSuccess(T model);

    public abstract void onFailure(T model);

}
