package com.bytedance.react.api;

import android.content.Context;

/**
 * Implementations return false for URLs they do not handle.
 */
public interface RNRouterHandler {

    /**
     * 打开新的页面
     * @param context Activity
     * @param openUrl url
     * @return 是否已处理该url
     */
    boolean openUrl(Context context, String openUrl);
}
