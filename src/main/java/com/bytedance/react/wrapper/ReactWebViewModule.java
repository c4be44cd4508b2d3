/*
 * Wraps an Android WebView and a progress bar inflated from one layout, configured by a launch
 * string that is either a "webview" host URI carrying query options, a string Tools.isHttpUrl
 * accepts, or a file: URL. The constructor parses that string into WebViewInfo, reads display
 * flags from its options, applies the SDK web settings, builds a JSBridgeService shared by the
 * chrome and view clients, and loads the URL. Callers can pass their own clients to the default
 * clients' setBaseClient through the setters. The host activity forwards its lifecycle events
 * here.
 */
package com.bytedance.react.wrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bytedance.react.R;
import com.bytedance.react.ReactNativeSdk;
import com.bytedance.react.api.ActivityLifeCallback;
import com.bytedance.react.plugin.JSBridgeService;
import com.bytedance.react.utils.LoadUrlUtils;
import com.bytedance.react.utils.Tools;
import com.bytedance.react.utils.WeakHandler;
import com.bytedance.react.webview.RNTTWebChromeClient;
import com.bytedance.react.webview.RNTTWebviewClient;

import java.util.HashMap;

public class ReactWebViewModule implements ActivityLifeCallback, WeakHandler.IHandler {
    protected Activity activity;
    protected View rootView;
    protected ProgressBar progressBar;
    protected WebView webView;
    /**
     * Handler built with this module as its IHandler; handleMsg does nothing, so it serves only to
     * post mHideCallback.
     */
    protected WeakHandler mHandler = new WeakHandler(this);
    protected LayoutInflater inflater;
    protected JSBridgeService service;
    protected RNTTWebviewClient defaultWebViewClient;
    protected RNTTWebChromeClient defaultWebChromeClient;
    /**
     * Set from the "disable_web_progressView" option; when true, every progress update hides the
     * bar again.
     */
    protected boolean hideProgress;
    protected boolean useReceivedTitle;
    protected String referer;
    protected boolean noHW;
    protected WebViewInfo info;

    /**
     * initView must run first, because the settings, the layer type, the bridge service and the
     * clients all use the inflated webView.
     */
    public ReactWebViewModule(Activity activity, String url) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        initView();
        info = WebViewInfo.valueOf(url);
        // info is null when the launch string matches none of the three accepted forms; then all
        // flags stay false, referer stays null and loadUrl does nothing.
        if (info != null) {
            hideProgress = info.getBoolean("disable_web_progressView", false);
            useReceivedTitle = info.getBoolean("title", false);
            referer = info.getString("referer");
            noHW = info.getBoolean("no_hw", false);
        }
        ReactNativeSdk.getConfig().getWebSettings().apply(webView);
        if (noHW) {
            // A failure when switching to a software layer is only printed, so construction still
            // continues.
            try {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        service = new JSBridgeService(activity, webView);
        defaultWebChromeClient = new MyWebChromeClient(null, activity, service);
        defaultWebViewClient = new RNTTWebviewClient(null, service);

        webView.setWebChromeClient(defaultWebChromeClient);
        webView.setWebViewClient(defaultWebViewClient);

        // Loading starts only after both clients are attached, so progress and title callbacks
        // from the first page reach MyWebChromeClient.
        loadUrl();
        hideProgressBar();
        mHideCallback = new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        };
    }

    protected void initView() {
        rootView = inflater.inflate(R.layout.item_rn_webview_wrapper, null, false);
        progressBar = rootView.findViewById(R.id.progressbar);
        webView = rootView.findViewById(R.id.webview);
    }

    public WebViewInfo getWebViewInfo() {
        return info;
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        defaultWebViewClient.setBaseClient(webViewClient);
    }

    public void setWebChromeClient(WebChromeClient webChromeClient) {
        defaultWebChromeClient.setBaseClient(webChromeClient);
    }

    public View getView() {
        return rootView;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Skips loading when there is no WebView, no parsed info or an empty target URL.
     */
    protected void loadUrl() {
        if (webView == null || info == null || Tools.isEmpty(info.getUrl())) {
            return;
        }
        LoadUrlUtils.loadUrl(webView, info.getUrl());
    }

    /**
     * Returns false when there is no history, so the caller can handle the back press itself.
     */
    public boolean goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void onPause() {
        webView.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        service.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestroy() {
        webView.destroy();
    }

    @Override
    public void handleMsg(Message msg) {

    }

    protected Runnable mHideCallback;

    protected void updateProgress(int newProgress) {
        if (progressBar == null) {
            return;
        }
        // Runs on every update so a disabled bar is hidden again before its progress is set.
        hideProgressBar();
        progressBar.setProgress(newProgress);
    }

    protected void hideProgressBar() {
        if (progressBar == null) {
            return;
        }
        // When the option is off, the bar's visibility is left as it is.
        if (!hideProgress) {
            return;
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Removing any pending post before posting again leaves at most one hide queued; the posted
     * runnable hides the bar whatever hideProgress says.
     */
    protected void hideDelayed() {
        mHandler.removeCallbacks(mHideCallback);
        mHandler.post(mHideCallback);
    }

    private class MyWebChromeClient extends RNTTWebChromeClient {

        public MyWebChromeClient(WebChromeClient webChromeClient, Context context, JSBridgeService service) {
            super(webChromeClient, context, service);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            updateProgress(newProgress);
            // At 100 or above the load counts as finished and the bar is hidden through the
            // handler.
            if (newProgress >= 100) {
                hideDelayed();
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The activity title follows the page only when the "title" option is true and the
            // received title is not empty.
            if (useReceivedTitle) {
                if (activity != null && !Tools.isEmpty(title)) {
                    activity.setTitle(title);
                }
            }
        }
    }

    /**
     * Target URL plus every other query option from the launch string, read as strings, booleans
     * or ints.
     */
    public static class WebViewInfo {
        private String url;
        private HashMap<String, String> params;

        private WebViewInfo(String url, HashMap<String, String> params) {
            this.url = url;
            this.params = params;
        }

        public static WebViewInfo valueOf(String schemeStr) {
            Uri uri = Uri.parse(schemeStr);
            if ("webview".equals(uri.getHost())) {
                String url = uri.getQueryParameter("url");
                HashMap<String, String> map = new HashMap<>();
                for (String key : uri.getQueryParameterNames()) {
                    map.put(key, uri.getQueryParameter(key));
                }
                // Removes the URL so it is not read back as an option.
                map.remove("url");
                return new WebViewInfo(Uri.decode(url), map);
            } else if (Tools.isHttpUrl(schemeStr)) {
                return new WebViewInfo(schemeStr, new HashMap<String, String>());
            } else if (schemeStr != null && schemeStr.startsWith("file:")) {
                return new WebViewInfo(schemeStr, new HashMap<String, String>());
            } else {
                return null;
            }
        }

        public String getString(String key) {
            if (params.containsKey(key)) {
                return params.get(key);
            }

            // An absent key gives an empty string rather than null.
            return "";
        }

        public boolean getBoolean(String key, boolean defValue) {
            // An absent key passes null to Tools.parseBoolean together with the default.
            String value  = params.get(key);
            return Tools.parseBoolean(value, defValue);
        }

        public int getInt(String key, int defValue) {
            String value = params.get(key);
            return Tools.parseInt(value, defValue);
        }

        public String getUrl() {
            return url;
        }
    }
}
