/*
 * Retrofit-style declaration of two POST calls: one sends a raw string body to /get, the other
 * sends a form-encoded map to /access.
 */
package com.ss.sys.ces.remote;

import com.bytedance.retrofit2.b_2;
import com.bytedance.retrofit2.c.e;
import com.bytedance.retrofit2.http.Body;
import com.bytedance.retrofit2.http.FieldMap;
import com.bytedance.retrofit2.http.FormUrlEncoded;
import com.bytedance.retrofit2.http.POST;

import java.util.Map;

public interface PodApi {
	@POST("/get")
	b_2<e> fetchPod(@Body String body);
	
	@FormUrlEncoded
	@POST("/access")
	b_2<e> accessPod(@FieldMap Map<String, String> params);
}
