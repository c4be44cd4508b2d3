/*
 * Lets a host keep one client object installed on the WebView while swapping the behaviour behind
 * it. setBaseClient may be called at any time, and each callback reads the field again, so a
 * change takes effect on the next callback. Setting null returns the callbacks to the platform
 * defaults. Subclasses that override these callbacks must call super, as the CallSuper marks
 * require, or the forwarding is lost.
 */
package com.bytedance.react.webview;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Forwards WebView callbacks to an optional base client. Callbacks that return a value return the
 * base client's answer alone; void callbacks run the base client first and then this class's
 * superclass, except the certificate-error callback, which the base client handles alone when set.
 */
public class WebViewClientWrapper extends WebViewClient {
    /**
     * Null means there is no delegate, and each callback then falls back to the default
     * WebViewClient behaviour.
     */
    private WebViewClient mBaseClient;

    public void setBaseClient(@Nullable WebViewClient base) {
        mBaseClient = base;
    }

    @CallSuper
    @Nullable
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (mBaseClient != null) {
            // The base client's answer is returned as is, and super is not consulted; a null from
            // the base lets the WebView load the request itself.
            return mBaseClient.shouldInterceptRequest(view, url);
        }

        return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @CallSuper
    @Nullable
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (mBaseClient != null) {
            return mBaseClient.shouldInterceptRequest(view, request);
        }

        return super.shouldInterceptRequest(view, request);
    }

    @CallSuper
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (mBaseClient != null) {
            // True from the base client stops the WebView from loading the url itself, and false
            // lets it continue.
            return mBaseClient.shouldOverrideUrlLoading(view, url);
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    @CallSuper
    @Override
    public void onLoadResource(WebView view, String url) {
        if (mBaseClient != null) {
            mBaseClient.onLoadResource(view, url);
        }

        // Super still runs after the base client, so a subclass override that calls super sees
        // both.
        super.onLoadResource(view, url);
    }

    @CallSuper
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (mBaseClient != null) {
            mBaseClient.doUpdateVisitedHistory(view, url, isReload);
        }

        super.doUpdateVisitedHistory(view, url, isReload);
    }

    /**
     * When a base client exists it alone decides on the handler; super acts only without one.
     */
    @CallSuper
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (mBaseClient != null) {
            mBaseClient.onReceivedSslError(view, handler, error);
            // Without this return, super would also act on the handler after the base client, and
            // the platform default cancels the load.
            return;
        }

        super.onReceivedSslError(view, handler, error);
    }

    @CallSuper
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (mBaseClient != null) {
            mBaseClient.onPageStarted(view, url, favicon);
        }

        super.onPageStarted(view, url, favicon);
    }

    @CallSuper
    @Override
    public void onPageFinished(WebView view, String url) {
        if (mBaseClient != null) {
            mBaseClient.onPageFinished(view, url);
        }

        super.onPageFinished(view, url);
    }

    @CallSuper
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (mBaseClient != null) {
            // errorCode is one of the WebViewClient ERROR_ constants; it is passed through
            // unchanged to the base client and then to super.
            mBaseClient.onReceivedError(view, errorCode, description, failingUrl);
        }

        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
