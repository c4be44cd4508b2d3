/*
 * Wraps a Uri.Builder. addParam appends an encoded name and value in call order and allows
 * repeated names, and toString rebuilds the URL each time it is called.
 */
package com.bytedance.sdk.account.utils;

import android.net.Uri;

/** Appends encoded query parameters to a URL. */
public class UrlBuilder {
    private final Uri.Builder builder;

    public UrlBuilder(String url) {
        builder = Uri.parse(url).buildUpon();
    }

    public void addParam(String name, String value) {
        builder.appendQueryParameter(name, value);
    }

    @Override
    public String toString() {
        return builder.build().toString();
    }
}
