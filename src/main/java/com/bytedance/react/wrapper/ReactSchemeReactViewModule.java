/*
 * Builds a React module from a scheme string, which is parsed into a ReactSchemeBundleInfo whose
 * bundle name, init props and fallback URL feed the overrides below. A loading animation is placed
 * over the React view when the bundle allows it and hidden once onLoadFinished runs. Queued native
 * errors reach the callback set through setNativeModuleCallExceptionHandler together with the
 * bundle's fallback URL.
 */
package com.bytedance.react.wrapper;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.bytedance.react.R;
import com.bytedance.react.ReactNativeSdk;
import com.bytedance.react.api.BundleLoadErrorCallback;
import com.bytedance.react.react.ReactHelper;
import com.bytedance.react.react.ReactSchemeManager;
import com.bytedance.react.react.model.ReactSchemeBundleInfo;
import com.bytedance.react.widget.LoadingFlashView;

public class ReactSchemeReactViewModule extends ReactViewModule  {
    private LoadingFlashView mLoadingView;
    private boolean supportLocalAnim = false;

    public ReactSchemeReactViewModule(Activity activity, String schemeStr) {
        super(activity, ReactSchemeBundleInfo.valueOf(Uri.parse(schemeStr)));
        ReactSchemeBundleInfo bundle = (ReactSchemeBundleInfo) bundleInfo;
        // An installed bundle decides the animation from its own info; otherwise ReactHelper
        // decides by the bundle's file name.
        if (ReactSchemeManager.getInstance().isInstall(bundle)) {
            if (bundle.isSupportLocalAnim()) {
                supportLocalAnim = true;
            }
        } else if (ReactHelper.getSupportAnim(bundle.getFileName())){
            supportLocalAnim = true;
        }

        if (supportLocalAnim) {
            mLoadingView = (LoadingFlashView) layoutInflater.inflate(R.layout.rn_loading_layout, null);
            // Added before onCreateRNView inserts the React view at index 0, so the animation
            // draws above it.
            rootView.addView(mLoadingView);
            mLoadingView.setLoadingImageRes(ReactNativeSdk.getConfig().getReactNativeOptions().getLoadingDrawableId());
            mLoadingView.ensureAnim();
        }
    }

    public void setNativeModuleCallExceptionHandler(BundleLoadErrorCallback handler) {
        // A null argument is ignored and keeps the previous callback.
        if (handler != null) {
            this.handler = handler;
        }
    }

    @Override
    public String getBundleName() {
        return getBundle().getBundleName();
    }

    @Override
    protected Bundle getExtraReactLaunchOption() {
        return getBundle().getInitProps();
    }

    @Override
    protected void onError(Exception e) {
        // Without a callback the error is dropped.
        if (handler == null) {
            return;
        }
        handler.onError(e, getBundle().getFallbackUrl());
    }

    public ReactSchemeBundleInfo getBundle() {
        return (ReactSchemeBundleInfo) bundleInfo;
    }

    @Override
    public void onLoadFinished() {
        super.onLoadFinished();
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }
}
