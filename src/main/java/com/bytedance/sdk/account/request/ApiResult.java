/*
 * Base result carried through a request; errorCode starts at the empty-response code until
 * something sets it.
 */
package com.bytedance.sdk.account.request;

public class ApiResult {
    public String description;
    public String errorMessage;
    public int errorCode = 18;
}
