/*
 * Collects WebView options through chained setters and writes them onto a WebView in one apply
 * call. Each enable method stores a flag and returns the same instance, so calls can be chained.
 * Nothing reaches a WebView until apply runs, and a flag changed later needs another apply. apply
 * also sets options that have no flag here (safe browsing, the media gesture rule, mixed content
 * mode and third-party cookies), each gated by API level.
 */
package com.bytedance.react.webview;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.bytedance.react.utils.RNLogger;

import java.lang.reflect.Method;

public class WebSettings {
    /**
     * No method in this class changes this flag, so apply always passes true.
     */
    private boolean mEnableJavascript = true;
    private boolean mSupportZoom = true;
    private boolean mSupportViewPort = true;
    private boolean mEnableDomStorage = true;
    private boolean mEnableLoadWithOverviewMode = true;
    private boolean mEnableFileAccess = true;
    private boolean mEnableNetworkImage = true;
    /**
     * When false, apply switches the view to a software layer; when true, apply leaves the layer
     * type as it is rather than forcing hardware.
     */
    private boolean mEnableHardwareAcceleration = true;

     public WebSettings enableHardwareAcceleration(boolean enableHardwareAcceleration) {
        mEnableHardwareAcceleration = enableHardwareAcceleration;
        return this;
    }
    public WebSettings enableSupportZoom(boolean enable) {
        this.mSupportZoom = enable;
        return this;
    }

    public WebSettings enableDomStorage(boolean enable) {
        this.mEnableDomStorage = enable;
        return this;
    }

    public WebSettings enableNetworkImage(boolean enable) {
        this.mEnableNetworkImage = enable;
        return this;
    }

    public WebSettings enableAllowFileAccess(boolean enable) {
        this.mEnableFileAccess = enable;
        return this;
    }

    public WebSettings enableLoadWithOverviewMode(boolean enable) {
        this.mEnableLoadWithOverviewMode = enable;
        return this;
    }

    public WebSettings enableSupportViewPort(boolean enable) {
        this.mSupportViewPort = enable;
        return this;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void apply(WebView webView) {
        // Returns silently on a null view or null settings. The JavaScript and zoom calls are
        // wrapped so that one throwing call does not stop the settings after it.
        if (webView == null) {
            return;
        }
        android.webkit.WebSettings settings = webView.getSettings();
        if (settings == null) {
            return;
        }

        try {
            settings.setJavaScriptEnabled(mEnableJavascript);
        } catch (Exception e) {
            RNLogger.w("setJavaScriptEnabled failed");
        }

        try {
            // With zoom on, pinch zoom works but the on-screen zoom buttons are hidden; with zoom
            // off, only support is cleared and the built-in control settings keep their previous
            // values.
            if (mSupportZoom) {
                settings.setSupportZoom(true);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
            } else {
                settings.setSupportZoom(false);
            }
        } catch (Throwable e) {

        }
        settings.setLoadWithOverviewMode(mEnableLoadWithOverviewMode);
        settings.setUseWideViewPort(mSupportViewPort);

        settings.setDomStorageEnabled(mEnableDomStorage);
        settings.setAllowFileAccess(mEnableFileAccess);

        // Inverted because the platform setting blocks images, so true here means images load; for
        // example, enableNetworkImage(false) leads to setBlockNetworkImage(true).
        settings.setBlockNetworkImage(!mEnableNetworkImage);
        // Android 8.0+: enable safe browsing via reflection
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            try {
               // The method is looked up by reflection on the runtime settings class, and
               // getDeclaredMethod finds only methods declared on that exact class; a miss lands
               // in the catch and safe browsing keeps its default.
               Method m = webView.getSettings().getClass().getDeclaredMethod("setSafeBrowsingEnabled", boolean.class);
               m.invoke(webView.getSettings(),true);
            } catch (Exception e) {
                Log.e("janedoe", "method");
            }
        }

        if(!mEnableHardwareAcceleration) {
            try {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }


        // Android 4.2+
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                // Media always needs a user gesture before it plays; no flag in this class turns
                // that off.
                settings.setMediaPlaybackRequiresUserGesture(true);
            }
        } catch (Throwable e) {

        }


        // Android 5.0+
        if (Build.VERSION.SDK_INT >= 21) {
            // Compatibility mode lets an HTTPS page load some insecure subresources, as the
            // platform decides.
            settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            try {
                // Third-party cookies are accepted for this view only; a failure here is ignored.
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            } catch (Exception e) {
            }
        }
    }
}
