/*
 * Shared base for bridge actions that turn JSON arguments from script into calls on host handlers
 * taken from the SDK configuration: gallery, image save, page close, URL routing, toasts, event
 * logging, login, sharing and the share panel. Actions that need an Android context read it from
 * weakReference, which a subclass fills in onResume. Until then, or after the context is
 * collected, those actions do nothing or report false. Handlers are fetched through
 * ReactNativeSdk.getConfig() on every call rather than cached here.
 */
package com.bytedance.react.plugin;

import android.content.Context;

import com.bytedance.react.ReactNativeSdk;
import com.bytedance.react.api.ImageHandler;
import com.bytedance.react.api.LoginHandler;
import com.bytedance.react.api.ShareCallback;
import com.bytedance.react.api.ShareHandler;
import com.bytedance.react.api.model.ImageInfo;
import com.bytedance.react.api.model.ShareInfo;
import com.bytedance.react.utils.RNLogger;
import com.bytedance.react.utils.Tools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PluginProcessor {

    /**
     * Weak so a held page context can still be garbage collected; every method that uses it checks
     * both the reference and its referent for null first.
     */
    protected WeakReference<Context> weakReference;

    /**
     * 图集
     */
    boolean showGallery(JSONObject obj) {
        // Any exception while reading the arrays is caught, logged when RNLogger.debug() is on,
        // and turned into a false result.
        try {
            int index = obj.optInt("index", 0);
            List<ImageInfo> imageInfoList = new ArrayList<>();
            JSONArray images = obj.optJSONArray("images");
            // Plain URL strings under images are kept only if Tools.isHttpUrl accepts them; other
            // entries are dropped without notice.
            if (images != null && images.length() > 0) {
                for (int i = 0, len = images.length(); i < len; i++) {
                    String url = images.getString(i);
                    if (Tools.isHttpUrl(url)) {
                        imageInfoList.add(new ImageInfo(url, null));
                    }
                }
            }
            JSONArray imageList = null;
            // The image_list objects are read only when images yielded nothing, so the two sources
            // are never merged; entries for which ImageInfo.fromJson returns null are skipped.
            if (imageInfoList.isEmpty()) {
                imageList = obj.optJSONArray("image_list");
            }
            if (imageList != null && imageList.length() > 0) {
                for (int i = 0, len = imageList.length(); i < len; i++) {
                    ImageInfo imageInfo = ImageInfo.fromJson(imageList.getJSONObject(i), false);
                    if (imageInfo != null) {
                        imageInfoList.add(imageInfo);
                    }
                }
            }

            // An out-of-range start index falls back to the first image, e.g. index 5 or -1 with
            // three images both become 0.
            if(index < 0 || index >= imageInfoList.size()) {
                index = 0;
            }
            if(!imageInfoList.isEmpty()) {
                ImageHandler handler = ReactNativeSdk.getConfig().getImageHandler();
                if (handler != null) {
                    handler.showGallery(imageInfoList, index);
                }
                // True is returned once there are images even if no ImageHandler is configured, so
                // true means the input was usable, not that a gallery was shown.
                return true;
            }
        } catch (Exception e) {
            if (RNLogger.debug()) {
                RNLogger.d("call gallery fail: " + e);
            }
        }
        return false;
    }

    /**
     * A null argument, an empty url or a missing handler each end the call quietly; no result is
     * reported back.
     */
    void saveImage(JSONObject obj) {
        if (obj == null) {
            return;
        }
        ImageHandler imageHandler = ReactNativeSdk.getConfig().getImageHandler();
        String url = obj.optString("url");
        if(Tools.isEmpty(url)) {
            return;
        }
        if(imageHandler != null) {
            imageHandler.saveImage(url);
        }
    }

    protected void close() {
        if (weakReference == null || weakReference.get() == null) {
            return;
        }
        ReactNativeSdk.getConfig().getPageCloseHandler().close(weakReference.get());
    }

    boolean openScheme(String url) {
        if (weakReference == null || weakReference.get() == null) {
            return false;
        }

        // Returns whatever the router handler reports, which openWillCallBack forwards to script;
        // without a context it is false.
        return ReactNativeSdk.getConfig().getRouterHandler().openUrl(weakReference.get(), url);
    }


    void toast(JSONObject obj) {
        if (weakReference == null || weakReference.get() == null) {
            return;
        }
        // Missing text or icon_type arrive as empty strings, since optString defaults to an empty
        // string.
        String message = obj.optString("text");
        String type = obj.optString("icon_type");

        ReactNativeSdk.getConfig().getToastHandler().toast(weakReference.get(),message, type);
    }

    boolean logV3(JSONObject obj) {
        if (weakReference == null || weakReference.get() == null) {
            return false;
        }
        String event = obj.optString("event");
        JSONObject params = obj.optJSONObject("params");
        // Only the exact integer 1 enables double sending; an absent key or any other value means
        // false.
        boolean isDoubleSending = obj.optInt("is_double_sending", 0) == 1 ? true : false;

        // Events without a params object are dropped, yet the method still returns true as long as
        // a context is held.
        if(params != null) {
            try {
                ReactNativeSdk.getConfig().getEventLogger().onEventV3(event,params, isDoubleSending);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Without a LoginHandler the callback, if one was given, gets onError straight away.
     */
    void login(JSONObject o, final LoginHandler.LoginCallback callback){
        LoginHandler handler = ReactNativeSdk.getConfig().getLoginHandler();
        if (handler != null) {
            handler.login(o, callback);
        } else if(callback != null) {
            callback.onError();
        }
    }

    void share(JSONObject data, final ShareCallback callback) {
        // success turns true only after a handler took the request; a JSONException from
        // ShareInfo.fromJson or a missing handler leaves it false and triggers onError here,
        // otherwise reporting is left to the handler through callback.
        boolean success = false;
        try {
            ShareInfo shareInfo = ShareInfo.fromJson(data);
            ShareHandler handler = ReactNativeSdk.getConfig().getShareHandler();
            if(handler != null) {
                handler.share(shareInfo, callback);
                success = true;
            }
        } catch (JSONException e) {
        }
        if(!success && callback != null) {
            callback.onError();
        }
    }

    /**
     * 弹出分享面板
     */
    void sharePanel(JSONObject data) {
        if (weakReference == null || weakReference.get() == null) {
            return;
        }
        ShareHandler handler = ReactNativeSdk.getConfig().getShareHandler();
        if (handler == null) {
            return;
        }
        // The raw JSON goes to the panel unparsed, unlike share, which builds a ShareInfo first.
        handler.showSharePanel(weakReference.get(), data);
    }

    /**
     * Empty hook; subclasses override it to capture the current context.
     */
    public void onResume(Context context) { }
}
