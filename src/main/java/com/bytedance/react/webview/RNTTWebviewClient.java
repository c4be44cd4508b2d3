/*
 * WebView client that lets the JSBridgeService claim a URL before navigation; any URL it does not
 * claim goes to WebViewClientWrapper's handling, with the base client set in the constructor.
 */
package com.bytedance.react.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bytedance.react.plugin.JSBridgeService;

/** The web page's client: bridge urls (bytedance://) go to the JS bridge, the rest to the base. */
public class RNTTWebviewClient extends WebViewClientWrapper {
    private final JSBridgeService service;

    public RNTTWebviewClient(WebViewClient base, JSBridgeService service) {
        this.service = service;
        setBaseClient(base);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (service != null && service.handleURLFromWebview(url)) {
            // Returning true cancels the WebView's own load of this URL.
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
