/*
 * A configuration that the host builds once through Builder and the SDK reads through getters. The
 * private constructor fills in defaults: options fall back to the shared DEFAULT_OPTION, web
 * settings and web view settings fall back to new objects, and the toast, router and page-close
 * handlers fall back to SDK default classes. Every other handler stays null when it is not set, so
 * readers must null-check it. Each Builder setter overwrites the previous value, and build() may
 * run more than once, each time creating its own default objects.
 */
package com.bytedance.react;

import android.content.Context;

import com.bytedance.react.api.AppInfoGetter;
import com.bytedance.react.api.DefaultPageCloseHandler;
import com.bytedance.react.api.DefaultRNWebViewSettings;
import com.bytedance.react.api.DefaultRouterHandler;
import com.bytedance.react.api.DefaultToastHandler;
import com.bytedance.react.api.ImageHandler;
import com.bytedance.react.api.LoginHandler;
import com.bytedance.react.api.MonitorHandler;
import com.bytedance.react.api.PageCloseHandler;
import com.bytedance.react.api.RNEventLogger;
import com.bytedance.react.api.RNNetwork;
import com.bytedance.react.api.RNRouterHandler;
import com.bytedance.react.api.RNWebViewSettings;
import com.bytedance.react.api.ReactNativeOptions;
import com.bytedance.react.api.ShareHandler;
import com.bytedance.react.api.ToastHandler;
import com.bytedance.react.webview.WebSettings;
import com.facebook.react.ReactPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * What the host hands the SDK at init: options, the web view settings and the handlers the bridge
 * calls. Handlers the host leaves out are the SDK's defaults (toast, router, page close) or none.
 */
public final class RNConfigure {

    /** Takes over a page whose bundle failed to load. */
    public interface ErrorHandler {
        /**
         * The host's hook for a failed bundle. It is exposed both as the public errorHandler field
         * and through getErrorHandler.
         */
        void onError(Context context, String moduleName, String fallbackUrl);
    }

    private final ReactNativeOptions reactNativeOptions;
    private final WebSettings webSettings;
    private final RNWebViewSettings webViewSettings;
    private final ImageHandler imageHandler;
    private final LoginHandler loginHandler;
    private final ShareHandler shareHandler;
    private final ToastHandler toastHandler;
    private final MonitorHandler monitorHandler;
    private final RNRouterHandler routerHandler;
    private final PageCloseHandler pageCloseHandler;
    private final RNNetwork network;
    private final AppInfoGetter appInfoGetter;
    private final RNEventLogger eventLogger;
    private final FallBackInterceptor fallBackInterceptor;
    private final List<ReactPackage> reactPackages;
    /**
     * Null when the host set no error handler.
     */
    public final ErrorHandler errorHandler;

    private RNConfigure(Builder b) {
        // A null option means the shared DEFAULT_OPTION instance, so every config built without
        // options refers to the same object.
        reactNativeOptions = b.reactNativeOptions != null ? b.reactNativeOptions : ReactNativeOptions.DEFAULT_OPTION;
        // A new WebSettings and a new DefaultRNWebViewSettings are made per build, so configs
        // built without them never share an instance.
        webSettings = b.webSettings != null ? b.webSettings : new WebSettings();
        webViewSettings = b.webViewSettings != null ? b.webViewSettings : new DefaultRNWebViewSettings();
        // There is no default image, login or share handler. These stay null when unset, and
        // callers must check before use.
        imageHandler = b.imageHandler;
        loginHandler = b.loginHandler;
        shareHandler = b.shareHandler;
        // Toast, router and page close always have a handler: either the host's or an SDK default
        // created for this build.
        toastHandler = b.toastHandler != null ? b.toastHandler : new DefaultToastHandler();
        monitorHandler = b.monitorHandler;
        routerHandler = b.routerHandler != null ? b.routerHandler : new DefaultRouterHandler();
        pageCloseHandler = b.pageCloseHandler != null ? b.pageCloseHandler : new DefaultPageCloseHandler();
        // network, appInfoGetter, eventLogger and fallBackInterceptor have no default and may be
        // null.
        network = b.network;
        appInfoGetter = b.appInfoGetter;
        eventLogger = b.eventLogger;
        fallBackInterceptor = b.fallBackInterceptor;
        // This is the builder's own list, not a copy. Calling addReactPackage on the builder after
        // build() also changes this config's list. The list is empty when no package was added,
        // and never null.
        reactPackages = b.reactPackages;
        errorHandler = b.errorHandler;
    }

