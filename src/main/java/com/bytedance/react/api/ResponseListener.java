/*
 * Receives a network result: the body on success, or a status code and message on error.
 */
package com.bytedance.react.api;

public interface ResponseListener {
    void onSuccess(String result);
    void onError(int statusCode, String errorMsg);
}
