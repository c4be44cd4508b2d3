/*
 * Logs in with JSON data and reports the outcome through LoginCallback's success or error.
 */
package com.bytedance.react.api;

import org.json.JSONObject;

/**
 * 登录处理器
 */
public interface LoginHandler {

    void login(JSONObject data, LoginCallback loginCallback);

    interface LoginCallback {
        void onSuccess();

        void onError();
    }
}
