/*
 * Routes a URL to a screen and reports whether it did so. URLs passing Tools.isHttpUrl, and
 * app-scheme URLs with host "webview", open WebViewActivity. App-scheme URLs with host "react" go
 * to ReactNativeService.startReactActivity, and a null context, an empty url or any other URL
 * returns false.
 */
package com.bytedance.react.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bytedance.react.ReactNativeSdk;
import com.bytedance.react.ReactNativeService;
import com.bytedance.react.activity.WebViewActivity;
import com.bytedance.react.utils.Tools;

public class DefaultRouterHandler implements RNRouterHandler {

    @Override
    public boolean openUrl(Context context, String url) {
        if (context != null && !Tools.isEmpty(url)) {
            if (Tools.isHttpUrl(url)) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", url);
                // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application
                // context, start the activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } else {
                Uri uri = Uri.parse(url);
                if (!ReactNativeSdk.getConfig().getReactNativeOptions().getScheme().equals(uri.getScheme())) {
                    return false;
                }
                if ("react".equals(uri.getHost())) {
                    return ReactNativeService.startReactActivity(context, url);
                } else if ("webview".equals(uri.getHost())) {
                    // The whole app-scheme URL, not an extracted address, becomes the "url" extra.
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", url);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }
}
