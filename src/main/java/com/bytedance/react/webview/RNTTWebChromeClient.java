/*
 * Chrome client that forwards progress and title events to an optional, replaceable base client
 * before the default handling. It also intercepts JavaScript prompts: a prompt whose message the
 * JSBridgeService accepts is answered at once, and any other prompt goes to the base client, or to
 * the default when there is none.
 */
package com.bytedance.react.webview;

import android.content.Context;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.bytedance.react.plugin.JSBridgeService;

/**
 * The web page's chrome client: progress and title go to an optional base client; a prompt
 * carrying a bridge url is handed to the JS bridge.
 */
public class RNTTWebChromeClient extends WebChromeClient {
    /**
     * May be null, either from the constructor or from setBaseClient; every use checks it first.
     */
    private WebChromeClient mBaseClient;
    protected final Context context;
    protected final JSBridgeService service;

    public RNTTWebChromeClient(WebChromeClient base, Context context, JSBridgeService service) {
        this.mBaseClient = base;
        this.context = context;
        this.service = service;
    }

    public void setBaseClient(WebChromeClient base) {
        mBaseClient = base;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (mBaseClient != null) {
            mBaseClient.onProgressChanged(view, newProgress);
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (mBaseClient != null) {
            mBaseClient.onReceivedTitle(view, title);
        }
        super.onReceivedTitle(view, title);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The bridge payload arrives as the prompt's message text, not as its url argument.
        if (service != null && service.handleURLFromWebview(message)) {
            // Confirming completes the page's pending prompt() call, and returning true keeps the
            // WebView from showing a dialog.
            result.confirm("");
            return true;
        }
        if (mBaseClient != null) {
            return mBaseClient.onJsPrompt(view, url, message, defaultValue, result);
        }
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }
}
