/*
 * Reads moduleName from the "url" extra, defaulting to TTChopin. It registers a ReactInfo with a
 * TestBundleInfo for that name in ReactCacheManager, has the manager create a debugger
 * ReactInstanceManager with this screen as the bundle download listener, and shows the root view
 * the manager makes. It closes at once when the url is empty, the SDK is not initialised, or no
 * root view is made. Lifecycle events, activity results and back presses go straight to the
 * instance manager, which hands back presses it does not use to invokeDefaultOnBackPressed.
 */
package com.bytedance.react.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.bytedance.react.ReactCacheManager;
import com.bytedance.react.ReactNativeSdk;
import com.bytedance.react.react.model.ReactInfo;
import com.bytedance.react.react.model.TestBundleInfo;
import com.bytedance.react.utils.RNLogger;
import com.bytedance.react.utils.Tools;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.devsupport.interfaces.DevBundleDownloadListener;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

/**
 * The React debug screen: runs the module that a packager url names ("moduleName", default
 * "TTChopin") with developer support, the bundle coming from the packager.
 */
public class TestReactActivity extends BaseActivity implements DefaultHardwareBackBtnHandler, DevBundleDownloadListener {
    private static final String DEFAULT_MODULE = "TTChopin";
    protected ReactInstanceManager reactInstanceManager;
    protected ReactRootView reactRootView;
    protected String moduleName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        // Both checks run before anything is registered, so an early exit leaves ReactCacheManager
        // untouched.
        if (Tools.isEmpty(url) || !ReactNativeSdk.isInited()) {
            finish();
            return;
        }
        // For example, a url ending in ?moduleName=Home runs Home. A url without the parameter, or
        // with it empty, runs TTChopin.
        moduleName = Uri.parse(url).getQueryParameter("moduleName");
        if (Tools.isEmpty(moduleName)) {
            moduleName = DEFAULT_MODULE;
        }
        // The module is registered under moduleName before the two calls below, which are given
        // the same name.
        ReactCacheManager.getInstance().register(new ReactInfo(moduleName, new TestBundleInfo(moduleName)));
        // The instance manager is built with the application context and with this screen as the
        // DevBundleDownloadListener that receives onSuccess, onProgress and onFailure.
        reactInstanceManager = ReactCacheManager.getInstance().createDebuggerInstanceManager(getApplication(), moduleName, this);
        reactRootView = ReactCacheManager.getInstance().createReactRootView(this, moduleName, reactInstanceManager, null);
        // A null root view leaves nothing to show, so the screen closes.
        if (reactRootView == null) {
            finish();
            return;
        }
        setContentView(reactRootView);
    }

    @Override
    public void onSuccess() {
        RNLogger.d("debug bundle of " + moduleName + " loaded");
    }

    @Override
    public void onProgress(String status, Integer done, Integer total) {
        // Only the status text is logged; done and total are ignored.
        RNLogger.d("debug bundle of " + moduleName + ": " + status);
    }

    @Override
    public void onFailure(Exception cause) {
        RNLogger.e("debug bundle of " + moduleName + " failed", cause);
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Called by the instance manager when JS does not handle back. It calls super directly,
        // because this class's onBackPressed would pass the press to the manager again in a loop.
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (reactInstanceManager != null) {
            // Passing this as the back button handler is what routes unhandled back presses to
            // invokeDefaultOnBackPressed.
            reactInstanceManager.onHostResume(this, this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostPause();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (reactInstanceManager != null) {
            reactInstanceManager.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Every back press goes to the instance manager first while one exists.
        if (reactInstanceManager != null) {
            reactInstanceManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The app is unmounted from the root view before the instance manager is told the host is
        // destroyed.
        if (reactRootView != null) {
            reactRootView.unmountReactApplication();
        }
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostDestroy();
        }
        super.onDestroy();
    }
}
