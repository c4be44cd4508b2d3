/*
 * Intercepts URLs loaded by a WebView and turns those carrying the bridge scheme into bridge
 * traffic. A dispatch_message URL makes it ask the page for its pending message queue; the page
 * answers with a setresult URL whose payload goes to JSCommandQueue for decoding and dispatch.
 * onResume passes the context on to the plugin processor.
 */
package com.bytedance.react.plugin;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.bytedance.react.utils.LoadUrlUtils;

/**
 * 用于接管RN中WebView的Url
 */
public class JSBridgeService {

    private JSCommandQueue queue;
    private WebView webView;
    private Context context;
    private static final String SCHEMA_PREFIX = "bytedance://";

    public JSBridgeService(Context context, WebView webView) {
        this.webView = webView;
        this.queue = new JSCommandQueue(webView);
        this.context = context;
    }

    public void onResume() {
        queue.getProcessor().onResume(context);
    }

    public boolean verifyScheme(String url) {
        return null != url && url.startsWith(SCHEMA_PREFIX);
    }

    /**
     * Returns true only for the bridge scheme with host private or dispatch_message, so the caller
     * can treat that URL as handled.
     */
    public boolean handleURLFromWebview(String url) {
        if (!verifyScheme(url)){
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (!"private".equals(host) && !"dispatch_message".equals(host)) {
            return false;
        }
        checkBridgeSchema(url);
        return true;
    }

    public void checkBridgeSchema(String url) {
        if (url == null)
            return;
        if (!url.startsWith(SCHEMA_PREFIX))
            return;
        try {
            if (url.equals("bytedance://dispatch_message/")) {
                // fetchQueue
                if (null != webView) {
                    // Asks the page's bridge object to send back its queued messages, which arrive
                    // later as a setresult URL.
                    String js = "javascript:ToutiaoJSBridge._fetchQueue()";
                    LoadUrlUtils.loadUrl(webView,js);
                }
            } else if (url.startsWith("bytedance://private/setresult/")) {
                // setResult
                int pre_len = "bytedance://private/setresult/".length();
                // Example: for the setresult prefix followed by SCENE_FETCHQUEUE&abc, scene is
                // SCENE_FETCHQUEUE and message is abc; with no ampersand, indexOf gives -1 and the
                // URL is dropped.
                int link = url.indexOf('&', pre_len);
                if (link <= 0) {
                    return;
                }

                String scene = url.substring(pre_len, link);
                String message = url.substring(link + 1);
                if (scene.equals("SCENE_FETCHQUEUE")) {
                    if (message.length() > 0) {
                        queue.parseMsgQueue(message);
                    }
                }
            }
        } catch (Exception e) {
        }
    }


    public boolean isSafeDomain(String host){
        return true;
    }
}
