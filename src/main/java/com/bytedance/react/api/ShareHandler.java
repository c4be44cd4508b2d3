/*
 * Shares described content with a completion callback, or opens a share panel built from a JSON
 * item list.
 */
package com.bytedance.react.api;

import android.content.Context;

import com.bytedance.react.api.model.ShareInfo;

import org.json.JSONObject;

public interface ShareHandler {
    void share(ShareInfo shareInfo, ShareCallback shareCallback);

    void showSharePanel(Context context, JSONObject itemList);
}
