/*
 * Pairs the status code with the JSON body in public mutable fields; callers must handle a null
 * json.
 */
package com.bytedance.frameworks.core.monitor.upload;

import org.json.JSONObject;

/**
 * A monitor upload's answer: the HTTP status and the parsed JSON body (null when it had none).
 */
public class HttpResponse {
    public int statusCode;
    public JSONObject json;

    public HttpResponse(int statusCode, JSONObject json) {
        this.statusCode = statusCode;
        this.json = json;
    }
}
