/*
 * Reads the "url" extra, asks ReactNativeService for a ReactViewModule, and shows the module's
 * view. When no module can be made, it starts the url's fallback page if there is one and then
 * finishes. It forwards resume, pause, activity results, back presses and destroy to the module.
 * For scheme-based modules it also registers itself as the exception handler, so load failures
 * reach onError.
 */
package com.bytedance.react.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.bytedance.react.ReactNativeService;
import com.bytedance.react.api.BundleLoadErrorCallback;
import com.bytedance.react.utils.Tools;
import com.bytedance.react.wrapper.ReactSchemeReactViewModule;
import com.bytedance.react.wrapper.ReactViewModule;

/**
 * Shows the React page an sslocal://react url names; when its bundle fails to load, the url's
 * fallback page opens instead.
 */
public class ReactActivity extends BaseActivity implements BundleLoadErrorCallback {
    protected ReactViewModule reactViewModule;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        // Without a url there is nothing to show, so the screen closes at once.
        if (Tools.isEmpty(url)) {
            finish();
            return;
        }
        reactViewModule = ReactNativeService.createReactViewModule(this, url);
        if (reactViewModule == null) {
            // The fallback is derived from the same url. A null fallback means the screen simply
            // closes.
            String fallbackUrl = ReactNativeService.getFallbackUrl(url);
            if (fallbackUrl != null) {
                ReactNativeService.startFallBackActivity(this, fallbackUrl);
            }
            finish();
            return;
        }
        // Only scheme-based modules take this callback; other modules are shown without one.
        if (reactViewModule instanceof ReactSchemeReactViewModule) {
            ((ReactSchemeReactViewModule) reactViewModule).setNativeModuleCallExceptionHandler(this);
        }
        // The view goes into the layout before onCreateRNView runs, and setContentView triggers
        // BaseActivity's status bar handling for it.
        setContentView(reactViewModule.getView());
        reactViewModule.onCreateRNView();
    }

    @Override
    public void onError(Exception e, String fallbackUrl) {
        if (!Tools.isEmpty(fallbackUrl)) {
            ReactNativeService.startFallBackActivity(this, fallbackUrl);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The module is null when onCreate exited early, so every lifecycle hook checks it.
        if (reactViewModule != null) {
            reactViewModule.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (reactViewModule != null) {
            reactViewModule.onPause();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (reactViewModule != null) {
            reactViewModule.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The module handles the back press first. The default back action runs only when there is
        // no module or the module does not consume the press.
        if (reactViewModule == null || !reactViewModule.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The module is torn down before the activity's own onDestroy runs.
        if (reactViewModule != null) {
            reactViewModule.onDestroy();
        }
        super.onDestroy();
    }
}
