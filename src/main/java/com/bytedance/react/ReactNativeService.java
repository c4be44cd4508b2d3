/*
 * Static entry points that send a URI either to a React Native screen or to a fallback web page,
 * preload bundles, and broadcast events to running JS contexts. Each path first asks an
 * isSupportRN overload, which combines the global switch, the configured scheme, whether the
 * bundle is installed and the crash handler's modification stamp. Only when that check fails is
 * the fallback URL taken from the parsed scheme. Most entry points require ReactNativeSdk.init to
 * have run.
 */
package com.bytedance.react;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.bytedance.react.activity.ReactActivity;
import com.bytedance.react.activity.WebViewActivity;
import com.bytedance.react.react.ReactSchemeManager;
import com.bytedance.react.react.model.CommonReactBundleInfo;
import com.bytedance.react.react.model.ReactBundleInfo;
import com.bytedance.react.react.model.ReactInfo;
import com.bytedance.react.react.model.ReactSchemeBundleInfo;
import com.bytedance.react.utils.CheckUtils;
import com.bytedance.react.utils.CustomUncaughtExceptionHandlerHandler;
import com.bytedance.react.utils.RNLogger;
import com.bytedance.react.utils.RNUtils;
import com.bytedance.react.utils.Tools;
import com.bytedance.react.wrapper.ReactSchemeReactViewModule;
import com.bytedance.react.wrapper.ReactViewModule;
import com.bytedance.react.wrapper.ReactWebViewModule;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONObject;

import java.util.List;

