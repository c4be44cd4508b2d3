/*
 * Parses a page's share request into public fields. Only a null payload or a missing "url" throws;
 * every other field falls back to an empty string.
 */
package com.bytedance.react.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/** What a page asks to share: a title, text, link and image, and the platform if it names one. */
public class ShareInfo {
    public String title;
    public String desc;
    public String url;
    public String imageUrl;
    public String platform;

    /** "url" is required; the rest may be missing. */
    public static ShareInfo fromJson(JSONObject data) throws JSONException {
        if (data == null) {
            throw new JSONException("no share data");
        }
        ShareInfo info = new ShareInfo();
        // getString throws JSONException when "url" is absent, so the caller gets no ShareInfo at
        // all.
        info.url = data.getString("url");
        info.title = data.optString("title");
        // "content" and "image_url" are read only when "desc" or "image" is absent. A present but
        // empty "desc" still wins, and both keys absent give an empty string.
        info.desc = data.optString("desc", data.optString("content"));
        info.imageUrl = data.optString("image", data.optString("image_url"));
        info.platform = data.optString("platform");
        return info;
    }
}
