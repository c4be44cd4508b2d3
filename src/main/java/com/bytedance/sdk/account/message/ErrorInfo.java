/*
 * Mutable pair in which errorCode starts at 0 and errorMsg at null until a sender sets them.
 */
package com.bytedance.sdk.account.message;

/** Debug-handler message of a failed request. */
public class ErrorInfo {
    public int errorCode;
    public String errorMsg;
}
