/*
 * A gallery image model built by fromJson from one JSON entry. It picks a url, keeps the raw
 * url_list as JSON text, and reads width and height.
 */
package com.bytedance.react.api.model;

import org.json.JSONArray;
import org.json.JSONObject;

/** One image of a gallery call: its url, the other urls it may be fetched from, and its size. */
public class ImageInfo {
    public final String url;
    public final String urlList;
    public int width;
    public int height;
    public boolean isLarge;

    public ImageInfo(String url, String urlList) {
        this.url = url;
        this.urlList = urlList;
    }

    /** An entry {"url", "url_list": [{"url"}...], "width", "height"}; null when it names no url. */
    public static ImageInfo fromJson(JSONObject obj, boolean isLarge) {
        if (obj == null) {
            return null;
        }
        // The null fallback makes url null when the "url" key is missing.
        String url = obj.optString("url", null);
        JSONArray list = obj.optJSONArray("url_list");
        // The list is used only when url is missing or empty. Its first entry gives its "url" when
        // it is an object, or is taken as-is when it is a string. For example,
        // {"url_list":[{"url":"a"}]} gives url "a".
        if ((url == null || url.isEmpty()) && list != null && list.length() > 0) {
            JSONObject first = list.optJSONObject(0);
            url = first != null ? first.optString("url", null) : list.optString(0, null);
        }
        if (url == null || url.isEmpty()) {
            return null;
        }
        // urlList holds the whole array as text, including the entry chosen as url. It is null
        // when there is no list.
        ImageInfo info = new ImageInfo(url, list != null ? list.toString() : null);
        // A missing width or height reads as 0.
        info.width = obj.optInt("width");
        info.height = obj.optInt("height");
        info.isLarge = isLarge;
        return info;
    }
}
