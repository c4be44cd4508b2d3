/*
 * Supplies the shared sendRequest for form-posting tasks: it filters the parameter map and posts
 * what remains with NetworkUtils.executePost, passing 204800 as the first argument.
 */
package com.bytedance.sdk.account.resetpassword;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.common.utility.collection.WeakHandler;
import com.bytedance.sdk.account.model.BaseModel;
import com.bytedance.sdk.account.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class FormRequestTask<T extends BaseModel> extends BaseRequestTask<T> {

    public FormRequestTask(Context context, WeakHandler handler, String endpoint, T model) {
        super(context, handler, endpoint, model);
    }

    /**
     * Final, so every subclass uses this transport and changes only its parameters.
     */
    @Override
    protected final String sendRequest(String endpoint, Map<String, String> params) throws Exception {
        // A null params map posts an empty form. An entry such as captcha with a null or empty
        // value is dropped, not sent blank.
        Map newParams = new HashMap();
        if (params != null) {
            // Only entries with a non-empty key and value are sent
            for (Map.Entry entry : params.entrySet()) {
                if (!TextUtils.isEmpty((CharSequence) entry.getKey()) && !TextUtils.isEmpty((CharSequence) entry.getValue())) {
                    newParams.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return NetworkUtils.executePost(204800, endpoint, newParams);
    }

}