    /**
     * This is the only way to get a Builder, since the Builder constructor is private.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public ReactNativeOptions getReactNativeOptions() {
        return reactNativeOptions;
    }

    public WebSettings getWebSettings() {
        return webSettings;
    }

    public RNWebViewSettings getWebViewSettings() {
        return webViewSettings;
    }

    public ImageHandler getImageHandler() {
        return imageHandler;
    }

    public LoginHandler getLoginHandler() {
        return loginHandler;
    }

    public ShareHandler getShareHandler() {
        return shareHandler;
    }

    public ToastHandler getToastHandler() {
        return toastHandler;
    }

    public MonitorHandler getMonitorHandler() {
        return monitorHandler;
    }

    public RNRouterHandler getRouterHandler() {
        return routerHandler;
    }

    public PageCloseHandler getPageCloseHandler() {
        return pageCloseHandler;
    }

    /**
     * Null unless the host set a network; there is no SDK default.
     */
    public RNNetwork getNetwork() {
        return network;
    }

    public AppInfoGetter getAppInfoGetter() {
        return appInfoGetter;
    }

    public RNEventLogger getEventLogger() {
        return eventLogger;
    }

    /**
     * Null unless the host set an interceptor.
     */
    public FallBackInterceptor getFallBackInterceptor() {
        return fallBackInterceptor;
    }

    /**
     * Packages appear in the order addReactPackage was called. A plain ArrayList keeps duplicates.
     */
    public List<ReactPackage> getReactPackages() {
        return reactPackages;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    /**
     * Collects the host's choices. Every setter returns this same builder so calls can chain, and
     * a null argument is treated by build() as unset.
     */
    public static final class Builder {
        private ReactNativeOptions reactNativeOptions;
        private WebSettings webSettings;
        private RNWebViewSettings webViewSettings;
        private ImageHandler imageHandler;
        private LoginHandler loginHandler;
        private ShareHandler shareHandler;
        private ToastHandler toastHandler;
        private MonitorHandler monitorHandler;
        private RNRouterHandler routerHandler;
        private PageCloseHandler pageCloseHandler;
        private RNNetwork network;
        private AppInfoGetter appInfoGetter;
        private RNEventLogger eventLogger;
        private FallBackInterceptor fallBackInterceptor;
        /**
         * The list is final and created up front, so addReactPackage appends to it. The other
         * setters replace their value instead.
         */
        private final List<ReactPackage> reactPackages = new ArrayList<>();
        private ErrorHandler errorHandler;

        private Builder() {
        }

        /**
         * Passing null after an earlier value resets this setting to DEFAULT_OPTION at build().
         */
        public Builder reactNativeOptions(ReactNativeOptions options) {
            reactNativeOptions = options;
            return this;
        }

        public Builder webSettings(WebSettings settings) {
            webSettings = settings;
            return this;
        }

        public Builder webViewSettings(RNWebViewSettings settings) {
            webViewSettings = settings;
            return this;
        }

        public Builder imageHandler(ImageHandler handler) {
            imageHandler = handler;
            return this;
        }

        public Builder loginHandler(LoginHandler handler) {
            loginHandler = handler;
            return this;
        }

        public Builder shareHandler(ShareHandler handler) {
            shareHandler = handler;
            return this;
        }

        public Builder toastHandler(ToastHandler handler) {
            toastHandler = handler;
            return this;
        }

        public Builder monitorHandler(MonitorHandler handler) {
            monitorHandler = handler;
            return this;
        }

        public Builder routerHandler(RNRouterHandler handler) {
            routerHandler = handler;
            return this;
        }

        public Builder pageCloseHandler(PageCloseHandler handler) {
            pageCloseHandler = handler;
            return this;
        }

        public Builder network(RNNetwork rnNetwork) {
            network = rnNetwork;
            return this;
        }

        public Builder appInfoGetter(AppInfoGetter getter) {
            appInfoGetter = getter;
            return this;
        }

        public Builder eventLogger(RNEventLogger logger) {
            eventLogger = logger;
            return this;
        }

        public Builder fallBackInterceptor(FallBackInterceptor interceptor) {
            fallBackInterceptor = interceptor;
            return this;
        }

        public Builder addReactPackage(ReactPackage reactPackage) {
            reactPackages.add(reactPackage);
            return this;
        }

        public Builder errorHandler(ErrorHandler handler) {
            errorHandler = handler;
            return this;
        }

        /**
         * Each call makes a new config from the current fields. The constructor's default objects
         * are new per call, but all configs from one builder share its package list.
         */
        public RNConfigure build() {
            return new RNConfigure(this);
        }
    }
}