public class ReactNativeService {

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity. Returns false when
     * neither the RN screen nor a fallback could be opened.
     */
    public static boolean startReactActivity(Context context, String uri) {
        CheckUtils.checkInitParam(context,uri);
        checkSDKInited();
        if (isSupportRN(uri)) {
            Intent intent = new Intent(context, ReactActivity.class);
            intent.putExtra("url", uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        ReactSchemeBundleInfo reactBundleInfo = ReactSchemeManager.getInstance().parseUri(Uri.parse(uri));
        if (reactBundleInfo != null && !Tools.isEmpty(reactBundleInfo.getFallbackUrl())) {
            return startFallBackActivity(context, reactBundleInfo.getFallbackUrl());
        }
        return false;
    }

    /**
     * The configured interceptor gets the first chance. When it is absent or returns false, the
     * URL goes to the built-in web view.
     */
    public static boolean startFallBackActivity(@NonNull Context context,@NonNull String fallbackUrl) {
          if (Tools.isEmpty(fallbackUrl)){
              return false;
          }
        FallBackInterceptor fallBackInterceptor = ReactNativeSdk.getConfig().getFallBackInterceptor();
        if (fallBackInterceptor != null && fallBackInterceptor.process(context, fallbackUrl)) {
            return true;
        }
        return startWebViewActivity(context, fallbackUrl);
    }


    private static boolean startWebViewActivity(Context context, String fallbackUrl){
        Uri uri = Uri.parse(fallbackUrl);
        String schema = ReactNativeSdk.getConfig().getReactNativeOptions().getScheme();
        if (Tools.isHttpUrl(fallbackUrl) || fallbackUrl.startsWith("file:") || ( schema.equals(uri.getScheme()) && "webview".equals(uri.getHost()))) {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", fallbackUrl);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        return false;
    }


    /**
     * filePath also serves as the module name: the ReactInfo is registered under it, and the same
     * string is passed to ReactCacheManager.preload. When RN is unsupported, the listener gets
     * onError with a generic exception instead.
     */
    public static void preload(Application application, String scheme, String fallbackUrl, String filePath, PreLoadListener preLoadListener){
        CommonReactBundleInfo commonReactBundleInfo = new CommonReactBundleInfo(scheme,fallbackUrl,filePath);
        ReactCacheManager.getInstance().register(new ReactInfo(filePath,commonReactBundleInfo));
        if (isSupportRN(commonReactBundleInfo)){
            ReactCacheManager.getInstance().preload(application,filePath,preLoadListener);
        }else {
            if (preLoadListener != null){
                preLoadListener.onError(new Exception(""));
            }
        }
    }

    /**
     * Runs the same checks as the String overload except the scheme and host test: global support,
     * then whether the bundle is installed. Finally the bundle's modification stamp is recorded on
     * the crash handler, and the bundle is refused if the handler then reports that same stamp.
     */
    static boolean isSupportRN(ReactBundleInfo bundleInfo) {
        if (!RNUtils.isSupportRN()) {
            return false;
        }
        if (!ReactSchemeManager.getInstance().isInstall(bundleInfo)) {
            return false;
        }
        CustomUncaughtExceptionHandlerHandler uncaughtExceptionHandler = CustomUncaughtExceptionHandlerHandler.getInstance();
        uncaughtExceptionHandler.setLastModified(ReactSchemeManager.getInstance().lastModified(bundleInfo));
        if (uncaughtExceptionHandler.lastModified() == ReactSchemeManager.getInstance().lastModified(bundleInfo)) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when the URI fails isSupportRN, so callers must provide their own fallback.
     */
    public static ReactViewModule createReactViewModule(Activity activity, String uri) {
        checkSDKInited();
        if (isSupportRN(uri)) {
            return new ReactSchemeReactViewModule(activity, uri);
        }
        return null;
    }


    /**
     * Always creates a module; no support check is made.
     */
    public static ReactWebViewModule createWebViewModule(Activity activity, String uri) {
        checkSDKInited();
        return new ReactWebViewModule(activity, uri);
    }

    /**
     * Returns null when the URI does not parse into bundle info.
     */
    public static String getFallbackUrl(String uri){
        ReactSchemeBundleInfo reactBundleInfo = ReactSchemeManager.getInstance().parseUri(Uri.parse(uri));
        if (reactBundleInfo == null){
            return null;
        }
        return reactBundleInfo.getFallbackUrl();
    }

    public static boolean isSupportRN(String uri) {
       if (!RNUtils.isSupportRN()) {
           return false;
       }
       Uri validUri = Uri.parse(uri);
        boolean isRn = "react".equals(validUri.getHost());
        boolean isValidScheme = ReactNativeSdk.getConfig().getReactNativeOptions().getScheme().equals(validUri.getScheme());
        if (!isValidScheme || !isRn) {
            return false;
        }

        ReactSchemeBundleInfo reactBundleInfo = ReactSchemeManager.getInstance().parseUri(validUri);
        if (reactBundleInfo == null) {
            return false;
        }
        if (!ReactSchemeManager.getInstance().isInstall(reactBundleInfo)) {
            return false;
        }
        CustomUncaughtExceptionHandlerHandler uncaughtExceptionHandler = CustomUncaughtExceptionHandlerHandler.getInstance();
        uncaughtExceptionHandler.setLastModified(ReactSchemeManager.getInstance().lastModified(reactBundleInfo));
        if (uncaughtExceptionHandler.lastModified() == ReactSchemeManager.getInstance().lastModified(reactBundleInfo)) {
            return false;
        }
        return true;
    }


    /**
     * Sends to every cached instance that already has a context; instances still starting are
     * skipped. Params are sent as a JSON string, so JS receives a string rather than an object. A
     * failure in one context is printed and the loop moves on to the next.
     */
    public static void sendJsBroadCastReceiver(String eventName,JSONObject paramsObject) {
        if (Tools.isEmpty(eventName)){
            return;
        }
        List<ReactInstanceManager> reactInstanceManagerList = ReactCacheManager.getInstance().getReactInstanceManagers();
        for (ReactInstanceManager reactInstanceManager:reactInstanceManagerList){
            ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
            if (reactContext != null){
                RNLogger.d("emitEvent");
                try {
                    DeviceEventManagerModule.RCTDeviceEventEmitter rnCommunication = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
                    rnCommunication.emit(eventName,paramsObject.toString());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Throws IllegalArgumentException, so any call made before init fails at once.
     */
    private static void checkSDKInited() {
        if (!ReactNativeSdk.isInited()) {
            throw new IllegalArgumentException("ReactNativeSDK not init");
        }
    }
}
