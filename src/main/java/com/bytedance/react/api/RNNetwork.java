package com.bytedance.react.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 * 非return结构的网络请求器
 */
public interface RNNetwork {
    /**
     * These are the method values execute expects.
     */
    String METHOD_POST = "POST";
    String METHOD_GET = "GET";

    /**
     *  @param act 网络请求地址
     *  @param method "GET" or "POST"
     *  @param shouldBaseParam 是否需要携带基础参数
     *  @param data 网络请求参数
     *  @param responseListener 网络请求结果回调
     */
    void execute(@NonNull String act, @NonNull String method, boolean shouldBaseParam, @Nullable Map<String,String> data, @NonNull ResponseListener responseListener);

}
