/*
 * Loads a URL into a WebView, with an optional Referer header. The implementation is picked once,
 * when the class loads, by API level. From KitKat (API 19) on, a "javascript:" URL is first run
 * through evaluateJavascript and falls back to loadUrl if that throws; otherwise loadUrl is used,
 * and any exception it throws is swallowed.
 */
package com.bytedance.react.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.URLUtil;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class LoadUrlUtils {

    static BaseImpl IMPL;

    public static final String HTTP_H_REFERER = "Referer";

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            IMPL = new KitKatImpl();
        } else {
            IMPL = new BaseImpl();
        }
    }

    public static void loadUrl(WebView webView, String url) {
        IMPL.loadUrl(webView, url);
    }

    public static void loadWebViewUrl(String url, WebView mWebView, String referrerUrl) {
        // Returns early for a null WebView or when Tools.isEmpty reports the url empty.
        if (mWebView == null || Tools.isEmpty(url)) {
            return;
        }
        // The referrer is dropped for non-network URLs (for example file or javascript URLs), so
        // the header map stays empty.
        if (!URLUtil.isNetworkUrl(url)) {
            referrerUrl = null;
        }
        HashMap<String, String> additionalHttpHeaders = new HashMap<>();
        if (!Tools.isEmpty(referrerUrl)) {
            additionalHttpHeaders.put(HTTP_H_REFERER, referrerUrl);
        }
        loadWebViewUrl(url, mWebView, additionalHttpHeaders);
    }

    @SuppressWarnings("WeakerAccess")
    public static void loadWebViewUrl(String url, WebView mWebView, Map<String, String> additionalHttpHeaders) {
        if (mWebView == null || Tools.isEmpty(url)) {
            return;
        }
        // An empty header map goes through IMPL, so javascript URLs get evaluateJavascript. A
        // non-empty map calls WebView.loadUrl with headers directly, skipping that path and the
        // exception guard.
        if (additionalHttpHeaders == null || additionalHttpHeaders.isEmpty()) {
            loadUrl(mWebView, url);
        } else {
            mWebView.loadUrl(url, additionalHttpHeaders);
        }
    }

    private static class BaseImpl {
        public void loadUrl(WebView webView, String url) {
            if (webView == null) {
                return;
            }
            try {
                webView.loadUrl(url);
            } catch (Throwable ignored) {
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static class KitKatImpl extends BaseImpl {

        @Override
        public void loadUrl(WebView webView, String url) {
            if (webView == null) {
                return;
            }
            boolean success = false;
            if (url != null && url.startsWith("javascript:")) {
                try {
                    // A null result callback discards the script's return value.
                    webView.evaluateJavascript(url, null);
                    success = true;
                } catch (Throwable t) {
                    if (t instanceof IllegalStateException) {
                        // Falls back to loadUrl below.
                    }
                }
            }
            // Reached for any URL that is not javascript, or when evaluateJavascript threw.
            if (!success) {
                try {
                    webView.loadUrl(url);
                } catch (Throwable ignored) {

                }
            }
        }

    }
}
